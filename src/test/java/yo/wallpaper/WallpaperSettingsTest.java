/*
 * Exercises the wallpaper settings screen against a running engine that starts on the sky
 * landscape. It feeds back a landscape pick, toggles five switches, sets the sound, and pauses the
 * activity to save. It then checks the stored settings and polls the engine's stage and view for
 * each change, including how centring affects the pan on a page offset. A second screen checks the
 * volume it shows. An unreadable photo pick must close the wait dialog and leave the stored
 * landscape unchanged. find searches the view tree for a named child.
 */
package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.host.ui.options.SoundPreference;
import yo.lib.yogl.ui.inspector.Inspector;
import yo.lib.yogl.landscape.LandscapeIds;
import yo.wallpaper.settings.InspectorSettings;
import yo.wallpaper.settings.WallpaperSettings;

public class WallpaperSettingsTest extends WallpaperTestSupport {
    /**
     * Every option of the wallpaper settings screen is saved when the screen is left, and the
     * running engine follows: another landscape, no animation, parallax, dark glass, centred,
     * shifted (not full screen: the default on a device with a status bar), the sound volume and
     * the weather inspector.
     */
    @Test
    public void settingsAreSavedAndChangeTheEngine() throws Exception {
        setHome("2640729", new JSONObject().put("wallpaper", new JSONObject().put("selectedLandscapeId", LandscapeIds.SKY)));
        startEngine();
        // Animation is on at the start, so turning enable_animations off later shows up as play
        // stopping.
        assertTrue(onGl(() -> stage().getStageModel().isPlay()));

        ActivityController<WallpaperSettingsActivity> controller = Robolectric.buildActivity(WallpaperSettingsActivity.class,
                new Intent(host, WallpaperSettingsActivity.class)).setup();
        idleMain();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) controller.get().getHostedFragment();
        // the landscape picked in the organizer comes back first
        controller.get().handleLandscapeResult(Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", LandscapeIds.VALLEY));
        // Full screen starts unchecked and is not clicked, so the shift setting must read as
        // enabled below.
        assertFalse(((SwitchPreferenceCompat) screen.findPreference("full_screen")).isChecked());
        for (String key : new String[]{"enable_animations", "parallax_effect", "darkGlass", "centered", "show_weather"}) {
            // Each click flips a switch from its default: animation goes off, and parallax, dark
            // glass, centring and the inspector go on, as the asserts below check.
            screen.findPreference(key).performClick();
        }
        ((SoundPreference) screen.findPreference("sound")).setValue(59);
        // Pausing the activity saves the options; the asserts that follow read them back from
        // WallpaperSettings.
        controller.pause();

        assertEquals(LandscapeIds.VALLEY, WallpaperSettings.getSelectedLandscapeId());
        assertFalse(WallpaperSettings.isDynamic());
        assertTrue(WallpaperSettings.isParallaxEnabled());
        assertTrue(WallpaperSettings.isDarkGlass());
        assertTrue(WallpaperSettings.isCentered());
        assertTrue(WallpaperSettings.isShiftEnabled());
        assertEquals(0.59f, WallpaperSettings.getVolume(), 0.001f);
        assertTrue(InspectorSettings.isInspectorVisible());

        // The engine takes up the changes later, so the landscape and play state are polled for,
        // not read at once.
        waitUntil(() -> LandscapeIds.VALLEY.equals(landscapeId()));
        waitUntil(() -> !onGl(() -> stage().getStageModel().isPlay()));
        assertTrue(onGl(() -> stage().isParallaxEnabled()));
        assertEquals(0.59f, engine.getSound().getVolume(), 0.001f);
        DisplayObjectContainer view = engine.getViewHolder().viewController;
        assertNotNull(onGl(() -> find(view, "darkGlass")));
        // The inspector is the view's child named background; find passes over other children with
        // that name.
        assertTrue(onGl(() -> find(view, "background") instanceof Inspector));
        // shifted: the scene moves up under the status bar
        waitUntil(() -> onGl(() -> view.getChildAt(0).getY() < 0));
        // While centred, an x offset of 0.25 leaves the landscape pan at 0.
        engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
        assertEquals(0f, onGl(() -> stage().getLandscape().getTransform().pan.x), 0.001f);
        WallpaperSettings.setCentered(false);
        // Once centring is off, the same offset pans the landscape to a positive x.
        engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
        assertTrue(onGl(() -> stage().getLandscape().getTransform().pan.x) > 0);

        // opened again, the screen shows the volume as set (0.59f * 100 is 58.999996)
        WallpaperSettingsActivity again = Robolectric.buildActivity(WallpaperSettingsActivity.class,
                new Intent(host, WallpaperSettingsActivity.class)).setup().get();
        screen = (PreferenceFragmentCompat) again.getHostedFragment();
        idleMain();
        // A value of 59 rather than 58 means 58.999996 was rounded, not truncated, when read back.
        assertEquals(59, ((SoundPreference) screen.findPreference("sound")).getValue());

        // a picked photo that may no longer be read: its import fails, the wait dialog goes away
        Uri denied = Uri.parse("content://media/external/images/media/7");
        // Every read of this URI throws, as it would after the read permission is gone.
        shadowOf(host.getContentResolver()).registerInputStreamSupplier(denied, () -> {
            throw new SecurityException("Permission denied");
        });
        again.handleLandscapeResult(Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", denied.toString()));
        // The wait dialog must be showing right after the pick, before the import ends.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        waitUntil(() -> !wait.isShowing());
        // After the failed import, the landscape stored earlier is still the selected one.
        assertEquals(LandscapeIds.VALLEY, WallpaperSettings.getSelectedLandscapeId());
    }

    private static DisplayObject find(DisplayObjectContainer container, String name) {
        for (DisplayObject child : container.children) {
            // A match on background counts only if it is an Inspector; any other child with that
            // name is skipped and the search goes on.
            if (name.equals(child.name) && (!name.equals("background") || child instanceof Inspector)) return child;
            if (child instanceof DisplayObjectContainer) {
                // Depth first: a container's subtree is searched before its later siblings.
                DisplayObject found = find((DisplayObjectContainer) child, name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
