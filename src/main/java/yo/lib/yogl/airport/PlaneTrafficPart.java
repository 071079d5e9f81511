/*
 * Generates plane traffic over a landscape. Two DelayTimers drive the air events, either a takeoff
 * fly-by or a landing fly-over, and the ground taxiing. Each event creates a PlanePart from a
 * random sprite name, positions its actor and runs a movement script on it. The script's finish
 * listener then either arms the next air event or disposes the taxiing plane. No event runs until
 * the preloaded plane sprite tree exists. Attaching, detaching and play changes register, stop or
 * re-arm the timers.
 */
package yo.lib.yogl.airport;

import rs.lib.Logger;
import rs.lib.display.SceneRenderer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.sound.SoundPool;
import rs.lib.task.BaseTask;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;
import rs.lib.util.RandomUtil;
import rs.lib.actor.Actor;
import rs.lib.actor.BoundedMoveScript;
import rs.lib.texture.SpriteTree;
import rs.lib.texture.SpriteTreeDiskLoadTask;

import yo.lib.yogl.stage.landscape.LandscapePart;

public class PlaneTrafficPart extends LandscapePart {
	public static final String[] PLANE_NAMES = new String[] {
		"Aerobus1",
		"Aerobus2",
		"Aerobus3",
		"Boing1"
	};
	/**
	 * A static counter shared by all instances, used to give each plane actor a distinct
	 * "planeN_mc" name.
	 */
	private static long planeCounter = 0;
	/**
	 * A static switch: while it is true, neither scheduler arms its timer, in any instance.
	 */
	public static boolean paused = false;

	private SoundPool ambientSound;
	private LandscapePart takeOffPart;
	private LandscapePart taxiPart;
	
	private EventListener spawnListener = new EventListener() {
		public void onEvent(Event event) {
			spawnRandomPlane();
		}
	};
	
	/**
	 * flyByStarted is set only when a plane was actually created, so spawnRandomPlane can tell
	 * whether a finish callback will reschedule.
	 */
	private Runnable takeOffTask = new Runnable() {
		public void run() {
			PlanePart planePart = createRandomPlane(takeOffPart);
			if (planePart == null) return;
			flyByStarted = true;
			setupFlyBy(planePart);
		}		
	};
	
	/**
	 * Air events chain through this listener: when a fly-by script ends, the behavior's own timer
	 * is stopped and the next air event is armed.
	 */
	private Script.ScriptFinishListener takeOffFinished = new Script.ScriptFinishListener() {
		public void onEvent(Script script) {
			PlaneBehavior behavior = (PlaneBehavior)script;
			behavior.getTimer().stop();
			scheduleFlyBy();
		}
	};
	
	private Runnable flyOverTask = new Runnable() {
		
		public void run() {
			PlanePart planePart = createRandomPlane(takeOffPart);
			if (planePart == null) return;
			flyByStarted = true;
			Actor dob = planePart.getPlaneDob();
			boolean toRight = isWindToRight();

			dob.setScaleX(-1);
			dob.setX(-dob.getWidth()/2);
			
			// Altitude example: t = 70 at scale 1 gives y = 18 - 70 = -52, which is 70 units off
			// the ground line of 18.
			double t = 50 + Math.random() * 70;
			dob.setY((float)(18 - t * getVectorScale()));
			dob.setFlipX(toRight);
			// Planes with the Boing sound get 1.5 × 250 × 0.7 = 262.5 units per second, and the
			// others get 350, both times the vector scale.
			dob.xSpeed = (planePart.hasBoingSound() ? 1.5f : 2f) * 250 * 0.7f * getVectorScale();
			dob.ySpeed = 8 * 7 * getVectorScale();
			
			if (toRight) {
				dob.setX(myLandscape.getLand().getWidth() + dob.getWidth()/2);
				dob.xSpeed = -dob.xSpeed;
			}
			
			LandingPlanePart behavior = new LandingPlanePart(planePart);
			behavior.getTimer().setDelay(10);
			// The left bound reaches an extra 200 scaled units past the left edge.
			behavior.leftX = -dob.getWidth()/2 - getVectorScale() * 200;
			behavior.rightX = myLandscape.getLand().getWidth() + dob.getWidth()/2;
			behavior.groundY = getVectorScale() * 18;
			behavior.onFinishCallback = flyOverFinished;
			planePart.runScript(behavior);
		}
	};
	
