/*
 * One airport runway car with a rotating beacon on its roof. Once startRunway is called, a
 * BoundedMoveScript drives it across the land width. Every stage tick advances the car, its move
 * script and the beacon. When the move finishes without being cancelled, the finish listener asks
 * the parent CarsPart to dispose of this part. The body is tinted for distance 200, and the beacon
 * is amber multiplied by the light tint for distance 100, both recomputed on light changes.
 */
package yo.lib.yogl.airport;

import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.actor.Actor;
import rs.lib.actor.BoundedMoveScript;
import rs.lib.script.Script;
import rs.lib.script.Script.ScriptFinishListener;

import yo.lib.yogl.effects.beaconLight.BeaconLight;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class RunawayCarPart extends LandscapePart {
	private BeaconLight beacon;
	private Actor car;
	private Script animation;

	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			float dt = stageModel.ticker.delta;
			car.tick(dt);
			// Dereferences animation, so startRunway must set it before the first stage tick after
			// attach.
			animation.tick(dt);
			beacon.tick(dt);
		}
	};

	private ScriptFinishListener finishListener = new ScriptFinishListener() {

		@Override
		public void onEvent(Script script) {
			// A cancelled move, from a restart or detach, must not trigger removal. Only a natural
			// finish removes the car.
			if  (animation.isCancelled()) return;
			CarsPart myParent = (CarsPart)RunawayCarPart.this.myParent;
			myParent.removeCar(RunawayCarPart.this);
		}

	};

	@Override
	protected void doAttachDob() {
		DisplayObject carDob = buildDobForKey("RunawayCar");
		if (carDob == null) {
			// The car stays null here. CarsPart.spawnRandomCar checks getCar() for null and drops
			// the part.
			return;
		}
		car = new Actor(carDob); 
		// The actor is recorded both as the created dob and the part's dob.
		myCreatedDob = myDob = car;
		myParent.getContentContainer().addChild(car);

		DisplayObject2 nLamp = (DisplayObject2) buildDobForKey("BeaconLight_Lamp");
		DisplayObject2 nRay = (DisplayObject2) buildDobForKey("BeaconLight_Ray");
		nRay.filtering = 1;
		BeaconLight beacon = new BeaconLight(nLamp, nRay);
		car.addChild(beacon);
		beacon.name = "beaconLight_mc";
		beacon.setVectorScale(getVectorScale());
		beacon.setRayLength(106.66667f);
		beacon.setAngleDelta(20);
		this.beacon = beacon;
		beacon.setY(-14 * getVectorScale()); 
		// Scales the beacon to 0.7 * 4 / 3, about 0.933.
		beacon.setScaleX(0.7f * 4/3f);
		beacon.setScaleY(0.7f * 4/3f);

		updateColors();
        // The ticker listener is added only after car and beacon exist, because the tick
        // dereferences both.
        stageModel.ticker.eventDispatcher.addListener(tickListener);
	}

	@Override
	protected void doDetach() {
        stageModel.ticker.eventDispatcher.removeListener(tickListener);
        if (animation != null) {
        	animation.cancel();
       		animation = null;
        }
        if (beacon != null) beacon.dispose();
	}

	@Override
	protected void doPlay(boolean value) {
		if (animation != null) animation.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateColors();
	}

	private void updateColors() {
		setDistanceColorTransform(car.getContent(), 200);
		float[] ctv = beacon.ctv;
		// The beacon tint starts as the base amber and is then multiplied by the light transform
		// for distance 100. ctvUpdated pushes the result to the beacon.
		ColorTransforms.setColor(ctv, 0xffb834);
		float[] ctvTmp = Stage.getInstance().colorTransform;
		stageModel.findColorTransform(ctvTmp, 100, "light");
		ColorTransforms.multiply(ctv, ctvTmp);
		beacon.ctvUpdated();
	}

	public void startRunway() {
		// Cancelling the old move marks it cancelled, so its finish listener does not remove this
		// car.
		if (animation != null) {
			animation.cancel();
		}
		BoundedMoveScript move = new BoundedMoveScript(car);
		move.rangeStart = 0;
		// The move is bounded to the land, from 0 to its full width.
		move.rangeEnd = myLandscape.getLand().getWidth();
		animation = move;
		move.setPlay(isPlay());
		move.onFinishCallback = finishListener;
		move.start();
	}

	public Actor getCar() {
		return car;
	}
}
