/*
 * Lets the user pick the provider for current weather, with each row showing that provider's
 * current temperature and weather icon for the location being edited. onCreateActions builds one
 * checkable row per provider, and onStart launches a parallel load task per provider. As each task
 * finishes, updateAction rebuilds that row from the weather cache. A changed choice is saved
 * either on back press, after up to two confirmation dialogs, or in onStop. The stopped flag and
 * loadGroup are shared between the lifecycle methods and the task listeners.
 */
package yo.tv.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import rs.lib.astro.SunMoonStateComputer;
import rs.lib.util.CollectionUtils;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.ProviderListAdapter;
import yo.host.ui.weather.ProviderListController;
import yo.host.ui.weather.WeatherSettingsController;
import yo.host.ui.weather.item.ProviderItem;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.widget.WidgetIconHelper;

public class CurrentWeatherProviderFragment extends BackPressFragment {
    private WeatherSettingsController weatherSettings;
    private List<ProviderItem> providers;
    private CompositeTask loadGroup;
    private WeatherIconPicker iconPicker;
    private SunMoonStateComputer sunInfo;
    private boolean nightMode;
    /**
     * Runs when the whole group finishes; it detaches itself and clears loadGroup so that a later
     * startLoading can build a fresh group.
     */
    private EventListener loadGroupFinishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (loadGroupFinishListener == null) return;
            if (loadGroup == null) return;
            loadGroup.onFinishSignal.removeListener(loadGroupFinishListener);
            loadGroup = null;
        }
    };
    private boolean stopped;
    /**
     * Fires once per provider task and refreshes only that provider's row; events arriving after
     * onStop are dropped through the stopped flag.
     */
    private EventListener taskFinishListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (stopped) return;
            WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent) e).getTask();
            task.onFinishSignal.removeListener(this);
            final WeatherRequest request = task.getRequest();
            // The row whose id matches the finished request; a null provider id in the request
            // corresponds to the row with id "".
            int index = CollectionUtils.findIndex(providers, new CollectionUtils.IndexPredicate<ProviderItem>() {
                @Override
                protected boolean matches() {
                    if (request.getProviderId() == null) {
                        return "".equals(item.id);
                    }

                    return item.id.equals(request.getProviderId());
                }
            });
            updateAction(index);
        }
    };
    private int selectedIndex;
    @NonNull
    private String initialProviderId;
    @NonNull
    private String selectedProviderId;
    private boolean forecastPromptPending = true;
    private boolean forecastEnabled;

    /**
     * Night mode is computed once here from the current GMT time and the location, so icons keep
     * the same day or night variant for the fragment's lifetime.
     */
    public void onCreate(Bundle savedInstanceState) {
        weatherSettings = new WeatherSettingsController();
        weatherSettings.reload();
        iconPicker = new WeatherIconPicker();
        LocationInfo info = weatherSettings.getLocation();
        nightMode = isNightAt(TimeUtils.getNowGmt(), info);
        super.onCreate(savedInstanceState);
    }

    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = RsLocale.localize("Current weather");
        String breadcrumb = getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);

        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // A null current provider id is turned into "" so that it matches the provider item whose
        // id is "".
        List<ProviderItem> providers = ProviderListController.buildProviderItems(WeatherManager.geti().getDefaultProviderId("current"));
        String currentProviderId = WeatherManager.geti().getCurrentProviderId();
        if (currentProviderId == null) currentProviderId = "";
        for(int i = 0; i < providers.size(); i++) {
            ProviderItem provider = providers.get(i);
            String text = provider.description == null ? "" : " ( " + provider.description.toString() + " )";
            String title = provider.title + text;
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id(i)
                    .title(title)
                    .checkSetId(1)
                    .description("")
                    .build();

            // Only the matching row records initialProviderId and selectedIndex; if no row
            // matches, both keep their defaults.
            if (provider.id.equals(currentProviderId)) {
                initialProviderId = currentProviderId;
                selectedProviderId = initialProviderId;
                action.setChecked(true);
                selectedIndex = i;
            }

            // Each row starts with a progress drawable, which updateAction replaces once weather
            // for that provider is known.
            action.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.progress_drawable));
            actions.add(action);
        }
        this.providers = providers;

        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
        startLoading();
    }

    @Override
    public void onStop() {
        // The ids are compared by reference, so this holds only after a click has reassigned
        // selectedProviderId.
        if (initialProviderId != selectedProviderId) {
            //persist selection
            weatherSettings.onGlobalProviderSelected(selectedProviderId, "current");
            weatherSettings.applyChanges();
        }
        // Cancelling the running group and then setting stopped stops late task results from
        // touching the actions of a stopped fragment.
        CompositeTask group = loadGroup;
        if (group != null) {
            group.cancel();
            loadGroup = null;
        }

        stopped = true;

        super.onStop();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The action id is the row's index in providers, as assigned in onCreateActions; the "" id
        // is stored as null.
        int index = (int)action.getId();
        String id = providers.get(index).id;
        selectedProviderId = "".equals(id) ? null : id;
        selectedIndex = index;
        super.onGuidedActionClicked(action);
    }

    @Override
    public boolean consumeBackPress() {
        if (initialProviderId == selectedProviderId) return false;

        if (shouldAskForecast()) {
            showForecastDialog();
            return true;
        }

        if (commitSelection()) return false;

        return true;
    }

    /**
     * Returns true when the selection was saved at once. When the settings already hold a current
     * provider id of their own, it instead opens the use-provider dialog and returns false, and
     * that dialog leaves the page itself.
     */
    private boolean commitSelection() {
        if (weatherSettings.getCurrentProviderId() != null) {
            showUseProviderDialog();
            return false;
        }

        saveProvider(false);
        return true;
    }

    /**
     * With isForUse true, setProvider is called for "current", and also for "forecast" if the user
     * accepted the forecast dialog. The global "current" selection is recorded in both cases.
     */
    private void saveProvider(boolean isForUse) {
        String providerId = selectedProviderId;
        if (isForUse) {
            weatherSettings.setProvider("current");
            if (forecastEnabled) {
                weatherSettings.setProvider("forecast");
            }
        }
        weatherSettings.onGlobalProviderSelected(providerId, "current");
    }

    private void showUseProviderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message names the selected row's title and the location name.
        builder.setMessage(RsLocale.format("Do you want to use \"{0}\" for \"{1}\"?", providers.get(selectedIndex).title, weatherSettings.getLocation().getName()));
        builder.setPositiveButton(RsLocale.localize("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveProvider(true);
                returnToParent();
            }
        });
        builder.setNegativeButton(RsLocale.localize("No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveProvider(false);
                returnToParent();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showForecastDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(RsLocale.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("foreca")));
        builder.setPositiveButton(RsLocale.localize("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting also selects "foreca" as the global forecast provider before the
                // current-provider choice is committed.
                forecastEnabled = true;
                weatherSettings.onGlobalProviderSelected("foreca", "forecast");
                // returnToParent runs here only when commitSelection saved directly; otherwise the
                // use-provider dialog calls it itself.
                if (commitSelection()) returnToParent();
            }
        });

        builder.setNegativeButton(RsLocale.localize("No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (commitSelection()) returnToParent();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog leaves the selection unsaved, so the next back press asks
                // again.
                forecastPromptPending = true;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean shouldAskForecast() {
        // Asks only when a Foreca current provider was chosen and the forecast provider is not
        // already "foreca".
        if (!forecastPromptPending) return false;
        return ("foreca".equals(selectedProviderId) || "foreca-nowcasting".equals(selectedProviderId)) && !"foreca".equals(WeatherManager.geti().getForecastProviderId());
    }

    private void startLoading() {
        // Does nothing while a group is still running; loadGroupFinishListener and onStop both
        // clear loadGroup.
        if (loadGroup != null) return;
        loadGroup = new CompositeTask();
        Host yo = Host.getInstance();
        yo.getModel().prepare();

        for(int i = 0; i< providers.size(); i++) {
            ProviderItem provider = providers.get(i);
            String loadId = weatherSettings.getLocation().getId();
            WeatherRequest request = new WeatherRequest(loadId, "current");
            String id = provider.id;
            if ("".equals(provider.id)) {
                id = null;
            }
            request.setProviderId(id);
            WeatherCacheEntity e = WeatherManager.geti().getCache().getEntity(request, false);
            // A row with fresh cached weather is filled in right away, before its load task runs.
            if (e != null && e.isUpdated()) {
                updateAction(i);
            }

            WeatherLoadTask task = new WeatherLoadTask(request);
            task.onFinishSignal.addListener(taskFinishListener);
            // Tasks are added in parallel mode, so one slow provider does not hold back the other
            // rows.
            loadGroup.add(task, true, "parallel");
        }
        loadGroup.onFinishSignal.addListener(loadGroupFinishListener);
        loadGroup.start();
    }
    public boolean isNightAt(long time, LocationInfo info)
    {
        SunMoonStateComputer sun = getSunInfo();
        sun.setTime(time);
        // Night means the sun's elevation at that time and place is below zero.
        boolean night = sun.getSunPosition(info.getEarthPosition()).elevation < 0;
        return night;
    }

    public SunMoonStateComputer getSunInfo() {
        if (sunInfo == null) sunInfo = new SunMoonStateComputer();
        return sunInfo;
    }

    /**
     * Builds a new action for the row and swaps it into a copy of the action list, so the list
     * shown is replaced through setActions. The description becomes the formatted temperature. The
     * icon resource is the base widget icon id offset by the picker's value for this weather and
     * nightMode. Without a cached model, a transparent rectangle is shown and the description
     * stays empty.
     */
    private void updateAction(final int index) {
        ProviderItem provider = providers.get(index);
        GuidedAction action = getActions().get(index);
        String title = provider.title;

        ProviderListAdapter.ForecastPreview p = new ProviderListAdapter.ForecastPreview();

        int iconResId = WidgetIconHelper.getIconResource(null);
        String label = "";
        WeatherCache cache = WeatherManager.geti().getCache();
        LocationInfo info = weatherSettings.getLocation();
        String loadId = info.getId();
        WeatherRequest request = new WeatherRequest(loadId, "current");
        String providerId = provider.id;
        if ("".equals(providerId)) {
            providerId = null;
        }
        request.setProviderId(providerId);
        WeatherCacheEntity e = cache.getEntity(request, false);
        if (e == null || e.getWeatherModel() == null) {
            iconResId = R.drawable.transparent_rect;
        } else {
            CurrentWeatherModel model = (CurrentWeatherModel) e.getWeatherModel();
            MomentWeather w = model.weather;
            p.temperatureText = WeatherUtil.formatTemperature(w, false);
            iconResId += iconPicker.pickForDayTime(w, nightMode);
            label = WeatherUtil.formatTemperature(w, true);
        }

        ArrayList<GuidedAction> actions = new ArrayList<>(getActions());
        action = new GuidedAction.Builder(getActivity())
                .id(index)
                .title(action.getTitle())
                .checkSetId(1)
                .description(label)
                .build();

        if (iconResId > 0){
            Drawable d = ContextCompat.getDrawable(getActivity(), iconResId);
            // mutate keeps the color filter and alpha on this drawable instance instead of on its
            // shared state; 204 of 255 is about 80% opacity, over a solid white tint.
            d = d.mutate();
            d.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
            d.setAlpha(204);
            action.setIcon(d);
        }

        // The check mark is restored on the rebuilt action when this row is the selected provider.
        if (provider.id.equals(selectedProviderId)) action.setChecked(true);

        actions.set(index, action);
        setActions(actions);
    }
}
