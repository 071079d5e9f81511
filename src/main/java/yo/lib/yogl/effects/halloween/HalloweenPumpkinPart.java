/*
 * A landscape part that holds one Pumpkin actor in its content container while the day is notable
 * date 1, the stage model's haveFun() holds and the season is not winter, and removes it
 * otherwise. The check runs on attach and on day or full stage changes; myHaveContent records
 * whether a pumpkin exists so it is added or removed once per transition. Position, scale and
 * rotation come from the public fields at the moment the pumpkin is created.
 */
package yo.lib.yogl.effects.halloween;

import rs.lib.util.CoreUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class HalloweenPumpkinPart extends LandscapePart {
	public float identityScale;
	private boolean myHaveContent;
	private Pumpkin myPumpkin;
	/**
	 * In vector units, multiplied by the landscape's vector scale.
	 */
	public float x;
	public float y;
	/**
	 * Random scale spread: 0.2 gives a factor between 0.8 and 1.2.
	 */
	public float scaleRadiusPercent;
	/**
	 * Radians; NaN picks a random tilt within ±10 degrees each time content is added.
	 */
	public float rotation;
	private float myDistance;
	
	public HalloweenPumpkinPart(float distance) {
		this(distance, "pumpkin", null);
	}
	
	public HalloweenPumpkinPart(float distance, String name, String branch) {
		super(name, branch);
		x = 100;
		y = 100;
		scaleRadiusPercent = 0;
		identityScale = 1;
		rotation = Float.NaN;
		myDistance = Float.NaN;
		myHaveContent = false;
		setParallaxDistance(distance);
		myDistance = distance;
	}

	@Override
	protected void doAttach() {
		updateContent();
	}

	@Override
	protected void doDetach() {
		// Guarded because removeContent needs an existing pumpkin.
		if (myHaveContent) {
			myHaveContent = false;
			removeContent();
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			updateContent();
		}
	}
	
	private void updateContent() {
		YoStageModel stageModel = getLandscape().getStageModel();
		String season = stageModel.getDay().getSeasonId();
		boolean wantContent = 
				stageModel.getDay().isNotableDate(1)
				&& getLandscape().getStageModel().haveFun()
				&& !CoreUtil.equalsNullSafe(season, SeasonMap.SEASON_WINTER);
		// No transition, nothing to add or remove.
		if (myHaveContent == wantContent) return;
		myHaveContent = wantContent;
		if (wantContent) {
			addContent();
		}
		else {
			removeContent();
		}
	}

	private void addContent() {
		myPumpkin = new Pumpkin(getLandscape());
		myPumpkin.distance = myDistance;
		myPumpkin.setX(x * getLandscape().getVectorScale());
		myPumpkin.setY(y * getLandscape().getVectorScale());
		myPumpkin.setScale((float)((1 + scaleRadiusPercent * (Math.random() - 0.5) * 2) * getVectorScale() * identityScale));
		float rotationFinal = this.rotation;
		if (Float.isNaN(rotationFinal)) {
			// (random - 0.5) * 20 spans -10 to 10 degrees, converted to radians.
			rotationFinal = (float)((Math.random() - 0.5) * 10 * 2 * Math.PI / 180);
		}
		myPumpkin.setRotation(rotationFinal);
		getContentContainer().addChild(myPumpkin);
	}

	private void removeContent() {
		getContentContainer().removeChild(myPumpkin);
		myPumpkin.dispose();
	}

}
