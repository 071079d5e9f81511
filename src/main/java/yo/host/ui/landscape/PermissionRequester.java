/*
 * Wraps a runtime permission request made from a fragment. requestPermission runs onGranted at
 * once when the permission is already held; otherwise it asks the fragment to request it. The
 * fragment must forward its onRequestPermissionsResult here. A denial either calls onDenied or,
 * when a rationale text was given, shows a dialog whose Retry starts the request again and whose
 * Cancel reports the denial.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;

import rs.lib.locale.RsLocale;

public class PermissionRequester {
    public int requestCode;
    public Runnable onGranted;
    public Runnable onDenied;
    private final Fragment fragment;
    private final Activity activity;
    private final String permission;
    private final String rationale;

    public PermissionRequester(Fragment fragment, int requestCode, Runnable onGranted, Runnable onDenied, String permission, String rationale) {
        // The activity is captured now, so the fragment must already be attached when this object
        // is built.
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.onGranted = onGranted;
        this.permission = permission;
        this.rationale = rationale;
        this.onDenied = onDenied;
    }

    @SuppressLint({"NewApi"})
    public void requestPermission() {
        if (hasPermission(this.activity, this.permission)) {
            this.onGranted.run();
        } else {
            this.fragment.requestPermissions(new String[]{this.permission}, this.requestCode);
        }

    }

    public static boolean hasPermission(Context context, String permission) {
        // Before Android M, permissions are granted at install time, so the check always passes
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty results (an interrupted request) and results for other request codes are ignored.
        // Only the first permission's result is read, with 0 meaning PERMISSION_GRANTED.
        if (grantResults != null && grantResults.length != 0) {
            if (requestCode == this.requestCode) {
                boolean granted = grantResults[0] == 0;
                if (!granted) {
                    if (this.rationale == null) {
                        this.notifyDenied();
                    } else {
                        this.showRationaleDialog();
                    }
                } else {
                    this.onGranted.run();
                }
            }
        }
    }

    private void showRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        String title = RsLocale.localize(RsLocale.localize("Landscapes"));
        // The dialog is cancelable and has no cancel listener, so dismissing it with back calls
        // neither callback.
        builder.setMessage(RsLocale.localize(this.rationale)).setCancelable(true).setTitle(title).setNegativeButton(RsLocale.localize("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                PermissionRequester.this.notifyDenied();
            }
        }).setPositiveButton(RsLocale.localize("Retry"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                PermissionRequester.this.requestPermission();
            }
        });
        builder.create().show();
    }

    private void notifyDenied() {
        // onDenied is optional, unlike onGranted, which is run without a null check.
        if (this.onDenied != null) {
            this.onDenied.run();
        }

    }
}
