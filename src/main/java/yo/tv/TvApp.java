/*
 * Binds App to TvFragment. Both permission requests, first or later, go to the fragment's
 * requestLocationPermission. Background loading and session end do nothing here.
 */
package yo.tv;

import android.support.annotation.WorkerThread;

import yo.app.App;
import yo.app.PermissionCallback;

/**
 * The App of the TV screen (role 3), owned by TvFragment.
 */
public class TvApp extends App {

    public TvApp(TvFragment fragment) {
        super(fragment.getActivity(), "tv");
        // fragment is a field of App; the casts below rely on it holding this TvFragment.
        this.fragment = fragment;
    }

    @Override
    public void requestFirstLocationPermission(PermissionCallback callback) {
        ((TvFragment) fragment).requestLocationPermission(callback);
    }

    @Override
    public void requestLocationPermission(PermissionCallback callback) {
        ((TvFragment) fragment).requestLocationPermission(callback);
    }

    @Override
    @WorkerThread
    protected void loadInBackground() {
    }

    @Override
    public void onSessionEnd() {
    }
}
