/*
 * Each factory method returns a new Intent with no action, component or extras and ignores its
 * arguments. getLaunchTarget always returns null.
 */
package yo.activity.intent;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

public class IntentFactory {

    public static Intent newIntent(Context context) {
        return new Intent();
    }

    public static Intent newIntentWithOption(Context context, int option, boolean enabled) {
        return new Intent();
    }

    @Nullable
    public static LaunchTarget getLaunchTarget() {
        return null;
    }
}
