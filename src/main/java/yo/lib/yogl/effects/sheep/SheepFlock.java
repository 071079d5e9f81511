/*
 * Runs a flock of sheep that wander together over a polygon area. On each ticker event a square
 * pivot rectangle drifts toward a random point in the area. Each sheep steps toward random points
 * inside that rectangle, so the group moves as one. saturate must be called once, after projector,
 * actorFactory and vectorScale are set, to create the sheep. Stage light changes re-tint every
 * sheep from one color transform found at the pivot's depth, and dispose disposes the sheep and
 * unsubscribes.
 */
package yo.lib.yogl.effects.sheep;

import java.util.ArrayList;

import rs.lib.Scaler;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.util.MathUtil;

import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class SheepFlock {
	/**
	 * Scale from outline coordinates to screen coordinates; it also multiplies the pivot size and
	 * the speeds.
	 */
	public float vectorScale = 1;
	public Scaler projector;
	public ActorFactory actorFactory;

	private float[] colorTransform = ColorTransforms.create();
	private ArrayList<Sheep> mySheeps = new ArrayList<Sheep>();
	private Landscape myLandscape;
	private DisplayObjectContainer myContainer;
	private SheepArea myArea;
	private Rectangle myPivotRect = new Rectangle();

	private Point2 myTempPoint = new Point2();
	private Rectangle myTempRect = new Rectangle();
	private Point2 myTargetPoint = new Point2();
	private float mySpeed;
	private float myStepLength;
	private float myStepProgress;
	private float myStepDx;
	private float myStepDy;

	private EventListener onStageModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)e).payload;
			if (delta.all || delta.light) reflectLight();
		}
	};

	/**
	 * Moves the pivot by the fraction of the step covered this tick. For example, dx = 200, length
	 * 200, speed 0.001 and delta 16 give stepLength 0.016 and a ratio of 0.00008, so x grows by
	 * 0.016.
	 */
	private EventListener tick = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			float stepLength = myLandscape.getStageModel().ticker.delta * mySpeed;
			float stepRatio = stepLength / myStepLength;
			myStepProgress += stepLength;
			if (myStepProgress > myStepLength) {
				onStepFinish();
			} else {
				myPivotRect.x += myStepDx * stepRatio;
				myPivotRect.y += myStepDy * stepRatio;

			}
		}
	};

	public SheepFlock(Landscape landscape, DisplayObjectContainer container, SheepArea area) {
		myLandscape = landscape;
		myContainer = container;
		myArea = area;
		landscape.getStageModel().onChange.add(onStageModelChange);
		landscape.getStageModel().ticker.eventDispatcher.add(tick);
	}

	

	public void dispose() {
		for (Sheep sheep : mySheeps) {
			sheep.dispose();
		}
		mySheeps.clear();
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myLandscape.getStageModel().ticker.eventDispatcher.remove(tick);
		myLandscape = null;
	}

	public void saturate(int number) {
		if (mySheeps.size() != 0) {
			// Refuses a second call, which would otherwise add a second set of sheep.
			throw new Error("Sheep.saturate() called for the second time");
		}

		Point2 center = randomisePointInsideArea(null);
		// The pivot is a 100-unit square, times vectorScale, centered on a random point in the
		// area.
		myPivotRect.width = 100 * vectorScale;
		myPivotRect.height = 100 * vectorScale;
		myPivotRect.x = center.x - myPivotRect.width / 2;
		myPivotRect.y = center.y - myPivotRect.height / 2;

		for (int i = 0; i < number; i++) {
			Sheep sheep = createActor();
			myContainer.addChild(sheep);
			mySheeps.add(sheep);
			Point2 point = randomisePointInsideArea(myPivotRect);
			sheep.setScreenX(point.x);
			sheep.setZ(sheep.getProjector().getLimitFor(point.y));
			sheep.updateZOrder();
			sheep.start();
		}

		// One random sheep gets a darker color; the reflectLight call below is what applies it.
		int j = (int)(mySheeps.size() * Math.random());
		mySheeps.get(j).color = 0x555555;

		startNextStep();
		reflectLight();
	}

	private void startNextStep() {
		float pivotX = myPivotRect.x + myPivotRect.width / 2;
		float pivotY = myPivotRect.y + myPivotRect.height / 2;

		Point2 point = randomisePointInsideArea(null);
		myTargetPoint.x = point.x;
		myTargetPoint.y = point.y;
		// Every pivot step moves at the same scaled speed.
		mySpeed = 0.001f * vectorScale;

		myStepDx = myTargetPoint.x - pivotX;
		myStepDy = myTargetPoint.y - pivotY;
		myStepLength = (float)Math.sqrt(myStepDx * myStepDx + myStepDy * myStepDy);

		myStepProgress = 0;
	}

	private void onStepFinish() {
		mySpeed = 0;
		myStepProgress = 0;
		myStepLength = 0;
		startNextStep();
	}

	private void reflectLight() {
		float centerY = myPivotRect.y + myPivotRect.height / 2;
		// Light is sampled at the depth of the pivot center, so all sheep share one transform.
		float limit = projector.getLimitFor(centerY);
		float[] lightTransform = colorTransform;
		myLandscape.getStageModel().findColorTransform(lightTransform, limit);

        float sunMoonAmount = (float) myLandscape.getStageModel().getAstro().sunMoonState.sunPoint.elevation;
		// The sun point's elevation is mapped from the range -5 to 2 onto 0 to 1, which sets how
		// strongly each sheep is tinted toward its own color.
		float shadingAlpha = MathUtil.map(sunMoonAmount, -5, 2, 0, 1);
		int N = mySheeps.size();
		for (int i = 0; i < N; i++) {
			Sheep sheep = mySheeps.get(i);
			sheep.updateLight(lightTransform, shadingAlpha);
		}
	}

	/**
	 * With a null rect, samples inside the outline's bounds scaled by vectorScale. Up to 10 random
	 * points are tried, each tested against the outline in unscaled coordinates; if none hits, the
	 * rect center is used. The same Point2 is returned on every call and gets overwritten by the
	 * next one, so the callers shown copy x and y out first.
	 */
	public Point2 randomisePointInsideArea(Rectangle rect) {
		Rectangle outlineRect = myArea.outline.getBounds();
		if (rect == null) {
			rect = myTempRect;
			rect.x = outlineRect.x * vectorScale;
			rect.y = outlineRect.y * vectorScale;
			rect.width = outlineRect.width * vectorScale;
			rect.height = outlineRect.height * vectorScale;
		}

		int i = 0;
		float px = Float.NaN;
		float py = Float.NaN;
		Point2 point = myTempPoint;
		for (i = 0; i < 10; i++) {
			px = (float)(rect.x + rect.width * Math.random());
			py = (float)(rect.y + rect.height * Math.random());
			point.x = px;
			point.y = py;
			if (myArea.outline.contains(px / vectorScale, py / vectorScale)) break;
		}

		// no random point hit the outline, fall back to the rectangle center
		if (i == 10) {
			px = rect.x + rect.width / 2;
			py = rect.y + rect.height / 2;
			point.x = px;
			point.y = py;
		}

		return point;
	}

	private Sheep createActor() {
		return actorFactory.create();
	}

	/**
	 * Supplies each sheep that saturate creates.
	 */
	public interface ActorFactory {
		public Sheep create ();
	}

	public SheepArea getArea() {
		return myArea;
	}

	public Rectangle getPivotRect() {
		return myPivotRect;
	}
}
