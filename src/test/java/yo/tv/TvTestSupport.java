/*
 * Base for TV tests, layered on MainTestSupport. Before each test it writes the options file;
 * launch brings up TvActivity and fills the activity and fragment fields, and finish tears the
 * activity down. isReady, polled by waitUntil, drives the GL surface one frame per call until the
 * landscape is up. surfaceView points MainTestSupport's helpers at the TV's view, and press sends
 * keys to it. Tests call setHome, then launch, then use the fields.
 */
package yo.tv;

import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.activity.MainTestSupport;
import yo.app.R;
import yo.app.stage.AppSurfaceView;
import yo.host.Host;

/**
 * Starts the TV app as Android does: the Host application, then TvActivity, its servers pointed at the local server
 * replacement through options.json. The GL host is played by MainTestSupport's helpers, on the TV's surface view.
 * One test class per job (the app's singletons live per JVM).
 */
@Config(application = Host.class, qualifiers = "w960dp-h540dp-land-television-mdpi")
public abstract class TvTestSupport extends MainTestSupport {
    /**
     * Null until launch; finish relies on that to skip teardown in tests that never launch
     * TvActivity, such as the settings and provider tests.
     */
    protected ActivityController<TvActivity> tvController;
    protected TvActivity tvActivity;
    protected TvRootFragment root;
    protected TvFragment tv;

    @Before
    public void writeServerOption() throws Exception {
        // Written before each test so every launch reads a fresh options.json.
        writeOptions(new JSONObject());
    }

    @After
    @Override
    public void finish() {
        if (tvController != null && glError == null) tvController.pause().stop().destroy();
    }

    /**
     * Makes the place the home (its info from the local server, under its "gn:" id).
     */
    protected void setHome(LocalServer.Place place) {
        setHome("gn:" + place.id);
    }

    /**
     * Launches TvActivity and runs until the landscape is shown (the wait screen gone) and has the focus.
     */
    protected void launch() {
        tvController = Robolectric.buildActivity(TvActivity.class).setup();
        tvActivity = tvController.get();
        root = (TvRootFragment) tvActivity.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        // The TV fragment is added as a child of the root later, so the lambda assigns tv on each
        // poll until it appears.
        waitUntil(() -> (tv = (TvFragment) root.getChildFragmentManager().findFragmentById(R.id.tv_content)) != null);
        // isReady needs tv, which is why it runs only after the wait above.
        waitUntil(this::isReady);
    }

    @Override
    protected boolean isReady() {
        TvApp app = (TvApp) tv.getController();
        // Until the app has a view with a surface view there is nothing to start or draw.
        if (app.getView() == null || app.getView().surfaceView == null) return false;
        // 960 × 540 px matches the w960dp-h540dp mdpi qualifiers, where 1 dp is 1 px.
        startSurface(960, 540);
        // One frame per poll lets the GL side advance toward the landscape.
        frame();
        return !app.isPreloading() && app.getView().waitScreen != null && !app.getView().waitScreen.isVisible()
                && app.getView().getStage().getUiManager().getFocusManager().getFocused() != null;
    }

    @Override
    protected AppSurfaceView surfaceView() {
        return tv.getController().getView().surfaceView;
    }

    /**
     * A D-pad or confirm key pressed on the landscape (the surface view has the focus there).
     */
    protected void press(int keyCode) {
        surfaceView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        surfaceView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Two frames after the key pair give the stage time to handle the keys before the test
        // checks focus.
        frame();
        frame();
    }
}