	private Script.ScriptFinishListener flyOverFinished = new Script.ScriptFinishListener() {
		public void onEvent(Script script) {
			PlaneBehavior behavior = (PlaneBehavior)script;
			behavior.getTimer().stop();
			scheduleFlyBy();
		}
	};
	
	private EventListener taxiListener = new EventListener() {
		
		public void onEvent(Event event) {
			// The taxi timer is re-armed even when the sprite tree is not ready yet, so taxi
			// attempts keep recurring.
			runIfReady(taxiTask);
			scheduleTaxi();
		}
	};
	
	private Runnable taxiTask = new Runnable() {
		
		public void run() {
			PlanePart planePart = createRandomPlane(taxiPart);
			if (planePart == null) return;
			Actor dob = planePart.getPlaneDob();
			// Taxiing planes are mirrored like the air planes but drawn at two thirds size.
			dob.setScaleX(-2/3f);
			dob.setScaleY(2/3f);
			
			boolean toRight = Math.random() < 0.5;
			float margin = 100 * getVectorScale();

			BoundedMoveScript behavior = new BoundedMoveScript(dob);
			behavior.rangeStart = -dob.getWidth()/2 - margin;
			behavior.rangeEnd = myLandscape.getLand().getWidth() + dob.getWidth()/2 + margin;
			behavior.pivot = myLandscape.getLand().getWidth();
			behavior.fadeDistance = margin;
			
			dob.setX(behavior.rangeStart);
			dob.xSpeed = 80 * getVectorScale();
			if (toRight) {
				dob.setX(behavior.rangeEnd);
				dob.xSpeed = -dob.xSpeed;
			}
			dob.setY(5 * getVectorScale());
			
			dob.setFlipX(toRight);
			
			behavior.onFinishCallback = taxiFinished;
			planePart.runScript(behavior);
		}
	};
	
	private Script.ScriptFinishListener taxiFinished = new Script.ScriptFinishListener() {
		public void onEvent(Script script) {
			// The actor's data field is cast to its owning PlanePart, which is disposed once the
			// bounded move ends.
			BoundedMoveScript behavior = (BoundedMoveScript)script;
			PlanePart part = (PlanePart)behavior.getActor().data;
			part.dispose();
		}
	};
	
	private int spawnCount = 0;
	private DelayTimer spawnTimer;
	private boolean firstSpawn = true;
	private boolean flyByStarted = false;
	private DelayTimer taxiTimer;
	
	public PlaneTrafficPart(String name, String source) {
		super(name, source);
		
		// The 1000 ms delay is a starting value only; scheduleFlyBy and scheduleTaxi set the real
		// delay before each start.
		this.spawnTimer = new DelayTimer(1000, 1);
		this.taxiTimer = new DelayTimer(1000, 1);
		
		this.taxiPart = new LandscapePart("taxi_mc");
		this.add(this.taxiPart);
		
		this.takeOffPart = new LandscapePart("take_off");
		this.add(this.takeOffPart);
	}
	
	@Override
	protected BaseTask doCreatePreloadTask() {
		// The preload loads the "planes" texture folder into a sprite tree, which getPlaneAssets
		// later reads.
		String textureDir = this.myLandscape.getAssetsTextureDir() + "/planes";
		SceneRenderer renderer = this.getLandscape().getYoStage().getRenderer(); 
		return new SpriteTreeDiskLoadTask(renderer, textureDir);
	}

