/*
 * Shows a dialog listing forecast providers for one location and records the one the user picks.
 * The id list is built once in the constructor, with the default row first and a provider added
 * only for USA locations. showDialog rebuilds the rows and shows them without loading any weather,
 * so the preview map stays empty. A row click stores the picked id and dismisses the dialog, which
 * fires dismissSignal; getSelectedProviderId then returns the pick.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.item.ProviderItem;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;

public class ForecastProviderDialog {
    private String selectedProviderId;
    private ProviderListAdapter adapter;
    private Map<String, ProviderListAdapter.ForecastPreview> weatherByProvider;
    private boolean showLocationSwitch;
    private boolean locationOnly;
    private ListView providerList;
    private Dialog dialog;
    /**
     * Dispatches dismissSignal with no payload on every dismissal, including the one after a row
     * click.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            ForecastProviderDialog.this.dismissSignal.dispatch(null);
        }
    };
    public Signal dismissSignal = new Signal();
    private String locationProviderId= "";
    private WeakReference<Activity> activityRef;
    private boolean isHome;
    private LocationInfo location;
    private final String savedProviderId;
    private final LocationManager locationManager;
    private final List<String> providerIds;
    private List<ProviderItem> providerItems;

    /**
     * savedProviderId is the provider named under the default row. Only state is collected here;
     * nothing is shown until showDialog.
     */
    public ForecastProviderDialog(Activity activity, boolean isHome, LocationInfo location, String savedProviderId) {
        this.activityRef = new WeakReference(activity);
        this.isHome = isHome;
        this.location = location;
        this.savedProviderId = savedProviderId;
        this.locationManager = Host.getInstance().getModel().getLocationManager();
        this.providerIds = new ArrayList();
        // The empty id stands for the default provider.
        this.providerIds.add("");
        // In debug builds the debug forecast list replaces the regular one.
        String[] providers = WeatherManager.FORECAST_PROVIDERS;
        if (Logger.debugEnabled) {
            providers = WeatherManager.DEBUG_FORECAST_PROVIDERS;
        }

        // "nws" goes right after the default row, ahead of the regular list, and only for
        // locations in the USA.
        if (location.isUsa()) {
            this.providerIds.add("nws");
        }

        this.providerIds.addAll(Arrays.asList(providers));
        this.providerItems = new ArrayList();
    }

    /**
     * Each call clears and rebuilds the items and replaces the preview map. providerId picks the
     * selected row: the empty id maps to row 0, an unknown one to -1.
     */
    public void showDialog(String providerId) {
        this.providerItems.clear();

        String providerName;
        for(int i = 0; i < this.providerIds.size(); ++i) {
            String id = this.providerIds.get(i);
            providerName = WeatherManager.getProviderName(id);
            ProviderItem item = new ProviderItem();
            item.id = id;
            item.title = providerName;
            // Row 0 is the default entry, titled with the localized word for default and described
            // by the forecast provider that savedProviderId maps to.
            if (i == 0) {
                item.title = RsLocale.localize("Default");
                item.description = WeatherManager.getForecastProviderName(this.savedProviderId);
            }

            this.providerItems.add(item);
        }

        this.weatherByProvider = new HashMap();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activityRef.get());
        providerName = RsLocale.localize("Weather forecast");
        // Without the location switch the title names the location: "Home (name)" for home,
        // otherwise "name - Weather forecast".
        if (!this.showLocationSwitch) {
            if (this.isHome) {
                providerName = RsLocale.localize("Home") + " (" + this.location.getName() + ")";
            } else {
                providerName = this.location.getName() + " - " + providerName;
            }
        }

        builder.setTitle(providerName);
        int selectedIndex = this.providerIds.indexOf(providerId);
        if ("".equals(providerId)) {
            selectedIndex = 0;
        }

        ProviderListAdapter listAdapter = new ProviderListAdapter(this.activityRef.get(), this.providerItems, selectedIndex, this.weatherByProvider);
        // No previews are loaded for forecasts, so the list is shown as not loading.
        listAdapter.setLoading(false);
        LayoutInflater inflater = (LayoutInflater)this.activityRef.get().getSystemService("layout_inflater");
        // Reuses the current-weather dialog layout, which holds the list and the location switch.
        View v = inflater.inflate(R.layout.current_provider_dialog, null, false);
        this.providerList = (ListView)v.findViewById(R.id.list);
        this.providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The id is stored before dismiss, so dismissSignal listeners read the new pick.
                ForecastProviderDialog.this.selectProvider(i);
                ForecastProviderDialog.this.dialog.dismiss();
            }
        });
        this.providerList.setAdapter(listAdapter);
        Switch providerSwitch = (Switch)v.findViewById(R.id.current_location);
        providerSwitch.setChecked(this.locationOnly);
        // The switch toggles between a selection for this location only and the general one;
        // unchecking it passes give as true.
        if (this.showLocationSwitch) {
            String locationName = this.location.getName();
            if (this.isHome) {
                locationName = RsLocale.localize("Home") + " (" + this.location.getName() + ")";
            }

            providerSwitch.setText(RsLocale.format("For \"{0}\" only", new String[]{locationName}));
            providerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    ForecastProviderDialog.this.updateSelection(!checked);
                }
            });
        } else {
            // 8 is View.GONE: the switch is hidden and takes no space.
            providerSwitch.setVisibility(8);
        }

        builder.setView(v);
        // The dialog is assigned before show, so the click handler can always dismiss it.
        this.dialog = builder.create();
        this.dialog.setOnDismissListener(this.dismissListener);
        this.dialog.show();
        this.adapter = listAdapter;
    }

    /**
     * With give true, the selection becomes the general forecast provider, and the location's own
     * one is remembered; for home that is the geo location's. With give false, the selection
     * becomes that remembered id, which is "" until a give-true call has run. A null id becomes
     * "", row 0. Row 0's description is then reset and the adapter selection moved; nothing is
     * dispatched.
     */
    private void updateSelection(boolean give) {
        this.locationOnly = !give;
        String selectedProviderId = null;
        if (give) {
            selectedProviderId = WeatherManager.geti().getForecastProviderId();
            this.selectedProviderId = selectedProviderId;
            if (this.isHome) {
                this.locationProviderId = this.locationManager.getGeoLocationInfo().getForecastProviderId();
            } else {
                this.locationProviderId = this.location.getForecastProviderId();
            }
        } else {
            selectedProviderId = this.locationProviderId;
        }

        this.selectedProviderId = selectedProviderId;
        if (selectedProviderId == null) {
            selectedProviderId = "";
            this.selectedProviderId = "";
        }

        int index = this.providerIds.indexOf(selectedProviderId);
        if ("".equals(selectedProviderId)) {
            index = 0;
        }

        ProviderItem item = (ProviderItem)this.adapter.getItem(0);
        item.description = WeatherManager.getForecastProviderName(this.savedProviderId);
        this.adapter.setSelectedIndex(index);
    }

    /**
     * Only stores the id of the clicked row ("" for row 0); no signal fires, so the pick is read
     * through getSelectedProviderId.
     */
    private void selectProvider(int index) {
        ProviderItem item = (ProviderItem)this.adapter.getItem(index);
        this.selectedProviderId = item.id;
    }

    public String getSelectedProviderId() {
        return this.selectedProviderId;
    }

    public void clear() {
    }
}
