/*
 * Shows a beacon whose rotating light exists only while it is dark for a human. refresh creates or
 * disposes the BeaconLight to match the stage light, then tints the beacon body and the light by
 * distance. The light is added to the parent of this part's display object and is positioned from
 * that object on creation and on each parallax update. While attached, each ticker event advances
 * the light by the ticker delta; detaching removes the listener and disposes the light.
 */
package yo.lib.yogl.landscapeparts.animated;

import rs.lib.Logger;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.lib.yogl.effects.beaconLight.BeaconLight;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class BeaconPart extends LandscapePart {

	
	private EventListener tickListener = new EventListener() {

		@Override
		public void onEvent (Event event) {
			if (stageModel == null) Logger.logSevere("stageModel is null");
			float dt = stageModel.ticker.delta;
			if (beaconLight != null) beaconLight.tick(dt);
		}
	};
	
	private BeaconLight beaconLight;
	private boolean playing = true;
	/**
	 * NaN means no angle has been set, so each new light starts at a random angle from 0 up to
	 * 360.
	 */
	private float angle = Float.NaN;
	
	public BeaconPart() {
		super("beacon_mc");
	}
	
	@Override
	protected void doAttach() {
		refresh();
		stageModel.ticker.eventDispatcher.add(tickListener);
	}

	@Override
	protected void doDetach() {
		stageModel.ticker.eventDispatcher.remove(tickListener);
		if (beaconLight != null) {
			beaconLight.dispose();
			beaconLight = null;
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Only full or light changes can change darkness or tint, so other deltas are ignored.
		if (delta.all || delta.light) refresh();
	}
	
	@Override
	protected void doReflectParallax() {
		super.doReflectParallax();
		updatePosition();
	}

	private void refresh() {
		updateLightState();
		updateColor();
	}

	private void updateLightState() {
		boolean isDark = stageModel.light.isDarkForHuman();
		
		// Returns when the light's presence already matches the darkness: a light while dark, none
		// while not dark.
		if ((beaconLight != null) == isDark) return;
		
		if (!isDark) {
			beaconLight.dispose();
			beaconLight = null;
		}
		else {
			beaconLight = createBeaconLight();
			updatePosition();
		}
	}
	
	private BeaconLight createBeaconLight() {
		// The light is a sibling of the beacon's display object, so updatePosition must copy that
		// object's position rather than inherit it.
		DisplayObjectContainer parent = getDob().parent;
		DisplayObject2 lights = (DisplayObject2)buildDobForKey("BeaconLight_Lamp");
		DisplayObject2 rays = (DisplayObject2)buildDobForKey("BeaconLight_Ray");
		rays.filtering = 1;
		BeaconLight light = new BeaconLight(lights, rays);
		parent.addChild(light);
		light.setVectorScale(getVectorScale());
		// The ray is 450 vector units long; for example, scale 2 gives 900.
		light.setRayLength(450f * getVectorScale());
		light.setAngle(Float.isNaN(angle) ? (float)(360 * Math.random()) : angle);
		light.setScaleX(0.4f);
		light.setScaleY(0.4f);
		
		return light;
	}

	private void updateColor() {
		// The body is tinted for ShipsPart.distances[2], while the light uses distances[0] with
		// the "light" transform.
		setDistanceColorTransform(getContentContainer().getChildByName("body_mc"), ShipsPart.distances[2]);
		
		if (beaconLight == null) {
			return;
		}
		
		float[] matrix = beaconLight.ctv;
		stageModel.findColorTransform(matrix, ShipsPart.distances[0], "light");
		// ctv is filled in place, so the light is told afterwards that it changed.
		beaconLight.ctvUpdated();
	}

	private void updatePosition() {
		if (beaconLight == null) return;
		
		// The light is offset 3 and 5 vector units from the beacon's position.
		beaconLight.setX(getDob().getX() + 3 * getVectorScale());
		beaconLight.setY(getDob().getY() + 5 * getVectorScale());
	}

	@Override
	public void setPlay(boolean play) {
		playing = play;
	}
	
	public void setAngle(float value) {
		angle = value;
	}

}
