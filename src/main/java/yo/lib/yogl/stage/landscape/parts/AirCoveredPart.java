/*
 * Colors a four-vertex quad so that each edge takes the atmospheric color transform for its own
 * distance, giving a gradient between a back and a front distance. update finds the quad either as
 * the part's display object itself or as that container's child named "content". It uses the
 * "snow" surface in winter when snowInWinter is set and "ground" otherwise, and asks the stage
 * model for the transform at each distance. orientation decides which vertex pairs count as back
 * and front. Colors are recomputed on attach and on stage model deltas flagged all or light.
 */
package yo.lib.yogl.stage.landscape.parts;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Stage;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class AirCoveredPart extends LandscapePart {
	private float myFrontDistance = 0;
	private float myBackDistance = 0;
	public String orientation = "vertical";
	public boolean snowInWinter = false;

	public AirCoveredPart (String name, float frontDistance, float backDistance) {
		super(name);
		// setDistance receives the back distance; the front distance is kept only for the vertex
		// colors.
		setDistance(backDistance);
		myFrontDistance = frontDistance;
		myBackDistance = backDistance;
	}
	
	@Override
	protected void doAttach() {
		if (getDob() == null){
			return;
		}
		update();
	}

	@Override
	protected void doDetach() {
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light){
			update();
		}
	}
	
	private void update(){
		DisplayObject dob = getDob();
		
		DisplayObject2 quadImage;
		if (dob instanceof DisplayObject2){
			if (!(dob instanceof DisplayObject2)){
				Logger.logSevere("unexpected dob type");
			}
			quadImage = (DisplayObject2)dob;
		}
		else {
			quadImage = (DisplayObject2)((DisplayObjectContainer)dob).getChildByName("content");
		}
		// A container without a "content" child ends here: the object and its name are logged and
		// the quad stays uncolored.
		if (quadImage == null){
			Logger.logSevere("dob instanceof not Image, dob=" + getDob());
			String dobName = "";
			if (getDob() != null){
				dobName = getDob().name;
				Logger.logSevere("dob name=" + dobName);
			}
			
			return;
		}
		String seaonId = getLandscapeHost().getStageModel().getDay().getSeasonId();
		String surfaceName = "ground";
		if (snowInWinter && CoreUtil.equalsNullSafe(seaonId, SeasonMap.SEASON_WINTER)){
			surfaceName = "snow";
		}

		float[] colors0 = Stage.getInstance().tempColorTransform;
		stageModel.findColorTransform(colors0, myBackDistance, surfaceName);
		// Vertical orientation gives vertices 0 and 1 the back transform and 2 and 3 the front
		// one; any other value pairs 0 and 3 as back and 1 and 2 as front.
		if (CoreUtil.equalsNullSafe(orientation, "vertical")){
			quadImage.setVertexColorTransform(0, colors0);
			quadImage.setVertexColorTransform(1, colors0);
		}
		else{
			quadImage.setVertexColorTransform(0, colors0);
			quadImage.setVertexColorTransform(3, colors0);
		}
		float[] colors1 = colors0;
		stageModel.findColorTransform(colors1, myFrontDistance, surfaceName);
		// Null-safe comparison, the same as the one above.
		if (CoreUtil.equalsNullSafe(orientation, "vertical")){
			quadImage.setVertexColorTransform(2, colors1);
			quadImage.setVertexColorTransform(3, colors1);
		}
		else{
			quadImage.setVertexColorTransform(1, colors1);
			quadImage.setVertexColorTransform(2, colors1);
		}
		
		
	}

}
