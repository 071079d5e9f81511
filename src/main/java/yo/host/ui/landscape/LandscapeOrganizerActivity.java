/*
 * Hosts the landscape organizer screen: it sets a layout with a toolbar, installs a Picasso
 * instance for thumbnails, and supplies the organizer fragment for the placeholder id it passes to
 * the base class.
 */
package yo.host.ui.landscape;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.squareup.picasso.Picasso;

import rs.lib.ScreenInfo;
import rs.lib.locale.RsLocale;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.thumb.PicassoHolder;
import yo.lib.android.BaseYoActivity;

public class LandscapeOrganizerActivity extends BaseYoActivity {

    public LandscapeOrganizerActivity() {
        super(Host.getInstance().loaderCallback, R.id.fragment_placeholder);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        // Delegates to createOrganizerFragment, so subclasses can swap the fragment without
        // overriding the base hook.
        return createOrganizerFragment(savedInstanceState);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_organizer_activity);
        // Installed per activity, so thumbnail loading in the organizer gets a Picasso instance
        // bound to this context.
        PicassoHolder.install(Picasso.with(this));

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only phones get the up arrow; clicks on the navigation icon go to onBackPressed through
        // the listener set above.
        if (ScreenInfo.isPhone) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        setTitle(RsLocale.localize("Landscapes"));
    }

    /**
     * Subclasses may override this method to construct a custom fragment.
     */
    protected LandscapeOrganizerFragment createOrganizerFragment(Bundle savedInstanceState) {
        return new LandscapeOrganizerFragment();
    }
}
