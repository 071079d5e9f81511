/*
 * Drives one cutter inside a CutterSpawnerPart, whose parent is a ShipsPart. Attaching builds a
 * Cutter sprite in the ships slot picked by index and subscribes to the ticker. startTween then
 * draws a random distance and speed from ShipsPart.cutters[index] and moves the sprite with a
 * BoundedMoveScript across that entry's x range, advanced on each tick. When the script finishes
 * without being cancelled, the spawner disposes this part; detaching cancels the script.
 */
package yo.lib.yogl.landscapeparts.animated;

import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.sound.SoundPlayer;
import rs.lib.util.RandomUtil;
import rs.lib.actor.BoundedMoveScript;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class CutterPart extends LandscapePart {

	
	/**
	 * Indexes both the ships slots and ShipsPart.cutters, so it must be valid for both.
	 */
	private int index;
	private BoatSprite sprite;
	private SoundPlayer loopSound;
	private Script tween;
	
	public CutterPart(int index) {
		this.index = index;
	}
	
	@Override
	protected void doInit(){
		// Without a sound manager no loop sound is created and the move script gets no sound
		// player.
		if (getSoundManager() != null) {
			loopSound = new SoundPlayer(getSoundManager(), "yolib/cutter_loop_short_1.ogg");
			loopSound.playMode = 1;
		}
	}
	
	@Override
	protected void doDispose(){
		if (loopSound != null) {
			loopSound.dispose();
			loopSound = null;
		}
	}
	
	@Override
	protected void doAttachDob() {
		
		CutterSpawnerPart parent = (CutterSpawnerPart)myParent;
		DisplayObjectContainer slot = ((CutterSpawnerPart)myParent).getShips().getSlots()[index];
		
		DisplayObject2 dob = (DisplayObject2)buildDobForKey("Cutter");
		// If the Cutter asset cannot be built, the part keeps no display object and adds no tick
		// listener; the spawner checks getDob for null and removes such parts.
		if (dob == null) return;
		
		sprite = new BoatSprite(dob);
		sprite.setScale(3.5f);
		sprite.setProjector(parent.getShips().getProjector());
		slot.addChild(sprite);
		myDob = myCreatedDob = sprite;
		stageModel.ticker.eventDispatcher.add(tickListener);
	}
	
	public void startFromSide() {
		startTween(false);
	}
	
	/**
	 * Needs the sprite built in doAttachDob, since it reads and moves it.
	 */
	public void startTween(boolean anywhereInRange) {
		float scale = getVectorScale();
		
		CutterData d = ShipsPart.cutters[index];
		float distance = RandomUtil.randomFloat(d.minDistance, d.maxDistance);
		sprite.setZ(distance);
		sprite.reflectZ();
		// The speed is between 5 and 10 in either direction, times the vector scale; BoatSprite
		// turns it into an xSpeed 20 times larger.
		float speed = randomSpeed() * scale;
		sprite.setSpeed(speed);
		updateColorTransform();
		
		sprite.setY(ShipsPart.cutterY * scale);
		BoundedMoveScript t = new BoundedMoveScript(sprite);
		tween = t;
		float offset = 100f;
		offset *= scale;
		t.setPlay(isPlay());
		// Scales the entry's x span and widens it by 100 scaled units on each side, the same
		// amount used as the fade distance; startX 10, endX 90 and scale 1 give -90 to 190.
		t.rangeStart = d.startX * scale - offset;
		t.rangeEnd = d.endX * scale + offset;
		t.pivot = getLandscape().getLand().getWidth();
		t.fadeDistance = offset;
		CutterData dd = ShipsPart.cutters[0];
		// Strength falls with the square of the distance relative to the first entry's minimum
		// distance, since 0.25 and 4 cancel; a minimum of 100 and a distance of 200 give 0.25.
		t.strength = (dd.minDistance * dd.minDistance) / (distance * distance) * 0.25f * 4f;
		if (loopSound != null) t.soundPlayer = loopSound;
		
		// Initial cutters appear anywhere in range, later ones enter from the side they move away from
		float sx = anywhereInRange ? RandomUtil.randomFloat(t.rangeStart, t.rangeEnd) : ((sprite.xSpeed > 0) ? t.rangeStart : t.rangeEnd);
		// Moving right starts at rangeStart and moving left starts at rangeEnd.
		sprite.setScreenX(sx);
		
		t.onFinishCallback = finishListener;
		t.start();
	}
	
	@Override
	protected void doDetach() {
		stageModel.ticker.eventDispatcher.remove(tickListener);
		if (tween != null) {
			tween.cancel();
			tween = null;
		}
	}
	
	@Override
	protected void doPlay(boolean play) {
		if (tween != null) tween.setPlay(play);
	}

	private EventListener tickListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			float dt = stageModel.ticker.delta;
			tween.tick(dt);
		}
	};

	private Script.ScriptFinishListener finishListener = new Script.ScriptFinishListener() {

		@Override
		public void onEvent(Script script) {
			// A cancelled script, as after doDetach, leaves disposal to whoever cancelled it.
			if (tween.isCancelled()) return;
			((CutterSpawnerPart)myParent).disposeCutter(CutterPart.this);
		}
	};

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateColorTransform();
	}
	
	private void updateColorTransform() {
		// Tints for the sprite's current depth with the snow variant, so the depth must already be
		// set, as startTween does.
		setDistanceColorTransform(getDob(), sprite.getZ(), "snow");
	}
	
	private float randomSpeed(){
		float speed = RandomUtil.randomFloat(5,10);
		if (Math.random() < 0.5) speed = -speed;
		return speed;
	}
}
