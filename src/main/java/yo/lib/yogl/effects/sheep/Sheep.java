/*
 * Moves one sheep in steps toward random points inside its flock's pivot rectangle, and tints it
 * according to the flock's light. Each step picks a target and a speed, then splits the speed
 * along the direction into xSpeed and zSpeed. tick advances the sheep until the distance travelled
 * passes the step length, and then starts the next step.
 */
package yo.lib.yogl.effects.sheep;

import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;

import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeActor;

public class Sheep extends LandscapeActor {
	public int color = 0xcccccc;

	private float[] colorTransform = ColorTransforms.create();
	private SheepFlock myFlock;
	private float mySpeed = 0;
	private Point2 myTargetPoint = new Point2();
	private float myStepLength = Float.NaN;
	private float myStepProgress = 0;

	public Sheep(SheepFlock flock, Landscape landscape, DisplayObject skin) {
		super(landscape, skin);
		myFlock = flock;
	}

	@Override
	protected void doDispose() {
		super.doDispose();

	}

	@Override
	public void tick(float delta) {
		super.tick(delta);
		// Nothing moves until start sets a speed.
		if (mySpeed == 0) return;
		myStepProgress += mySpeed * delta;
		if (myStepProgress > myStepLength) {
			onStepFinish();
		} else {
			setX(getX() + xSpeed * delta);
			setZ(getZ() + zSpeed * delta);
		}
	}

	private void onStepFinish() {
		myStepProgress = 0;
		myStepLength = 0;
		startNextStep();

	}

	public void updateLight(float[] lightTransform, float shadingAlpha) {
		// Tints toward the sheep's own color by shadingAlpha, then multiplies in the light
		// transform.
		ColorTransforms.tint(colorTransform, color, shadingAlpha);
		ColorTransforms.multiply(colorTransform, lightTransform);
		ColorTransforms.apply(getContent(), colorTransform);

	}

	public void start() {
		startNextStep();

	}

	private void startNextStep() {
		Rectangle rect = myFlock.getPivotRect();
		Point2 point = myFlock.randomisePointInsideArea(rect);
		myTargetPoint.x = point.x;
		myTargetPoint.y = getProjector().getLimitFor(point.y);

		if (mySpeed == 0) {
			mySpeed = 0.001f;
		} else {
			// A sheep already faster than 0.001 keeps a fast pace with chance 0.7, otherwise with
			// chance 0.2; fast speeds fall between 0.002 and 0.007 before scaling.
			float chance = mySpeed > 0.001f ? 0.7f : 0.2f;
			if (Math.random() < chance) {
				mySpeed = (float)((Math.random() * 5 + 2) / 1000.0);
			} else {
				mySpeed = 0.001f;
			}
		}
		mySpeed *= myFlock.vectorScale;

		float stepDx = myTargetPoint.x - getX();
		float stepDy = myTargetPoint.y - getZ();
		myStepLength = (float)Math.sqrt(stepDx * stepDx + stepDy * stepDy);

		myStepProgress = 0;
		float stepSpeed = mySpeed;
		// Speed along the unit direction: dx = 30 and dy = 40 give a length of 50, so at speed
		// 0.001 xSpeed is 0.0006 and zSpeed is 0.0008.
		xSpeed = stepSpeed * stepDx / myStepLength;
		zSpeed = stepSpeed * stepDy / myStepLength;

	}
}
