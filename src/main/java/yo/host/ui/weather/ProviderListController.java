/*
 * Fills a list view in the activity with current-weather providers as radio rows, previews each
 * provider's current weather for one location and tracks which row is chosen. Callers set the
 * location, and optionally the current and selected provider ids, before bindView. bindView builds
 * the rows, wires click and adapter-change handling and starts one parallel load per provider.
 * Finished loads and updated cache entries go through updateProvider into a preview map the
 * adapter shares. Every pick, whether from a click or an adapter change, updates the selection,
 * marks it as user-made and fires changedSignal.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.item.ProviderItem;
import yo.lib.android.util.ListViewUtils;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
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

public class ProviderListController {
    private String currentProviderId;
    private String selectedProviderId;
    private Map<String, ProviderListAdapter.ForecastPreview> weatherByProvider;
    private ProviderListAdapter adapter;
    private List<ProviderItem> providerItems;
    private List<String> providerIds;
    private final Activity activity;
    private ListView providerList;
    private CompositeTask loadTasks;
    /**
     * Releases the composite once every task has finished; the log line records each event.
     */
    private EventListener groupFinishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Logger.logFormatted("ProviderListController", "onEvent: %s", event);
            if (ProviderListController.this.groupFinishListener != null && ProviderListController.this.loadTasks != null) {
                ProviderListController.this.loadTasks.onFinishSignal.removeListener(this);
                ProviderListController.this.loadTasks = null;
            }

        }
    };
    private LocationInfo location;
    /**
     * Detaches itself from each finished task so the task reports once. It passes the cached
     * result on success, or null otherwise; a null entity still yields a preview with the
     * unsupported icon and no temperature.
     */
    private EventListener taskFinishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Logger.logFormatted("ProviderListController", "onEvent: %s", event);
            WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)event).getTask();
            task.onFinishSignal.removeListener(this);
            WeatherRequest weatherRequest = task.getRequest();
            WeatherCache cache = WeatherManager.geti().getCache();
            WeatherCacheEntity entity = null;
            if (task.isSuccess()) {
                entity = cache.getEntity(weatherRequest, false);
            }

            ProviderListController.this.updateProvider(weatherRequest.getProviderId(), entity);
        }
    };
    public Signal changedSignal = new Signal();
    private WeatherIconPicker iconPicker = new WeatherIconPicker();
    /**
     * Created on first use by getSunCalculator and then reused.
     */
    private SunMoonStateComputer sunCalculator;
    private boolean isNight;
    /**
     * Becomes true on the first pick through selectProvider and is never reset.
     */
    private boolean userSelected;

    public ProviderListController(Activity a) {
        this.activity = a;
    }

    /**
     * Needs setLocation first, since both the night check and the loads read the location. Night
     * is computed once from the sun at the current GMT time, so every preview keeps that day or
     * night icon set. Ids and items come from separate getProviderIds calls that return equal
     * lists, so a row index means the same provider in both.
     */
    public void bindView() {
        this.isNight = this.computeIsNight(TimeUtils.getNowGmt(), this.location);
        this.providerList = (ListView)this.activity.findViewById(R.id.provider_list);
        this.providerIds = getProviderIds();
        this.providerItems = buildProviderItems(this.currentProviderId);
        this.weatherByProvider = new HashMap();
        // A selected id that is null or missing from the list gives -1.
        int index = this.selectedProviderId != null ? this.providerIds.indexOf(this.selectedProviderId) : -1;
        this.adapter = new ProviderListAdapter(this.activity, this.providerItems, index, this.weatherByProvider);
        this.adapter.setLoading(true);
        this.adapter.setItemLayoutId(R.layout.provider_list_item_layout);
        this.adapter.setUseRadioButtons(true);
        this.providerList.setAdapter(this.adapter);
        this.providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ProviderListController.this.selectProvider(i);
            }
        });
        // Selection changes made inside the adapter, such as through a radio button, take the same
        // path as a click, using the adapter's selected index.
        this.adapter.changed.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                ProviderListController.this.selectProvider(ProviderListController.this.adapter.getSelectedIndex());
            }
        });
        ListViewUtils.measureListHeight(this.providerList);
        this.loadCurrentWeather();
    }

    /**
     * Static, so the rows can be built without a controller. Row 0 is the default entry, titled
     * with the localized word for default and described by the provider that currentProviderId
     * maps to.
     */
    @NonNull
    public static final List<ProviderItem> buildProviderItems(String currentProviderId) {
        List<String> providerIds = getProviderIds();
        List<ProviderItem> items = new ArrayList(providerIds.size());

        for(int i = 0; i < providerIds.size(); ++i) {
            String id = providerIds.get(i);
            String providerName = WeatherManager.getProviderName(id);
            ProviderItem item = new ProviderItem();
            // This one provider id gets a fixed attribution line as its description.
            if (CoreUtil.equalsNullSafe(id, "foreca-nowcasting")) {
                item.description = "By Foreca";
            }

            item.id = id;
            item.title = providerName;
            if (i == 0) {
                item.title = RsLocale.localize("Default");
                item.description = WeatherManager.getCurrentProviderName(currentProviderId);
            }

            items.add(item);
        }

        return items;
    }

    /**
     * Returns a new list on each call: the empty default id first, then the regular current
     * providers, or the debug list in debug builds.
     */
    @NonNull
    public static final List<String> getProviderIds() {
        String[] providers = WeatherManager.CURRENT_PROVIDERS;
        if (Logger.debugEnabled) {
            providers = WeatherManager.DEBUG_CURRENT_PROVIDERS;
        }

        List<String> providerIds = new ArrayList();
        // The empty id stands for the default provider.
        providerIds.add("");
        providerIds.addAll(Arrays.asList(providers));
        return providerIds;
    }

    /**
     * Sets userSelected, stores the row's id ("" for row 0), syncs the adapter selection and then
     * fires changedSignal.
     */
    private void selectProvider(int index) {
        ProviderItem item = (ProviderItem)this.adapter.getItem(index);
        String providerId = item.id;
        this.userSelected = true;
        this.selectedProviderId = providerId;
        this.applySelection();
        this.changedSignal.dispatch(null);
    }

    /**
     * A cache entry already updated is shown at once, but a task still runs for every id and its
     * result replaces that preview. All tasks run in parallel inside one composite.
     */
    private void loadCurrentWeather() {
        this.loadTasks = new CompositeTask();
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();

        for (String providerId : this.providerIds) {
            String locationId = locationManager.resolveId(this.location.getId());
            WeatherRequest weatherRequest = new WeatherRequest(locationId, "current");
            // The default row loads through the current provider, or without one through the
            // provider resolved for "current", so its own result reaches it.
            if ("".equals(providerId)) {
                weatherRequest.setProviderId(this.getCurrentProviderId());
            } else {
                weatherRequest.setProviderId(providerId);
            }

            WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(weatherRequest, false);
            if (entity != null && entity.isUpdated()) {
                this.updateProvider(weatherRequest.getProviderId(), entity);
            }

            WeatherLoadTask task = new WeatherLoadTask(weatherRequest);
            task.onFinishSignal.addListener(this.taskFinishListener);
            this.loadTasks.add(task, true, "parallel");
        }

        this.loadTasks.onFinishSignal.addListener(this.groupFinishListener);
        this.loadTasks.start();
    }

    /**
     * Maps providerId to a row: null becomes "", and an id not in the list falls back to row 0.
     * Icons are offsets added to the base resource from WidgetIconHelper; without a model the
     * preview keeps the unsupported icon and no temperature.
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
            MomentWeather moment = ((CurrentWeatherModel)entity.getWeatherModel()).weather;
            preview.temperatureText = WeatherUtil.formatTemperature(moment, false);
            preview.iconResId = defaultIcon + this.iconPicker.pickForDayTime(moment, this.isNight);
            // For a null id, the default row's description switches to the current provider that
            // the loaded location's server info reports, when it has one.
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
        // The default row mirrors the provider it loads through: with currentProviderId null and
        // "current" resolving to "a", the result for "a" fills both row "a" and row 0.
        if (CoreUtil.equalsNullSafe(this.getCurrentProviderId(), providerId)) {
            this.weatherByProvider.put("", preview);
        }

        this.adapter.notifyDataSetChanged();
    }

    public void setLocation(LocationInfo location) {
        this.location = location;
    }

    public void setCurrentProviderId(String currentProviderId) {
        this.currentProviderId = currentProviderId;
    }

    /**
     * Null means the default row and is stored as "". Before bindView there is no adapter, and
     * bindView applies the stored id itself.
     */
    public void setSelectedProviderId(String selectedProviderId) {
        this.selectedProviderId = selectedProviderId;
        if (selectedProviderId == null) {
            this.selectedProviderId = "";
        }

        if (this.adapter != null) {
            this.applySelection();
        }

    }

    /**
     * An id not in the list gives -1, which is passed to the adapter as is.
     */
    private void applySelection() {
        int index = this.selectedProviderId != null ? this.providerIds.indexOf(this.selectedProviderId) : -1;
        this.adapter.setSelectedIndex(index);
    }

    public String getSelectedProviderId() {
        return this.selectedProviderId;
    }

    /**
     * Needs bindView first, since it reaches the adapter. Removes all listeners from both signals,
     * including ones added elsewhere.
     */
    public void dispose() {
        this.changedSignal.removeAllListeners();
        this.adapter.changed.removeAllListeners();
    }

    /**
     * Reuses the one calculator, moving it to momentMs before asking for the sun's position at the
     * location's earth position.
     */
    public boolean computeIsNight(long momentMs, LocationInfo info) {
        SunMoonStateComputer sunCalculator = this.getSunCalculator();
        sunCalculator.setTime(momentMs);
        // The sun below the horizon means night.
        return sunCalculator.getSunPosition(info.getEarthPosition()).elevation < 0.0D;
    }

    public SunMoonStateComputer getSunCalculator() {
        if (this.sunCalculator == null) {
            this.sunCalculator = new SunMoonStateComputer();
        }

        return this.sunCalculator;
    }

    public boolean isUserSelected() {
        return this.userSelected;
    }

    /**
     * An explicitly set id wins; otherwise the provider WeatherManager resolves for "current" is
     * used.
     */
    private String getCurrentProviderId() {
        return this.currentProviderId != null ? this.currentProviderId : WeatherManager.geti().resolveProviderId("current");
    }
}
