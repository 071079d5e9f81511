/*
 * Preference screen base that hides the list dividers and skips its own setup while a
 * BaseYoActivity host is not ready. The final onCreate checks the host first and calls the
 * subclass's onInitSettings only when that check passes. The change and click listeners return
 * false until a subclass overrides them.
 */
package yo.host.ui.options;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import yo.lib.android.BaseYoActivity;

public abstract class BaseSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private boolean activityReady;

    /**
     * With retain-instance off, the fragment is rebuilt along with its activity on a configuration
     * change, so onCreate and the readiness check run again.
     */
    public BaseSettingsFragment() {
        setRetainInstance(false);
    }

    protected abstract void onInitSettings(Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A transparent divider with zero height removes the visible separators between preference
        // rows.
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        setDividerHeight(0);
        return view;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is kept in activityReady; when it is false this onCreate returns without
        // calling onInitSettings.
        activityReady = isHostActivityReady();
        if (!activityReady) return;
        onInitSettings(savedInstanceState);
    }

    private boolean isHostActivityReady() {

        // Hosts other than BaseYoActivity are always treated as ready. A BaseYoActivity host must
        // also be attached and have a ready or null controller.
        return !(getActivity() instanceof BaseYoActivity) || (getActivity() != null && ((BaseYoActivity) getActivity()).canFinish());
    }

    /**
     Returns false by default, so the new value is not stored.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false reports the click as not handled, so the preference's default click
        // handling still runs.
        return false;
    }

}
