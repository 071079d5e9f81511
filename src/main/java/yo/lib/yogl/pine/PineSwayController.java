/*
 * Swings one pine group. The block_mc child serves as the trunk, or the container itself when it
 * is absent, and the other children except p_mc become branches. Each element keeps a random
 * phase, and update advances it by a wind-scaled step, then rotates by sine of phase times swing
 * amplitude. Weather changes recompute speeds and amplitudes through setWindSpeed, and light
 * changes recolor the body and snow.
 */
package yo.lib.yogl.pine;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.util.CoreUtil;
import rs.lib.util.MathUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class PineSwayController {

	private ArrayList<PineBranch> branches;
	private PineBranch trunk;
	private float scale = 1;
	private float windSpeed = 0;
	private float trunkSwing = 0;
	private float branchSwing = 0;
	private float trunkSpeed = 1;
	private float branchSpeed = 1;
	/**
	 * Snow color buffer owned by this controller. It is refilled only in winter and otherwise
	 * keeps its last value.
	 */
	private float[] colorTransform = ColorTransforms.create();
	private YoStageModel stageModel;

	public PineSwayController(YoStageModel stageModel, DisplayObjectContainer container, float scale)
	{
		this.stageModel = stageModel;
		this.scale = scale;
		branches = new ArrayList<PineBranch>();
		ArrayList<DisplayObject> nodes = new ArrayList<DisplayObject>();
		DisplayObject block = container.getChildByName("block_mc");
		int n = container.children.size();
		for (int i = 0; i < n; i++) {
			DisplayObject child = container.getChildAt(i);
			if (child == block || child == null) continue;
			if (CoreUtil.equalsNullSafe(child.name, "p_mc")) continue;

			nodes.add(child);
		}

		n = nodes.size();
		for (int i = 0; i < n; i++) {
			DisplayObject node = nodes.get(i);
			PineBranch branch = new PineBranch(node);
			// Random starting phases keep the branches out of step.
			branch.angle = (float)(Math.PI * 2 * Math.random());
			branches.add(branch);
		}

		DisplayObjectContainer trunkNode = (DisplayObjectContainer)block;
		if (trunkNode == null) {
			trunkNode = container;
		}
		trunk = new PineBranch(trunkNode);
		trunk.angle = (float)(Math.PI * 2 * Math.random());

		applyWind();
	}

	public void release()
	{
		branches = null;
	}

	/**
	 * Updates visual elements, performing swaying of the tree.
	 */
	public void update()
	{
		// Speeds act as degrees per tick and are converted to radians. Amplitudes are fixed by
		// setWindSpeed, so wind changes both the swing rate and the trunk amplitude.
		float windInflatedSpeed = Math.abs(windSpeed) / Logger.minScale;
		trunk.angle += trunkSpeed * windInflatedSpeed * Math.PI / 180.0f;
		trunk.setAngle((float)(Math.sin(trunk.angle) * trunkSwing));

		float branchDA = (float)(branchSpeed * windInflatedSpeed * Math.PI / 180.0);

		int n = branches.size();
		for (int i = 0; i < n; i++) {
			PineBranch branch = branches.get(i);
			branch.angle += branchDA;
			branch.setAngle((float)(Math.sin(branch.angle) * branchSwing));
		}
	}

	/**
	 * Handles update of a state.
	 * @param delta delta.
	 */
    public void handleDelta(YoStageModelDelta delta) {
		if (delta.all || delta.weather) {
			applyWind();
		}
		else if (delta.light) {
			applyColors();
		}
    }

    /**
     * Updates speed.
     */
	private void applyWind() {
		setWindSpeed(stageModel.getWindSpeed2d());
		applyColors();
	}

	/**
	 * Updates lighting.
	 */
	private void applyColors() {
		// body
		float[] bodyColors = Stage.getInstance().tempColorTransform;
		// bodyColors is the stage's shared temporary array; it is filled here and passed straight
		// to the branches.
		stageModel.findColorTransform(bodyColors, 400);

		// snow
		if (CoreUtil.equalsNullSafe(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER)) {
			stageModel.findColorTransform(colorTransform, 400, "snow");
		}

		trunk.applyColors(bodyColors, colorTransform);

		int n = branches.size();
		for (int i = 0; i < n; i++) {
			PineBranch branch = branches.get(i);
			branch.applyColors(bodyColors, colorTransform);
		}
	}

    /**
     * Set speed of wind.
     */
	public void setWindSpeed(float value)
	{
		// An unchanged speed skips the recomputation, so repeated weather deltas with the same
		// wind cost nothing.
		if (windSpeed == value) return;

		this.windSpeed = value;

		float windSpeed = Math.abs(this.windSpeed);
		float angle;
		// Below 5 the trunk stays still: wind 3 gives angle 0 and trunkSwing 0. The branches still
		// swing 5 degrees, about 0.087 radians at scale 1.
		if (windSpeed < 5) {
			angle = 0;
		} else {
			angle = MathUtil.map(windSpeed, 5, 10, 0, 2);
		}

		trunkSwing = (float)(angle * Math.PI / 180.0f * scale);
		branchSwing = (float)(5.0f * Math.PI / 180.0f * scale);

		// Speeds are multiplied by the vector scale, just as the amplitudes are.
		trunkSpeed = MathUtil.map(windSpeed, 5, 10, 0.5f, 0.75f) * scale;
		branchSpeed = MathUtil.map(windSpeed, 5, 10, 1.0f, 1.5f) * scale;

	}

}
