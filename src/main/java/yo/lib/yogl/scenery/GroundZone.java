/*
 * Picks the light material for the ground from the day's season. equals is called on the winter
 * constant, so a null season id yields plain ground.
 */
package yo.lib.yogl.scenery;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.yogl.stage.model.LightModel;
import yo.lib.yogl.stage.model.YoStageModel;

/**
 * The light material of the ground for the current day: snow in winter, plain ground otherwise.
 */
public class GroundZone {
    public static String get(YoStageModel stageModel) {
        boolean winter = SeasonMap.SEASON_WINTER.equals(stageModel.getDay().getSeasonId());
        return winter ? LightModel.MATERIAL_SNOW : LightModel.MATERIAL_GROUND;
    }
}
