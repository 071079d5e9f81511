/*
 * Shows one plane symbol, built from the traffic part's sprite tree, as an actor. It ticks that
 * actor and an optional script, the tween, from the stage ticker. While ticking, the top light
 * blinks, and body and light tints are recomputed on light changes and on horizontal flips. The
 * plane's grandparent part must be a PlaneTrafficPart whose plane assets are already loaded when
 * the display object is attached. runScript swaps in a new movement script, cancelling the
 * previous one and matching the current play state.
 */
package yo.lib.yogl.airport;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.actor.Actor;
import rs.lib.texture.SpriteTree;
import rs.lib.script.Script;
import rs.lib.util.CoreUtil;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class PlanePart extends LandscapePart {
	private String symbolId;
	private Actor planeDob;
	private Script tween;

	private EventListener flipListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateColors();
		}
	};

	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			float dt = stageModel.ticker.delta;
			// The blink is skipped when Logger.traceGl is set.
			if (!Logger.traceGl) {
				DisplayObjectContainer c = (DisplayObjectContainer) planeDob.getContent();
				DisplayObject mc = c.getChildByName("topLight_mc");
				// blink for the first 50 ms of every second
				double t = (double) System.currentTimeMillis()/Logger.minScale % 1000;
				// t runs from 0 to 1000, so the light shows for the first 50 of every 1000 units.
				boolean visible = t < 50;
				mc.setVisible(visible);
			}
			planeDob.tick(dt);
			if (tween != null) tween.tick(dt);
		}
	};

	public PlanePart(String symbolId) {
		this.symbolId = symbolId;
	}

	@Override
	protected void doAttach() {
        stageModel.ticker.eventDispatcher.addListener(tickListener);
	}

	@Override
	protected void doDetach() {
        stageModel.ticker.eventDispatcher.removeListener(tickListener);
        if (tween != null) {
        	tween.cancel();
       		tween = null;
        }
	}

	@Override
	protected void doAttachDob() {
		PlaneTrafficPart trafficPart = (PlaneTrafficPart) myParent.getParent();
		SpriteTree planeAssets = trafficPart.getPlaneAssets(); 
		if (planeAssets == null) {
			// Planes must only be attached after the traffic part has loaded its sprite tree.
			throw new RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet");
		}
		DisplayObject nVehicle = planeAssets.createDisplayObject(symbolId);
		if (nVehicle == null) {
			Logger.logSevere("PlanePart.doAttachDob() failed to create dob, symbolId=" + symbolId);
			return;
		}
		planeDob = new Actor(nVehicle); 
		// Links the actor back to this part.
		planeDob.data = this;
		DisplayObjectContainer container = (DisplayObjectContainer) nVehicle;
		DisplayObject light = container.getChildByName("topLight_mc");
		light.setVisible(!light.isVisible());
		
		// Assigning myDob lets doDetachDob remove the actor from its parent later.
		myDob = planeDob;
		DisplayObject2 body = (DisplayObject2) container.getChildByName("body_mc");
		// Width is taken from body_mc alone, so the lights do not widen the actor.
		planeDob.setWidth(body.getWidth());
		myParent.getContentContainer().addChild(planeDob);
		// Flipping changes the wing light colour, so each flip re-runs updateColors.
		planeDob.onFlipX.addListener(flipListener);
		updateColors();
	}

	@Override
	protected void doDetachDob() {
		myDob.parent.removeChild(myDob);
	}

	@Override
	protected void doPlay(boolean value) {
		if (tween != null) tween.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateColors();
	}

	private void updateColors() {
		// Called from listeners and model changes that can arrive before the actor exists or after
		// it failed to build.
		if (planeDob == null) return;
		DisplayObjectContainer container = (DisplayObjectContainer) planeDob.getContent();
		DisplayObject body = container.getChildByName("body_mc");
		DisplayObject topLight = container.getChildByName("topLight_mc");
		DisplayObject tailSpot = container.getChildByName("tailSpot_mc");
		DisplayObject cabinLight = container.getChildByName("cabinLight_mc");
		DisplayObject closeWingLight = container.getChildByName("closeWingLight_mc");
		boolean isDark = stageModel.light.isDarkForHuman();
		setDistanceColorTransform(body, 200);
		float[] ctv = Stage.getInstance().colorTransform;
		// Fills the shared stage colour-transform array with the light tint for distance 200, used
		// by the top and wing lights below.
		stageModel.findColorTransform(ctv, 200, "light");

		if (topLight != null) {
			topLight.setVisible(isDark);
			if (isDark) {
				ColorTransforms.apply(topLight, ctv);
			}
		}
		if (tailSpot != null) {
			tailSpot.setVisible(isDark);
			DisplayObjectContainer tsCont = (DisplayObjectContainer) tailSpot;
			DisplayObject lightMc = tsCont.getChildByName("light_mc");
			DisplayObject maskMc = tsCont.getChildByName("mask_mc");
			// The tail spot follows darkness as a whole, but its inner light and mask are always
			// kept hidden.
			lightMc.setVisible(false);
			maskMc.setVisible(false);
		}
		if (cabinLight != null) {
			cabinLight.setVisible(isDark);
			if (isDark) {
				setDistanceColorTransform(cabinLight, 200, "light");
			}
		}
		closeWingLight.setVisible(isDark);
		// The wing light is red when the plane is flipped and green otherwise.
		int color = getPlaneDob().isFlipX() ? 0xff0000 : 0x00ff00;
		float[] ctvTmp = Stage.getInstance().colorTransform;
		ColorTransforms.setColor(ctvTmp, color);
		ColorTransforms.multiply(ctvTmp, ctv);
		ColorTransforms.apply(closeWingLight, ctvTmp);
	}

	public void runScript(Script tween) {
		// Only one script runs at a time. The old one is cancelled before the new one is started
		// in the current play state.
		if (this.tween != null) this.tween.cancel();
		this.tween = tween;
		tween.setPlay(isPlay());
		tween.start();
	}

	public Actor getPlaneDob() {
		return planeDob;
	}

	public boolean hasBoingSound() {
		// True only when the symbol id equals "Boing1"; a null id gives false.
		return CoreUtil.equalsNullSafe(symbolId, "Boing1");
	}

	public PlaneTrafficPart getTrafficPart() {
		return (PlaneTrafficPart) myParent.getParent();
	}
}
