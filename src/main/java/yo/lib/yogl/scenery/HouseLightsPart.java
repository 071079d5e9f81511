/*
 * Drives a house's window lights and adds a chimney SmokePart as a child. The lights show only
 * when the stage is dark for humans and the schedule state is not "sleep", and while they show and
 * the part plays, random windows flip on or off every 60 to 180 seconds. doStart builds the
 * schedule monitor and moment ticker on the stage moment, a DelayTimer and the smoke child, and
 * doAttach and doDetach rely on them. Moment ticks rebuild the sleep hours, schedule changes
 * update visibility, and timer ticks rerandomize windows and reschedule.
 */
package yo.lib.yogl.scenery;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.time.Moment;
import rs.lib.time.MomentTicker;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;
import rs.lib.view.box.ActorSizer;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class HouseLightsPart extends LandscapePart {
    /**
     * Shared by the house body, each light, and SmokePart's tint.
     */
    public static float colorDistance = 700.0F;
    /**
     * Each number picks a child named "windowN_mc" in lights_mc; every window is flipped on its
     * own, whatever its group.
     */
    private static final int[][] windowGroups = new int[][]{{1}, {2}, {6}, {3, 4, 5}};
    private SmokePart smokePart;
    private DelayTimer timer;
    private EventListener timerListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            HouseLightsPart.this.randomizeWindows();
            HouseLightsPart.this.scheduleFlicker();
        }
    };
    private MomentTicker dayTimeline;
    private LocalTimeMonitor daySchedule;
    private EventListener momentListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            HouseLightsPart.this.updateSleepSchedule();
        }
    };
    private EventListener scheduleListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            HouseLightsPart.this.updateLightVisibility();
        }
    };

    public HouseLightsPart(String linkage) {
        super(linkage);
    }

    @Override
    protected void doStart() {
        Moment moment = this.stageModel.momentModel.moment;
        this.daySchedule = new LocalTimeMonitor(moment);
        this.dayTimeline = new MomentTicker(moment);
        // The initial 1000 delay is replaced by scheduleFlicker before the flicker cycle relies on
        // it.
        this.timer = new DelayTimer(1000L, 1);
        this.timer.onTick.add(this.timerListener);
        this.smokePart = new SmokePart();
        this.add(this.smokePart);
    }

    @Override
    protected void doDispose() {
        if (this.daySchedule != null) {
            this.daySchedule.dispose();
            this.dayTimeline.dispose();
            this.timer.onTick.remove(this.timerListener);
            this.timer = null;
        }
    }

    @Override
    protected void doAttach() {
        // Sleep states are set before the change listener is added, and before visibility is first
        // computed in refreshTransforms.
        this.updateSleepSchedule();
        this.daySchedule.onChange.add(this.scheduleListener);
        this.dayTimeline.onTick.add(this.momentListener);
        this.refreshTransforms();
        this.randomizeWindows();
        // The timer may already have started with its initial delay via refreshTransforms; this
        // resets it to a random delay.
        this.scheduleFlicker();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // A full change rerandomizes windows and recolors; a light-only change just recolors and
        // rechecks visibility.
        if (delta.all) {
            this.randomizeWindows();
            this.refreshTransforms();
        } else if (delta.light) {
            this.updateColorTransform();
        }

    }

    @Override
    protected void doDetach() {
        this.daySchedule.onChange.remove(this.scheduleListener);
        this.timer.stop();
        this.dayTimeline.onTick.remove(this.momentListener);
    }

    @Override
    protected void doPlay(boolean isPlay) {
        this.updateTimerState();
    }

    private void refreshTransforms() {
        this.updateColorTransform();
    }

    private void updateColorTransform() {
        String season = GroundZone.get(this.stageModel);
        this.setDistanceColorTransform(ActorSizer.findByPath(this.getContentContainer(), "body_mc"), colorDistance, season);
        this.updateLightVisibility();
    }

    private void updateLightVisibility() {
        boolean lightsVisible = this.stageModel.light.isDarkForHuman();
        // A null state name counts as not sleeping.
        lightsVisible = lightsVisible && !CoreUtil.equalsNullSafe(this.daySchedule.getCurrentStateName(), "sleep");
        DisplayObjectContainer lights = (DisplayObjectContainer) ((DisplayObjectContainer) this.getDob()).getChildByName("lights_mc");
        // Visibility is set only when it changes.
        if (lightsVisible != lights.isVisible()) {
            lights.setVisible(lightsVisible);
        }

        // Hidden lights stop the flicker timer, so windows don't change while unseen.
        if (!lightsVisible) {
            this.timer.stop();
        } else {
            this.updateTimerState();
            int n = lights.children.size();

            for (int i = 0; i < n; ++i) {
                // Each child of lights_mc gets the "light" transform at colorDistance.
                this.setDistanceColorTransform(lights.getChildAt(i), colorDistance, "light");
            }
        }

    }

    private void randomizeWindows() {
        DisplayObjectContainer lights = (DisplayObjectContainer) ((DisplayObjectContainer) this.getDob()).getChildByName("lights_mc");

        for (int i = 0; i < windowGroups.length; ++i) {
            int[] group = windowGroups[i];

            for (int j = 0; j < group.length; ++j) {
                int windowIndex = group[j];
                // Each window has a 50% chance to be lit.
                boolean visible = Math.random() < 0.5D;
                DisplayObject window = lights.getChildByName("window" + windowIndex + "_mc");
                window.setVisible(visible);
            }
        }

    }

    private void scheduleFlicker() {
        double min = 60.0D;
        double range = 120.0D;
        // Ranges from 60 to 180 and is truncated; for example, a random value of 0.5 gives 120,
        // which becomes a delay of 120000.
        long delay = (long) (min + Math.random() * range);
        this.timer.setDelay(delay * 1000L);
        // Cancel, then updateTimerState restarts the timer with the new delay, but only if the
        // part plays and lights_mc is visible.
        this.timer.cancel();
        this.updateTimerState();
    }

    private void updateTimerState() {
        DisplayObjectContainer mc = (DisplayObjectContainer) this.getDob();
        boolean isPlay = this.isPlay();
        DisplayObjectContainer lights = (DisplayObjectContainer) mc.getChildByName("lights_mc");
        // With no lights_mc child, only the play state decides.
        if (lights != null) {
            isPlay = isPlay && lights.isVisible();
        }

        if (isPlay) {
            this.timer.start();
        } else {
            this.timer.stop();
        }

    }

    private void updateSleepSchedule() {
        float startTime;
        float endTime;
        // On weekends "sleep" runs from 2.0 to 10.0; on weekdays it runs from 23.5 to 7.0, which
        // wraps past midnight. The empty-named state at endTime ends it.
        if (this.stageModel.momentModel.day.isWeekend()) {
            startTime = 2.0F;
            endTime = 10.0F;
        } else {
            startTime = 23.5F;
            endTime = 7.0F;
        }

        ArrayList<LocalTimeMonitorEvent> states = new ArrayList<>();
        states.add(new LocalTimeMonitorEvent(startTime, "sleep"));
        states.add(new LocalTimeMonitorEvent(endTime, ""));
        this.daySchedule.setStates(states);
    }
}
