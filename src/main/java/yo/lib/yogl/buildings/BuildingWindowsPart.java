/*
 * Builds a sheet of lit building windows from a fixed table of rectangles and keeps the sheet's
 * time, location and tint in step with the stage model. On attach it creates a BuildingLights
 * sized to the windows after the first 21, adds it to the content container, fills and completes
 * its window sheet, and only then pushes the play state, moment, location and colors. A full stage
 * change refreshes all of that, while a light-only change just recolors. Detach removes and
 * disposes the lights.
 */
package yo.lib.yogl.buildings;

import rs.lib.color.ColorTransforms;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.yogl.effects.building.lights.BlFactory;
import yo.lib.yogl.effects.building.lights.BuildingLights;
import yo.lib.yogl.effects.building.lights.BuildingWindowSheet;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class BuildingWindowsPart extends LandscapePart {
    private float vectorScale;
    private BuildingLights buildingLights;
    private BuildingWindowSheet windowSheet;
    private float[] airColorTransform = ColorTransforms.create();

    public BuildingWindowsPart(String linkage) {
        super(linkage);
    }

    @Override
    protected void doAttach() {
        // The size must match the count of windows addWindows adds, which skips the first 21
        // rectangles; for example, a table of 100 values holds 25 rectangles, so 25 - 21 = 4
        // windows.
        buildingLights = new BuildingLights(WindowData.rects.length / 4 - 21);
        windowSheet = buildingLights.windowSheet;
        getContentContainer().addChild(buildingLights);
        addWindows();
        // Called once, after every addWindow call has run.
        windowSheet.complete();
        buildingLights.setPlay(isPlay());
        this.updateStageInfo();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all) {
            this.updateStageInfo();
        } else if (delta.light) {
            this.updateColorTransform();
        }

    }

    @Override
    protected void doPlay(boolean play) {
        buildingLights.setPlay(play);
    }

    private void updateStageInfo() {
        buildingLights.setMoment(stageModel.moment);
        buildingLights.setLocationInfo(this.stageModel.getLocation().getInfo());
        this.updateColorTransform();
    }

    private void updateColorTransform() {
        // In winter the container gets the "snow" zone transform at distance 1500; otherwise it
        // gets the "ground" one.
        boolean winter = stageModel.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER);
        float[] cf = this.airColorTransform;
        this.setDistanceColorTransform(this.getContentContainer(), 1500.0F, winter ? "snow" : "ground");
        // The same reused array is filled with the "light" transform at the same distance and
        // handed to the lights.
        this.stageModel.findColorTransform(cf, 1500.0F, "light");
        this.buildingLights.updateAirColorTransform(cf);
    }

    @Override
    protected void doDetach() {
        this.getContentContainer().removeChild(this.buildingLights);
        this.buildingLights.dispose();
        this.buildingLights = null;
    }

    private void addWindows() {
        this.vectorScale = this.getVectorScale();
        int windowOffset = 21;
        double[] rects = WindowData.rects;
        // Each window takes four values: x, y, width, height.
        int n = rects.length / 4;

        // Starts at windowOffset, so rectangles 0 to 20 are never drawn.
        for (int i = windowOffset; i < n; ++i) {
            int up = i * 4;
            float x = (float) (rects[up] * this.vectorScale);
            float y = (float) (rects[up + 1] * this.vectorScale);
            float width = (float) (rects[up + 2] * this.vectorScale);
            float height = (float) (rects[up + 3] * this.vectorScale);
            int color = BlFactory.randomiseDistantWindowColor();
            // Width and height are rounded up, but position is not; for example, a scaled width of
            // 2.3 becomes 3.
            this.windowSheet.addWindow(color, x, y, (float) Math.ceil(width), (float) Math.ceil(height));
            // The room count rises by one per window added.
            this.windowSheet.currentRoomCount += 1;
        }

    }
}
