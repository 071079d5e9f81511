/*
 * Abstract base that declares the hooks the host activity calls on its fragment: intent delivery,
 * window focus, Back handling and post-resume.
 */
package yo.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A fragment that MainActivity hosts: the activity hands it the events a fragment does not get by itself.
 */
public abstract class ActivityFragment extends Fragment {
    protected View view;
    /**
     * true while the activity is in the background
     */
    protected boolean keepAlive;
    /**
     * true once the fragment is destroyed; queued work checks it and returns
     */
    protected boolean ready;

    /**
     * Returns the flag as it is; nothing in this class sets it, so subclasses or this package
     * control it.
     */
    public boolean isReady() {
        return ready;
    }

    public abstract void handleIntent(Intent intent);

    public abstract void setWindowFocus(boolean hasFocus);

    /**
     * @return true when Back was consumed
     */
    public abstract boolean handleBackPressed();

    /**
     * called from the activity's onPostResume
     */
    public abstract void onResumed();

    public abstract MainActivity getMainActivity();
}
