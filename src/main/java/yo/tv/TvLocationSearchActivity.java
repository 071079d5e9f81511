/*
 * Only attaches the search fragment to main_dock. The extras and the result are handled by
 * LocationSearchFragment.
 */
package yo.tv;

import android.app.Activity;
import android.os.Bundle;

import yo.app.R;

/**
 * Hosts the TV location search (LocationSearchFragment), started with the extras extraLocationServerUrl and
 * extraLanguage; it returns RESULT_OK with extraLocationId and extraName.
 */
public class TvLocationSearchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_location_search_activity);
        // Only on first creation: after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.main_dock, new LocationSearchFragment()).commit();
        }
    }
}
