/*
 * Binds a list of weather provider entries to rows and marks one row as selected. It can also show
 * a forecast preview for each provider. getView fills in the title and the optional summary, then
 * marks the selection in one of two ways: with a radio button, whose check change updates
 * selectedIndex and fires the changed signal, or by activating a selector view. Preview data is
 * shown only while loading is on and a previews map was given; until a provider's preview arrives,
 * its row shows a progress view. setSelectedIndex changes the shared selectedIndex and then
 * redraws every row.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import rs.lib.event.Signal;

import yo.app.R;
import yo.host.ui.weather.item.ProviderItem;

public class ProviderListAdapter extends BaseAdapter {
    /**
     * Dispatched with null after a radio button becomes checked; listeners read the new position
     * through getSelectedIndex.
     */
    public Signal changed = new Signal();
    private Activity context;
    private List<ProviderItem> providers;
    /**
     * Position of the selected row; -1, or any index outside the list, leaves no row marked.
     */
    private int selectedIndex = -1;
    private boolean loading;
    /**
     * Previews keyed by ProviderItem.id; may be null, which turns off the preview block in
     * getView.
     */
    private Map<String,ForecastPreview> previews;
    private View selectedView;

    @LayoutRes
    private int itemLayoutId = R.layout.current_provider_item_layout;
    private boolean useRadioButtons = false;

    public ProviderListAdapter(Activity context, List<ProviderItem> providers, int selectedIndex, @Nullable Map<String, ForecastPreview> previews) {
        this.context = context;
        this.selectedIndex = selectedIndex;
        this.previews = previews;
        this.providers = providers;
    }

    @Override
    public int getCount() {
        return providers.size();
    }

    @Override
    public Object getItem(int position) {
        return providers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the provider.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // Rows are recycled, so every view touched below must be set on each call, not only
            // when the row is first inflated.
            convertView = inflater.inflate(itemLayoutId, parent, false);
        }
        ProviderItem item = (ProviderItem) getItem(position);
        String providerName = item.title;
        TextView nameView = (TextView) convertView.findViewById(R.id.title);
        nameView.setText(providerName);

        TextView summaryView = (TextView) convertView.findViewById(R.id.summary);
        // An empty or null description hides the summary line instead of leaving a blank gap.
        boolean showSummary = !TextUtils.isEmpty(item.description);
        summaryView.setVisibility(showSummary ? View.VISIBLE : View.GONE);
        if (showSummary) {
            summaryView.setText(item.description);
        }

        if (useRadioButtons) {
            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
            // The old listener is removed first so that setChecked on a recycled row does not fire
            // the previous position's handler and dispatch a spurious change.
            radioButton.setOnCheckedChangeListener(null);
            radioButton.setChecked(position == selectedIndex);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking the previously selected button also fires this listener; only the
                    // newly checked row acts.
                    if (!isChecked) return;
                    // setSelectedIndex redraws the list, which rechecks this row and unchecks the
                    // others.
                    setSelectedIndex(position);
                    changed.dispatch(null);
                }
            });
        } else {
            View selectorView = convertView.findViewById(R.id.selector);
            boolean selected = position == selectedIndex;
            selectorView.setActivated(selected);
            if (selected) {
                // Holds the row view drawn as selected; as rows are recycled this view may later
                // show another position.
                selectedView = convertView;
            }
        }
        ForecastPreview preview = previews != null ? previews.get(item.id) : null;
        TextView temperatureView = (TextView) convertView.findViewById(R.id.temperature);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.weather_icon);
        // Outside loading mode, or without a map, the preview views keep whatever visibility the
        // layout or a recycled row left them with.
        if (loading && previews != null) {
            // No entry yet for this provider, so only the progress indicator is shown.
            if (preview == null) {
                temperatureView.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
                convertView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            } else {
                // A preview without temperature text still shows its icon.
                if (preview.temperatureText == null) {
                    temperatureView.setVisibility(View.GONE);
                } else {
                    temperatureView.setVisibility(View.VISIBLE);
                    temperatureView.setText(preview.temperatureText);
                }
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(preview.iconResId);
                convertView.findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    private View.OnClickListener selectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            selectedView = v;
            v.setSelected(true);
        }
    };

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Redraws every visible row so the radio buttons or selector states follow the new index.
        notifyDataSetChanged();
    }

    public void setItemLayoutId(int layoutId) {
        itemLayoutId = layoutId;
    }

    public void setUseRadioButtons(boolean on) {
        useRadioButtons = on;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Preview values for one provider, shown in its row while loading; iconResId must be a valid
     * drawable resource, because it is set straight into the ImageView.
     */
    public static class ForecastPreview {
        public String temperatureText;
        public int iconResId;
    }
}
