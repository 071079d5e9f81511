/*
 * A landscape part that uses the host's ClassicSky instead of building its own view. doStart
 * fetches the sky from the landscape host, doCreateDob returns it, and the play state is passed on
 * to it. Special events named "amelie" and "debugSpawnPlane" are routed to the cumulus clouds and
 * the plane box.
 */
package yo.lib.yogl.stage.sky;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.CoreUtil;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.sky.clouds.AmelieController;
import yo.lib.yogl.stage.sky.clouds.CloudsBox;

public class SkyPart extends LandscapePart {
    private ClassicSky myView;

    public SkyPart(String stageId) {
        this(stageId, null);
    }

    public SkyPart(String stageId, String viewId) {
        super(stageId, viewId);
    }

    protected void doStart() {
        myView = getLandscapeHost().getClassicSky();
    }

    @Override
    protected void doDispose() {
        myView = null;
        super.doDispose();
    }

    protected void doAttach() {
        myView.setPlay(isPlay());
        // Parallax is applied only once a distance has been set; NaN means none has been set.
        if (!Float.isNaN(myParallaxDistance)) reflectParallax();
    }

    protected void doReflectParallax() {
    }

    protected DisplayObject doCreateDob() {
        // Falls back to an empty container so a display object exists even before doStart has set
        // the view.
        return myView != null ? myView : new DisplayObjectContainer();
    }

    protected void doPlay(boolean value) {
        if (myView != null) {
            myView.setPlay(value);
        }
    }

    protected boolean doSpecialEvent(String name) {
        if (CoreUtil.equalsNullSafe(name, "amelie")) {
            CloudsBox layer = getView().cloudsBox;
            // The event still counts as recognized when there are no clouds to act on.
            if (layer == null) {
                return true;
            }
            AmelieController controller = layer.cumulusClouds.getAmelieController();
            if (controller != null) {
                controller.spawnInAll();
            }
            return true;
        }

        if (CoreUtil.equalsNullSafe(name, "debugSpawnPlane")) {
            getView().planeBox.debugSpawnPlane();
            return true;
        }
        // Any other name is reported as not recognized.
        return false;
    }

    public ClassicSky getView() {
        return myView;
    }

    public void setDistance(float value) {
        myDistance = value;
    }
}
