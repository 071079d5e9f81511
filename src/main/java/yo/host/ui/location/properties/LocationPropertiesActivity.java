/*
 * Thin host for LocationPropertiesFragment. The base class is given android.R.id.content as the
 * container, createFragment supplies the fragment, and initContent only turns on the Up arrow,
 * whose clicks the fragment turns into a save and finish. All extras are read, and all results
 * written, by the fragment.
 */
package yo.host.ui.location.properties;

import android.os.Bundle;

import yo.host.Host;
import yo.lib.android.BaseYoActivity;

/**
 * Hosts the location properties fragment. Extras (read by the fragment): extra_location_id,
 * extra_is_home, canDelete, isNight. Back and Up save through the fragment, which finishes with
 * RESULT_OK and extra_location_id, exta_location_changed, extra_location_renamed,
 * extra_landscape_changed.
 */
public class LocationPropertiesActivity extends BaseYoActivity<LocationPropertiesFragment> {

    public LocationPropertiesActivity() {
        super(Host.getInstance().loaderCallback, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected LocationPropertiesFragment createFragment(Bundle savedInstanceState) {
        // A new fragment is created on each call; savedInstanceState is not used here.
        return new LocationPropertiesFragment();
    }
}
