/*
 * Abstract base that connects a YoStage to host settings, a tilt sensor for parallax, and events
 * raised by the current landscape. Subclasses create the stage and react in onStageReady; the
 * stage field must be set before init(). init() initialises the stage, applies settings (which
 * calls onStageReady), installs the UI factory, and subscribes to landscape changes, tilt and
 * options changes. Settings and tilt updates are queued onto worker threads and re-check the
 * stage, because dispose() detaches listeners and nulls it. requestSleep/releaseSleep pause and
 * resume stage playback with a counter.
 */
package yo.host.controller;


import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.ui.button.UiManager;
import rs.lib.util.CoreUtil;

import yo.host.Host;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.LandscapeUseStore;
import yo.host.build.settings.Options;
import yo.host.task.TiltSensor;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeHostEvent;
import yo.lib.yogl.stage.model.YoStageModel;

public abstract class YoStageController {
    /**
     * Null after dispose(); the queued listeners check it before they use the stage.
     */
    protected YoStage stage;
    private Landscape landscape;
    /**
     * Only init() adds the options listener, so dispose() removes it only when init() has run.
     */
    private boolean initialized;
    private TiltSensor parallaxProvider;
    /**
     * Moves the host-event subscription from the old landscape to the new one, so only events from
     * the current landscape are handled.
     */
    private EventListener landscapeChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (YoStageController.this.landscape != null) {
                YoStageController.this.landscape.onHostEvent.removeListener(YoStageController.this.landscapeEventListener);
            }
            YoStageController.this.landscape = YoStageController.this.stage.getLandscape();
            if (YoStageController.this.landscape != null) {
                YoStageController.this.landscape.onHostEvent.addListener(YoStageController.this.landscapeEventListener);
            }
            // A stage without a landscape records no id.
            String id = YoStageController.this.landscape != null ? YoStageController.this.landscape.info.getId() : null;
            YoStageController.this.recordUrl(id);
            YoStageController.this.onLandscapeChanged();
        }
    };
    /**
     * Tilt events are queued onto the location's thread; stage and provider are checked again
     * there because dispose() may have cleared them in the meantime.
     */
    private EventListener parallaxListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            YoStageController.this.stage.getModel().getLocation().getThreadController().queue(new Runnable() {
                @Override
                public void run() {
                    if (YoStageController.this.stage != null && YoStageController.this.parallaxProvider != null) {
                        YoStageController.this.updateParallax();
                    }
                }
            });
        }
    };
    /**
     * Only the "openAlarmClock" event type opens the alarm list; every other type is just logged.
     * The intent flags are set to a different value when the context is not an Activity.
     */
    private EventListener landscapeEventListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LandscapeHostEvent le = (LandscapeHostEvent) e;
            Logger.log("onLandscapeHostEvent(), e.type=" + le.getType());
            Context activity = App.getInstance().getContext();
            if (CoreUtil.equalsNullSafe(le.getType(), "openAlarmClock")) {
                Intent intent = new Intent(activity, AlarmListActivity.class);
                intent.setFlags(67108864);
                if (!(activity instanceof Activity)) {
                    intent.setFlags(268435456);
                }
                activity.startActivity(intent);
            }
        }
    };
    /**
     * Settings changes are applied on the stage's thread, and skipped once the stage is gone.
     */
    private EventListener settingsListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (YoStageController.this.stage != null) {
                YoStageController.this.stage.getThreadController().queue(new Runnable() {
                    @Override
                    public void run() {
                        YoStageController.this.applySettings();
                    }
                });
            }
        }
    };
    /**
     * Counts sleep requests not yet released. Example: two requestSleep calls make it 2; the first
     * releaseSleep leaves 1 and play stays off, and the second brings it to 0 and play resumes.
     */
    private int sleepCounter = 0;

    /**
     * Returns a new stage on each call and does not store it in the stage field.
     */
    public YoStage obtainStage() {
        return createStage();
    }

    protected void onLandscapeChanged() {
    }

    protected abstract void onStageReady();

    /**
     * stage.init() runs before applySettings, so the first onStageReady call sees an initialised
     * stage.
     */
    public void init() {
        this.initialized = true;
        this.stage.init();
        applySettings();
        UiManager ui = this.stage.getRenderer().stage.getUiManager();
        UiFactory provider = new UiFactory(ui);
        ui.rootContainer = provider;
        this.stage.mediumFontStyle = provider.getMediumFontStyle();
        this.stage.smallFontStyle = provider.getSmallFontStyle();
        this.stage.onLandscapeChange.addListener(this.landscapeChangeListener);
        // The tilt is applied once at once so parallax does not wait for the first sensor event; a
        // provider is hooked up only if setParallaxProvider was called before init().
        if (this.parallaxProvider != null) {
            updateParallax();
            this.parallaxProvider.tiltSignal.addListener(this.parallaxListener);
        }
        Options.getLoaded().onChange.addListener(this.settingsListener);
    }

    /**
     * Returns at once when there is no stage, so a second call does nothing.
     */
    public void dispose() {
        if (this.stage == null) {
            return;
        }
        this.stage.onLandscapeChange.removeListener(this.landscapeChangeListener);
        if (this.landscape != null) {
            this.landscape.onHostEvent.removeListener(this.landscapeEventListener);
            this.landscape = null;
        }
        if (this.parallaxProvider != null) {
            this.parallaxProvider.tiltSignal.removeListener(this.parallaxListener);
            this.parallaxProvider = null;
        }
        if (this.initialized) {
            Options.getLoaded().onChange.removeListener(this.settingsListener);
        }
        this.stage = null;
    }

    /**
     * One fun flag drives both the stage model and the cloud controller. Photo-landscape animation
     * needs both the remote flag and the user setting. Ends with onStageReady, so subclasses hear
     * about every settings change.
     */
    private void applySettings() {
        YoStageModel model = this.stage.getStageModel();
        boolean fun = GeneralSettings.isFunEnabled();
        model.setFun(fun);
        this.stage.getClassicSky().cloudsBox.cumulusClouds.getAmelieController().setEnabled(fun);
        model.setAnimatePhotoLanscapes(Host.getInstance().getSettings().getRemoteBoolean("photo_landscape_magic_parallax") && GeneralSettings.isAnimatePhotoLandscapes());
        onStageReady();
    }

    /**
     * With parallax disabled the rotation is reset to zero; when it is enabled but the stage is
     * paused, the last rotation is kept; otherwise the tilt's x and y are applied.
     */
    private void updateParallax() {
        Point2 p = this.parallaxProvider.getTilt();
        if (!this.stage.isParallaxEnabled()) {
            this.stage.setParallaxRotation(0.0f, 0.0f);
        } else if (this.stage.isPlay()) {
            this.stage.setParallaxRotation(p.x, p.y);
        }
    }

    public void requestSleep() {
        if (this.sleepCounter >= 0) {
            if (this.stage != null) {
                this.stage.setPlay(false);
            } else {
                Logger.logSevere("YoStageController.requestSleep(), YoStage missing");
            }
        }
        this.sleepCounter++;
    }

    /**
     * Expects to run on the stage's thread; when it does not, this is reported and the count still
     * goes down.
     */
    public void releaseSleep() {
        if (Thread.currentThread() != this.stage.getThread()) {
            Logger.failWith("releaseSleep(), not GL thread");
        }
        this.sleepCounter--;
        Logger.log("releaseSleep(), mySleepCounter=" + this.sleepCounter);
        if (this.sleepCounter <= 0) {
            if (this.stage != null) {
                this.stage.setPlay(true);
            } else {
                Logger.logSevere("YoStageController.releaseSleep(), YoStage missing");
            }
        }
    }

    public void setParallaxProvider(TiltSensor value) {
        this.parallaxProvider = value;
    }

    /**
     * Only ids starting with "http" are recorded; the timestamp is taken when the posted runnable
     * runs on the app controller.
     */
    private void recordUrl(final String url) {
        if (url != null && url.startsWith("http")) {
            App.getInstance().controller.post(new Runnable() {
                @Override
                public void run() {
                    LandscapeUseStore.setLandscapeUseTimestamp(url, System.currentTimeMillis());
                }
            });
        }
    }

    protected abstract YoStage createStage();

    public YoStage getStage() {
        return this.stage;
    }
}
