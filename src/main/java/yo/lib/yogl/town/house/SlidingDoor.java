/*
 * Animates a flat DisplayObject as a door turning about a vertical edge by scaling it horizontally
 * from an angle between 0 and 180. A DelayTimer ticking every 33 ms moves the angle toward a
 * target at a set speed and stops once it arrives. Every angle or setting change rebuilds the
 * object's custom transform. When an object is selected, its position and size are stored, and
 * they are restored when another object replaces it.
 */
package yo.lib.yogl.town.house;

import rs.lib.display.DisplayObject;
import rs.lib.display.Matrix3;
import rs.lib.display.Point2;
import rs.lib.display.TransformMatrix;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;
import rs.lib.view.box.ActorSizer;

public class SlidingDoor {
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	private float myAngle = 0;
	private float myTargetAngle = 0;
	private float myMinAngle = 0;
	private float myMaxAngle = 180;
	/**
	 * At 540 degrees per second a 33 ms tick moves 17.82 degrees, so a full 0 to 180 swing takes
	 * about 11 ticks, roughly 0.34 s.
	 */
	private float mySpeedAnglePerSecond = 180 * 3;
	private DisplayObject myDob;
	private Point2 mySize = new Point2();
	private DelayTimer myTimer;
	private int myPivotAxis = LEFT;
	private Point2 myLocation;
	
	public SlidingDoor() {
		this(null);
	}
	
	public SlidingDoor(DisplayObject dob) {
		selectDob(dob);
		myTimer = new DelayTimer(33);
		myTimer.onTick.addListener(tick);
	}
	
	private EventListener tick = new EventListener() {
		public void onEvent(Event event) {
			long delayMs = myTimer.getDelay();
			float deltaAngle = mySpeedAnglePerSecond * delayMs / 1000;
			if (myTargetAngle > myAngle) {
				myAngle += deltaAngle;
				// Overshoot is clamped to the target and the timer stops, so the last step never
				// passes the end.
				if (myAngle > myTargetAngle) {
					myTimer.stop();
					myAngle = myTargetAngle;
				}
			}
			else if (myTargetAngle < myAngle) {
				myAngle -= deltaAngle;
				if (myAngle < myTargetAngle) {
					myTimer.stop();
					myAngle = myTargetAngle;
				}
			}
			else {
				// Already at target, so the timer just stops.
				myTimer.stop();
			}
		
			update();
			
		}
	};


	public void dispose() {
		myTimer.onTick.removeListener(tick);
		myTimer.stop();
	}

	public void setPivotAxis(int axis) {
		if (myPivotAxis == axis) return;
		myPivotAxis = axis;
		// Without an object there is no transform to rebuild.
		if (myDob == null) return;
		update();
	}
	
	public void setDob(DisplayObject dob) {
		if (myDob == dob) return;
		selectDob(dob);
		update();
	}
	
	private void selectDob(DisplayObject dob) {
		if (myDob == dob) return;
		// The previous object gets back its stored position and size before it is released.
		if (myDob != null) {
			myDob.setX(myLocation.x);
			myDob.setY(myLocation.y);
			ActorSizer.setWidth(myDob, mySize.x);
			ActorSizer.setHeight(myDob, mySize.y);
		}
		myDob = dob;
		if (myDob == null) return;
		// An identity custom transform is installed, and the location and size kept here are the
		// base for every update.
		myDob.setCustomTransform(Matrix3.create());
		myLocation = new Point2(myDob.getX(), myDob.getY());
		ActorSizer.measure(myDob, mySize);
	}
	
	/**
	 * This only sets whether the timer runs; open and close start it on their own.
	 */
	public void setPlay(boolean value) {
		myTimer.setRunning(value);
	}
	
	public void setMinAngle(float value) {
		if (myMinAngle == value) return;
		myMinAngle = value;
		update();
		
	}
	
	public void setMaxAngle(float value) {
		if (myMaxAngle == value) return;
		myMaxAngle = value;
		update();
	}
	
	public void setSpeedAnglePerSecond(float value) {
		if (mySpeedAnglePerSecond == value) return;
		// The new speed takes effect on the next tick.
		mySpeedAnglePerSecond = value;
	}
	
	public void open() {
		// Already at or past the maximum, so there is no animation to start.
		if (myAngle >= myMaxAngle) return;
		
		myTargetAngle = myMaxAngle;
		myTimer.start();
	}

	public void close() {
		if (myAngle <= myMinAngle) return;
		
		myTargetAngle = myMinAngle;
		myTimer.start();
	}
	
	/**
	 * Jumps straight to the end without the timer.
	 */
	public void instantOpen() {
		if (myAngle == myMaxAngle) return;
		myAngle = myMaxAngle;
		update();
	}
	
	public void instantClose() {
		if (myAngle == myMinAngle) return;
		myAngle = myMinAngle;
		update();
	}
	
	public boolean isOpen() {
		// Any angle above the minimum counts as open, including mid-swing.
		return myAngle > myMinAngle;
	}
	
	private void update() {
		if (myDob == null) return;
		
		float[] m = myDob.getCustomTransform();
		if (myPivotAxis == LEFT) {
			TransformMatrix.setIdentity(m);
			TransformMatrix.translate(m, 0, 0);
			// Scale x is -((angle-90)/90): 0 gives 1 (full width), 90 gives 0 (edge-on), 180 gives
			// -1 (mirrored).
			TransformMatrix.scale(m, -((myAngle - 90) / 90), 1);
			TransformMatrix.translate(m, myLocation.x - myDob.getPivotX(), myLocation.y - myDob.getPivotY());
		}
		else if (myPivotAxis == RIGHT) {
			TransformMatrix.setIdentity(m);
			// The object is shifted left by its width before scaling and shifted back after it, so
			// the right edge stays fixed.
			TransformMatrix.translate(m, -mySize.x, 0);
			TransformMatrix.scale(m, -((myAngle - 90) / 90), 1);
			TransformMatrix.translate(m, myLocation.x + mySize.x - myDob.getPivotX(), myLocation.y - myDob.getPivotY());
		}
		
		myDob.customTransformUpdated();
	}
	
}
