/*
 * Offers the sound volume as eleven checkable steps from 0% to 100%. The step nearest the stored
 * volume is pre-checked. A click writes the step straight to SoundSettings, with no save on
 * leaving the page.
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
import yo.app.R;
import yo.host.build.settings.SoundSettings;

@SuppressLint("NewApi")
public class SoundFragment extends GuidedStepFragment {

    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = RsLocale.localize("Sound");
        String breadcrumb = null;
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp);

        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        float vf = SoundSettings.getVolume() * 100;
        for(int i = 0; i < 11; i++) {
            // Labels are i times 10, so the step i = 3 reads "30%".
            float v = i * 10;
            int label = (int) Math.floor(v);

            GuidedAction action = new GuidedAction.Builder()
                    .id(i)
                    .title("" + label + "%")
                    .checkSetId(1)
                    .build();
            // The option nearest the stored volume is checked, for example 55 checks 60.
            if (Math.round(vf / 10) == i) {
                action.setChecked(true);
            }

            actions.add(action);
        }

        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The action id is the step index, so id 7 stores a volume of 0.7.
        SoundSettings.setVolume(((int)action.getId()) / 10f);
        super.onGuidedActionClicked(action);
    }
}
