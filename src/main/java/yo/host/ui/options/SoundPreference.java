/*
 * Builds a seek bar preference fixed to 0..100 with persistence off. SettingsActivity's fragment
 * sets its value in onStart and copies it to SoundSettings in onPause.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.support.v7.preference.SeekBarPreference;

/**
 * Volume slider of the settings screens, 0..100 percent. The screens copy its value to and from
 * their own settings, so the preference stores nothing itself.
 */
public class SoundPreference extends SeekBarPreference {

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        // Because nothing is written to shared preferences, a change is lost unless the screen
        // copies the value out before leaving.
        setPersistent(false);
    }

    /**
     * Called by the screens after they saved the value; the slider holds no player or other
     * resource, so there is nothing left to free.
     */
    public void release() {
    }
}
