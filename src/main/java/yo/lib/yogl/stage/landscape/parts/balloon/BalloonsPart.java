/*
 * Scatters hot-air balloons over the sky area of a landscape, occasionally and only while
 * conditions allow. On attach it fits a bounds rectangle to the sky, may drop one balloon in at
 * once, and arms a one-shot timer whose tick sends a balloon in from the windward edge and re-arms
 * itself. Sky size changes and ground level changes recompute the bounds, and playback or weather
 * decides whether the timer runs. Special events launch a fiesta of twelve balloons rising from
 * below, one balloon at a random spot, or one in the centre. A live count rises as each balloon is
 * made and falls when it is disposed.
 */
package yo.lib.yogl.stage.landscape.parts.balloon;

import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.Scaler;
import rs.lib.display.ColoredQuad;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;
import rs.lib.util.RandomUtil;
import rs.lib.actor.ActorEvent;
import rs.lib.view.box.ActorSizer;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.sky.model.SkyModel;
import yo.lib.yogl.stage.sky.model.SkyModelDelta;

public class BalloonsPart extends LandscapePart {
	private ColoredQuad debugQuad;
	private BalloonFactory myBalloonFactory;
	private Balloon myDebugBalloon;
	private Scaler myProjector;
	
	/**
	 * Only a delta with the all or size flag re-fits the bounds; other sky changes are ignored.
	 */
	private EventListener onSkyChange = new EventListener() {
		public void onEvent(Event event) {
			SkyModelDelta delta = (SkyModelDelta)((ObjectEvent)event).payload;;
			boolean changed = delta.all || delta.size;
			if (!changed) return;
			layoutBounds();
		}
	};
	
	private EventListener tickSpawn = new EventListener() {
		public void onEvent(Event event) {
			spawnBalloon(true);
			updateNextSpawn();
		}
	};
	
	/**
	 * Unhooks itself from the disposed actor so each balloon is counted down once, keeping myCount
	 * equal to the balloons still alive.
	 */
	private EventListener onBalloonDisposed = new EventListener() {
		public void onEvent(Event event) {
			((ActorEvent)event).actor.onDisposed.remove(this);
			myCount--;
		}
	};

	public Range zRange = new Range(600, 1200);
	public FiestaSpawnScreenXRandomizer fiestaSpawnScreenXRandomizer = new FiestaSpawnScreenXRandomizer(this);
	
	private float myGroundLevel = Float.NaN;
	private int myCount = 0;
	private Rectangle myBounds = new Rectangle(0, 0, 200, 200);
	private DelayTimer mySpawnTimer = new DelayTimer(1000, 1);

	public BalloonsPart(String id){
		this(id, null);
	}

	public BalloonsPart(String id, String landscapeId){
		super(id, landscapeId);
	}

	@Override
	protected void doInit() {
		// The projector works on z only, since both axes are disabled; balloons get it in
		// randomiseBalloon.
		myProjector = new Scaler();
		float s = getVectorScale();
		myProjector.setRatio((int)(1024 * s), (int)(1024 * s), 500);
		myProjector.setScale(400);
		myProjector.setXEnabled(false);
		myProjector.setYEnabled(false);
		// The balloon factory needs the stage model, so init fails fast without it.
		if (stageModel == null) throw new RuntimeException("this.stageModel is null");
		myBalloonFactory = new BalloonFactory(stageModel);
	}
	
	@Override
	protected void doAttach() {
		SkyModel skyModel = getLandscapeHost().getStageModel().getSkyModel();
		layoutBounds();
		// The order matters: bounds must exist before saturate may place a balloon, and the timer
		// is armed before listeners go live.
		saturate();
		updateNextSpawn();
		skyModel.onChange.add(onSkyChange);
		mySpawnTimer.onTick.add(tickSpawn);
	}

	@Override
	protected void doDetach() {
		getLandscapeHost().getStageModel().getSkyModel().onChange.remove(onSkyChange);
		mySpawnTimer.onTick.remove(tickSpawn);
	}

