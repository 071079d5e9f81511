/*
 * Flags that say which parts of a YoStageModel changed, filled through requestDelta and sent as
 * the payload of its "change" event. Each instance takes the next number from a static float
 * counter as uin. toString lists the set flags and any nested moment delta, leaving out landscape
 * and animatePhotoLandscapes.
 */
package yo.lib.yogl.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

public final class YoStageModelDelta {
	public YoStageModel model;
	public boolean all;

	public boolean light;
	public boolean weather;
	public boolean air;
	public boolean day;
	public boolean landscape;
	public boolean animatePhotoLandscapes;
	public float uin;
	private static float ourUin;
	public MomentModelDelta momentModelDelta;

	public YoStageModelDelta () {
		all = false;
		light = false;
		weather = false;

		air = false;
		day = false;
		landscape = false;
		animatePhotoLandscapes = false;
		uin = 0;
		ourUin++;
		uin = ourUin;
	}

	@Override
	public String toString () {
		String out = "";
		if (all) out += "\nall";
		if (momentModelDelta != null) out += "\nmomentModelDelta...\n" + momentModelDelta;
		if (weather) out += "\nweather";
		if (air) out += "\nair";
		if (day) out += "\nday";
		if (light) out += "\nlight";
		return out;
	}

}
