/*
 * onCreateView builds the items in order: Search, then Home if its info is loaded, then each
 * recent location that has known info and is not home. While building, it moves focusTarget to the
 * item of the selected location. onResume gives that item the focus. Each item's click calls back
 * into the parent TvRootFragment with its location id, or with null for Search.
 */
package yo.tv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The location picker of the TV app, over the left side of the landscape: "Search", Home and the recent locations.
 * The D-pad moves along them; a click opens the search or shows the location.
 */
public class NavigationFragment extends Fragment {
    /**
     * Set in onCreateView and never null afterwards, because the Search item is always made first.
     */
    private View focusTarget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NavigationView view = (NavigationView) inflater.inflate(R.layout.tv_navigation_fragment, container, false);
        view.navigationFragment = this;
        ViewGroup content = (ViewGroup) view.findViewById(R.id.navigation_content);
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        LocationInfoCollection infos = LocationInfoCollection.geti();
        String selectedId = manager.resolveId(manager.getSelectedId());
        String homeId = manager.resolveHomeId();
        focusTarget = addItem(inflater, content, RsLocale.localize("Search"), null);
        LocationInfo home = homeId == null ? null : infos.get(homeId);
        if (home != null) {
            // The home item passes the alias Location.ID_HOME to selectLocation, not the resolved
            // homeId.
            View item = addItem(inflater, content, RsLocale.localize("Home") + ": " + home.formatTitle(), Location.ID_HOME);
            // homeId is non-null here, since home is only found when homeId is not null.
            if (homeId.equals(selectedId)) focusTarget = item;
        }
        for (String id : manager.getRecentLocations()) {
            LocationInfo info = infos.get(id);
            // Recent ids without loaded info are skipped, and home is skipped so that it is listed
            // only once.
            if (info == null || id.equals(homeId)) continue;
            View item = addItem(inflater, content, info.formatTitle(), id);
            // If the selected id matches no item, focus stays on Search.
            if (id.equals(selectedId)) focusTarget = item;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView runs before onResume, so focusTarget is already set.
        focusTarget.requestFocus();
    }

    private View addItem(LayoutInflater inflater, ViewGroup content, String title, final String locationId) {
        LocationNavigationTextView item = (LocationNavigationTextView) inflater.inflate(R.layout.tv_navigation_item, content, false);
        item.setText(title);
        item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus is mirrored into the selected state, so the item's selected styling
                // follows the D-pad.
                v.setSelected(hasFocus);
            }
        });
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment must be a child of TvRootFragment, or the cast fails. A null
                // locationId marks the Search item.
                TvRootFragment root = (TvRootFragment) getParentFragment();
                if (locationId == null) root.openLocationSearch();
                else root.selectLocation(locationId);
            }
        });
        content.addView(item);
        return item;
    }

    /**
     * @return the item of the location shown (the search item when none is listed)
     */
    public View getFocusTarget() {
        return focusTarget;
    }
}
