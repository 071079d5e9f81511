/*
 * Places Halloween ghosts at the landscape points in vectorPoints, which must be set before
 * doStart. myPointsTaken marks which ghost holds each point. doSpawn adds up to four short-lived
 * ghosts, each freeing its point and its count slot when it finishes. A single death ghost exists
 * exactly while the day is notable date 1, and it is spawned again whenever one finishes.
 * updateDelayRange and updateDeathLife rerun on day changes.
 */
package yo.lib.yogl.town.street;

import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.Scaler;
import rs.lib.util.RandomUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.actor.ActorEvent;
import rs.lib.display.DisplayObject;

import yo.lib.yogl.effects.halloween.Ghost;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapePoint;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class GhostsController extends AbstractStreetSpawnController {
	private static final boolean GHOSTS_ENABLED = false;
	/**
	 * Multiplied by the vector scale to give each ghost's identityVolumeZ: vs 2 gives 1610.
	 */
	private static final int IDENTITY_VOLUME_Z = 805;
	/**
	 * The delay is 1000 to 1000 on notable date 1 and 60000 to 240000 otherwise, chosen by
	 * updateDelayRange.
	 */
	private static final Range HALLOWEEN_DELAY_RANGE = new Range(1000, 1000);
	private static final Range REGULAR_DELAY_RANGE = new Range(1 * 60 * 1000, 4 * 60 * 1000);
	private Ghost myDeath;
	
	public LandscapePoint[] vectorPoints = null;
	/**
	 * Parallel to vectorPoints; each slot holds the ghost occupying that point, or null when the
	 * point is vacant.
	 */
	private Ghost[] myPointsTaken;
	private int myGhostCount = 0;
	
	public GhostsController(StreetLife streetLife) {
		super(streetLife);
	}
	
	@Override
	protected void doStart() {
		// The slot array is allocated before updateDeathLife, because spawnDeath takes a point
		// from it.
		updateDelayRange();
		myPointsTaken = new Ghost[vectorPoints.length];
		updateDeathLife();
	}
	
	private void updateDelayRange() {
		myDelayRange = REGULAR_DELAY_RANGE;
		if (myHost.stageModel.getDay().isNotableDate(1)) {
			myDelayRange = HALLOWEEN_DELAY_RANGE;
		}
	}

	@Override
	protected void doDispose() {
		if (myDeath != null) {
			disposeDeath();
		}
	}

	@Override
	protected int doProvideSaturateCount() {
		return 1;
	}

	@Override
	protected boolean doCanSpawn() {
		YoStageModel sm = myHost.stageModel;
		return false;
	}

	@Override
	protected void doSpawn(boolean instant) {
		// Caps the regular ghosts at four; onGhostFinish decrements myGhostCount.
		if (myGhostCount < 4) {
			spawnGhost();
		}
	}
	
	private void spawnGhost() {
		Logger.log("spawnGhost()");
		myGhostCount++;
		Landscape landscape = myHost.getLandscape();
		float vs, x, y;
		double r;
		vs = myHost.getVectorScale();
		r = Math.random();
		String symbolName;
		if (r < 0.5) {
			symbolName = "Ghost2Symbol";
		}
		else {
			symbolName = "Ghost1Symbol";
		}
		DisplayObject dob = myHost.myActorsSpriteTree.createDisplayObject(symbolName);

		Ghost ghost = new Ghost(landscape, dob, "ghost");
		ghost.autodispose = true;
		ghost.setBodyAlpha(0.1f);
		ghost.applyLightToFace = false;
		ghost.applyLightToBody = false;
		ghost.setZOrderUpdateEnabled(true);
		
		ghost.setProjector(myHost.projector);
		int idZ = IDENTITY_VOLUME_Z;
		float vks = myHost.getVectorScale();
		ghost.identityVolumeZ = vks * idZ;
		
		ghost.lifeDelayMs = 15 * 1000;
		// The point is reserved before the ghost is positioned; when none is vacant, the ghost is
		// never added or started.
		LandscapePoint vectorPoint = takeRandomPoint(ghost);
		
		if (vectorPoint == null) {
			String msg = "Ghost spawn skipped because no spawn points available.";
			Logger.analyticsAssert2(msg);
			return;
		}

		x = vs * vectorPoint.x;
		// A NaN point height is placed at y 0.
		y = Float.isNaN(vectorPoint.y) ? 0 : vs * vectorPoint.y;
		ghost.setX(x);
		ghost.setY(y);
		Scaler projector = ghost.getProjector();
		float z = vs * vectorPoint.z;
		z = projector.getLimitFor(z);
		ghost.setZ(z);

		myHost.getContentContainer().addChild(ghost);
		// The listener is attached before start so the finish event reaches onGhostFinish.
		ghost.onFinish.addListener(onGhostFinish);
		ghost.start();
	}

	private EventListener onGhostFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Ghost g = (Ghost)((ActorEvent)e).actor;
			// The point is released and the count decremented only after the ghost is disposed.
			g.onFinish.removeListener(onGhostFinish);
			g.dispose();
			releasePoint(g);
			myGhostCount--;
		}
	};

	@Override
	protected void doStageModelChange(YoStageModelDelta dm) {
		if (dm.all || dm.day) {
			updateDelayRange();
			updateDeathLife();
		}
	}

	private void updateDeathLife() {
		YoStageModel sm = myHost.stageModel;
		boolean notableDate = sm.getDay().isNotableDate(1);
		// Returns when the state already matches, meaning a death ghost exists and the date is
		// notable, or neither holds.
		if (notableDate == (myDeath != null)) {
			return;			
		}
		if (notableDate) {
			spawnDeath();
		}
		else {
			disposeDeath();
		}
	}

	private void spawnDeath() {
		if (myDeath != null) {
			String msg = "myDeath is not null";
			Logger.analyticsAssert2(msg);			
			return;
		}
		StreetLife sl = myHost;
		String symbolName = "DeathSymbol";
		DisplayObject dob = sl.getActorsSpriteTree().createDisplayObject(symbolName);
		myDeath = new Ghost(myHost.getLandscape(), dob, "death");
		myDeath.setZOrderUpdateEnabled(true);
		myDeath.identityVolumeZ = sl.getVectorScale() * IDENTITY_VOLUME_Z;
		myDeath.setProjector(myHost.projector);
		myHost.getContentContainer().addChild(myDeath);
		myDeath.onFinish.addListener(onDeathFinish);
		
		Scaler projector = myHost.projector;
		float vs = myHost.getVectorScale();
		float x, y, z;

		// With no vacant point, the method returns after the death ghost has been created and
		// added, leaving it unpositioned and unstarted.
		LandscapePoint vectorPoint = takeRandomPoint(myDeath);
		if (vectorPoint == null) {
			String msg = "Ghost spawn skipped because no spawn points available.";
			Logger.analyticsAssert2(msg);
			return;
		}
		
		x = vs * vectorPoint.x;
		y = Float.isNaN(vectorPoint.y) ? 0 : vs * vectorPoint.y;
		myDeath.setX(x);
		myDeath.setY(y);
		z = vs * vectorPoint.z;
		z = projector.getLimitFor(z);
		myDeath.setZ(z);
		
		double r = Math.random();
		boolean toTopLeft = r < 0.5;
		myDeath.setDirection(toTopLeft ? 1 : 2);
		// Life is 10 to 25 seconds: a random value of 0.4 gives 16000 ms.
		myDeath.lifeDelayMs = (float) ((10.0 + Math.random() * 15.0) * 1000);
		
		myDeath.start();
	}

	private void disposeDeath() {
		if (myDeath == null) {
			return;
		}
		releasePoint(myDeath);
		// Removal from the container happens only while the ghost still has a parent.
		if (myDeath.parent != null) {
			myHost.getContentContainer().removeChild(myDeath);
		}
		myDeath.onFinish.removeListener(onDeathFinish);
		myDeath.dispose();
		myDeath = null;
	}
	
	private EventListener onDeathFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			releasePoint(myDeath);
			disposeDeath();
			// If the date is still notable, a new death ghost is spawned at a random vacant point.
			updateDeathLife();
		}
	};

	private LandscapePoint takeRandomPoint(Ghost ghost) {
		int index = randomiseVacantPointIndex();
		if (index == -1) {
			return null;
		}
		LandscapePoint vectorPoint = vectorPoints[index];
		takePoint(index, ghost);
		return vectorPoint;
	}

	/**
	 * Scans from a random start with wraparound: with four points, start 2 and slots 2 and 3
	 * taken, index 0 is returned if it is vacant. After a full lap the index is back at the start,
	 * which is checked once more and gives -1 if that slot is occupied.
	 */
	private int randomiseVacantPointIndex() {
		int index = RandomUtil.randomIndex(vectorPoints);
		int numTries = vectorPoints.length;
		for (int i = 0; i < numTries; i++) {
			Ghost ghost = myPointsTaken[index];
			if (ghost == null) {
				return index;
			}
			index++;
			if (index == numTries) {
				index = 0;
			}
		}
		if (myPointsTaken[index] != null) {
			return -1;
		}
		return index;
	}

	private void takePoint(int index, Ghost ghost) {
		if (myPointsTaken[index] != null) {
			Logger.logSevere("GhostsController.takePoint(), point already taken, index=" + index + ", ghost=" + ghost);
		}
		myPointsTaken[index] = ghost;
	}
	
	/**
	 * Matches by reference and clears only the first slot that holds the ghost.
	 */
	private void releasePoint(Ghost ghost) {
		int numTries = myPointsTaken.length;
		for (int i = 0; i < numTries; i++) {
			Ghost curGhost = myPointsTaken[i];
			if (ghost == curGhost) {
				myPointsTaken[i] = null;
				break;
			}
		}
	}
}
