/*
 * Hosts the TV settings screens in a plain Activity. It adds SettingsFragment as the root guided
 * step once Host has loaded. Back presses first go to the current guided step, so a
 * BackPressFragment can consume them, for example to show a confirmation dialog.
 */
package yo.tv.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v17.leanback.app.GuidedStepFragment;

import yo.host.Host;

@TargetApi(11)
public class TvSettingsActivity extends Activity {
    /**
     * Set in onDestroy so the deferred Host callback does not add a fragment to a destroyed
     * activity.
     */
    private boolean destroyed;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Host.getInstance().runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                // On recreation, the fragment manager restores the existing guided steps, so the
                // root is added only on a fresh start.
                if (savedInstanceState == null) {
                    GuidedStepFragment.addAsRoot(TvSettingsActivity.this,
                            new SettingsFragment(), android.R.id.content);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        GuidedStepFragment fragment = GuidedStepFragment.getCurrentGuidedStepFragment(fm);
        if (fragment == null){
            super.onBackPressed();
            return;
        }
        // A consumed press stays on the current page; otherwise the default handling pops the step
        // or finishes the activity.
        if (fragment instanceof BackPressFragment && ((BackPressFragment)fragment).consumeBackPress()) {
            return;
        }

        super.onBackPressed();

    }

}