	@Override
	protected void doInit() {
		if (this.getSoundManager() == null) return;
		this.ambientSound = new SoundPool(this.getSoundManager());
	}
	
	@Override
	protected void doDispose() {
		if (this.ambientSound != null) this.ambientSound.dispose();
	}

	@Override
	protected void doAttach() {
		// Resetting these values makes the first air event after an attach fire after 1 second,
		// with the short delay range applying.
		this.firstSpawn = true;
		this.spawnCount = 0;
		
		if (this.isPlay()){
			this.scheduleFlyBy();
			this.scheduleTaxi();
		}
		this.spawnTimer.onTick.add(this.spawnListener);
		this.taxiTimer.onTick.add(this.taxiListener);
	}
	
	@Override
	protected void doDetach() {
		// The listeners are removed before the timers stop, so a detached part reacts to no tick.
		this.spawnTimer.onTick.remove(this.spawnListener);
		this.taxiTimer.onTick.remove(this.taxiListener);
		this.spawnTimer.stop();
		this.taxiTimer.stop();
	}
	
	@Override
	protected void doStart() {
	}

	@Override
	protected void doPlay(boolean play) {
		if (this.ambientSound != null) {
			this.ambientSound.setPlay(play);
		}
		// Resuming draws fresh random delays rather than continuing the remaining time.
		if (!play) {
			this.spawnTimer.stop();
			this.taxiTimer.stop();
		}
		else {
			this.scheduleFlyBy();
			this.scheduleTaxi();
		}
	}
	
	@Override
	protected boolean doSpecialEvent(String type) {
		if (CoreUtil.equalsNullSafe(type, "q")) {
			this.runIfReady(this.takeOffTask);
			return true;
		}
		if (CoreUtil.equalsNullSafe(type, "w")) {
			this.runIfReady(this.flyOverTask);
			return true;
		}
		if (CoreUtil.equalsNullSafe(type, "e")) {
			this.runIfReady(this.taxiTask);
			return true;
		}
		return false;
	}

	private void spawnRandomPlane() {
		this.spawnCount++;
		// flyByStarted is cleared first, so if neither task created a plane (assets missing or no
		// actor), the air chain is re-armed here instead of stalling.
		this.flyByStarted = false;
		boolean flyBy = Math.random() < 0.5;
		if (flyBy) {
			this.runIfReady(takeOffTask);
		}
		else {
			this.runIfReady(flyOverTask);
		}
		if (!this.flyByStarted) {
			this.scheduleFlyBy();
		}
	}
	
	private boolean isWindToRight(){
		float windSpeed = this.stageModel.getWindSpeed2d();
		return windSpeed > 0;
	}
	
	private PlanePart createRandomPlane(LandscapePart parent) {
		// Math.random() is below 1, so the index falls in 0..3.
		int index = (int)Math.floor(Math.random() * PlaneTrafficPart.PLANE_NAMES.length);
		String name = PlaneTrafficPart.PLANE_NAMES[index];
		return this.createPlane(parent, name);
	}
	
	public void startTakeOff() {
		int index = 0;
		// This always uses the first name, starting on the ground at x = 400 scaled with speed 595
		// and a fixed liftoff threshold of -400.
		String name = PlaneTrafficPart.PLANE_NAMES[index];
		PlanePart planePart = this.createPlane(this.takeOffPart, name);
		Actor planeDob = planePart.getPlaneDob();

		planeDob.setScaleX(-1);
		planeDob.setX(400 * getVectorScale());
		planeDob.setY(18 * getVectorScale());
		planeDob.xSpeed = 595 * getVectorScale();
		planeDob.ySpeed = 0;
		
		JetTakeOffPart behavior = new JetTakeOffPart(planePart);
		behavior.setThreshold(-400);
		behavior.getTimer().setDelay(10);
		
		behavior.minX = -planeDob.getWidth()/2;
		behavior.maxX = this.myLandscape.getLand().getWidth() + planeDob.getWidth()/2;
		behavior.margin = 200 * getVectorScale();
		behavior.onFinishCallback = this.takeOffFinished;
		
		planePart.runScript(behavior);
	}
	
