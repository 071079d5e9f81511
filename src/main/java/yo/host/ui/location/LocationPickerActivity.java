/*
 * Builds a one-column list from the location manager and the shared info collection, and returns
 * the tapped row's value to the caller. The first row always carries the Home alias rather than a
 * resolved id, so the caller receives that alias. Later rows carry raw ids from the recent list.
 * The list is built once in initContent and is not refreshed while it is shown.
 */
package yo.host.ui.location;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.locale.RsLocale;

import yo.host.Host;
import yo.host.widget.SimpleListAdapter;
import yo.lib.android.BaseYoActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * Picks one of the user's locations (Home first, then the recent locations) for a widget;
 * returns RESULT_OK with the "locationId" extra.
 */
public class LocationPickerActivity extends BaseYoActivity {

    public LocationPickerActivity() {
        super(Host.getInstance().loaderCallback);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(RsLocale.localize("Location"));
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        LocationInfoCollection infos = LocationInfoCollection.geti();
        String homeId = manager.resolveId(Location.ID_HOME);
        // When home does not resolve, or its info is missing, home stays null and the first row
        // reads only the localized Home, with no title after it.
        LocationInfo home = homeId == null ? null : infos.get(homeId);
        List<SimpleListAdapter.Item> items = new ArrayList<SimpleListAdapter.Item>();
        items.add(new SimpleListAdapter.Item(RsLocale.localize("Home") + (home != null ? ": " + home.formatTitle() : ""), Location.ID_HOME));
        for (String id : manager.getRecentLocations()) {
            LocationInfo info = infos.get(id);
            // Recent ids with no info are skipped, and so is the resolved home id, so the home
            // location never shows up a second time under its plain id.
            if (info == null || id.equals(homeId)) continue;
            items.add(new SimpleListAdapter.Item(info.formatTitle(), id));
        }
        final ListView list = new ListView(this);
        list.setAdapter(new SimpleListAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, items.toArray(new SimpleListAdapter.Item[items.size()])));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read back from the adapter by position, so the value returned is the
                // one for the row shown at that position. The list is final so this anonymous
                // listener can capture it.
                SimpleListAdapter.Item item = (SimpleListAdapter.Item) list.getAdapter().getItem(position);
                setResult(RESULT_OK, new Intent().putExtra("locationId", item.value));
                finish();
            }
        });
        setContentView(list);
    }
}
