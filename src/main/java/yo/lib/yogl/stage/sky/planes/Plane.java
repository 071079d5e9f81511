/*
 * A single jet that moves along a straight route in the sky layer and removes itself once it has
 * crossed that route. The constructor builds the sprite, registers the plane with its PlaneBox and
 * starts a timer. Each tick of that timer calls updateMotion, which places the sprite at the
 * fraction of the route given by getPhase, and disposes the plane once that fraction reaches 1.
 * The phase comes from the wall-clock time elapsed since myStartTimeMs, the speed and the route
 * length, so setPhase works by moving the start time. updateRoute must rerun whenever the
 * entry-exit segment or the scale changes, and updateLight tints the parts from the sun and the
 * mist.
 */
package yo.lib.yogl.stage.sky.planes;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.color.ColorUtil;
import rs.lib.color.AlphaColor;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.display.TextureRegion;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geometry.LineSegment;
import rs.lib.util.DelayTimer;

import yo.lib.yogl.stage.sky.model.SkyModel;

public class Plane {
	private DisplayObjectContainer myPlane;
	private DisplayObjectContainer mySprite;
	private PlaneBox myBox;
	private DelayTimer myTimer;
	private DelayTimer myBlinkTimer;
	private DisplayObject2 myRedLightImage;
	private DisplayObject2 myTrace;
	private DisplayObject2 myBody;
	private LineSegment myEntryExitSegment;
	private LineSegment myRouteSegment;
	/**
	 * Runs on each motion tick. Disposing at phase 1 or more stops both timers and detaches the
	 * plane from the box.
	 */
	private EventListener tick = new EventListener() { @Override public void onEvent (Event event) { updateMotion(); if (getPhase() >= 1) dispose(); } };
	/**
	 * Toggles the red light and re-arms its timer, giving a short lit interval (400 times
	 * Logger.minScale ms) and a longer dark one (1000 times it).
	 */
	private EventListener tickBlink = new EventListener() { @Override public void onEvent (Event event) { myRedLightImage.setVisible(!myRedLightImage.isVisible()); myBlinkTimer.setDelay((long)(Logger.minScale * ((myRedLightImage.isVisible() ? 400 : 1000)))); myBlinkTimer.cancel(); myBlinkTimer.start(); } };
	private float myScale = 1;
	private long myStartTimeMs = 0;
	private float mySpeed = 100;
	
	private AlphaColor myTempAlphaColor = new AlphaColor();
	
	public Plane (PlaneBox box, String name) {
		this.myBox = box;
		
		// create temp entry exit segment
		myEntryExitSegment = new LineSegment(0, 0, 200, 0);
		
		myRouteSegment = new LineSegment(0, 0, 0, 0);
		
		// The sprite must exist before updateRoute runs, because updateRoute reads the body and
		// trace widths.
		mySprite = createSprite();
		
		myStartTimeMs = System.currentTimeMillis();
		
		myTimer = new DelayTimer((long)(40f / Logger.minScale));
		myTimer.onTick.add(tick);
		myTimer.start();
		
		// Created here but not started; updateLight runs it only at night.
		myBlinkTimer = new DelayTimer(1);
		myBlinkTimer.onTick.add(tickBlink);
		
		updateRoute();
		
		// Registration comes after createSprite, so the index in the sprite name is the number of
		// planes already in the box.
		box.planeAdded(this);
		
		updateMotion();
		updateLight();
	}
	
