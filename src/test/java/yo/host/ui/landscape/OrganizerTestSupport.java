/*
 * Shared setup for the organizer tests, with a required order. loadWithLandscapes must run first:
 * it loads the app, makes the last LocalServer place with a landscape id the home, and writes the
 * user's zip, filling place, homeInfo and userFile. openOrganizer then starts
 * LandscapeOrganizerActivity and waits until the user group's row exists. group and item find rows
 * by laying out the outer list and matching adapter positions against the view model's groups,
 * then laying out that group's inner list. actionModeItem reaches the fragment's private action
 * mode by reflection.
 */
package yo.host.ui.landscape;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.arch.lifecycle.ViewModelProviders;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localserver.LocalServer;
import yo.app.R;
import yo.host.ui.ScreensTestSupport;
import yo.lib.YoSession;
import yo.host.ui.landscape.viewmodel.LandscapeOrganizerViewModel;
import yo.lib.model.location.LocationInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfo;

/**
 * Loads the app with a home that has a server (photo) landscape, puts one landscape of the user's
 * own in the gallery folder, and opens the organizer with the extras the main screen's landscape
 * button gives it.
 */
public abstract class OrganizerTestSupport extends ScreensTestSupport {
    /**
     * The last place in LocalServer's list whose landscapeId is set; it stays null if none is.
     */
    protected LocalServer.Place place;
    protected LocationInfo homeInfo;
    protected File userFile;
    /**
     * The controller of the organizer most recently opened by openOrganizer.
     */
    protected ActivityController<LandscapeOrganizerActivity> controller;

    protected void loadWithLandscapes() throws Exception {
        writeOptions(new JSONObject());
        load();
        locations = host.getModel().getLocationManager();
        for (LocalServer.Place p : LocalServer.getPlaces()) {
            // The loop keeps overwriting, so the last matching place wins.
            if (p.landscapeId != null) place = p;
        }
        // The place's info is downloaded, selected as home and applied, so the model uses it from
        // here on.
        homeInfo = download(place);
        locations.selectHomeLocation(homeInfo);
        locations.apply();
        userFile = makeUserLandscape("My garden");
    }

    protected static File makeUserLandscape(String name) throws Exception {
        File dir = new File(YoSession.getLandscapePath());
        dir.mkdirs();
        // Spaces become underscores, so "My garden" gives "My_garden." followed by the landscape
        // file extension.
        File file = new File(dir, name.replace(' ', '_') + "." + LandscapeInfo.FILE_EXTENTION);
        // A zip with one landscape.ywlj entry holding JSON whose name is the title the organizer
        // lists; try-with-resources closes the stream, which finishes the zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            zip.write(new JSONObject().put("name", name).toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return file;
    }

    /**
     * As MainFragment.openLandscapeOrganizer: the selected landscape, and for an editable one
     * (a photo) the edit flag and the current landscape.
     */
    protected LandscapeOrganizerActivity openOrganizer(String selectedId, boolean editable) {
        Intent intent = new Intent();
        // The ids come from the landscape manager's list at the moment of opening.
        intent.putStringArrayListExtra("ids", host.getModel().getLandscapeManager().getIds());
        intent.putExtra("selectedLandscapeId", selectedId);
        if (editable) {
            intent.putExtra("extra_edit_enabled", true);
            // For an editable landscape, the current landscape extra repeats the selected id.
            intent.putExtra("extra_current_landscape", selectedId);
        }
        controller = open(LandscapeOrganizerActivity.class, intent);
        LandscapeOrganizerActivity activity = controller.get();
        // The list fills after opening; once the user group's row exists, the categories are
        // loaded and laid out.
        waitUntil(() -> group(activity, "user") != null);
        return activity;
    }

    protected String userId() {
        // The id is derived from the user's zip file, so it changes if makeUserLandscape names the
        // file differently.
        return LandscapeInfo.buildLandscapeId(userFile);
    }

    protected static RecyclerView list(LandscapeOrganizerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.organizer_list);
        layout(list);
        return list;
    }

    /**
     * The row of the group with this id (its inner list laid out), or null.
     */
    protected static RecyclerView group(LandscapeOrganizerActivity activity, String groupId) {
        // The categories from the view model's live data; null before they load, in which case the
        // loop never runs and null is returned.
        List<LandscapeGroup> groups = ViewModelProviders.of(activity).get(LandscapeOrganizerViewModel.class).getCategories().getValue();
        RecyclerView list = list(activity);
        for (int i = 0; groups != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // getChildAdapterPosition returns -1 for a row without an adapter position; the bounds
            // check keeps that and any stale index from reaching groups.get.
            int position = list.getChildAdapterPosition(row);
            if (position >= 0 && position < groups.size() && groupId.equals(groups.get(position).id)) {
                RecyclerView inner = row.findViewById(R.id.organizer_group_list);
                layout(inner);
                return inner;
            }
        }
        return null;
    }

    /**
     * The item view whose title is the given text, in the given group.
     */
    protected static View item(LandscapeOrganizerActivity activity, String groupId, String title) {
        // Requires the group to be shown: group returns null otherwise, and the loop would throw.
        RecyclerView inner = group(activity, groupId);
        for (int i = 0; i < inner.getChildCount(); i++) {
            View v = inner.getChildAt(i);
            // The title must equal the row's text exactly.
            if (title.equals(((TextView) v.findViewById(R.id.title)).getText().toString())) return v;
        }
        return null;
    }

    /**
     * As waitUntil, moving the (Robolectric) clock on meanwhile, for work that waits on frames or
     * on delayed messages (image loading, timers).
     */
    protected static void waitWithClock(BooleanSupplier condition) {
        waitUntil(() -> {
            // Each poll moves the main looper on by 50 ms so delayed messages run; a 500 ms timer
            // fires after about ten polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /**
     * Long-clicks the item (action mode starts) and picks the action mode's menu item.
     */
    protected static void actionModeItem(LandscapeOrganizerActivity activity, View item, int menuId) throws Exception {
        item.performLongClick();
        waitUntil(() -> true);
        Field field = LandscapeOrganizerFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(activity.getHostedFragment());
        // Picks the menu item by id through the mode's menu, with no flags.
        mode.getMenu().performIdentifierAction(menuId, 0);
        waitUntil(() -> true);
    }

    protected static boolean shown(View item, int id) {
        // The item must contain a view with this id; visible means exactly VISIBLE, not INVISIBLE
        // or GONE.
        return item.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
