/*
 * Presents a list of edit actions for an existing landscape and opens the chosen step. The list is
 * a nested PreferenceFragmentCompat that loads its entries from R.xml.landscape_actions and
 * localizes their titles. On a click it asks the photo data whether there is enough memory before
 * calling FragmentNavigator, except for Properties, which opens directly. The nested fragment
 * reads photo data through the data holder handed to it in onViewCreated, and back always ends the
 * dialog with the host's result.
 */
package yo.lib.skyeraser.ui.erase;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.host.EraserHost;
import yo.lib.skyeraser.ui.navigation.FragmentNavigator;

public class SelectActionFragment extends BaseSkyEraserFragment {
    public SelectActionFragment() {
        super("SelectActionFragment");
    }

    @Override
    public boolean requiresMask() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Back never steps to an earlier screen here; the press is always consumed.
        getDialogHost().returnResult();
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_landscape_actions_fragment, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The editor field is set before the transaction is committed, so the memory checks have a
        // data holder to read.
        ActionsPreferenceFragment preferencesFragment = new ActionsPreferenceFragment();
        preferencesFragment.editor = getDataHolder();
        // Added with the activity's fragment manager, so R.id.preference_container is resolved in
        // the activity's view hierarchy.
        this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.preference_container, preferencesFragment).commit();
    }

    @Override
    protected String getTitle() {
        return rs.lib.locale.RsLocale.localize("Edit Landscape");
    }

    public static class ActionsPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Data holder whose photo data the memory checks read; null until the enclosing fragment
         * sets it.
         */
        public EraserHost editor;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.landscape_actions);

            // Each findPreference here relies on its key existing in landscape_actions.
            Preference preference = findPreference("key_erase");
            preference.setTitle(RsLocale.localize("Erase the sky"));
            findPreference("key_horizon").setTitle(RsLocale.localize("Horizon Level"));
            findPreference("key_crop").setTitle(RsLocale.localize("Pan and Crop"));
            findPreference("key_props").setTitle(RsLocale.localize("Properties"));
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            FragmentActivity activity = this.getActivity();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            String key = preference.getKey();
            // Keys not listed fall through; every click is also passed to the superclass, whose
            // result is returned.
            switch (key) {
                case "key_crop":
                    openCrop();
                    break;
                case "key_erase":
                    openErase();
                    break;
                case "key_horizon":
                    openHorizon();
                    break;
                case "key_props":
                    // Properties opens without any memory check.
                    FragmentNavigator.openProperties(fragmentManager, true, false);
                    break;
            }

            return super.onPreferenceTreeClick(preference);
        }

        private void openCrop() {
            // Each open method checks the memory its step needs first; on failure it shows the
            // warning and does not navigate.
            if (!editor.getPhotoData().hasMemoryForCrop()) {
                showMemoryWarning();
                return;
            }
            FragmentNavigator.openCrop(getActivity().getSupportFragmentManager(), false, true, true);
        }

        private void openHorizon() {
            if (!editor.getPhotoData().hasMemoryForHorizon()) {
                showMemoryWarning();
                return;
            }
            FragmentNavigator.openHorizon(getActivity().getSupportFragmentManager(), true);
        }

        private void openErase() {
            if (!editor.getPhotoData().hasMemoryForErase()) {
                showMemoryWarning();
                return;
            }
            FragmentNavigator.openEditorFull(getActivity().getSupportFragmentManager(), true, false, false);
        }

        /**
         * Two localized lines in an alert that cannot be cancelled; OK only dismisses it.
         */
        private void showMemoryWarning() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String msg = RsLocale.localize("Not enough memory.");
            msg += "\n" + RsLocale.localize("Editing is not available.");
            builder.setMessage(msg);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
    }
}
