/*
 * Shows a radio list of the two unit systems, with the one UnitSettings holds already checked. A
 * click stores the chosen id, switches UnitManager to it and applies the options at once. Each
 * row's action id is its index into the two parallel arrays, which is how a click finds its id
 * again.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import java.util.List;

import rs.lib.locale.RsLocale;
import rs.lib.unit.UnitManager;
import yo.app.R;
import yo.host.build.settings.Options;
import yo.host.build.settings.UnitSettings;

/**
 * The unit system (metric or imperial); the choice is applied and saved at once.
 */
@SuppressLint("NewApi")
public class UnitsFragment extends GuidedStepFragment {
    /**
     * Kept parallel to UNIT_SYSTEM_NAMES: entry i of each describes the same row, so both arrays
     * must keep the same length and order.
     */
    private static final String[] UNIT_SYSTEM_IDS = {"metric", "imperial"};
    private static final String[] UNIT_SYSTEM_NAMES = {"Metric", "Imperial"};

    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = RsLocale.localize("Units");
        String breadcrumb = getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);

        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        String selectedId = UnitSettings.getUnitSystemId();
        // If the stored id matches neither entry, no row starts checked.
        for (int i = 0; i < UNIT_SYSTEM_IDS.length; i++) {
            // checkSetId(1) puts both rows in one check set, so checking one unchecks the other.
            // id(i) is the array index that onGuidedActionClicked reads back.
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id(i)
                    .title(RsLocale.localize(UNIT_SYSTEM_NAMES[i]))
                    .checkSetId(1)
                    .build();
            action.setChecked(UNIT_SYSTEM_IDS[i].equals(selectedId));
            actions.add(action);
        }

        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        String unitSystemId = UNIT_SYSTEM_IDS[(int) action.getId()];
        // The id is stored first and selected second, and the options are applied last, so the
        // saved setting and the live unit system agree before the base class handles the click.
        UnitSettings.setUnitSystemId(unitSystemId);
        UnitManager.getInstance().selectUnitSystem(unitSystemId);
        Options.getOnMainThread().apply();
        super.onGuidedActionClicked(action);
    }
}
