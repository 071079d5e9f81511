/*
 * Shows a two-row list for one location, "current weather" and "weather forecast", each
 * summarising the provider configured for it. Tapping a row opens the matching settings activity
 * for the same location id, with request code 1 or 2. onActivityResult routes results by that
 * code; on RESULT_OK the shared WeatherSettingsController applies the location's changes and the
 * row is refreshed. setupViews must run before any row update, since it creates the controller and
 * the item list that both update methods read.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.locale.RsLocale;
import rs.lib.ui.Option;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.properties.ListItemAdapter;
import yo.lib.android.BaseYoFragment;
import yo.lib.android.util.ListViewUtils;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;

public class WeatherPropertiesFragment extends BaseYoFragment {

    private ListView weatherList;
    private LocationManager locationManager;
    private WeatherSettingsController settingsController;
    private LocationInfo location;
    private List<Option> items;
    private ListItemAdapter adapter;
    /**
     * Raw id from the fragment arguments, passed unchanged to the controller and to both settings
     * activities.
     */
    private String locationIdArg;
    /**
     * City id resolved from locationIdArg; used to look up the LocationInfo and written by
     * addLocationExtra.
     */
    private String locationId;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked view's tag is read as this row's Option; its label picks the settings
            // screen, and any other label does nothing.
            Option item = (Option) view.getTag();
            String id_ = item.label;
            boolean isCurrent = CoreUtil.equalsNullSafe(id_, "current");
            boolean isForecast = CoreUtil.equalsNullSafe(id_, "forecast");
            Intent intent;
            if(isCurrent) {
                intent = new Intent(getActivity(), CurrentWeatherLocationSettingsActivity.class);
                intent.putExtra("extra_location_id", locationIdArg);
                // Request code 1 marks current-weather results in dispatchActivityResult.
                startActivityForResult(intent, 1);
            }
            else
            if(isForecast) {
                intent = new Intent(getActivity(), ForecastWeatherLocationSettingsActivity.class);
                intent.putExtra("extra_location_id", locationIdArg);
                // Request code 2 marks forecast results.
                startActivityForResult(intent, 2);
            }
        }
    };
    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.weather_properties_layout, container, false);
        setupViews(view);
        return view;
    }

    private void setupViews(ViewGroup container) {
        FragmentActivity activity = getActivity();
        // The arguments bundle must be non-null; arg_show_location_name falls back to false when
        // absent, as Bundle.getBoolean does.
        Bundle args = getArguments();
        locationManager = Host.getInstance().getModel().getLocationManager();
        locationIdArg = args.getString("extra_location_id");
        settingsController = new WeatherSettingsController();
        settingsController.setLocationId(locationIdArg);
        locationId = locationManager.resolveCityId(locationIdArg);
        // A LocationInfo must exist for the resolved id, because its name is read right below.
        location = LocationInfoCollection.geti().get(locationId);

        boolean showLocationName = args.getBoolean("arg_show_location_name");
        TextView locationNameView = (TextView) container.findViewById(R.id.location_name);
        locationNameView.setText(location.getName());
        locationNameView.setVisibility(showLocationName ? View.VISIBLE : View.GONE);
        weatherList = (ListView) container.findViewById(R.id.weatherList);
        items = new ArrayList<>();
        items.add(new Option("current", RsLocale.localize("Current weather")));
        // Called right after the first item is added, since it reads items.get(0); the adapter is
        // still null here, so no redraw is requested.
        updateCurrentRow();
        items.add(new Option("forecast", RsLocale.localize("Weather forecast")));

        // Reads items.get(1), so it must come after the forecast option is added.
        updateForecastRow();
        adapter = new ListItemAdapter(activity, R.layout.property_view_item, items);

        weatherList.setAdapter(adapter);
        ListViewUtils.measureListHeight(weatherList);
        weatherList.setOnItemClickListener(itemClickListener);
    }

    /**
     * Sets the forecast row's summary to the location's own forecast provider id, or empty when
     * none is set. iconUrl gets the display name of the provider that resolveProviderId picks for
     * this location and the "forecast" request. A redraw is requested only once the adapter
     * exists.
     */
    private void updateForecastRow() {
        Option option = items.get(1);
        String forecastProviderId = this.settingsController.getForecastProviderId();
        if (forecastProviderId == null) forecastProviderId = "";
        option.summary = forecastProviderId;
        option.iconUrl = WeatherManager.getProviderName(locationManager.resolveProviderId(locationIdArg, "forecast"));
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as the forecast row, but for index 0 and the "current" request.
     */
    private void updateCurrentRow() {
        Option option = items.get(0);
        String currentProviderId = this.settingsController.getCurrentProviderId();
        if (currentProviderId == null) currentProviderId = "";
        option.summary = currentProviderId;
        option.iconUrl = WeatherManager.getProviderName(locationManager.resolveProviderId(locationIdArg, "current"));
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatchActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts the resolved city id, not the raw argument id, under the same extra key used for the
     * settings activities.
     */
    public void addLocationExtra(Intent history) {
        history.putExtra("extra_location_id", locationId);
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Unknown request codes are ignored.
        switch(requestCode) {
            case 1: {
                onCurrentResult(resultCode, data);
                break;
            }
            case 2:
                onForecastResult(resultCode, data);
                break;
        }
    }

    private void onForecastResult(int resultCode, Intent data) {
        // Canceled or failed results leave both the settings and the row unchanged.
        if(resultCode != Activity.RESULT_OK)
            return;
        // applyChanges commits the controller's location and refreshes the location manager before
        // the row reads the provider again.
        this.settingsController.applyChanges();
        updateForecastRow();
    }

    /**
     * i is the result code.
     */
    private void onCurrentResult(int i, Intent data) {
        if(i != Activity.RESULT_OK)
            return;
        this.settingsController.applyChanges();
        updateCurrentRow();
    }
}
