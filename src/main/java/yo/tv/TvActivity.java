/*
 * The TV entry activity. It marks the process as running on a TV screen, inflates the TV layout,
 * and routes new intents and back presses to the TvRootFragment it finds by id.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import rs.lib.ScreenInfo;
import yo.app.R;

public class TvActivity extends FragmentActivity {

    public TvActivity() {
        // The static flag is set on construction, before onCreate. TvLocationSuggestionProvider
        // reads it.
        ScreenInfo.isTv = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // super.onNewIntent does not replace getIntent(), so the new intent is passed to the
        // fragment directly.
        TvRootFragment tvRootFragment = (TvRootFragment)getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        tvRootFragment.handleViewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        TvRootFragment rootFragment = (TvRootFragment)getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        // The activity's default back handling runs only when the root fragment did not consume
        // the press.
        boolean handled = rootFragment.handleBackPressed();
        if (handled) {
            return;
        }
        super.onBackPressed();
    }
}
