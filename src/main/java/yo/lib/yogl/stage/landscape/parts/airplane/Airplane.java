/*
 * Moves an airplane sprite across the landscape on each tick along its rotation angle, with the
 * step scaled by identityDistance / distance so that far planes drift slower. The first tap puts
 * it into the LOOP state, which spins it one to three full turns while speed and rotation speed
 * ease toward their targets. After moving past either landscape edge outside a loop, it disposes
 * itself. The stage-model and tap listeners are added in doAdded and removed in doRemoved, and
 * light changes recolour it.
 */
package yo.lib.yogl.stage.landscape.parts.airplane;

import rs.lib.event.ObjectEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TouchInputEvent;
import rs.lib.DirectionUtil;
import rs.lib.util.AngleUtil;
import rs.lib.util.RandomUtil;
import rs.lib.view.box.TapListener;

import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeActor;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class Airplane extends LandscapeActor {
	static public int IDLE = 0;
	static public int LOOP = 1;
	
	static public final String EVENT_EXIT = "exit";
	
	/**
	 * Shared by all instances, so each plane gets a distinct name.
	 */
	private static int ourCounter = 0;
	private float myStartRotation;
	/**
	 * Only the first tap on a plane starts a loop, and myLoopSeen blocks later ones.
	 */
	private TapListener.Handler onTap = new TapListener.Handler() {
		
		@Override
		public void handle(TouchInputEvent event) {
			if(myLoopSeen) return;
			myLoopSeen = true;
			rotationTargetSpeed = (float)(Math.PI/1200.0f);
			rotationAcceleration = 1.7453293e-06f;
			targetSpeed = speed * RandomUtil.randomFloat(3.5f, 5);
			myState = LOOP;
			// Maps the rotation into [0, 2π) so tick can compare it with its own normalised angles
			// to count finished turns.
			myStartRotation = (float)((getRotation() + Math.PI * 2) % (Math.PI * 2));
			myLoopCount = 1;
			// Loop count odds: v < 0.05 gives 3 (5%), 0.05 to 0.2 gives 2 (15%), and anything else
			// gives 1 (80%).
			float v = (float)Math.random();
			if(v < 0.05f) {
				myLoopCount = 3;
			}
			else if(v < 0.2f) {
				myLoopCount = 2;
			}
			
		}
	};
	
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			ObjectEvent e = (ObjectEvent)event;
			if(isDisposed()) return;
			YoStageModelDelta delta = (YoStageModelDelta) e.payload;
			if(delta.all || delta.light) {
				updateLight();
			}
		}
	};
	

	
	public Signal onExit = new Signal();
	protected int myState = IDLE;
	public float speed = 0.05f;
	public float preferredSpeed = 0.05f;
	public float targetSpeed = 0.05f;
	public float acceleration = 2e-4f;
	public float manualRotationSpeed = 5;
	public float rotationSpeed = 0;
	public float rotationTargetSpeed = 0;
	public float rotationAcceleration = 1.7453293e-06f;
	public float identityDistance = 1000;
	public float identityScale = 0.5f;
	private boolean myLoopSeen = false;
	private int myLoopCount = 0;
	private TapListener myTapListener = new TapListener();
	
	
	public Airplane(Landscape landscape, DisplayObjectContainer dob) {
		super(landscape, dob);
		name = "airplane-" + ourCounter++;
		setMcDirection(1);
		distance = 1000;
		setInteractive(true);
	}
	
	@Override
	protected void doDispose() {
		// Guards against a second dispose, which can come from exited() being reached again; it is
		// logged and skipped.
		if(isDisposed()) {
			Logger.logSevere("Airplane.dispose(), already disposed, skipped");
			return;
		}
		super.doDispose();
	}
	@Override
	protected void doAdded() {
		super.doAdded();
		if(myLandscape != null) {
			myLandscape.getStageModel().onChange.addListener(onStageModelChange);
		}
		myTapListener.attach(this, onTap);
		updateLight();
	}

	@Override
	protected void doRemoved() {
		if(myLandscape != null) {
			myLandscape.getStageModel().onChange.removeListener(onStageModelChange);
		}
		myTapListener.detach();
		super.doRemoved();
	}

	@Override
	public void tick(float delta) {
		super.tick(delta);
		boolean isHorizontalAndCenter = false;
		boolean isTop = false;
		if(rotationSpeed != 0) {
			// The sign of the direction flips the turn, so both headings loop the same way on
			// screen.
			float rotation = -rotationSpeed * DirectionUtil.sign(getDirection()) * delta;
			float rStart = (float)((getRotation() + Math.PI * 2) % (Math.PI * 2));
			float rEnd = (float)((rStart + rotation + Math.PI * 2) % (Math.PI * 2));
			// check whether this step passed the loop start angle
			if(AngleUtil.isBetween(rStart, rEnd, myStartRotation, rotation < 0)) {
				isHorizontalAndCenter = true;				
			}
			else if(rEnd == myStartRotation) {
				isHorizontalAndCenter = true;				
			}
			
			// check whether this step passed the top of the loop
			if(AngleUtil.isBetween(rStart, rEnd, (float)Math.PI, rotation < 0)) {
				isTop = true;
			}
			else if(rEnd == (float)Math.PI) {
				isTop = true;
			}
			// On the last loop, passing the top (π) lowers the target rotation speed and
			// acceleration, so the second half of the loop eases out.
			if(isTop && myLoopCount == 1){
				rotationTargetSpeed = (float)(Math.PI/4500.0f);
				rotationAcceleration = 1.0471975e-06f;
			}
			setRotation(rEnd);
		}
		if(myState == LOOP) {
			if(rotationSpeed != rotationTargetSpeed) {
				float a = rotationSpeed < rotationTargetSpeed ? rotationAcceleration : -rotationAcceleration;
				a *= delta;
				// d > 0 means the step still falls short of the target, so it is added; otherwise
				// the speed snaps to the target. The same rule drives speed below.
				float d = (rotationTargetSpeed - (rotationSpeed + a)) * a;
				if(d > 0) {
					rotationSpeed += a;
				}
				else {
					rotationSpeed = rotationTargetSpeed;
				}
			}
			// Each finished turn counts down; at zero the plane returns to IDLE and stops
			// rotating.
			if(isHorizontalAndCenter) {
				myLoopCount--;
				if(myLoopCount == 0){
					myState = IDLE;
					rotationSpeed = 0;
					rotationTargetSpeed = 0;
				}
				else if(Math.random() < 0.5) {
					if(myLoopCount == 1) targetSpeed *= 1.2;
				}
			}
		}
		if(speed != targetSpeed){
			float a = (speed < targetSpeed ? acceleration : -acceleration) * delta;
			// Example: speed 0.05, target 0.2, acceleration 2e-4, delta 16 gives a = 0.0032 and d
			// = 0.1468 × 0.0032 > 0, so speed becomes 0.0532; from 0.199 the step would overshoot,
			// so it snaps to 0.2.
			float d = (targetSpeed - (speed + a)) * a;
			if(d > 0) {
				speed += a;
			}
			else {
				speed = targetSpeed;
			}
		}

		
		// Example: identityDistance 1000 at distance 2000 gives scale 0.5, which halves each step.
		float scale = identityDistance / distance;
		float dx;
		float dy;
		float r = getRotation();
		
		// At rotation 0, direction 1 gives dx = -1 (leftward), while direction 2 adds π, giving dx
		// = +1 (rightward).
		if(getDirection() == 2) r += Math.PI;
		dx = (float)-Math.cos(r);
		dy = (float)-Math.sin(r);
		
		// adding speed
		dx = dx * speed * delta * scale;
		dy = dy * speed * delta * scale;
		
		setX(getX() + dx);
		setY(getY() + dy);
		
		// The plane must be a full width past the edge it is heading toward. While looping it
		// returns without exiting, so the loop can finish off-screen.
		if(dx < 0) {
			if(getX() + getWidth() < 0) {
				if(myState != LOOP)
				exited();
				return;
			}
		}
		else {
			if(getX() - getWidth() > myLandscape.getWidth()) {
				if(myState != LOOP)
				exited();
				return;
			}
		}

		
	}
	
	protected void updateLight() {
		if(myLandscape == null) return;
		// The colour is sampled 1000 units beyond the plane's own distance.
		float d = distance + 1000;
		// requestColorTransform must come first so that the array filled here is the one
		// applyColorTransform uses.
		float [] t = requestColorTransform();
		myLandscape.getStageModel().findColorTransform(t, d);
		applyColorTransform();
	}
	
	public void up() {
		setRotation(getRotation() - manualRotationSpeed * DirectionUtil.sign(getDirection()));
	}
	
	public void down() {
		setRotation(getRotation() + manualRotationSpeed * DirectionUtil.sign(getDirection()));
	}
	
	@Override
	public void setColor(int color){
		// Expects a child named "color" in the container and tints only that child.
		DisplayObject c = getContainer().getChildByName("color");
		c.setColorLight(color);
	}
	
	/**
	 * Disposal also fires onDisposed, which AirplanesPart uses to drop the plane from its list.
	 */
	public void exited() {
		dispose();
	}
}
