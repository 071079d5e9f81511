package yo.activity.guide;

import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.Bubble;
import rs.lib.view.box.ActorSizer;

import yo.app.App;
import yo.app.alarm.AbstractLandscapeScreen;
import yo.host.build.settings.GeneralSettings;
import yo.lib.yogl.ui.inspector.InspectorFolder;

/**
 * The inspector tutorial (GL thread): a bubble points at the temperature and asks to tap it; when the
 * inspector folder opens or the bubble is dismissed the tutorial is complete and finishedEvent is dispatched.
 */
public class MenuHelper {
    public Signal finishedEvent = new Signal();
    private final App app;
    private Bubble bubble;
    private InspectorFolder folder;
    private final EventListener openListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (folder.isOpen()) finish();
        }
    };
    private final EventListener dismissListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            finish();
        }
    };

    public MenuHelper(App app) {
        this.app = app;
    }

    public void start() {
        if (folder != null) return;
        AbstractLandscapeScreen screen = app.getView().screen;
        folder = screen.getExpandController().getFolder();
        folder.onOpenStateChange.addListener(openListener);
        bubble = new Bubble();
        bubble.setMaxWidth(screen.stage.getUiManager().qualityScale * 300);
        bubble.setText(RsLocale.localize("Tap to see weather details"));
        bubble.onDismiss.addOnceListener(dismissListener);
        screen.addChild(bubble);
        Point2 p = ActorSizer.localToGlobal(folder, new Point2(0, 0));
        bubble.setTargetRect(new Rectangle(p.x, p.y, folder.getWidth(), folder.getHeight()));
    }

    private void finish() {
        if (folder == null) return;
        release();
        rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                GeneralSettings.setTutorialInspectorComplete(true);
            }
        });
        finishedEvent.dispatch(null);
    }

    private void release() {
        folder.onOpenStateChange.removeListener(openListener);
        folder = null;
        if (bubble != null) {
            bubble.onDismiss.removeListener(dismissListener);
            bubble.dispose();
            bubble = null;
        }
    }

    public void dispose() {
        if (folder != null) release();
    }
}
