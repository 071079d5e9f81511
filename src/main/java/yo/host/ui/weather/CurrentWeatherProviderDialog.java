/*
 * Shows a dialog listing current-weather providers for one location, lets the user pick one, and
 * previews each provider's current weather. The provider id list is built once in the constructor,
 * with the default row first. showDialog rebuilds the row items, creates the adapter over them and
 * a fresh preview map, shows the dialog and then starts one load task per provider. Each finished
 * task, and each cache entry already updated, goes through updateProvider, which writes a preview
 * into the shared map and refreshes the adapter. A row click stores the picked id, fires
 * changedSignal and dismisses, which fires dismissSignal; getSelectedProviderId then returns the
 * pick.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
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
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.item.ProviderItem;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.ui.weather.WeatherIcon;
import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.widget.WidgetIconHelper;

public class CurrentWeatherProviderDialog {
    private String selectedProviderId;
    private CompositeTask loadTasks;
    private boolean isNight;
    private Map<String, ProviderListAdapter.ForecastPreview> weatherByProvider;
    private boolean showLocationSwitch;
    private AlertDialog dialog;
    private ListView providerList;
    private ProviderListAdapter adapter;
    private boolean locationOnly;
    /**
     * Turns every dismissal, including the one after a row click, into a dispatch of dismissSignal
     * with no payload.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            CurrentWeatherProviderDialog.this.dismissSignal.dispatch(null);
        }
    };

    /**
     * Runs once per provider task. It detaches itself so the task reports only once, and reads the
     * result back from the weather cache only when the task succeeded. Otherwise it passes a null
     * entity, so the row still gets a preview, with no temperature and the unsupported icon.
     */
    private EventListener loadFinishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)event).getTask();
            task.onFinishSignal.removeListener(this);
            WeatherRequest weatherRequest = task.getRequest();
            WeatherCache cache = WeatherManager.geti().getCache();
            WeatherCacheEntity entity = null;
            if (task.isSuccess()) {
                entity = cache.getEntity(weatherRequest, false);
            }

            CurrentWeatherProviderDialog.this.updateProvider(weatherRequest.getProviderId(), entity);
        }
    };

    /**
     * Drops the composite once all tasks have finished, so a later cancelLoading call finds
     * nothing to cancel.
     */
    private EventListener groupFinishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (CurrentWeatherProviderDialog.this.groupFinishListener != null && CurrentWeatherProviderDialog.this.loadTasks != null) {
                CurrentWeatherProviderDialog.this.loadTasks.onFinishSignal.removeListener(this);
                CurrentWeatherProviderDialog.this.loadTasks = null;
            }

        }
    };

    public Signal changedSignal = new Signal();
    public Signal dismissSignal = new Signal();
    private WeatherIconPicker iconPicker= new WeatherIconPicker();
    private String locationProviderId= "";
    private WeakReference<Activity> activityRef;
    private final LocationManager locationManager;
    private boolean isHome;
    private LocationInfo location;
    private final GeoLocationInfo geoLocation;
    private final String savedProviderId;
    private List<String> providerIds;
    private List<ProviderItem> providerItems;

    /**
     * Only collects state; nothing is shown or loaded until showDialog. savedProviderId names the
     * provider shown under the default row and decides which result the default row mirrors.
     */
    public CurrentWeatherProviderDialog(Activity activity, boolean isHome, LocationInfo location, String savedProviderId) {
        this.activityRef = new WeakReference(activity);
        this.locationManager = Host.getInstance().getModel().getLocationManager();
        this.isHome = isHome;
        this.location = location;
        this.geoLocation = this.locationManager.getGeoLocationInfo();
        this.savedProviderId = savedProviderId;
        // In debug builds the debug provider list replaces the regular one.
        String[] providers = WeatherManager.CURRENT_PROVIDERS;
        if (Logger.debugEnabled) {
            providers = WeatherManager.DEBUG_CURRENT_PROVIDERS;
        }

        this.providerIds = new ArrayList();
        // The empty id stands for the default provider.
        this.providerIds.add("");
        this.providerIds.addAll(Arrays.asList(providers));
        this.providerItems = new ArrayList();
    }

    /**
     * Cancels the whole composite only while it runs; a finished or never-started load leaves
     * nothing to do.
     */
    public void cancelLoading() {
        if (this.loadTasks != null && this.loadTasks.isRunning()) {
            this.loadTasks.cancel();
            this.loadTasks = null;
        }

    }

    /**
     * Can be called again: the items are cleared and rebuilt and the preview map is replaced, so
     * previews from an earlier show are dropped. providerId picks the row shown as selected.
     */
    public void showDialog(String providerId) {
        this.providerItems.clear();

        String providerName;
        for(int i = 0; i < this.providerIds.size(); ++i) {
            String id = this.providerIds.get(i);
            providerName = WeatherManager.getProviderName(id);
            ProviderItem item = new ProviderItem();
            // This one provider id gets a fixed attribution line as its description.
            if (CoreUtil.equalsNullSafe(id, "foreca-nowcasting")) {
                item.description = "By Foreca";
            }

            item.id = id;
            item.title = providerName;
            // Row 0 is the default entry: its title is the localized word for default, and its
            // description names the provider that savedProviderId maps to.
            if (i == 0) {
                item.title = RsLocale.localize("Default");
                item.description = WeatherManager.getCurrentProviderName(this.savedProviderId);
            }

            this.providerItems.add(item);
        }

        // The adapter keeps this same map, so previews that updateProvider puts here appear after
        // notifyDataSetChanged.
        this.weatherByProvider = new HashMap();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activityRef.get());
        providerName = RsLocale.localize("Current weather");
        // Without the location switch the title carries the location: a home location gives "Home
        // (name)", any other gives "name - Current weather".
        if (!this.showLocationSwitch) {
            if (this.isHome) {
                providerName = RsLocale.localize("Home") + " (" + this.location.getName() + ")";
            } else {
                providerName = this.location.getName() + " - " + providerName;
            }
        }

        builder.setTitle(providerName);
        // An id missing from the list gives -1, which is passed to the adapter as is; the empty id
        // maps to row 0, the default entry.
        int selectedIndex = this.providerIds.indexOf(providerId);
        if ("".equals(providerId)) {
            selectedIndex = 0;
        }

        ProviderListAdapter listAdapter = new ProviderListAdapter(this.activityRef.get(), this.providerItems, selectedIndex, this.weatherByProvider);
        // Loading is marked on because previews arrive only as the tasks finish.
        listAdapter.setLoading(true);
        LayoutInflater inflater = (LayoutInflater)this.activityRef.get().getSystemService("layout_inflater");
        View v = inflater.inflate(R.layout.current_provider_dialog, null, false);
        this.providerList = (ListView)v.findViewById(R.id.list);
        this.providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The selection is stored and changedSignal fires before dismiss, so dismissSignal
                // listeners already see the new id.
                CurrentWeatherProviderDialog.this.selectProvider(i);
                CurrentWeatherProviderDialog.this.dialog.dismiss();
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
                    CurrentWeatherProviderDialog.this.updateSelection(!checked);
                }
            });
        } else {
            // 8 is View.GONE, so the hidden switch also takes no space.
            providerSwitch.setVisibility(8);
        }

        builder.setView(v);
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnDismissListener(this.dismissListener);
        alertDialog.show();
        // adapter and dialog are assigned before loadProviders because it can call updateProvider
        // at once for cached entries, and updateProvider refreshes this adapter.
        this.adapter = listAdapter;
        this.dialog = alertDialog;
        this.loadProviders();
    }

    /**
     * With give true, the selection becomes the general current provider from WeatherManager, and
     * the provider saved for this location is remembered in locationProviderId; for home that is
     * the geo location's, otherwise the location's own. With give false, the selection becomes
     * that remembered id, which stays "" until a give-true call has run. A null result becomes "",
     * the default row. Row 0's description is then reset to the saved provider's name, and the
     * adapter moves its selection; no signal is fired.
     */
    private void updateSelection(boolean give) {
        this.locationOnly = !give;
        String selectedProviderId = null;
        if (give) {
            selectedProviderId = WeatherManager.geti().getCurrentProviderId();
            this.selectedProviderId = selectedProviderId;
            if (this.isHome) {
                this.locationProviderId = this.locationManager.getGeoLocationInfo().getCurrentProviderId();
            } else {
                this.locationProviderId = this.location.getCurrentProviderId();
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
        item.description = WeatherManager.getCurrentProviderName(this.savedProviderId);
        this.adapter.setSelectedIndex(index);
    }

    /**
     * Builds one "current" request per list id for the resolved location id. The default row's
     * request uses the provider WeatherManager resolves for "current", so its result arrives under
     * that real provider id. A cache entry already updated is shown at once, but a load task still
     * runs for every id and its result overwrites that preview. All tasks run in parallel inside
     * one composite.
     */
    private void loadProviders() {
        this.loadTasks = new CompositeTask();
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();

        for (String providerId : this.providerIds) {
            String locationId = locationManager.resolveId(this.location.getId());
            WeatherRequest weatherRequest = new WeatherRequest(locationId, "current");
            if ("".equals(providerId)) {
                weatherRequest.setProviderId(WeatherManager.geti().resolveProviderId("current"));
            } else {
                weatherRequest.setProviderId(providerId);
            }

            WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(weatherRequest, false);
            if (entity != null && entity.isUpdated()) {
                this.updateProvider(weatherRequest.getProviderId(), entity);
            }

            WeatherLoadTask task = new WeatherLoadTask(weatherRequest);
            task.onFinishSignal.addListener(this.loadFinishListener);
            this.loadTasks.add(task, true, "parallel");
        }

        this.loadTasks.onFinishSignal.addListener(this.groupFinishListener);
        this.loadTasks.start();
    }

    /**
     * Only previews built after this call use the new value for their icons.
     */
    public void setNight(boolean night) {
        this.isNight = night;
    }

    /**
     * Maps providerId to its row: null becomes "", and an id not in the list falls back to row 0.
     * The preview starts with no temperature and the unsupported icon. With a loaded model it gets
     * the formatted temperature and an icon picked for isNight. Icons are offsets added to the
     * base resource from WidgetIconHelper.
     */
    private void updateProvider(String providerId, WeatherCacheEntity entity) {
        String listId = providerId;
        if (listId == null) {
            listId = "";
        }

        int providerIndex = this.providerIds.indexOf(listId);
        if (providerIndex == -1) {
            providerIndex = 0;
        }

        ProviderItem item = this.providerItems.get(providerIndex);
        ProviderListAdapter.ForecastPreview preview = new ProviderListAdapter.ForecastPreview();
        int defaultIcon = WidgetIconHelper.getIconResource(null);
        preview.temperatureText = null;
        preview.iconResId = WeatherIcon.UNSUPPORTED + defaultIcon;
        if (entity != null && entity.getWeatherModel() != null) {
            // The cast holds for entities of "current" requests, the only kind this class loads.
            MomentWeather moment = ((CurrentWeatherModel)entity.getWeatherModel()).weather;
            preview.temperatureText = WeatherUtil.formatTemperature(moment, false);
            preview.iconResId = defaultIcon + this.iconPicker.pickForDayTime(moment, this.isNight);
            // For a null provider id, the default row's description is replaced with the name of
            // the current provider that the loaded location's server info reports, when it has
            // one.
            if (providerId == null) {
                LocationInfo loadedInfo = LocationInfoCollection.geti().get(entity.getLocationId());
                if (loadedInfo != null) {
                    ServerLocationInfo serverInfo = loadedInfo.getServerInfo();
                    if (serverInfo.getCurrentProviderId() != null) {
                        item.description = WeatherManager.getCurrentProviderName(serverInfo.getCurrentProviderId());
                    }
                }
            }
        }

        this.weatherByProvider.put(item.id, preview);
        // The default row mirrors the saved provider: with savedProviderId "x" and ids "", "x",
        // "y", the result for "x" fills both row "x" and row 0.
        if (CoreUtil.equalsNullSafe(this.savedProviderId, providerId)) {
            this.weatherByProvider.put("", preview);
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Reads the id from the adapter's item at the clicked position, so row 0 yields "".
     */
    private void selectProvider(int index) {
        ProviderItem item = (ProviderItem)this.adapter.getItem(index);
        this.selectedProviderId = item.id;
        this.changedSignal.dispatch(null);
    }

    public String getSelectedProviderId() {
        return this.selectedProviderId;
    }
}
