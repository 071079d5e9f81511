/*
 * Colours a static landscape object, such as a building or a tree, from the stage model's distance
 * colour transform, switching between ground and snow colouring. doUpdate runs when the part is
 * attached and on each full or light change. With no content container, or no snow child, the
 * whole display object gets one tint. Otherwise the snow child is shown only in winter, and the
 * snow and body children are tinted apart.
 */
package yo.lib.yogl.stage.landscape.parts;

import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.SharedColorTransform;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class StaticObjectPart extends LandscapePart {
	public boolean interactive = false;
	public boolean snowAlways = false;
	public boolean snowInWinter = false;
	public StaticObjectPart(String name, float distance) {
		super(name);
		setDistance(distance);
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Only full or light changes can alter the tint, so other deltas skip the redraw.
		if(delta.all || delta.light) {
			doUpdate();
		}
	}

	@Override
	protected void doDetach() {
		
	}

	protected void doUpdate() {
		String colorNationId = "ground";
		// && binds tighter than ||, so snowAlways alone picks snow, while snowInWinter picks it
		// only when the day's season is winter.
		if(snowAlways || snowInWinter && CoreUtil.equalsNullSafe(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER)) {
			colorNationId = "snow";
		}
		DisplayObject c;
		if(getContentContainer() == null) {
			// The array is filled in place by findColorTransform and applied at once, so it is not
			// kept between calls.
			float[] transform = SharedColorTransform.getInstance().transform;
			stageModel.findColorTransform(transform, myDistance, colorNationId);
			ColorTransforms.apply(myDob, transform);
			return;
		}
		// The "_mc" name is tried first, then the plain name; a missing snow child falls back to
		// tinting the whole object.
		c = getContentContainer().getChildByName("snow_mc");
		if (c == null) c = getContentContainer().getChildByName("snow");
		if(c == null) {
			float[] transform = SharedColorTransform.getInstance().transform;
			stageModel.findColorTransform(transform, myDistance, colorNationId);
			ColorTransforms.apply(myDob, transform);
			return;
		}
		DisplayObject body = getContentContainer().getChildByName("body_mc");
		if (body == null) body = getContentContainer().getChildByName("body");
		// This compares by value, like the null-safe check above, so any equal season id
		// matches.
		boolean bSnow = CoreUtil.equalsNullSafe(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER);
		c.setVisible(bSnow);
		// With snowAlways set the snow child is tinted even outside winter, but it stays hidden by
		// the line above.
		if(snowAlways || bSnow) {
			setDistanceColorTransform(c, myDistance, "snow");
			setDistanceColorTransform(body, myDistance);
			return;
		}

		setDistanceColorTransform(body, myDistance);
		
	}
	
	@Override
	protected void doAttach() {
		// doUpdate tints myDob, so nothing is done before a display object exists.
		if(myDob == null) return;
		if(myDob instanceof DisplayObjectContainer) {
			((DisplayObjectContainer)myDob).setInteractive(interactive);
		}
		doUpdate();
	}
}
