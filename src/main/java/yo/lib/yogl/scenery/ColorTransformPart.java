/*
 * Tints its display object by distance 300 for the zone GroundZone picks, once on attach and again
 * on full or light-only stage changes. The play hook calls start and stop methods with empty
 * bodies, and the detach, dispose and start hooks are empty.
 */
package yo.lib.yogl.scenery;

import rs.lib.display.DisplayObject2;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class ColorTransformPart extends LandscapePart {
    public ColorTransformPart(String linkage) {
        super(linkage);
    }

    @Override
    protected void doAttach() {
        this.refresh();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all) {
            this.refresh();
        } else if (delta.light) {
            this.updateColorTransform();
        }

    }

    private void refresh() {
        this.updateColorTransform();
    }

    private void updateColorTransform() {
        String season = GroundZone.get(this.stageModel);
        // The zone string from GroundZone picks which color transform the stage model applies.
        this.setDistanceColorTransform((DisplayObject2) this.getDob(), 300.0F, season);
    }

    @Override
    protected void doPlay(boolean isPlay) {
        this.startAnimation();
        this.stopAnimation();
    }

    private void startAnimation() {
    }

    private void stopAnimation() {
    }

    @Override
    protected void doDetach() {
    }

    @Override
    protected void doDispose() {
    }

    @Override
    protected void doStart() {
    }
}
