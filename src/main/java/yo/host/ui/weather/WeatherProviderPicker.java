/*
 * Lets the user choose a forecast provider for one location from a list whose first entry, the
 * empty id, stands for the default. Callers set the location, the default provider id and
 * optionally the selected id, then call init. init builds the ids and rows and attaches a
 * ProviderListAdapter in radio-button mode. Both a radio change and a row click end in
 * selectProvider, which stores the chosen id, syncs the adapter's index and dispatches changed.
 * providerIds and the adapter's rows share one order, so a position maps to the same provider in
 * both.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.ui.weather.item.ProviderItem;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

public class WeatherProviderPicker {
    public Signal changed = new Signal();
    private final Activity activity;
    private List<String> providerIds;
    private String defaultProviderId;
    private List<ProviderItem> providerOptions;
    private ProviderListAdapter adapter;
    private ListView providerList;
    /**
     * Set only when the user picks a row, not by setSelectedProviderId.
     */
    private boolean providerSelected;
    private String selectedProviderId;
    private LocationInfo location;

    public WeatherProviderPicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Requires setLocation first, since location is dereferenced here; the activity must already
     * contain provider_list.
     */
    public void init() {
        providerList = (ListView) activity.findViewById(R.id.provider_list);
        providerIds = getProviderIds(location.isUsa());
        providerOptions = buildProviderOptions(defaultProviderId, location.isUsa());
        int selectedIndex = 0;
        if (selectedProviderId != null) {
            // An id missing from the list gives -1, so no radio button starts checked; with no
            // selected id, the default row at 0 is checked.
            selectedIndex = providerIds.indexOf(selectedProviderId);
        }
        // An empty previews map with loading off means getView never touches the preview views.
        adapter = new ProviderListAdapter(activity, providerOptions, selectedIndex, Collections.<String, ProviderListAdapter.ForecastPreview>emptyMap());
        adapter.setLoading(false);
        adapter.setItemLayoutId(R.layout.provider_list_item_layout);
        adapter.setUseRadioButtons(true);
        adapter.changed.addListener(new EventListener() {
            @Override
            public void onEvent(Event e) {
                // The adapter has already stored the checked position; selectProvider reads it
                // back to record the id and notify listeners.
                selectProvider(adapter.getSelectedIndex());
            }
        });
        providerList.setAdapter(adapter);
        providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectProvider(position);
            }
        });
    }

    @NonNull
    public static List<ProviderItem> buildProviderOptions(String defaultProviderId, boolean isUsa) {
        List<String> providerIds = getProviderIds(isUsa);
        List<ProviderItem> options = new ArrayList<>(providerIds.size());
        for (int i = 0; i < providerIds.size(); i++) {
            String providerId = providerIds.get(i);
            String name = WeatherManager.getProviderName(providerId);
            ProviderItem item = new ProviderItem();
            if (CoreUtil.equalsNullSafe(providerId, "foreca-nowcasting")) {
                item.description = "By Foreca";
            }
            item.id = providerId;
            item.title = name;
            if (i == 0) {
                item.title = RsLocale.localize("Default");
                item.description = WeatherManager.getForecastProviderName(defaultProviderId);
            }
            options.add(item);
        }
        return options;
    }

    @NonNull
    public static List<String> getProviderIds(boolean isUsa) {
        // The debug list is used whenever debug logging is enabled.
        String[] all = Logger.debugEnabled ? WeatherManager.DEBUG_FORECAST_PROVIDERS : WeatherManager.FORECAST_PROVIDERS;
        List<String> providerIds = new ArrayList<>();
        // the empty id stands for the default provider
        providerIds.add("");
        providerIds.addAll(Arrays.asList(all));
        if (isUsa) {
            // Appended last, so it never shifts the positions of the other ids.
            providerIds.add("nws");
        }
        return providerIds;
    }

    private void selectProvider(int position) {
        ProviderItem item = (ProviderItem) adapter.getItem(position);
        String id = item.id;
        providerSelected = true;
        selectedProviderId = id;
        applySelection();
        changed.dispatch(null);
    }

    public void setDefaultProviderId(String id) {
        defaultProviderId = id;
    }

    /**
     * Null is stored as the empty id, which selects the default row. Before init only the id is
     * kept, and init uses it when computing the first index.
     */
    public void setSelectedProviderId(String providerId) {
        selectedProviderId = providerId;
        if(selectedProviderId == null) {
            selectedProviderId = "";
        }
        if (adapter == null) {
            return;
        }
        applySelection();
    }

    /**
     * Repeats the id-to-index lookup from init; an id not in the list gives -1 and clears every
     * check.
     */
    private void applySelection() {
        int selectedIndex = 0;
        if (selectedProviderId != null) {
            selectedIndex = providerIds.indexOf(selectedProviderId);
        }
        adapter.setSelectedIndex(selectedIndex);
    }

    public String getSelectedProviderId() {
        return selectedProviderId;
    }

    public void dispose() {
        // Removes only the listeners on the picker's own signal; the listener that init added to
        // the adapter stays.
        changed.removeAllListeners();
    }

    public void setLocation(LocationInfo location) {
        this.location = location;
    }

    public boolean isProviderSelected() {
        return providerSelected;
    }
}
