/*
 * Builds a landscape with sky, land and balloons and no photo, under a fixed id with a manifest
 * named "Sky". doInit adds the three parts to the root part. doLayout sizes the sky model from the
 * viewport and screen density, then attaches and lays out the root part and signals a resize.
 * Sunlight is never blocked: every point returns a shine-through level of 1.
 */
package yo.lib.yogl.stage.landscape;

import rs.lib.Range;
import rs.lib.ScreenInfo;

import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.sky.SkyPart;
import yo.lib.yogl.stage.sky.model.SkyModel;

public class SkyLandscape extends Landscape {
    public static final String ID = "com.yowindow.sky";
    private static final String NAME = "Sky";

    public SkyLandscape(YoStage istage) {
        // info gets its manifest before init, which receives the same info.
        info = new LandscapeInfo(ID);
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.setName(NAME);
        info.setManifest(manifest);
        name = "SkyLandscape";
        init(istage, info);
    }

    @Override
    public String toString() {
        return "SkyLandscape";
    }

    @Override
    protected void doInit() {
        mySkyPart = new SkyPart("sky");
        getRootPart().add(mySkyPart);
		myLandPart = new LandPart("land");
        getRootPart().add(myLandPart);


        BalloonsPart balloons = new BalloonsPart("balloons");
        // The balloons get a z range of 300 to 800.
        balloons.zRange = new Range(300, 800);
        myRootPart.add(balloons);
	}

    @Override
    protected void doLayout() {
        // Layout waits until both viewport sizes are set (-1 means unset), the content is visible
        // and a host exists; if any of these fails it returns with nothing changed.
        if (myViewportWidth == -1 || myViewportHeight == -1) {
            return;
        }
        if (!isContentVisible()) {
            return;
        }
        ILandscapeHost stage = getHost();
        if (stage == null) {
            return;
        }

        YoStageModel stageModel = stage.getStageModel();

        SkyModel skyModel = stageModel.getSkyModel();
        if (skyModel != null) {
            // Scale follows screen density, with 160 dpi as 1 and a factor of 1.2, e.g. 320 dpi
            // gives 320/160*1.2 = 2.4; the sky is sized in these scaled units.
            float scale = ScreenInfo.dpi / 160 * 1.2f;
            skyModel.setScale(scale);
            skyModel.setLocation(0, 0);

            float width = myViewportWidth / scale;
            float height = myViewportHeight / scale;

            LandscapeManifest manifest =  info.getManifest();
            int horizonLevel = manifest.getHorizonLevel();
            // A manifest horizon level other than -1 limits the sky height to the horizon instead
            // of the full viewport, e.g. horizon 480 at scale 2.4 gives 200.
            if (horizonLevel != -1) {
                height = horizonLevel / scale;
            }

            skyModel.setSize(width, height);
            float sunAzimuthWidth = width;
            skyModel.setSunAzimuthWidth(sunAzimuthWidth);
        }

        // The stored width and height change only on a real resize, and onResize fires after the
        // root part's layout so listeners see the parts already laid out.
        boolean wasResized = myWidth != myViewportWidth || myHeight != myViewportHeight;
        if (wasResized) {
            myWidth = myViewportWidth;
            myHeight = myViewportHeight;

        }

        // The root part is attached on the first layout that passes the checks, and it is laid out
        // only once it has started.
        if (!myRootPart.isAttached()) {
            myRootPart.attach();
        }

        if (myRootPart.isStarted()) {
            myRootPart.layout();
        }

        if (wasResized) {
            onResize.dispatch(null);
        }
    }

    @Override
    protected void doDispose() {

    }

    @Override
    protected float doGetSunShineThroughLevel(float x, float y, float scale) {
        return 1;
    }
}