	private void setupFlyBy(PlanePart planePart) {
		Actor planeDob = planePart.getPlaneDob();
		boolean toRight = this.isWindToRight();

		planeDob.setScaleX(-1);
		planeDob.setX(-planeDob.getWidth()/2);
		planeDob.setY(18 * getVectorScale());
		planeDob.setFlipX(toRight);
		// 85 × 7 = 595, the same ground speed that startTakeOff uses.
		planeDob.xSpeed = 85 * 7f * getVectorScale();
		planeDob.ySpeed = 0;
		
		if (toRight) {
			planeDob.setX(this.myLandscape.getLand().getWidth() + planeDob.getWidth()/2);
			planeDob.xSpeed = -planeDob.xSpeed;
		}
		
		// No threshold is set here, so the behavior chooses a random one when it starts.
		JetTakeOffPart behavior = new JetTakeOffPart(planePart);
		behavior.getTimer().setDelay(10);
		
		behavior.minX = -planeDob.getWidth()/2;
		behavior.maxX = this.myLandscape.getLand().getWidth() + planeDob.getWidth()/2;
		behavior.margin = 400 * getVectorScale();
		behavior.onFinishCallback = this.takeOffFinished;
		
		planePart.runScript(behavior);
	}
	
	private void scheduleFlyBy() {
		if (paused) return;
		
		// Either trace flag suppresses air events, while taxiing is suppressed only by traceGl.
		if (Logger.traceGl || Logger.traceInput) return;
		
		// The delay is 5–20 s normally and 20–60 s after more than five spawns, while the first
		// event after an attach always waits 1 s.
		long delay = (long)RandomUtil.randomFloat(5 * 1000, 20 * 1000);

		if (this.spawnCount > 5) {
			delay = (long)RandomUtil.randomFloat(20 * 1000, 60 * 1000);
		}
		
		if (this.firstSpawn) {
			this.firstSpawn = false;
			delay = 1 * 1000;
		}

		this.spawnTimer.setDelay(delay);
		this.spawnTimer.start();		
	}

	private void scheduleTaxi() {
		if (paused) return;

		if (Logger.traceGl) return;

		// Taxi delays are 30–120 s, shortened to 20–60 s once more than five air spawns have
		// happened.
		long delay = (long)RandomUtil.randomFloat(30 * 1000, 120 * 1000);

		if (this.spawnCount > 5) {
			delay = (long)RandomUtil.randomFloat(20 * 1000, 60 * 1000);
		}
		
		this.taxiTimer.setDelay(delay);
		this.taxiTimer.start();		
	}
	
	public PlanePart createPlane(LandscapePart parent, String spriteName) {
		String subname = "plane" + planeCounter++ + "_mc";

		PlanePart planePart = new PlanePart(spriteName);
		parent.add(planePart);
		
		Actor dob = planePart.getPlaneDob();
		// If the sprite can't supply an actor, the part is detached again and null is returned;
		// the random-plane tasks check for that null.
		if (dob == null) {
			parent.remove(planePart);
			return null;
		}
		
		dob.name = subname;
		return planePart;
	}
	
	private void runIfReady(Runnable r) {
		SpriteTree assets = this.getPlaneAssets();
		// Does nothing until the preload task exists and its sprite tree is non-null.
		if (assets == null) return;
		r.run();
	}
	
	public SpriteTree getPlaneAssets(){
		// Returns null before any preload task has been created.
		if (this.myPreloadTask == null) return null;
		SpriteTreeDiskLoadTask task = (SpriteTreeDiskLoadTask)this.myPreloadTask;
		return task.getSpriteTree();
	}

	public LandscapePart getTakeOffPart() {
		return takeOffPart;
	}
	
	public SoundPool getAmbientSound() {
		return ambientSound;
	}
}
