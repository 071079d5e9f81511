/*
 * A street actor that, once started, moves along x each tick and re-tints itself whenever the
 * stage light changes. It subscribes to the stage model in the constructor and unsubscribes in
 * doDispose, so disposal is needed to drop the listener. Direction 1 also mirrors the clip.
 */
package yo.lib.yogl.town.carriage;

import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.stage.landscape.LandscapeActor;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.town.street.StreetLife;

/**
 * A baby carriage pushed along the street ahead of a woman: once started it rolls at xSpeed
 * (per ms) in its direction, tinted with the light at its depth.
 */
public class Carriage extends LandscapeActor {
	private static final int[] COLORS = new int[] { 0x2F4F8F, 0x8F2F3F, 0x3F6F3F, 0x5A5A5A, 0xC9A36B };

	private final float[] myColorTransform = rs.lib.color.ColorTransforms.create();
	private boolean myIsRunning = false;

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;
			if (delta.all || delta.light) updateLight();
		}
	};

	public Carriage(StreetLife streetLife) {
		super(streetLife.getLandscape(), streetLife.getActorsSpriteTree().createDisplayObject("BabyCarriageSymbol"));
		name = "carriage";
		setProjector(streetLife.projector);
		setZOrderUpdateEnabled(true);
		myLandscape.getStageModel().onChange.addListener(onStageModelChange);
	}

	@Override
	public void doDispose() {
		myLandscape.getStageModel().onChange.removeListener(onStageModelChange);
		super.doDispose();
	}

	public void randomise() {
		DisplayObject body = getContainer().getChildByName("body");
		// Only the child named body is recolored; without it the carriage keeps its clip colors.
		if (body != null) body.setColorLight(RandomUtil.pickRandomInt(COLORS));
	}

	@Override
	public void setDirection(int value) {
		super.setDirection(value);
		setFlipX(value == 1);
	}

	public void start() {
		myIsRunning = true;
		updateLight();
	}

	@Override
	public void tick(float delta) {
		super.tick(delta);
		// Base ticking always runs; movement waits for start and stops after disposal.
		if (!myIsRunning || isDisposed()) return;
		// With xSpeed 0.05, a 16 ms tick and sign 1, x grows by 0.8.
		setX(getX() + getDirectionSign() * xSpeed * delta);
	}

	private void updateLight() {
		// Depth in meters is z over pixelsPerMeter: z 800 at 100 pixels per meter looks up the
		// light at 8.
		myLandscape.getStageModel().findColorTransform(myColorTransform, getZ() / myLandscape.pixelsPerMeter);
		getContainer().setColorTransform(myColorTransform);
	}
}