	/**
	 * PlaneBox.removeAll relies on this call taking the plane out of the box's list through
	 * planeRemoved.
	 */
	public void dispose () {
		myTimer.onTick.remove(tick);
		myTimer.stop();
		
		myBlinkTimer.onTick.remove(tickBlink);
		myBlinkTimer.stop();
		
		myBox.removeChild(mySprite);
		myBox.planeRemoved(this);
	}

	
	private DisplayObjectContainer createSprite() {
		DisplayObjectContainer sprite = new DisplayObjectContainer();
		sprite.name = "plane" + myBox.getNextPlaneIndex();
		
		DisplayObjectContainer dobPlane = new DisplayObjectContainer();
		myPlane = dobPlane;
		dobPlane.name = "plane";
		sprite.addChild(dobPlane);
		
		TextureRegion planeBodyRegion = myBox.atlas.createTextureRegion("plane1");
		DisplayObject2 planeBodyImage = new DisplayObject2(planeBodyRegion);
		float planeBodyW = planeBodyImage.getWidth();
		float bodyImageScale = 1;
		planeBodyW *= bodyImageScale;
		// Factor that makes the body 15 units wide. The light offsets below are in unscaled image
		// units and are multiplied by it.
		float s = 15f/planeBodyW;
		
		myBody = planeBodyImage;
		myBody = planeBodyImage;
		planeBodyImage.setPivotX(3.3f);
		planeBodyImage.setPivotY(14.5f);
		dobPlane.addChild(planeBodyImage);
		planeBodyImage.setScaleX(s);
		planeBodyImage.setScaleY(s);
		
		TextureRegion redLightRegion = myBox.atlas.createTextureRegion("plane_red_light");
		DisplayObject2 lightImage = new DisplayObject2(redLightRegion);
		myRedLightImage = lightImage;
		lightImage.setX(18.7f * s);
		lightImage.setY(7.8f * s);
		lightImage.setPivotX(lightImage.getWidth()/2);
		lightImage.setPivotY(lightImage.getHeight()/2);
		dobPlane.addChild(lightImage);
		lightImage.setScaleX(4*s);
		lightImage.setScaleY(4*s);

		
		TextureRegion traceTexture = myBox.atlas.createTextureRegion("plane_trace_1");
		DisplayObject2 traceImage = new DisplayObject2(traceTexture);
		myTrace = traceImage;
		traceImage.setX(0);
		traceImage.setY(myTrace.getHeight()/2);
		// Half a turn, so the trace image extends behind the plane's origin, opposite the flight
		// direction.
		traceImage.setRotation((float)-Math.PI);
		dobPlane.addChild(traceImage);
		
		
		return sprite;
	}
	
	public void updateLight () {
		// Because of the 5 degree offset, isNight holds only once the sun is more than 5 degrees
		// below the horizon.
		double sunAlt = myBox.getStageModel().momentModel.astro.sunMoonState.sunPoint.elevation + 5;
		int lightColor = (Integer) myBox.getSunlightColorInterpolator().get((float)sunAlt);
		float y = myBox.getY() + myBox.getHeight()/2;
		// Mist is sampled at the vertical centre of the box, so every plane in it gets the same
		// mist tint.
		AlphaColor mistTex = myBox.getSkyModel().getMistCover().getAlphaColorForY(y, myTempAlphaColor);
		int mistMask = 0;
		if (mistTex != null && mistTex.alpha != 0) {
			float a = SkyModel.getSunCoverAlpha(mistTex.alpha);
			mistMask = ColorUtil.applyAlpha(mistTex.color, a);
		}
		boolean isNight = sunAlt < 0;
		float[] trans = Stage.getInstance().tempColorTransform;
		// The body is at full strength at night and 0.3 by day, and the trace always gets 0.5. The
		// same transform array is refilled before each setColorTransform.
		float bodyAlpha = isNight ? 1.0f : 0.3f;
		ColorTransforms.apply(trans, lightColor, mistMask, bodyAlpha);
		myBody.setColorTransform(trans);
		ColorTransforms.apply(trans, lightColor, mistMask, 0.5f);
		myTrace.setColorTransform(trans);
		
		myRedLightImage.setVisible(isNight);
		myBlinkTimer.setRunning(isNight);
		
		if (isNight) {
			// The light keeps a white base color and is only masked by the mist.
			ColorTransforms.apply(trans, 0xffffff, mistMask);
			myRedLightImage.setColorTransform(trans);
		}
	}
	
