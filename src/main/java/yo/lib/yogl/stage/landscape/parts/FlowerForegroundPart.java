/*
 * Makes the flower sprites of a seasonal foreground sway in the wind and take on the stage's
 * light. When content attaches, every child of every group in the content container is wrapped in
 * a VerticalStick. The wind model's change event then pushes a force derived from its speed into
 * each stick, while weather and light changes from the stage model recolour the flowers. Sticks
 * are enabled only while the part plays and are disposed when content detaches.
 */
package yo.lib.yogl.stage.landscape.parts;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.armature.stick.DragMath;
import rs.lib.armature.stick.VerticalStick;

import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.stage.util.DynamicWindModel;

public class FlowerForegroundPart extends SpriteTreeSeasonBook {
	private static final float DISTANCE = 10;
	/**
	 * Runs on each wind model change and recomputes the shared force, so this listener and update
	 * push the same value into every stick.
	 */
	private EventListener onWindSpeedChange = new EventListener() {
		public void onEvent(Event event) {
			myWindForce = computeWindForce();
			int count = mySticks.size();
			for(int i = 0; i < count; i++) {
				VerticalStick stick = mySticks.get(i);
				stick.setOffset((getStickForce()));
			}
		}
	};
	/**
	 * One stick per flower sprite, filled by attachSticks and emptied by detachSticks.
	 */
	private ArrayList<VerticalStick> mySticks;
	private ArrayList<Float> myGroupXs;
	private float myWindForce = 0;
	private DynamicWindModel myWindModel;
	private float myParallaxDistance = 100;
	
	public FlowerForegroundPart(String seasonName) {
		super(seasonName);
		myIsLandRole = false;
		mySticks = new ArrayList<VerticalStick>();
		myGroupXs = new ArrayList<Float>();
		myWindModel = new DynamicWindModel();
	}

	protected void doDispose() {
		super.doDispose();
		myWindModel.dispose();
		myWindModel = null;
	}
	
	/**
	 * The listener added here is removed again in doDetach; the wind model gets the stage model
	 * and the current play state before the superclass attach runs.
	 */
	protected void doAttach() {
		DynamicWindModel wm = myWindModel;
		wm.setStageModel(stageModel);
		wm.onChange.addEventListener(onWindSpeedChange);
		wm.setPlay(isPlay());
		super.doAttach();
		reflectParallax();
	}

	protected void doDetach() {
		DynamicWindModel windMonitor = myWindModel;
		windMonitor.onChange.removeEventListener(onWindSpeedChange);
		super.doDetach();
	}
		
	protected void doContentAttach() {
		attachSticks();
		update();
		layout();
		
	}

	protected void doContentDetach() {
		detachSticks();
		myGroupXs.clear();
	}

	/**
	 * A weather change redoes force, enabled state and colour; a change that touches only light
	 * just recolours.
	 */
	protected void doStageModelChange(YoStageModelDelta d){
		super.doStageModelChange(d);
		if(d.all || d.weather) {
			update();
		}
		else if(d.light){
			updateLight();
		}
	}
	
	protected void doReflectParallax() {
		// Shifts the whole part by the landscape's projection at myParallaxDistance, which
		// setParallaxDistance can change before attach.
		Point2 shift = getLandscape().projectShiftAtDistance(myParallaxDistance, 1);
		DisplayObject dob = getDob();
		dob.setX(shift.x);
		dob.setY(shift.y);
	}

	protected void doPlay(boolean value) {
		super.doPlay(value);
		int count = mySticks.size();
		for(int i=0; i < count; i++) {
			mySticks.get(i).setEnabled(value);
		}		
		myWindModel.setPlay(value);
	}

	protected void doLayout() {
		if(getContentContainer() == null) return;
		
		layoutSticks();
	}

	private void layoutSticks() {
		Landscape ls = getLandscape();
		float landWidth = ls.getLand().getWidth(); 
		// Centres the scaled land width within the landscape: landscape width 1000 and land width
		// 800 at scale 1 give x = 500 - 400 = 100.
		getContentContainer().setX((ls.getWidth() / 2) - (landWidth * ls.getLand().getScale() / 2));
		getContentContainer ().setY(ls.getLand().getHeight());	
	}
	
	private void update() {
		myWindForce = computeWindForce();
		updateSticks();
	}

	private void updateSticks() {
		boolean isActive = isPlay();
		// Stage-wide scratch array, so it is filled and applied inside this call before anything
		// else can overwrite it.
		float[] cache = Stage.getInstance().tempColorTransform;
		
		YoStageModel sm = stageModel;
		sm.findColorTransform(cache, DISTANCE);
		int count = mySticks.size();
		for(int i = 0; i < count; i++){
			VerticalStick stick = mySticks.get(i);
			stick.setEnabled(isActive);
			// Paused sticks are disabled and reset, but they still receive the current wind offset
			// and colour.
			if(!isActive) {
				stick.reset();
			}
			stick.setOffset(myWindForce);
			ColorTransforms.apply(stick.getTarget(), cache);
		}
		
	}

	private void updateLight() {
		
		float[] cache = Stage.getInstance().tempColorTransform;
		YoStageModel sm = stageModel;
		sm.findColorTransform(cache, DISTANCE);
		int count = mySticks.size();

		for(int i = 0; i < count; i++){
			VerticalStick stick = mySticks.get(i);
			ColorTransforms.apply(stick.getTarget(), cache);
		}
		
	}

	private void attachSticks() {
		List<?> groups = getContentContainer().children;
		int groupCount = groups.size();
		for(int i = 0; i < groupCount; i++) {
			// Every direct child of the content container must be a DisplayObjectContainer; a null
			// child inside a group is logged and skipped instead of getting a stick.
			DisplayObjectContainer group = (DisplayObjectContainer)groups.get(i);
			int size = group.children.size();
			for(int j = 0; j < size; j++) {
				DisplayObject dob = group.getChildAt(j);
				if(dob == null){
					Logger.logSevere("FlowerForegroundPart.attachSticks()");
					continue;
				}
				VerticalStick stick = createStick(dob);
				mySticks.add(stick);
			}
		}
	}

	private VerticalStick createStick(DisplayObject d) {
		VerticalStick stick = new VerticalStick(d);
		stick.setName(d.name);
		// Math.random lies in [0, 1), so each flower gets its own gravity scale from 4 up to but
		// not including 12, and flowers differ in how they sway.
		stick.setGravityScale((float)(4 + Math.random() *8));
		stick.setDamping(0.90f);
		return stick;
	}

	private void detachSticks() {
		int count = mySticks.size();
		for(int i = 0; i < count; i++){
			VerticalStick stick = mySticks.get(i);
			stick.dispose();
		}
		mySticks.clear();
	}

	private float computeWindForce() {
		final float windIndex = 1.5f;
		float value = myWindModel.getSpeed();
		// A NaN speed gives zero force instead of passing NaN into the sticks.
		if(Float.isNaN(value)) return 0;
		
		return DragMath.signedSquare(value, windIndex);
	}

	public void setParallaxDistance(float value) {
		myParallaxDistance = value;
	}
	
	private float getStickForce() {
		return myWindForce;
	}
}
