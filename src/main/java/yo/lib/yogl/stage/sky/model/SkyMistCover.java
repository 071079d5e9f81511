package yo.lib.yogl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.color.Color;
import rs.lib.color.gradient.ColorGradientUtil;
import rs.lib.color.gradient.ColorPoint;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;

import yo.lib.yogl.stage.model.AirModel;
import yo.lib.yogl.stage.model.ILandscapeModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

/**
 * Works out how mist alpha varies with height across the sky; the two-point gradient is recomputed
 * only after an air change.
 */
public final class SkyMistCover {

    private SkyModel mySkyModel;

    private EventListener onStageChange = new EventListener() {
        @Override
        public void onEvent(Event event) {

            YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;

            if(delta.all || delta.air)
                invalidate();
        }
    };

    public SkyMistCover(SkyModel skyModel) {

        mySkyModel = skyModel;
        mySkyModel.stageModel.onChange.add(onStageChange);

        ArrayList<ColorPoint> map = new ArrayList<ColorPoint>();
        // These starting points are overwritten by the first getAlphaGradient() call, so only
        // their count of two matters.
        map.add(new ColorPoint(0xFFFFFF, 0, 0));
        map.add(new ColorPoint(0xFFFFFF, 255, 0));

        myGradient = map;
    }

    public void dispose() {
        mySkyModel.stageModel.onChange.remove(onStageChange);
    }

    private ArrayList<ColorPoint> myGradient;
    private boolean myGradientValid = false;

    public ArrayList<ColorPoint> getAlphaGradient() {

        if(!toShowMist())
            return null;

        // Cleared by invalidate(); the same ColorPoint objects are updated in place, so callers
        // holding the list see the new values.
        if(!myGradientValid) {

            myGradientValid = true;

            ArrayList<ColorPoint> map = myGradient;

            AirModel air = mySkyModel.stageModel.air;

            // Ratio 0 (top, y = 0) takes the mist at distance 2000, and ratio 255 takes it at
            // distance 7000.
            air.distanceMistAlphaColor(2000, myTempAlphaColor);
            float h = 0;

            ColorPoint cp = map.get(0);
            cp.rgb = myTempAlphaColor.rgb;
            cp.ratio = h;
            cp.alpha = myTempAlphaColor.alpha;


            air.distanceMistAlphaColor(7000, myTempAlphaColor);
            h = 255;

            cp = map.get(1);
            cp.rgb = myTempAlphaColor.rgb;
            cp.ratio = h;
            cp.alpha = myTempAlphaColor.alpha;
        }

        return myGradient;
    }

    /**
     * Returns null when sky mist is off, and white with zero alpha if the lookup finds no point.
     */
    private Color getAlphaColorForRatio(float ratio, Color out) {

        ArrayList<ColorPoint> gradient = getAlphaGradient();

        if(gradient == null)
            return null;

        Color color = ColorGradientUtil.findColorForRatio(gradient, ratio, out);

        if(color == null) {

            Logger.logSevere("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=" + ratio + ", gradient array...\n" + gradient);

            color = new Color(0xFFFFFF, 0);
        }

        return color;
    }

    private Color myTempAlphaColor = new Color();

    public Color getAlphaColorForY(float y) {
        return getAlphaColorForY(y, null);
    }

    public Color getAlphaColorForY(float y, Color out) {

        float h = mySkyModel.getHeight();

        // y is clamped to the sky height; y 150 in a 300-high sky gives ratio 127.5.
        if(y < 0)
            y = 0;
        else
        if(y > h)
            y = h;

        float ratio = y / h * 255;

        Color color = getAlphaColorForRatio(ratio, out);

        return color;
    }

    /**
     * Mist with no landscape model; otherwise only when the landscape wants sky mist but not
     * general mist.
     */
    private boolean toShowMist() {

        ILandscapeModel model = mySkyModel.stageModel.getLandscapeModel();

        if(model == null)
            return true;

        boolean wantMist = model.wantMist();
        boolean wantSkyMist = model.wantSkyMist();

        if(wantSkyMist && !wantMist)
            return true;

        return false;
    }

    /**
     * Also tells the sky model that the mist has to be drawn again.
     */
    public void invalidate() {

        myGradientValid = false;
        mySkyModel.invalidateMist();
    }
}
