/*
 * Keeps a small, changing group of walking animals on a landscape, in role 0 (horse) and role 1
 * (cow). It reads each role's source from the landscape or preloads one after a delay. It fills
 * the scene with one or two walkers on attach and then adds more on a spawn timer. updateNextSpawn
 * decides whether that timer runs, based on play state, a loaded source, a non-winter season and a
 * cap on the child count. Walkers are cleared in winter, and a walker that exits calls onExit so
 * spawning is checked again.
 */
package yo.lib.yogl.stage.landscape.parts.horse;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.display.FrameAnimation;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CallbackTask;
import rs.lib.task.BaseTask;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;
import rs.lib.util.RandomUtil;
import rs.lib.view.box.HorseSource;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.yogl.animals.horse.Horse;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class WalkingHorsesPart extends LandscapePart {
	private static final long FIRST_PRELOAD_IGNITION_DELAY = 4000;
	private static final long SECOND_PRELOAD_IGNITION_DELAY = 1000;
	public ArrayList<HorseWalkingArea> areas;
	private CallbackTask myRolesLoadedTask;
	/**
	 * Counts ready callbacks from the two requests in doCreatePreloadTask and completes the
	 * preload task on the second one, whichever roles they belong to.
	 */
	private HorseSource.ReadyListener onRoleLoaded = new HorseSource.ReadyListener() {

		public void onReady (HorseSource source) {
			myRoleLoadedCount++;
			if (myRoleLoadedCount == 2) {
				myRolesLoadedTask.done();
			}
		}

	};
	private int myRoleLoadedCount = 0;
	/**
	 * Fires when the preload timer ticks and requests the pending role's source; the result
	 * arrives in onMovieClipVectorSourceReady.
	 */
	private EventListener tickIgnitePreload = new EventListener() {

		public void onEvent (Event e) {
			if (myRoleToPreload == -1) {
				Logger.logSevere("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped");
				return;
			}
			myLandscape.requestHorseSource(myRoleToPreload, onMovieClipVectorSourceReady);
		}
	};
	/**
	 * Stores the source in its role slot and clears myRoleToPreload, so a late or repeated
	 * callback is logged and ignored. It then checks spawning again, because haveSource may only
	 * now be true.
	 */
	private HorseSource.ReadyListener onMovieClipVectorSourceReady = new HorseSource.ReadyListener() {

		public void onReady (HorseSource source) {
			if (!myIsAttached) return;
			if (source == null) return;
			if (myRoleToPreload == -1) {
				Logger.logSevere("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped");
				return;
			}
			mySources[myRoleToPreload] = source;
			int role = myRoleToPreload;
			myRoleToPreload = -1;
			if (!canLive()) return;
			updateNextSpawn();
		}
	};
	/**
	 * Adds one walker entering from an edge, then reschedules; under traceGl it does nothing.
	 */
	private EventListener tickSpawn = new EventListener() {
		public void onEvent (Event e) {
			if (Logger.traceGl) return;
			spawnEntrance();
			updateNextSpawn();
		}
	};
	public float distanceScale = 1f;
	// index is the role: 0 - horse, 1 - cow
	private HorseSource[] mySources = new HorseSource[2];
	private int myRoleToPreload = -1; // no role to preload
	private int myCowCount = 0;
	private int myHorseCount = 0;
	private DelayTimer myPreloadIgnitionTimer;
	private DelayTimer mySpawnTimer;

	public WalkingHorsesPart (String id) {
		this(id, null);
	}

	public WalkingHorsesPart (String id, String name) {
		super(id, name);
		// With debug logging the first preload starts after 100 ms instead of 4 s.
		long firstPreloadIgnitionDelay = Logger.debugEnabled ? 100 : FIRST_PRELOAD_IGNITION_DELAY;
		setDistance(1000f);
		myPreloadIgnitionTimer = new DelayTimer(firstPreloadIgnitionDelay, 1);
		mySpawnTimer = new DelayTimer(1000, 1);
	}

	@Override
	protected void doDispose () {
		mySources = null;
	}

	@Override
	protected BaseTask doCreatePreloadTask () {
		// A preload task exists only when traceGl or traceInput is set; otherwise null is returned
		// and sources are picked up on attach.
		if (!Logger.traceGl && !Logger.traceInput) return null;
		myRolesLoadedTask = new CallbackTask();
		getLandscape().requestHorseSource(0, onRoleLoaded);
		getLandscape().requestHorseSource(1, onRoleLoaded);
		return myRolesLoadedTask;
	}

	@Override
	protected void doAttach () {
		getLandscapeHost();

		int role;
		if (Math.random() < 0.5)
			role = 0;
		else
			role = 1;
		// The debug walk-in flag forces the cow role.
		if (WalkingHorsePart.DEBUG_WALK_IN) role = 1;

		mySources[0] = myLandscape.getHorseSource(0);
		mySources[1] = myLandscape.getHorseSource(1);

		// A preload is scheduled only when the role 0 source is absent; a missing role 1 source
		// alone triggers nothing.
		if (mySources[0] == null) {
			if (role == -1) Logger.failWith("role is -1");
			myRoleToPreload = role;
			myPreloadIgnitionTimer.onTick.addEventListener(tickIgnitePreload);
			myPreloadIgnitionTimer.start();
		}

		if (canLive() && haveSource() && !Logger.traceGl) {
			saturate();
		}

		// The listener is added before updateNextSpawn, so a timer started there reaches
		// tickSpawn.
		mySpawnTimer.onTick.addEventListener(tickSpawn);
		updateNextSpawn();
	}

	@Override
	protected void doDetach () {
		removeAllChildren();
		myPreloadIgnitionTimer.onTick.removeEventListener(tickIgnitePreload);
		myPreloadIgnitionTimer.stop();
		mySpawnTimer.onTick.removeEventListener(tickSpawn);
		mySpawnTimer.stop();
	}

	@Override
	protected void doPlay (boolean isPlay) {
		mySpawnTimer.setRunning(isPlay);
		if (isPlay) updateNextSpawn();
	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if (!haveSource()) return;
		// Only full or day changes matter, since the season is read from the day.
		if (!delta.all && !delta.day) return;
		totalUpdate();
	}

	@Override
	protected boolean doSpecialEvent (String kind) {
		// Special event "q" adds one walker that browses from a random position and direction.
		if ("q".equals(kind)) {
			spawn();
			return true;
		}
		return false;
	}

	/**
	 * Called when a walker leaves; disposing it lowers the child count, which can let
	 * updateNextSpawn start the timer.
	 */
	void onExit (WalkingHorsePart walkingHorsePart) {
		walkingHorsePart.dispose();
		updateNextSpawn();
	}

	@SuppressWarnings("unused")
	private void scheduleSecondRolePreload (int roleToPreload) {
		if (roleToPreload == -1) {
			Logger.failWith("scheduleSecondRolePreload() role is -1, skipped");
			return;
		}
		if (myLandscape.getHorseSource(roleToPreload) != null) return;
		myRoleToPreload = roleToPreload;

		long secondPreloadIgnitionDelay = Logger.debugEnabled ? 100 : SECOND_PRELOAD_IGNITION_DELAY;
		myPreloadIgnitionTimer.setDelay(secondPreloadIgnitionDelay);
		myPreloadIgnitionTimer.cancel();
		myPreloadIgnitionTimer.start();
	}

	private void totalUpdate () {
		if (!canLive())
			removeAllChildren();
		updateNextSpawn();
	}

	/**
	 * False only when the day's season id equals winter; a null season id counts as able to live.
	 */
	private boolean canLive () {
		return !CoreUtil.equalsNullSafe(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER);
	}

	private void spawnEntrance () {
		addHorsePart().walkIn();
	}

	private void spawn () {
		WalkingHorsePart walkingHorsePart = addHorsePart();
		if (walkingHorsePart == null)
			return;
		walkingHorsePart.randomisePositionDirection();
		walkingHorsePart.browse();
	}

	private void updateNextSpawn () {
		int MILLIONAIRE_MAX = 2;
		// Cap is 2 when the role 0 source is loaded, unless there is exactly one area whose left
		// and right entrances differ; otherwise 1. Example: horse source and two areas gives 2;
		// one area with distinct entrances gives 1.
		int MAX_COUNT = mySources[0] != null && !(areas.size() == 1 && areas.get(0).leftEntrance != areas.get(0).rightEntrance) ? MILLIONAIRE_MAX : 1;
		boolean needsToSpawn = isPlay() && haveSource() && canLive() && myChildren.size() < MAX_COUNT;
		// If the timer already matches the wanted state, it returns, so repeated calls do not
		// reset a running countdown.
		if (needsToSpawn == mySpawnTimer.isRunning()) return;
		if (!needsToSpawn) {
			mySpawnTimer.stop();
			return;
		}

		long delay = 1000;
		// The first walker comes after 1 s; later ones after 10 to 60 s, for example randomFloat
		// 25.3 gives 25300 ms.
		if (myChildren.size() > 0) delay = (long)(RandomUtil.randomFloat(10, 60) * 1000);
		if (!Logger.traceGl) {
			mySpawnTimer.setDelay(delay);
			mySpawnTimer.cancel();
			mySpawnTimer.start();
		}
	}

	private void saturate () {
		int min = 1;
		int MAX_COUNT = 2;
		int count = RandomUtil.randomInt(min, MAX_COUNT);
		if (WalkingHorsePart.DEBUG_WALK_IN) count = 1;
		// Only one walker unless the role 0 source is loaded and the area count is not exactly
		// one.
		if (!(mySources[0] != null && areas.size() != 1)) count = 1;
		for (int i = 0; i < count; i++) {
			addHorsePart().walkIn();
		}
		boolean isProfiling = Logger.profilingEnabled;
	}

	private void removeAllChildren () {
		// Without any source, children are left in place.
		if (!haveSource()) return;
		// Takes the last child each pass; the loop ends only when dispose takes the part out of
		// myChildren.
		while (myChildren.size() != 0) {
			WalkingHorsePart part = (WalkingHorsePart)myChildren.get(myChildren.size() - 1);
			int role = part.getHorse().getRole();
			// Releases one hold on the walker's role source for each walker removed.
			mySources[role].release();
			part.dispose();
		}
	}

	private WalkingHorsePart addHorsePart () {
		// A new walker avoids the area of the first existing walker.
		HorseWalkingArea avoidInstance = myChildren.size() != 0 ? ((WalkingHorsePart)myChildren.get(0)).getArea() : null;
		int areaIndex = RandomUtil.randomInt(0, areas.size() - 1);
		HorseWalkingArea area = areas.get(areaIndex);
		// On a clash the index flips between 0 and 1, so a clash at index 2 moves to area 0.
		if (avoidInstance != null && area == avoidInstance && areas.size() > 1) {
			areaIndex = areaIndex == 0 ? 1 : 0;
			area = areas.get(areaIndex);
		}
		boolean isHorse = mySources[0] != null;
		boolean isCow = mySources[1] != null;
		// myCowCount only ever grows, so after one cow the random pick goes to horse. With no
		// horse source the else branch still picks a cow.
		if (myCowCount == 1) isCow = false;
		int role;
		if (isHorse && (!(Math.random() < 0.5) || !isCow)) {
			role = 0;
			myHorseCount++;
		} else {
			role = 1;
			myCowCount++;
		}
		WalkingHorsePart part = createHorsePart(role, area);
		if (part == null)
			return null;

		add(part);

		// Starts from the default color; the second horse, a 5% roll and weekends each override
		// name and color in that order, with weekend last.
		int color = 0xffffff;
		if (role == 0) {
			part.setName("Millie");
			if (myHorseCount == 2) {
				part.setName("Franky");
				color = 0xe5e4e4;
			}
			if (Math.random() < 0.05f) {
				part.setName("Oilly");
				color = 0x555555;
			}
			if (stageModel.momentModel.day.isWeekend()) {
				part.setName("Billy");
				color = 0xbf9260;
				if (myHorseCount == 2) {
					part.setName("Washy");
					color = 0xedbe8a;
				}
			}
		} else if (role == 1) {
			part.setName("Marfa");
		}
		part.setColor(color);

		return part;
	}

	/**
	 * Builds a walker from the role source's frame animations without adding it; the caller adds
	 * it. It is named "horse" plus the child count plus one.
	 */
	public WalkingHorsePart createHorsePart (int role, HorseWalkingArea area) {
		if (!haveSource()) {
			Logger.logSevere("WalkingHorsesPart.addHorsePart(), source missing, skipped");
			return null;
		}
		FrameAnimation[] frameAnimations = mySources[role].getFrameAnimations();
		if (frameAnimations == null) {
			throw new RuntimeException("mcSet is null");
		}
		int horseCount = myChildren.size();
		WalkingHorsePart walkingHorsePart =
			new WalkingHorsePart(this, area, role, frameAnimations, "horse" + (horseCount + 1));
		walkingHorsePart.setDistance(myDistance);
		int textureHeight = frameAnimations[0].getTextures()[0].getTexture().uploadHeight;
		// An upload height of -1 means no height, so the scale stays 1. Otherwise it is the
		// density scale at that height over the density scale at 1, and distanceScale is divided
		// by it.
		float textureScale =
			textureHeight != -1 ? ScreenInfo.getDensityScale(textureHeight) / ScreenInfo.getDensityScale(1) : 1;
		Horse horse = walkingHorsePart.getHorse();
		walkingHorsePart.setDistanceScale(distanceScale / textureScale);
		float vectorScale = getVectorScale();
		// The area's y is in vector units and is scaled to the stage.
		horse.setY(area.y * vectorScale);
		if (area.locationTransform != null) horse.setLocationTransform(area.locationTransform);
		return walkingHorsePart;
	}

	/**
	 * True when either role slot holds a source.
	 */
	private boolean haveSource () {
		return mySources[0] != null || mySources[1] != null;
	}

}
