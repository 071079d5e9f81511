/*
 * Shows chimney smoke whose play state follows a fixed daily on/off schedule, and whose drift,
 * temperature and tint follow the stage model. doStart builds the schedule, bound to the stage
 * moment, and a Smoke made from "Puff2" textures, offset and scaled by the vector scale. doAttach
 * adds the smoke and listens for schedule changes. Weather or full changes update temperature,
 * wind and tint, and refill the puffs when the wind changes while the smoke is on; light-only
 * changes just recolor. With the trace flag set, the smoke counts as always on and the temperature
 * is fixed at 5.
 */
package yo.lib.yogl.scenery;

import java.util.ArrayList;
import java.util.Arrays;

import rs.lib.display.TextureRegion;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.yogl.effects.smoke.Smoke;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class SmokePart extends LandscapePart {
    /**
     * Copied from Logger.traceGl once, when the class loads; isSmokeOn reads this copy, while
     * updateSmoke reads Logger directly.
     */
    private static boolean traceGl;
    private Smoke smoke;
    private LocalTimeMonitor smokeSchedule;
    private EventListener timeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            SmokePart.this.updateSmokePlayState();
        }
    };
    private EventListener momentListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            SmokePart.this.updateSmokePlayState();
        }
    };

    public SmokePart() {
        super("smoke");
    }

    @Override
    protected void doStart() {
        this.smokeSchedule = new LocalTimeMonitor();
        // There are three "on" windows: 7 to 10, 14 to 16.083, and 19 to 20.
        ArrayList<LocalTimeMonitorEvent> schedule = new ArrayList<>(Arrays.asList(new LocalTimeMonitorEvent(7.0F, "on"), new LocalTimeMonitorEvent(10.0F, "off"), new LocalTimeMonitorEvent(14.0F, "on"), new LocalTimeMonitorEvent(16.083F, "off"), new LocalTimeMonitorEvent(19.0F, "on"), new LocalTimeMonitorEvent(20.0F, "off")));
        this.smokeSchedule.setStates(schedule);
        this.smokeSchedule.setMoment(this.stageModel.momentModel.moment);
        TextureRegion[] textures = this.myLandscape.getYoStage().getTextureController().landscapeShareTask.getSpriteTree().getTextures("Puff2");
        Smoke smoke = new Smoke();
        smoke.setPuffTextures(textures);
        // The smoke is set 153 units to the right in vector space, scaled like the rest of the
        // landscape.
        smoke.setX(153.0F * this.getVectorScale());
        smoke.setY(0.0F);
        float scale = this.getVectorScale();
        smoke.setScaleX(scale);
        smoke.setScaleY(scale);
        this.smoke = smoke;
    }

    @Override
    protected void doDispose() {
        if (this.smokeSchedule != null) {
            this.smokeSchedule.dispose();
            this.smokeSchedule = null;
        }

        if (this.smoke != null) {
            this.smoke.dispose();
            this.smoke = null;
        }

    }

    @Override
    protected void doAttach() {
        this.getContentContainer().addChild(this.smoke);
        // Schedule changes switch the smoke on or off through updateSmokePlayState.
        this.smokeSchedule.onChange.add(this.momentListener);
        this.updateSmoke();
        // Runs after updateSmoke, so the part's own play state sets the smoke's final state on
        // attach.
        this.smoke.setPlay(this.isPlay());
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (!delta.all && !delta.weather) {
            if (delta.light) {
                this.updateColorTransform();
            }
        } else {
            this.updateSmoke();
        }

    }

    @Override
    protected void doDetach() {
        this.getContentContainer().removeChild(this.smoke);
        this.smokeSchedule.onChange.remove(this.momentListener);
    }

    @Override
    protected void doPlay(boolean isPlay) {
        this.smoke.setPlay(isPlay);
    }

    private void updateSmoke() {
        float speed2d = this.stageModel.getWindSpeed2d();
        // Missing wind counts as 0 and missing temperature as 10.
        if (Float.isNaN(speed2d)) {
            speed2d = 0.0F;
        }

        float temperatureValue = this.stageModel.getWeather().temperature.getValue();
        if (Float.isNaN(temperatureValue)) {
            temperatureValue = 10.0F;
        }

        if (rs.lib.Logger.traceGl) {
            temperatureValue = 5.0F;
        }

        this.smoke.setTemperature(temperatureValue);
        this.updateColorTransform();
        boolean doSaturate = false;
        // Saturation is flagged only when the wind actually changes; for example, going from 2 to
        // 5 sets it, while 5 to 5 does not.
        if (this.smoke.getWindSpeed() != speed2d) {
            this.smoke.setWindSpeed(speed2d);
            doSaturate = true;
        }

        // Old puffs are cleared and refilled only while the smoke is on, so the plume at once
        // matches the new wind.
        if (this.isSmokeOn() && doSaturate) {
            this.smoke.clearPuffs();
            this.smoke.saturate();
        }

        this.updateSmokePlayState();
    }

    private void updateColorTransform() {
        // Compared by value, like the equals used in BuildingWindowsPart.
        boolean winter = CoreUtil.equalsNullSafe(this.stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER);
        String zone = winter ? "snow" : "ground";
        // The Smoke hands out its transform array to be filled, then applies it.
        float[] colorTransform = this.smoke.requestColorTransform();
        // Uses the house's colorDistance (700), so the smoke is tinted like the house body.
        this.stageModel.findColorTransform(colorTransform, HouseLightsPart.colorDistance, zone);
        this.smoke.applyColorTransform();
    }

    private void updateSmokePlayState() {
        boolean isSmokeOn = this.isSmokeOn();
        // Acts only on a change, using the smooth start and stop rather than an instant switch.
        if (this.smoke.isPlay() != isSmokeOn) {
            if (isSmokeOn) {
                this.smoke.smoothPlay();
            } else {
                this.smoke.smoothStop();
            }

        }
    }

    private boolean isSmokeOn() {
        // A null state counts as off, unless the trace flag forces the smoke on.
        return CoreUtil.equalsNullSafe(this.smokeSchedule.getCurrentStateName(), "on") || traceGl;
    }

    static {
        traceGl = rs.lib.Logger.traceGl;
    }
}
