/*
 * Displays one hunt egg as a centered image in a landscape and keeps it in step with the hunt and
 * the stage light. Taps go through a TapListener that marks the egg found. Hunt changes and enable
 * toggles re-run the visibility check. Stage changes that affect light re-tint the egg for its
 * distance. The constructor subscribes to both models and records the landscape id on the egg, and
 * doDispose undoes each subscription before the base class disposes.
 */
package yo.lib.yogl.effects.eggHunt;

import rs.lib.ScreenInfo;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.view.box.TapListener;

import yo.lib.YoSession;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeActor;
import yo.lib.yogl.stage.model.YoStageModelDelta;

/**
 * An egg of the hunt hidden in a landscape: shown while the hunt is on and the egg is missing;
 * tapping it finds it.
 */
public class EggActor extends LandscapeActor {
	private final Egg myEgg;
	private final TapListener myTapListener = new TapListener();
	private final float[] myColorTransform = rs.lib.color.ColorTransforms.create();

	private TapListener.Handler onTap = new TapListener.Handler() {
		@Override
		public void handle(TouchInputEvent e) {
			myEgg.setFound(true);
			// setFound also makes the model dispatch onChange, which reaches update through
			// onHuntChange as well.
			update();
		}
	};

	private EventListener onHuntChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The stage's onChange carries a YoStageModelDelta as its payload; only full or light
			// changes re-tint the egg.
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;
			if (delta.all || delta.light) updateLight();
		}
	};

	public EggActor(Egg egg, Landscape landscape) {
		super(landscape, new DisplayObjectContainer());
		myEgg = egg;
		name = "egg-" + egg.id;
		// Replaces any landscapeId read from JSON, so the egg records where it is placed; a
		// landscape without info leaves the id as it was.
		if (landscape.info != null) egg.landscapeId = landscape.info.getId();
		DisplayObject2 image = new DisplayObject2(YoSession.getCurrent().uiAtlas.createTextureRegion("egg"));
		// Centering the pivot makes the actor's x and y the image center, which matches the
		// centered hit rectangle.
		image.setPivotX(image.getWidth() / 2);
		image.setPivotY(image.getHeight() / 2);
		getContainer().addChild(image);
		setInteractive(true);
		// the hit area is at least 30 density-independent pixels on each side
		float w = Math.max(image.getWidth(), 30 * ScreenInfo.density);
		float h = Math.max(image.getHeight(), 30 * ScreenInfo.density);
		// For example, a 20-pixel image at density 2 gets w 60 and a rectangle from -30 to 30.
		myHitRect = new Rectangle(-w / 2, -h / 2, w, h);
		myTapListener.attach(this, onTap);
		EggHuntModel model = landscape.getStageModel().eggHuntModel;
		model.onChange.addListener(onHuntChange);
		model.onEnabledChange.addListener(onHuntChange);
		landscape.getStageModel().onChange.addListener(onStageModelChange);
		update();
		updateLight();
	}

	@Override
	public void doDispose() {
		myTapListener.detach();
		EggHuntModel model = myLandscape.getStageModel().eggHuntModel;
		model.onChange.removeListener(onHuntChange);
		model.onEnabledChange.removeListener(onHuntChange);
		myLandscape.getStageModel().onChange.removeListener(onStageModelChange);
		super.doDispose();
	}

	/**
	 * Places the egg at vector coordinates of the landscape, in the given container's space.
	 */
	public void setLandscapeVectorCoordinates(DisplayObjectContainer container, float x, float y) {
		// Multiplies by the landscape's vector scale: x 100 at scale 0.5 becomes 50.
		float vectorScale = myLandscape.getVectorScale();
		setX(x * vectorScale);
		setY(y * vectorScale);
	}

	public Egg getEgg() {
		return myEgg;
	}

	private void update() {
		// Visible only while the hunt is enabled and this egg is still missing.
		setVisible(myLandscape.getStageModel().eggHuntModel.isEnabled() && !myEgg.isFound());
	}

	private void updateLight() {
		// An unset NaN distance is looked up as depth 0.
		float z = Float.isNaN(distance) ? 0 : distance;
		myLandscape.getStageModel().findColorTransform(myColorTransform, z);
		getContainer().setColorTransform(myColorTransform);
	}
}
