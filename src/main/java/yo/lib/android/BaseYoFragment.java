/*
 * Fragment base that only builds its view and runs its teardown if its host BaseYoActivity's
 * controller was ready when the fragment was created. onCreate records that readiness,
 * onCreateView then calls createView and applies the options menu flag, and onDestroy calls
 * onDeactivate. When the controller was not ready, onCreateView returns null and no hook runs.
 */
package yo.lib.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract public class BaseYoFragment extends Fragment {

    /**
     * Fixed in onCreate; a controller that becomes ready later does not change it.
     */
    private boolean ready;
    private boolean optionsMenuEnabled;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ready = checkActivityReady();
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = null;
        if (ready) {
            // optionsMenuEnabled is read here, so setOptionsMenuEnabled takes effect only if it is
            // called before the view is created.
            setHasOptionsMenu(optionsMenuEnabled);
            result = createView(inflater, container, savedInstanceState);
        }
        return result;
    }

    @Override
    public final void onDestroy() {
        if (ready) {
            onDeactivate();
        }
        super.onDestroy();
    }

    private boolean checkActivityReady() {
        // Assumes the host is a BaseYoActivity, otherwise this cast throws. A null controller
        // counts as ready, as it does for the activity.
        BaseYoActivity activity = (BaseYoActivity) getActivity();
        return activity != null && (activity.getController() == null || activity.getController().isReady());
    }

    abstract public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    public void onDeactivate() {

    }

    /**
     * Returning true makes the host activity's onBackPressed stop without its default handling.
     */
    public boolean consumesBackPress() {
        return false;
    }

    protected Intent getActivityIntent() {
        return getActivity().getIntent();
    }

    protected <T extends View> T findView(int id) {
       return getActivity().findViewById(id);
    }

    protected void invalidateMenu() {
        getActivity().invalidateOptionsMenu();
    }

    protected void setActivityTitle(String title) {
        getActivity().setTitle(title);
    }

    protected void finishWithResult(int resultCode, Intent data) {
        Activity activity = getActivity();
        activity.setResult(resultCode, data);
        activity.finish();
    }

    public void setOptionsMenuEnabled(boolean optionsMenuEnabled) {
        this.optionsMenuEnabled = optionsMenuEnabled;
    }
}
