/*
 * Hosts the radar map screen: the base activity receives the locale settings and the container id,
 * and this class hides the action bar, inflates the map layout, sends an analytics screen view and
 * supplies a RadarFragment for the container.
 */
package yo.radar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.InflateException;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.App;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.lib.android.BaseYoActivity;

public class RadarActivity extends BaseYoActivity {

	public RadarActivity() {
		super(RsLocale.settings, R.id.fragment_container);
	}

	@Override
	protected void initContent(Bundle savedInstanceState) {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.hide();
		}

		try {
			// If the map layout cannot be inflated, a localized error toast is shown and the
			// activity finishes before any analytics hit is sent.
			setContentView(R.layout.activity_map);
		} catch (InflateException e) {
			Toast.makeText(this, RsLocale.localize("Error"), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		Tracker tracker = App.getInstance().getTracker();
		tracker.setScreenName("Radar");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new RadarFragment();
	}

}
