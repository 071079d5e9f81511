/*
 * Builds the top section of the landscape organizer screen: an edit button, a restore-from-storage
 * view and a property row that chooses where the landscape is shown, each passing its clicks to
 * the activity-scoped LandscapeOrganizerViewModel. Two LiveData streams from that model drive the
 * views: menu state updates the header and the property row, and sort-dialog settings open, keep
 * or dismiss one single-choice dialog. A click on the property row only asks the model for the
 * dialog, and the dialog appears when the model answers on the sort-dialog stream. The model
 * refreshes its description after both observers are attached.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Logger;
import rs.lib.locale.RsLocale;
import rs.lib.ui.Option;
import rs.lib.util.CoreUtil;
import yo.app.R;
import yo.host.ui.landscape.viewmodel.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.viewmodel.options.ThumbnailSettings;
import yo.host.ui.landscape.viewmodel.state.LandscapeState;
import yo.lib.android.BaseYoFragment;
import yo.lib.android.view.PropertyView;

public class TopSectionFragment extends BaseYoFragment {

    private PropertyView bindingProperty;
    private LandscapeOrganizerViewModel viewModel;
    private Button editButton;
    private View restoreGalleryView;
    private View buttonsSection;
    /**
     * The dialog currently open, or null; showLandscapeDialog uses it to keep at most one dialog
     * on screen and to dismiss it when the model disables the settings.
     */
    private AlertDialog dialog;

    @Override
    public View createView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.landscape_organizer_top_section_fragment, container, false);
        // Scoped to the activity rather than the fragment, so this fragment shares one model
        // instance with any other fragment of the same activity that asks the provider for it.
        this.viewModel = ViewModelProviders.of(getActivity()).get(LandscapeOrganizerViewModel.class);

        editButton = root.findViewById(R.id.edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logFormattedIfDebug("TopSectionFragment", "onEditCurrentLandscapeClick");

                viewModel.onStart();
            }
        });
        editButton.setText(RsLocale.localize("Edit Landscape"));

        buttonsSection = root.findViewById(R.id.buttons_section);

        restoreGalleryView = root.findViewById(R.id.restore_user_gallery);
        restoreGalleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logFormattedIfDebug("TopSectionFragment", "onRestoreUserItemsClick");

                viewModel.onPickFromStorage();
            }
        });

        bindingProperty = root.findViewById(R.id.landscape_binding);
        int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        bindingProperty.setTopBottomPadding(margin);
        bindingProperty.setTitle(RsLocale.localize("Where to show the landscape?"));
        bindingProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logFormattedIfDebug("TopSectionFragment", "onBindingPropClick");
                // Only asks for the dialog; it is shown when the model publishes enabled settings
                // on the sort-dialog stream observed below.
                viewModel.showSortDialog();
            }
        });

        // The fragment is the lifecycle owner, so updates stop once it is destroyed; each value is
        // cast to LandscapeState and applied to the header.
        viewModel.getMenuState().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object value) {
                onLandscapeStateChanged((LandscapeState) value);
            }

            public void onLandscapeStateChanged(@Nullable LandscapeState state) {
                updateBindingProperty(state);
            }
        });

        viewModel.getSortDialog().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object value) {
                onThumbnailSettingsChanged((ThumbnailSettings) value);
            }

            public void onThumbnailSettingsChanged(@Nullable ThumbnailSettings thumbnailSettings) {
                showLandscapeDialog(thumbnailSettings);
            }
        });

        viewModel.refreshDescription();

        return root;
    }

    /**
     * The state must not be null, since its fields are read directly. When the header is off, the
     * whole buttons section is hidden and the method returns early, leaving the property row's
     * visibility and summary unchanged. For example, headerVisible true with optionVisible false
     * hides only the row but still sets its summary.
     */
    private void updateBindingProperty(LandscapeState state) {
        buttonsSection.setVisibility(state.headerVisible ? View.VISIBLE : View.GONE);
        if (!state.headerVisible) return;
        bindingProperty.setVisibility(state.optionVisible ? View.VISIBLE : View.GONE);
        bindingProperty.setSummary(state.optionLabel);
    }

    /**
     * Matches the single dialog to the latest settings. Null settings only forget the reference
     * without dismissing anything. Disabled settings dismiss an open dialog, or do nothing when
     * none is open. Enabled settings change nothing while a dialog is open. Only enabled settings
     * with no open dialog go on to build and show a new one.
     */
    private void showLandscapeDialog(ThumbnailSettings thumbnailSettings) {
        if (thumbnailSettings == null) {
            dialog = null;
            return;
        }

        if (dialog != null && !thumbnailSettings.enabled) {
            dialog.dismiss();
            dialog = null;
            return;
        }

        if (dialog != null && thumbnailSettings.enabled) return;

        if (!thumbnailSettings.enabled) return;

        final Activity activity = getActivity();
        CoreUtil.assertNotNull(activity, "activity null");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(RsLocale.localize("Where to show the landscape?"));
        // Each label becomes an Option keyed by its position, so the index sent to onSortChosen
        // follows the label order. With three labels and selectedIndex 1, option "1" is marked
        // selected and also gets the extra summary line.
        List<Option> options = new ArrayList<Option>();
        CharSequence labels[] = thumbnailSettings.labels;
        int selectedIndex = thumbnailSettings.selectedIndex;
        for (int i = 0; i < labels.length; i++) {
            Option option = new Option(Integer.toString(i), labels[i].toString());
            options.add(option);
            // Only the second entry carries a summary, stored in iconUrl and read back as summary
            // text in getView.
            if (i == 1) {
                option.iconUrl = RsLocale.localize("Keep the landscape while moving between cities");
            }
            option.selected = i == selectedIndex;
        }

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        builder.setSingleChoiceItems(
                new ArrayAdapter<Option>(activity, R.layout.checked_property_view_layout, options) {
                    @Override
                    @NonNull
                    public View getView(int position, @Nullable View view, @NonNull ViewGroup
                            parent) {
                        // The list can hand back a recycled row, so every field below is set again
                        // on each call, not only when the row is first inflated.
                        if (view == null) {
                            view = inflater.inflate(R.layout.checked_property_view_layout, parent,
                                    false);
                        }

                        int spaceSize = activity.getResources().getDimensionPixelSize(R.dimen
                                .dialog_item_radio_left_margin);
                        int startSize = activity.getResources().getDimensionPixelSize(R.dimen
                                .triple_content_margin);
                        int top = activity.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
                        // Left padding uses the radio margin, right padding the triple content
                        // margin, with the same half margin at top and bottom.
                        view.setPadding(spaceSize, top, startSize, top);

                        Option option = getItem(position);
                        ((TextView) view.findViewById(R.id.title)).setText(option.value);
                        String summary = option.iconUrl != null ? option.iconUrl : "";
                        TextView summaryView = view.findViewById(R.id.summary);
                        summaryView.setText(Html.fromHtml(summary));
                        // An empty summary hides its view, so rows without one keep their compact
                        // height.
                        summaryView.setVisibility(TextUtils.isEmpty(option.iconUrl) ? View.GONE :
                                View.VISIBLE);
                        RadioButton radio = view.findViewById(R.id.radio);
                        radio.setChecked(option.selected);
                        // The radio takes neither clicks nor focus, so a tap lands on the row and
                        // reaches the dialog's click listener instead of toggling the button by
                        // itself.
                        radio.setClickable(false);
                        radio.setFocusable(false);

                        view.setTag(option);
                        return view;
                    }
                }, selectedIndex, new DialogInterface.OnClickListener() {
                    // Reports the tapped position; single-choice items do not close the dialog, so
                    // it closes only when the model publishes disabled settings.
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        viewModel.onSortChosen(index);
                    }
                });
        AlertDialog dialog = builder.create();
        // Back press or an outside touch cancels the dialog and tells the model; this.dialog keeps
        // pointing at it until the next settings update arrives.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                viewModel.onSortCancelled();
            }
        });

        // Stored before show() so that later updates can find this instance and dismiss it.
        this.dialog = dialog;
        dialog.show();
    }
}
