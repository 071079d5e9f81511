/*
 * Gives landscape code access to the host's classic sky and stage model.
 */
package yo.lib.yogl.stage.landscape;

import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.sky.ClassicSky;

public interface ILandscapeHost {
	public ClassicSky getClassicSky();
	public YoStageModel getStageModel();
}
