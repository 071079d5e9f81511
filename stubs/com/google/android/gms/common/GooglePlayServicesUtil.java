// Stand-in for Play services' GooglePlayServicesUtil (play-services-base, not served here): there
// is no Play services error to show.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public class GooglePlayServicesUtil {
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
