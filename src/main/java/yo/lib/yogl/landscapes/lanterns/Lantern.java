/*
 * Binds a lantern clip to a LanternDisplay while attached and feeds it two color transforms,
 * normal and light-material, recomputed on day and light changes. The swing follows the parent
 * group's wind speed, which arrives through onWindChange. If the clip is not a container, no
 * display is made and every later step is skipped.
 */
package yo.lib.yogl.landscapes.lanterns;

import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

/**
 * One lantern of a LanternGroup: swings in the group's wind and is lit while it is dark for a
 * human. The first lantern may hold an egg of the egg hunt.
 */
public class Lantern extends LandscapePart {
	private static final int EGG_INDEX = 3;

	private LanternDisplay myDisplay;
	private final float[] myNormalTransform = ColorTransforms.create();
	private final float[] myDarkTransform = ColorTransforms.create();

	public Lantern(float distance, String name) {
		super(name);
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		if (!(getDob() instanceof DisplayObjectContainer)) return;
		myDisplay = new LanternDisplay(this, (DisplayObjectContainer)getDob(), 0);
		// Only the part at path lantern1 gets an egg, and only while the egg hunt is enabled.
		if ("lantern1".equals(myPath) && stageModel.eggHuntModel.isEnabled()) {
			myDisplay.egg = stageModel.eggHuntModel.getEgg(EGG_INDEX);
		}
		onWindChange();
		update();
	}

	@Override
	protected void doDetach() {
		if (myDisplay == null) return;
		myDisplay.dispose();
		myDisplay = null;
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day || delta.light) update();
	}

	public void onWindChange() {
		if (myDisplay == null) return;
		// The parent must be a LanternGroup; the offset is the wind speed negated, so a speed of 3
		// gives -3.
		myDisplay.swing.setOffset(-((LanternGroup)myParent).getWindSpeed());
	}

	private void update() {
		if (myDisplay == null) return;
		stageModel.findColorTransform(myNormalTransform, myDistance);
		stageModel.findColorTransform(myDarkTransform, myDistance, "light");
		myDisplay.update(myNormalTransform, myDarkTransform);
	}

	public float getDistance() {
		return myDistance;
	}
}
