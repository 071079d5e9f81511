/*
 * Derives a vertical mist alpha gradient for the sky from the stage's air model and looks up mist
 * colors by y. A listener on the stage model clears the cached gradient when the air, or
 * everything, changes, and getAlphaGradient rebuilds it on the next call. getAlphaColorForY clamps
 * y, turns it into a 0–255 ratio and reads the gradient. When toShowMist is false, every lookup
 * returns null. dispose() detaches the listener from the stage model.
 */
package yo.lib.yogl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.color.AlphaColor;
import rs.lib.color.gradient.GradientUtil;
import rs.lib.color.gradient.GradientStop;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;

import yo.lib.yogl.stage.model.AirModel;
import yo.lib.yogl.stage.model.ILandscapeModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public final class SkyMistCover {

    private SkyModel mySkyModel;

    private EventListener onStageChange = new EventListener() {
        @Override
        public void onEvent(Event event) {

            // Only all or air changes affect mist colors; any other delta keeps the cached
            // gradient.
            YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;

            if(delta.all || delta.air)
                invalidate();
        }
    };

    public SkyMistCover(SkyModel skyModel) {

        mySkyModel = skyModel;
        mySkyModel.stageModel.onChange.add(onStageChange);

        ArrayList<GradientStop> map = new ArrayList<GradientStop>();
        // Two placeholder stops whose fields are overwritten in place by getAlphaGradient.
        map.add(new GradientStop(0xFFFFFF, 0, 0));
        map.add(new GradientStop(0xFFFFFF, 255, 0));

        myGradient = map;
    }

    public void dispose() {
        mySkyModel.stageModel.onChange.remove(onStageChange);
    }

    private ArrayList<GradientStop> myGradient;
    /**
     * False until the first rebuild; invalidate() resets it.
     */
    private boolean myGradientValid = false;

    public ArrayList<GradientStop> getAlphaGradient() {

        if(!toShowMist())
            return null;

        // Cleared by invalidate(); the same GradientStop objects are updated in place, so callers
        // holding the list see the new values.
        if(!myGradientValid) {

            myGradientValid = true;

            ArrayList<GradientStop> map = myGradient;

            AirModel air = mySkyModel.stageModel.air;

            // Stop 0, at position 0, takes the mist color at TOP_DISTANCE and stop 1, at position
            // 255, the one at HORIZON_DISTANCE, matching the 0–255 ratio built from y.
            air.distanceMistAlphaColor(SkyModel.TOP_DISTANCE, myTempAlphaColor);
            float h = 0;

            GradientStop cp = map.get(0);
            cp.color = myTempAlphaColor.color;
            cp.position = h;
            cp.alpha = myTempAlphaColor.alpha;


            air.distanceMistAlphaColor(SkyModel.HORIZON_DISTANCE, myTempAlphaColor);
            h = 255;

            cp = map.get(1);
            cp.color = myTempAlphaColor.color;
            cp.position = h;
            cp.alpha = myTempAlphaColor.alpha;
        }

        return myGradient;
    }

    private AlphaColor getAlphaColorForRatio(float ratio, AlphaColor out) {

        ArrayList<GradientStop> gradient = getAlphaGradient();

        if(gradient == null)
            return null;

        // A ratio from getAlphaColorForY lies in 0–255, the same range as the two stop positions.
        AlphaColor color = GradientUtil.findColor(gradient, ratio, out);

        if(color == null) {

            Logger.logSevere("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=" + ratio + ", gradient array...\n" + gradient);

            // Fallback when no stop matches: 0xFFFFFF with alpha 0, logged first, returned as a
            // new object rather than in out.
            color = new AlphaColor(0xFFFFFF, 0);
        }

        return color;
    }

    /**
     * Scratch value overwritten by each distanceMistAlphaColor call; only its color and alpha are
     * copied into the stops.
     */
    private AlphaColor myTempAlphaColor = new AlphaColor();

    public AlphaColor getAlphaColorForY(float y) {
        return getAlphaColorForY(y, null);
    }

    public AlphaColor getAlphaColorForY(float y, AlphaColor out) {

        float h = mySkyModel.getHeight();

        // Clamps y to the sky height so the ratio stays within 0–255.
        if(y < 0)
            y = 0;
        else
        if(y > h)
            y = h;

        // E.g. height 400 and y 100 give 100 / 400 * 255 = 63.75; y -20 is clamped to 0 and gives
        // ratio 0.
        float ratio = y / h * 255;

        AlphaColor color = getAlphaColorForRatio(ratio, out);

        return color;
    }

    private boolean toShowMist() {

        ILandscapeModel model = mySkyModel.stageModel.getLandscapeModel();

        // Without a landscape model, mist is shown.
        if(model == null)
            return true;

        boolean wantMist = model.wantMist();
        boolean wantSkyMist = model.wantSkyMist();

        // With a landscape, sky mist is shown only when wantSkyMist is true and wantMist is false;
        // every other combination hides it.
        if(wantSkyMist && !wantMist)
            return true;

        return false;
    }

    public void invalidate() {

        myGradientValid = false;
        // Passes the invalidation on to the sky model as well.
        mySkyModel.invalidateMist();
    }
}
