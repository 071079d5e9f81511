/*
 * Base lifecycle for an on-screen guide. start() hooks the guide to activity pause/resume, surface
 * touches, session readiness and native UI open/close signals, then calls onStart(). Each state
 * signal recomputes a combined paused flag and calls onPaused() or onResumed() only when the flag
 * changes; touches go to onEnvironmentChanged(). finish() unhooks the listeners, runs onCleanup(),
 * dispatches events with a null event, and then calls stop(), which runs onFinish() once. cancel()
 * marks the guide interrupted before finishing, so owners can tell an aborted guide from a
 * completed one.
 */
package yo.activity.guide;

import android.support.annotation.MainThread;

import com.crashlytics.android.Crashlytics;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.App;
import yo.app.session.AppSession;

public class Guide {
    /**
     * Dispatched on each finish() with a null event. GuideManager listens here to chain the next
     * guide or clear its current one.
     */
    public Signal events = new Signal();
    protected final GuideManager manager;
    /**
     * Holds the combined result of shouldBePaused(), so subclasses are notified only when it
     * changes.
     */
    protected boolean paused = false;
    protected boolean started;
    protected boolean interrupted;
    /**
     * Set by the first stop(). It blocks a second onFinish() and lets posted runnables skip their
     * work after the guide has ended.
     */
    protected boolean stopped;

    public Guide(GuideManager guideManager) {
        manager = guideManager;
    }

    public final void start() {
        yo.app.session.AppSession landscape = getApp().getAppSession();
        started = true;

        getMainActivity().pauseEvent.addListener(pauseListener);
        getMainActivity().resumeEvent.addListener(resumeListener);
        getActivity().getMainController().getView().surfaceView.touchEvent.addListener(environmentListener);
        landscape.readyEvent.addListener(landscapeReadyListener);
        getApp().nativeUiOpenedSignal.addListener(nativeUiOpenedListener);
        getApp().nativeUiClosedSignal.addListener(nativeUiClosedListener);
        // Seeded without a callback, so a guide that starts while paused gets no onPaused() call.
        paused = shouldBePaused();

        onStart();
    }

    public final void stop() {
        if (stopped) return;
        stopped = true;
        // A guide that is still started is cancelled first. That marks it interrupted, unhooks its
        // listeners and dispatches events before onFinish() runs.
        if (started) cancel();
        onFinish();
    }

    public void finish() {
        App app = getApp();
        // The app can be gone when this runs late; in that case the exception is only logged and
        // the method returns.
        if (app == null) {
            Crashlytics.logException(new IllegalStateException("app is null, skipped"));
            return;
        }
        yo.app.session.AppSession landscape = app.getAppSession();
        // Cleared before the final stop(), so that stop() does not call cancel() and recurse back
        // into finish().
        started = false;

        getMainActivity().pauseEvent.removeListener(pauseListener);
        getMainActivity().resumeEvent.removeListener(resumeListener);
        getActivity().getMainController().getView().surfaceView.touchEvent.removeListener(environmentListener);
        landscape.readyEvent.removeListener(landscapeReadyListener);
        getApp().nativeUiOpenedSignal.removeListener(nativeUiOpenedListener);
        getApp().nativeUiClosedSignal.removeListener(nativeUiClosedListener);

        onCleanup();

        // notify listeners that the guide has finished
        events.dispatch(null);

        stop();
    }

    public void cancel() {
        interrupted = true;
        finish();
    }

    @MainThread
    private void updatePaused() {
        boolean isPaused = shouldBePaused();

        // Repeated signals with the same outcome are ignored; only a transition reaches onPaused()
        // or onResumed().
        if (paused == isPaused) return;
        paused = isPaused;

        if (isPaused) {
            onPaused();
        } else {
            onResumed();
        }
    }

    @MainThread
    private boolean shouldBePaused() {
        AppSession landscape = getApp().getAppSession();
        // Any one of three conditions is enough: the activity is paused, the session has a game,
        // or a native UI is open.
        return getMainActivity().isPaused() || landscape.hasGame() || getApp().isNativeUiOpen();
    }

    protected MainFragment getActivity() {
        return manager.getActivity();
    }

    protected void onStart() {
    }

    protected void onFinish() {
    }

    protected void onCleanup() {
    }

    @MainThread
    protected void onPaused() {
    }

    @MainThread
    protected void onResumed() {
    }

    protected void onEnvironmentChanged() {
    }

    protected MainActivity getMainActivity() {
        return getActivity().getMainActivity();
    }

    protected App getApp() {
        return getActivity().getMainController();
    }

    /**
     * Reflects only the activity's paused state, not the combined paused field.
     */
    protected boolean isPaused() {
        return getMainActivity().isPaused();
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    protected void finishLater() {
        // Posting lets the current callback return first. The runnable re-checks stopped and the
        // app, since either can change before it runs.
        rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (stopped) return;
                if (getApp() == null) {
                    Logger.analyticsAssertLabeled("Guide.glFinish(), app is null, skipped", "this=" + this);
                    return;
                }
                finish();
            }
        });
    }

    private EventListener pauseListener = new EventListener() {
        public void onEvent(Event event) {
            updatePaused();
        }
    };

    private EventListener resumeListener = new EventListener() {
        public void onEvent(Event event) {
            updatePaused();
        }
    };

    private EventListener landscapeReadyListener = new EventListener() {
        public void onEvent(Event event) {
            updatePaused();
        }
    };

    private EventListener nativeUiOpenedListener = new EventListener() {
        public void onEvent(Event event) {
            updatePaused();
        }
    };

    private EventListener nativeUiClosedListener = new EventListener() {
        public void onEvent(Event event) {
            updatePaused();
        }
    };

    private EventListener environmentListener = new EventListener() {
        public void onEvent(Event event) {
            onEnvironmentChanged();
        }
    };

}
