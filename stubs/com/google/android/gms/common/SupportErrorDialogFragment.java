// Stand-in for Play services' SupportErrorDialogFragment (play-services-base, not served here):
// a support DialogFragment that shows the given dialog.
package com.google.android.gms.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SupportErrorDialogFragment extends DialogFragment {
    private Dialog dialog;

    public static SupportErrorDialogFragment newInstance(Dialog dialog) {
        SupportErrorDialogFragment f = new SupportErrorDialogFragment();
        f.dialog = dialog;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }
}
