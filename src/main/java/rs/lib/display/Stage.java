/*
 * Built once per renderer, the stage makes itself its own stage and registers in a thread-local
 * slot and a static fallback, both read by getInstance. resize stores the size and fires onResize
 * only on a change. Touches go to the TouchDispatcher; keys go to focus navigation first and then
 * to keySignal. doDispose stops scheduled box validation, disposes the UI and font managers, and
 * unregisters the stage before the container's own disposal runs.
 */
package rs.lib.display;

import android.view.KeyEvent;
import android.view.MotionEvent;

import rs.lib.ScreenInfo;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.text.cache.FontManager;
import rs.lib.ui.button.UiManager;
import rs.lib.ui.button.UiTheme;
import rs.lib.view.box.RsBoxManager;

/**
 * Root of a renderer's display tree. It owns the managers that work on the whole tree (UI
 * validation, box layout, fonts, touch routing) and the shared scratch buffers, and it is the
 * stage of every object attached under it. getInstance() gives the stage of the calling thread.
 */
public class Stage extends DisplayObjectContainer {
    /**
     * Keeps one stage per thread that built one, so several stages can coexist.
     */
    private static final ThreadLocal<Stage> ourThreadStage = new ThreadLocal<Stage>();
    /**
     * Fallback for threads that never built a stage. A newer stage replaces an older one here.
     */
    private static Stage ourLastStage;

    public final SceneRenderer renderer;
    public final Signal keySignal = new Signal();
    public final Signal onResize = new Signal();
    /**
     * Scratch buffers of eight floats, the size of one colour transform. The stage itself never
     * reads them.
     */
    public final float[] colorTransform = new float[8];
    public final float[] tempColorTransform = new float[8];
    public final float[] colorTransformBuffer = new float[8];
    public final float[] tempLightTransform = new float[8];
    /**
     * Scratch 3x3 transform that starts as the identity.
     */
    public final float[] tempTransform = Matrix3.identity();
    private final UiManager myUiManager;
    private final RsBoxManager myBoxManager;
    private final FontManager myFontManager;
    private final TouchDispatcher myTouchDispatcher;
    private final Metrics myMetrics = new Metrics();
    private int myWidth;
    private int myHeight;
    private int myBackgroundColor = 0;

    /**
     * Plain holder of the display density and the UI scale of this stage.
     */
    public static class Metrics {
        public float density = 1;
        public float scale = 1;
    }

    public Stage(SceneRenderer renderer) {
        this.renderer = renderer;
        // The root is its own stage, so any walk up to the stage ends here.
        stage = this;
        myUiManager = new UiManager(this);
        // The theme takes the manager as its argument, so the manager must be created first.
        myUiManager.theme = new UiTheme(myUiManager);
        myBoxManager = new RsBoxManager(this);
        myFontManager = new FontManager(renderer);
        myTouchDispatcher = new TouchDispatcher(this);
        // Registration comes after every manager is built, so a stage found through getInstance is
        // fully constructed.
        ourThreadStage.set(this);
        ourLastStage = this;
    }

    /**
     * The stage created on the calling thread, or else the last stage created.
     */
    public static Stage getInstance() {
        Stage stage = ourThreadStage.get();
        return stage != null ? stage : ourLastStage;
    }

    @Override
    protected void doDispose() {
        myBoxManager.cancelScheduledValidation();
        myUiManager.dispose();
        myFontManager.dispose();
        // ThreadLocal.remove only affects the calling thread, so this clears the slot only when
        // disposal runs on the thread that built the stage.
        if (ourThreadStage.get() == this) ourThreadStage.remove();
        if (ourLastStage == this) ourLastStage = null;
        super.doDispose();
    }

    public void resize(int width, int height) {
        // Setting the same size again dispatches nothing.
        if (myWidth == width && myHeight == height) return;
        myWidth = width;
        myHeight = height;
        onResize.dispatch(new Event(Event.RESIZE));
    }

    public int getWidth() {
        return myWidth;
    }

    public int getHeight() {
        return myHeight;
    }

    public boolean isPortrait() {
        // A square stage counts as portrait and not as landscape.
        return myHeight >= myWidth;
    }

    public boolean isLandscape() {
        return myWidth > myHeight;
    }

    public void setBackgroundColor(int color) {
        myBackgroundColor = color;
    }

    public Metrics getDisplayMetrics() {
        // Returns the same Metrics object every time and refreshes it on each call, so a caller
        // that holds it sees later values. A density that is unset (NaN) falls back to 1.
        myMetrics.density = Float.isNaN(ScreenInfo.density) ? 1 : ScreenInfo.density;
        myMetrics.scale = myUiManager.qualityScale;
        return myMetrics;
    }

    /**
     * Routes an Android touch into the tree; called on the stage thread.
     */
    public void handleMotionEvent(MotionEvent motionEvent, long time) {
        myTouchDispatcher.dispatchEvent(new TouchInputEvent(motionEvent, time), time);
    }

    /**
     * Focus navigation gets the key first, then the key listeners; returns whether it was used.
     */
    public boolean dispatchKeyEvent(KeyEvent keyEvent, long time) {
        KeyInputEvent e = new KeyInputEvent(keyEvent);
        // A key used by focus navigation never reaches the keySignal listeners.
        if (myUiManager.getFocusManager().handleKeyEvent(e)) return true;
        keySignal.dispatch(e);
        return e.handled;
    }

    public UiManager getUiManager() {
        return myUiManager;
    }

    public RsBoxManager getBoxManager() {
        return myBoxManager;
    }

    public FontManager getFontManager() {
        return myFontManager;
    }

    public TouchDispatcher getTouchManager() {
        return myTouchDispatcher;
    }

    public TextureManager getTextureManager() {
        return renderer.getTextureManager();
    }
}