	@Override
	protected boolean doSpecialEvent(String event) {
		if (CoreUtil.equalsNullSafe(event, "fiesta")) {
			startFiesta();
			return true;
		}
		if (CoreUtil.equalsNullSafe(event, "spawnBalloon")) {
			spawnBalloon(false);
			return true;
		}
		if (CoreUtil.equalsNullSafe(event, "spawnDebugBalloon")) {
			spawnDebugBalloon();
			return true;
		}
		return false;
	}
	
	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		// Pausing stops the timer outright; updateNextSpawn then restarts it only if canSpawn
		// holds again.
		if (!value) {
			mySpawnTimer.stop();
		}
		updateNextSpawn();
	}

	/**
	 * On attach there is a 10% chance that one balloon is already in view, placed anywhere in the
	 * bounds.
	 */
	private void saturate() {
		if (stageModel.haveFun() && canSpawn()) {
			if (Math.random() < 0.1) spawnBalloon(false);
		}
	}

	/**
	 * Bounds start as the scaled sky size in landscape space and are mapped into the parent's
	 * content container space.
	 */
	private void layoutBounds() {
		SkyModel skyModel = getLandscapeHost().getStageModel().getSkyModel();
		Rectangle r = myBounds;
		r.x = 0;
		r.y = 0;
		r.width = skyModel.getWidth() * skyModel.getScale();
		r.height = skyModel.getHeight() * skyModel.getScale();
		
		// Convert sky bounds from landscape space into the parent's content container space
		r = ActorSizer.localToGlobal(getLandscape(), r, r);
		r = ActorSizer.globalToLocal(myParent.getContentContainer(), r, r);
		
		float groundLevel = getLandscape().getLand().getSkyHorizonLevel();
		// When a ground level is set, the height grows by how far it lies below the land's sky
		// horizon; for example 500 against a horizon of 450 adds 50.
		if (!Float.isNaN(myGroundLevel)) {
			float delta = myGroundLevel - groundLevel;
			r.height += delta;
		}
	}

	public void setGroundLevel(float y){
		myGroundLevel = y;
		// Before attach the value is only stored; doAttach lays the bounds out with it.
		if (!myIsAttached) return;
		layoutBounds();
	}

	private void debugZoomIn() {
		myDebugBalloon.setZ(myDebugBalloon.getZ() - 10);
	}

	private void debugZoomOut() {
		myDebugBalloon.setZ(myDebugBalloon.getZ() + 10);
		
	}
	
	private void updateNextSpawn() {
		if (!canSpawn()) {
			mySpawnTimer.stop();
			return;
		}
		
		// A running timer is left as is, so repeated calls don't push the next spawn further away.
		if (mySpawnTimer.isRunning()) return;
		
		// The delay is drawn between 5 and 2700 seconds (45 minutes) and turned into milliseconds,
		// e.g. 12.5 becomes 12500.
		float delay = RandomUtil.randomFloat(5, 60*45);
		long timerDelay = (long)(1000 * delay);
		mySpawnTimer.setDelay(timerDelay);
		mySpawnTimer.start();
	}
	
	/**
	 * All checks must pass: playing, wind speed between 2 and 15 in either direction, no rain,
	 * snow or hail, temperature at least -15 and haveFun; a wind speed of -3 passes the wind
	 * check.
	 */
	private boolean canSpawn() {
		float windSpeed = stageModel.getWindSpeed2d();
		boolean canSpawn = isPlay();
		if (Math.abs(windSpeed) < 2 || Math.abs(windSpeed) > 15) canSpawn = false;
		MomentWeather momentWeather = stageModel.momentModel.weather;
		if (momentWeather.sky.precipitation.isRain() || momentWeather.sky.precipitation.isSnow() || momentWeather.sky.precipitation.isHail()) canSpawn = false;
		if (momentWeather.temperature.value < -15) canSpawn = false;
		if (!stageModel.haveFun()) canSpawn = false;
		return canSpawn;
	}
	
	public void startFiesta() {
		if (getContentContainer() == null) return;
		// The check is strictly greater, so with six or more balloons alive no fiesta starts.
		if (myCount > 5) {
			Logger.log("Fiesta skipped because there are more than 5 balloons");
			return;
		}
		for (int i = 0; i < 12;i++) {
			spawnFiestaBalloon();
		}
	}
	
	public void spawnBalloon(boolean intoValley) {
		Balloon balloon = randomiseBalloon();
		float x;
		// Entering from the valley places the balloon half its scaled width outside the left edge,
		// or outside the right edge when the wind is negative; width 100 at scale 0.5 gives x =
		// -25 or bounds width + 25.
		if (intoValley) {
			x = 0 - (balloon.getWidth() * balloon.getDobScale() / 2);
			if (stageModel.getWindSpeed2d() < 0) x = myBounds.width + (balloon.getWidth() * balloon.getDobScale() / 2);
		} else {
			x = (float)(myBounds.x + Math.random() * myBounds.width);
		}
		float y = (float)(myBounds.y + myBounds.height * Math.random());

		balloon.setScreenX(x);
		balloon.setScreenY(y);
		balloon.setScale(getVectorScale());
		balloon.setZ(randomiseTargetZ());
		
		getContentContainer().addChild(balloon);
		myDebugBalloon = balloon;
	}

	public void spawnDebugBalloon() {
		Balloon balloon = randomiseBalloon();

		float x = myBounds.x + myBounds.width / 2;
		float y = (float)(myBounds.y + myBounds.height * Math.random());

		balloon.setScreenX(x);
		balloon.setScreenY(y);
		balloon.setScale(getVectorScale());
		balloon.setZ(randomiseTargetZ());
		
		getContentContainer().addChild(balloon);
		myDebugBalloon = balloon;
	}

	private void spawnFiestaBalloon() {
		Balloon balloon = randomiseBalloon();
		balloon.fiestaLaunch = true;
		
		float s = getVectorScale();

		// Speed is drawn from -15 to -40 and scaled; a vector scale of 2 and a draw of 0.5 gives
		// -27.5 * 2 = -55.
		double speed = -15 - Math.random() * 25; 
		balloon.ySpeed = (float)(speed * s);
		balloon.setZ(randomiseTargetZ());
		
		balloon.setScreenX(fiestaSpawnScreenXRandomizer.randomize());
		// Each fiesta balloon starts one scaled balloon height below the bottom edge of the
		// bounds.
		balloon.setScreenY(myBounds.y + myBounds.height + balloon.getHeight() * balloon.getDobScale());
		
		getContentContainer().addChild(balloon);		
	}

	private Balloon randomiseBalloon() {
		DisplayObjectContainer container = (DisplayObjectContainer)myLandscape.getYoStage().getTextureController().aircraftsTask.getSpriteTree().createDisplayObject(Balloon.SYMBOL_ID);
		myBalloonFactory.randomiseBalloon(container);
		
		Balloon balloon = new Balloon(this, container);
		// Counting at creation pairs with onBalloonDisposed, so every balloon made here takes part
		// in the fiesta limit.
		myCount++;
		balloon.onDisposed.add(onBalloonDisposed);

		balloon.setProjector(myProjector);
		balloon.autodispose = true;
		balloon.autoHeatControl = true;
		balloon.autoZFloat = true;
		
		return balloon;
	}
	
	public float randomiseTargetZ(){
		return RandomUtil.randomValue(zRange);
	}
	
	public static class FiestaSpawnScreenXRandomizer {
		protected final BalloonsPart myHost;
		
		public FiestaSpawnScreenXRandomizer(BalloonsPart host) {
			myHost = host;
		}
		
		/**
		 * Returns an x anywhere across the current bounds width, offset by the bounds x.
		 */
		public float randomize() {
			Rectangle b = myHost.getBounds();
			return b.x + RandomUtil.randomFloat(0, b.width);
		}
		
	}

	public Rectangle getBounds() {
		return myBounds;
	}
	
	
	
}
