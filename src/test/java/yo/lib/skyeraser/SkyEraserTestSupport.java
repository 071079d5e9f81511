/*
 * Helpers that let the sky eraser tests run the activity without a device. makePhoto writes a
 * 64×48 png with known colours, start builds and sets up SkyEraserActivity from an intent as a
 * caller would, and startNewPhoto and openEditor walk its screens by clicking buttons and polling
 * until the next fragment is on top. The controller, editor and drawing fields are filled in that
 * order, so at() and clicks in the editor work only after openEditor(). touch() sends synthetic
 * motion events, and idle() runs the main looper's pending work after each input so that the next
 * assertion sees its effects.
 */
package yo.lib.skyeraser;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rs.lib.RsTestSupport;
import rs.lib.ScreenInfo;

import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.DrawingView;
import yo.lib.skyeraser.ui.erase.EditorFragment;
import yo.lib.skyeraser.ui.erase.EraseChoiceFragment;
import yo.lib.skyeraser.ui.erase.RotateFragment;

/**
 * Starts the sky eraser as its callers do (an intent with an action and the photo or landscape
 * uri) on a small photo the test makes, and drives its screens.
 */
public class SkyEraserTestSupport {
    /**
     * Tests compare bitmap sizes and pixel coordinates against this size; for example, a preview
     * loaded whole is 64 wide.
     */
    public static final int W = 64;
    public static final int H = 48;
    /**
     * The photo: two sky bands of close colours over a green ground (rows 24..47).
     */
    public static final int SKY_TOP = Color.rgb(100, 150, 255);
    /**
     * SKY_LOW differs from SKY_TOP by 20 in red and green only. The colour-kill tests rely on this
     * small gap: threshold 2 keeps the bands apart, and threshold 20 takes both.
     */
    public static final int SKY_LOW = Color.rgb(120, 170, 255);
    /**
     * GROUND is far from both sky colours, so no threshold used in the tests reaches it.
     */
    public static final int GROUND = Color.rgb(60, 140, 40);

    /**
     * Set by start(); top(), waitForScreen and the tests all reach the activity through it.
     */
    public ActivityController<SkyEraserActivity> controller;
    /**
     * The editor's view and its drawing view, once openEditor() has reached them.
     */
    public View editor;
    public DrawingView drawing;

    public SkyEraserTestSupport() {
        RsTestSupport.initApp();
        // the app's start sets these up (screen size for the magnifier, storage permission granted)
        ScreenInfo.init(RuntimeEnvironment.getApplication());
        // Granting through the application shadow makes the activity's checks for storage access
        // pass without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static Uri makePhoto() throws Exception {
        // ARGB_8888 keeps the exact colours that setPixel writes, and a PNG at quality 100 is
        // lossless, so a decoded pixel equals its constant exactly (for example GROUND at (10,
        // 40)).
        Bitmap photo = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Rows 0..11 get SKY_TOP, rows 12..23 get SKY_LOW and rows 24..47 get GROUND.
                photo.setPixel(x, y, y < 12 ? SKY_TOP : y < 24 ? SKY_LOW : GROUND);
            }
        }
        // Every call writes the same cache file, so a later call overwrites the photo from an
        // earlier one.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    public SkyEraserActivity start(String action, Uri data) throws Exception {
        Intent intent = new Intent(action);
        intent.setData(data);
        intent.putExtra("param_remove_source", false);
        controller = Robolectric.buildActivity(SkyEraserActivity.class, intent);
        // the manifest gives the activity this theme
        controller.get().setTheme(R.style.SkyEraserTheme);
        // setup drives the activity through create, start and resume and makes it visible; the
        // first screen is added during this call.
        controller.setup();
        return controller.get();
    }

    public SkyEraserActivity startNewPhoto() throws Exception {
        SkyEraserActivity activity = start("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", makePhoto());
        // The photo is loaded off the test's thread. getPhotoData is checked for null first
        // because it may not exist yet when polling starts.
        waitFor(() -> activity.getPhotoData() != null && activity.getPhotoData().previewBitmap != null);
        return activity;
    }

    /**
     * Opens a new photo and goes on through rotation and the erase choice to the editor, until its
     * drawing view has the photo.
     */
    public SkyEraserActivity openEditor() throws Exception {
        SkyEraserActivity activity = startNewPhoto();
        // The rotate screen's main button moves on without rotating.
        click(waitForScreen(RotateFragment.class).getView(), R.id.button);
        // On the erase choice, next leads to the editor; the link button instead skips erasing, as
        // HorizonAndCropTest shows.
        click(waitForScreen(EraseChoiceFragment.class).getView(), R.id.next);
        editor = waitForScreen(EditorFragment.class).getView();
        drawing = (DrawingView) editor.findViewById(R.id.drawing_view);
        // The drawing view exists before it has a photo, and at() needs the photo's matrix, so the
        // helper waits for the photo.
        waitFor(() -> drawing.getPhoto() != null);
        return activity;
    }

    /**
     * Where a photo pixel is on the screen, in the editor's drawing view.
     */
    public float[] at(float x, float y) {
        // getInvertedDrawMatrix maps view points to photo points, so inverting it gives the
        // photo-to-view mapping.
        Matrix toView = new Matrix();
        drawing.getInvertedDrawMatrix().invert(toView);
        // Adding 0.5 aims at the pixel's centre. For example, at(30, 5) maps (30.5, 5.5), so
        // rounding in the view does not land on a neighbouring pixel.
        float[] p = {x + 0.5f, y + 0.5f};
        toView.mapPoints(p);
        return p;
    }

    /**
     * The screen on top of the eraser's fragment stack, once it is of the class.
     */
    public <T extends Fragment> T waitForScreen(Class<T> cls) throws Exception {
        // The check needs both the class and a created view, because a fragment can be on top
        // before its view exists. top() is called again on each poll because the stack keeps
        // changing.
        waitFor(() -> cls.isInstance(top()) && top().getView() != null);
        return cls.cast(top());
    }

    public Fragment top() {
        List<Fragment> list = controller.get().getSupportFragmentManager().getFragments();
        // Scanning from the end returns the most recently added fragment in the eraser's
        // container. Fragments in other containers, such as nested ones, are skipped, and the
        // result is null when the container is empty.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getId() == R.id.sky_eraser_fragment_container) return list.get(i);
        }
        return null;
    }

    public void click(View root, int id) {
        View view = root.findViewById(id);
        // A wrong id fails here with an assertion instead of a NullPointerException.
        assertNotNull(view);
        view.performClick();
        // Work posted by the click handler runs before the method returns.
        idle();
    }

    /**
     * A finger down at the first point, moving through the others, up at the last.
     */
    public static void touch(View view, float[]... points) {
        // All events share the down time t, and each event's time is 20 ms later than the one
        // before. For three points the down is at t, the moves at t+20 and t+40, and the up at
        // t+60. A single point gives a tap: down, then up at t+20 at the same spot. points must
        // not be empty.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        for (int i = 1; i < points.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, points[i][0], points[i][1], 0));
        }
        float[] last = points[points.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + points.length * 20, MotionEvent.ACTION_UP, last[0], last[1], 0));
        idle();
    }

    public static void idle() {
        // Runs only the tasks already due on Robolectric's paused main looper; delayed ones need
        // idleFor, as PreviewFragmentTest uses.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls the condition through RsTestSupport, so waiting and timing out behave the same in
        // every test.
        RsTestSupport.waitFor(condition);
    }
}
