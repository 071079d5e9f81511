/*
 * Attaches a bike graphic to a man and keeps its look and motion in step with him. build must run
 * once after construction. It switches the man to the Bike armature, inserts the bike clip after
 * the right leg, and moves the lamp onto the man, adding a new head light when a landscape exists.
 * It also sets the bell tap sounds and registers light, tap and dispose listeners. setSpeed sets
 * the man's speed, the pedalling animation rate and shatunRotationSpeed, which BikeRideScript
 * reads each tick.
 */
package yo.lib.yogl.town.bike;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.TouchInputEvent;
import rs.lib.util.TextUtil;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.TapListener;
import rs.lib.texture.SpriteTree;

import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.model.LightModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.town.man.Boy;
import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.man.ManBody;

public class Bike {
	
	private SpriteTree mySpriteTree;
	private Landscape myLandscape;
	private Man myMan;
	private DisplayObjectContainer myMc;
	private DisplayObject myLampMc;
	private DisplayObject myHeadLightMc;
	public float shatunFactor = 1;
	public float shatunRotationSpeed = 1;
	private Point2 myTempPoint = new Point2();
	private int myTapCount = 0;
	
	/**
	 * Undoes the tap, dispose and stage listeners that build registered.
	 */
	private EventListener onManDisposed = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myTapListener.detach();
			myMan.onDisposed.remove(onManDisposed);
			if(myLandscape != null) myLandscape.getStageModel().onChange.remove(onStageModelChange);
		}};
		
	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;
			if(delta.all || delta.light) updateLight();
		}};
		
	private TapListener myTapListener = new TapListener();
	
	private TapListener.Handler onTap = new TapListener.Handler() {

		@Override
		public void handle(TouchInputEvent value) {
			// Taps cycle through: slow down, slow down again, speed up
			float speed = (myTapCount % 3) == 0 ? myMan.getSpeed() / 2 : 0;
			speed = (myTapCount % 3) == 1 ? myMan.getSpeed() / 2 : speed;
			speed = (myTapCount % 3) == 2 ? myMan.getSpeed() * 4 : speed;
			setSpeed(speed);
			myTapCount++;
		}};

	public Bike(SpriteTree spriteTree, Landscape landscape, Man man, DisplayObjectContainer mc) {
		mySpriteTree = spriteTree;
		myLandscape = landscape;
		myMan = man;
		myMc = mc;
		myLampMc = myMc.getChildByName("lamp");
		myTapListener.passThrough = false;
	}	
	
	public void build() {
		if(myMan instanceof Boy) {
			shatunFactor = 0.95f;
			myMc.setScaleX(0.7214391f);
			myMc.setScaleY(0.7214391f);
		}
		ManBody body = (ManBody)myMan.getBody();
		body.selectArmature("Bike");
		body.setAnimationName("default");
		
		myMc.setX(0);
		myMc.setY(0);
		
		DisplayObject legMc = (DisplayObject)body.getCurrentArmature().findBone("LegRight").getDisplay();
		DisplayObjectContainer bodyMc = body.getCurrentArmature().getDisplay();
		// Places the bike clip directly after the right leg in the armature's child list.
		bodyMc.addChildAt(myMc, bodyMc.children.indexOf(legMc) + 1);
		
		// The lamp is re-parented to the man. Its position is converted from bike-local to global
		// to man-local so that it keeps the same on-screen place. myTempPoint serves as both input
		// and output for each conversion.
		DisplayObject lampMc = myMc.getChildByName("lamp");
		myTempPoint.x = lampMc.getX();
		myTempPoint.y = lampMc.getY();
		
		Point2 p1 = ActorSizer.localToGlobal(myMc, myTempPoint, myTempPoint);
		Point2 p2 = ActorSizer.globalToLocal(myMan, p1, p1);
		
		lampMc.setX(p2.x);
		lampMc.setY(p2.y);
		myMan.addChild(lampMc);
		
		if(myLandscape != null) {
			
			// The head light anchor is given in bike units scaled by vectorScale and converted
			// into the man's coordinates in the same way as the lamp.
			myTempPoint.x = -47.5f * myMan.vectorScale;
			myTempPoint.y = -82 * myMan.vectorScale;
			Point2 p3 = ActorSizer.localToGlobal(myMc, myTempPoint, myTempPoint);
			Point2 p4 = ActorSizer.globalToLocal(myMan, p3, p3);
			
			DisplayObject headLightMc = mySpriteTree.createDisplayObject("HeadLight");
			headLightMc.setScaleX(myMan.vectorScale);
			headLightMc.setScaleY(myMan.vectorScale);
			headLightMc.setX(p4.x);
			headLightMc.setY(p4.y);
			headLightMc.name = "head_light";
			headLightMc.setAlpha(0.7f);
			myMan.addChild(headLightMc);
			myHeadLightMc = headLightMc;
		}
		
		updateLight();
		
		myMan.tapSoundNames = new String[2];
		for(int i = 0; i < 2; i++) {
			myMan.tapSoundNames[i] = "bike_bell-" + TextUtil.twoDigits(i + 1);
		}
		
		// Stage changes are only watched when a landscape exists; onManDisposed removes this
		// listener again.
		if(myLandscape != null) myLandscape.getStageModel().onChange.add(onStageModelChange);
		myMan.onDisposed.add(onManDisposed);
		myTapListener.attach(myMan, onTap);
	}
	
	/**
	 * The head light is visible only when it is dark for humans. Both clips take the stage color
	 * transform at the man's depth in meters, which is z divided by pixelsPerMeter. The lamp uses
	 * the "light" transform in the dark and "ground" otherwise.
	 */
	protected void updateLight() {
		if(myLandscape == null) return;
		float z = myMan.getZ() / myLandscape.pixelsPerMeter;
		LightModel m = myLandscape.getStageModel().light;
		DisplayObject lightMc = myHeadLightMc;
		if(lightMc != null) {
			lightMc.setVisible(m.isDarkForHuman());
			float[] ct = lightMc.requestColorTransform();
			myLandscape.getStageModel().findColorTransform(ct, z, "light");
			lightMc.applyColorTransform();
		}
		
		float[] ct = myLampMc.requestColorTransform();
		myLandscape.getStageModel().findColorTransform(ct, z, m.isDarkForHuman() ? "light" : "ground");
		myLampMc.applyColorTransform();
	}
	
	public void setSpeed(float value) {
		myMan.setSpeed(value);
		// manScale undoes the man's scale and vectorScale, so the rates follow the raw speed. For
		// example, with both scales 1 and a value of 0.1, the animation time scale becomes 0.381.
		float manScale = 1 / myMan.getScale() / myMan.vectorScale;
		
		float ms = 3.81f * value * manScale;
		myMan.getBody().getCurrentArmature().getAnimation().setTimeScale(ms);
		
		// The crank rate is the negated scaled speed, divided by the bike clip's x scale and
		// multiplied by shatunFactor, then multiplied by π/180 to turn degrees into radians.
		float vs = -value * 1 * manScale / myMc.getScaleX() * shatunFactor;
		shatunRotationSpeed = (float) (vs * Math.PI / 180);
		myMan.updateXSpeed();
	}

	public DisplayObjectContainer getMc() {
		return myMc;
	}

}
