/*
 * Shows a localized exit confirmation. Yes finishes the hosting activity, and No only closes the
 * dialog. start() does nothing. dispose() dismisses any showing dialog and drops the fragment, so
 * openDialog must not be called afterwards.
 */
package yo.app.view.ads;

import android.app.AlertDialog;
import android.content.DialogInterface;

import rs.lib.locale.RsLocale;

import yo.activity.MainFragment;

/**
 * The exit confirmation that Back opens when the exit rules say so (MainFragment.handleBackPressed): "Exit?"
 * with Yes, which closes the activity, and No. The ad the dialog would carry is a service: none here.
 */
public class ExitAdController {
	private MainFragment fragment;
	private AlertDialog dialog;

	public ExitAdController(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void start() {
	}

	public void openDialog() {
		// A second call while the dialog is showing is ignored, so repeated Back presses open only
		// one dialog.
		if (dialog != null && dialog.isShowing()) return;
		AlertDialog.Builder b = new AlertDialog.Builder(fragment.getActivity());
		b.setMessage(RsLocale.get("Exit") + "?");
		b.setPositiveButton(RsLocale.get("Yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				fragment.getActivity().finish();
			}
		});
		// A null listener leaves No to the dialog's standard dismissal.
		b.setNegativeButton(RsLocale.get("No"), null);
		dialog = b.create();
		dialog.show();
	}

	public void dispose() {
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		dialog = null;
		fragment = null;
	}
}
