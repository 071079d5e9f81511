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
    public Signal events = new Signal();
    protected final GuideManager manager;
    protected boolean wasActive = false;
    protected boolean started;
    protected boolean interrupted;
    protected boolean stopped;

    public Guide(GuideManager guideManager) {
        manager = guideManager;
    }

    public final void start() {
        yo.app.session.AppSession landscape = getApp().getAppSession();
        started = true;

        getMainActivity().pauseEvent.addListener(activeListener);
        getMainActivity().resumeEvent.addListener(inactiveListener);
        getActivity().getMainController().getView().surfaceView.touchEvent.addListener(environmentListener);
        landscape.readyEvent.addListener(homeListener);
        getApp().nativeUiOpenedSignal.addListener(surfaceListener);
        getApp().nativeUiClosedSignal.addListener(lockListener);
        wasActive = shouldBeActive();

        onStart();
    }

    public final void stop() {
        if (stopped) return;
        stopped = true;
        if (started) cancel();
        onFinish();
    }

    public void finish() {
        App app = getApp();
        if (app == null) {
            Crashlytics.logException(new IllegalStateException("app is null, skipped"));
            return;
        }
        yo.app.session.AppSession landscape = app.getAppSession();
        started = false;

        getMainActivity().pauseEvent.removeListener(activeListener);
        getMainActivity().resumeEvent.removeListener(inactiveListener);
        getActivity().getMainController().getView().surfaceView.touchEvent.removeListener(environmentListener);
        landscape.readyEvent.removeListener(homeListener);
        getApp().nativeUiOpenedSignal.removeListener(surfaceListener);
        getApp().nativeUiClosedSignal.removeListener(lockListener);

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
    private void updateActiveState() {
        boolean isActive = shouldBeActive();

        if (wasActive == isActive) return;
        wasActive = isActive;

        if (isActive) {
            onActivated();
        } else {
            onDeactivated();
        }
    }

    @MainThread
    private boolean shouldBeActive() {
        AppSession landscape = getApp().getAppSession();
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
    protected void onActivated() {
    }

    @MainThread
    protected void onDeactivated() {
    }

    protected void onEnvironmentChanged() {
    }

    protected MainActivity getMainActivity() {
        return getActivity().getMainActivity();
    }

    protected App getApp() {
        return getActivity().getMainController();
    }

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

    private EventListener activeListener = new EventListener() {
        public void onEvent(Event event) {
            updateActiveState();
        }
    };

    private EventListener inactiveListener = new EventListener() {
        public void onEvent(Event event) {
            updateActiveState();
        }
    };

    private EventListener homeListener = new EventListener() {
        public void onEvent(Event event) {
            updateActiveState();
        }
    };

    private EventListener surfaceListener = new EventListener() {
        public void onEvent(Event event) {
            updateActiveState();
        }
    };

    private EventListener lockListener = new EventListener() {
        public void onEvent(Event event) {
            updateActiveState();
        }
    };

    private EventListener environmentListener = new EventListener() {
        public void onEvent(Event event) {
            onEnvironmentChanged();
        }
    };

}