	public void setEntryExitSegment (LineSegment seg) {
		this.myEntryExitSegment = seg;
		updateRoute();
		updateMotion();
	}
	
	public void setPlaneScale (float value) {
		this.myScale  = value;
		updateRoute();
		updateMotion();
	}
	
	public void setSpeed (float speed) {
		this.mySpeed = speed;
	}
	
	
	public float getPhase () {
		if (mySpeed == 0)
			return 0;
		if (Float.isNaN(myStartTimeMs)) {
			Logger.logSevere("Plane.phase(), myStartTimeMs is Float.NaN");
			return 1.1f;
		}
		// Example: on a 250-unit route at speed 25 with Logger.minScale of 1, 5000 ms elapsed
		// gives phase 0.5.
		return (System.currentTimeMillis() - myStartTimeMs)/Logger.minScale/1000f * mySpeed/myRouteSegment.getLength();
	}
	
	public void setPhase (float f) {
		// Back-dates the start time by the fraction f of the flight period. For example, f of 0.5
		// on a 10000 ms flight puts the start 5000 ms in the past.
		long timeMs = (long)(f * (myRouteSegment.getLength() / mySpeed * 1000f));
		myStartTimeMs = System.currentTimeMillis() - timeMs;
		updateMotion();
	}
	
	public float getFlightPeriodMs () {
		if (mySpeed == 0)
			return Float.NaN;
		
		return myRouteSegment.getLength() / mySpeed * 1000;
	}
	
	public void setPlay (boolean flag) {
		// Does nothing when the timer is already in the requested state.
		if (myTimer.isRunning() == flag)
			return;
		
		myTimer.setRunning(flag);
	}
	
	// extend the route so that the body enters and the trace leaves completely
	private void updateRoute () {
		float planeLen = myBody.getWidth() * myPlane.getScaleX();
		float dx = myEntryExitSegment.getDx();
		float dy = myEntryExitSegment.getDy();
		float r = myEntryExitSegment.getLength();
		
		// A zero-length segment has no direction, so the previous route is kept.
		if (r == 0)
			return;
		
		// Moves the start backward along the unit direction by the plane's length, so the body
		// begins fully outside. Example: segment (0,0)-(200,0) with planeLen 15 gives start
		// (-15,0).
		myRouteSegment.setStart(myEntryExitSegment.start.x - planeLen * dx / r, myEntryExitSegment.start.y - planeLen * dy / r);
		
		float traceLen = myTrace.getWidth() * myPlane.getScaleX();
		// Moves the end forward by the trace length, so the trace leaves fully. With the same
		// segment and a trace of 300, the end becomes (500,0).
		myRouteSegment.setEnd(myEntryExitSegment.end.x + dx * traceLen / r, myEntryExitSegment.end.y + dy * traceLen / r);
	}
	
	private void updateMotion () {
		float phase = getPhase();
		
		DisplayObject plane = myPlane;
		// Normalises the angle in degrees to the range 0 to 360, so that -3 becomes 357.
		float angle = (myEntryExitSegment.getAngle() + 360)%360;
		plane.setScaleX(myScale);
		plane.setScaleY(myScale);
		// Headings between 90 and 270 degrees would show the sprite upside down after rotation, so
		// it is mirrored vertically.
		if (angle > 90 && angle < 270) {
			plane.setScaleY(-plane.getScaleY());
		}
		
		float dx = myRouteSegment.getDx();
		float dy = myRouteSegment.getDy();
		// Position is linear along the route: phase 0 is the route start and phase 1 is its end.
		plane.setX(myRouteSegment.start.x + phase * dx);
		plane.setY(myRouteSegment.start.y + phase * dy);
		plane.setRotation((float)(angle * Math.PI/180));
	}

	public DisplayObjectContainer getSprite() {
		return mySprite;
	}
	
	public DisplayObject2 getTrace () {
		return myTrace;
	}
}
