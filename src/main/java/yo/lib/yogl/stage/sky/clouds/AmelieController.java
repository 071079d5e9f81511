/*
 * Drives occasional special cloud spawns in the cumulus field and loads their texture atlas lazily
 * on the first spawn request. The owning CumulusCloudsBox supplies the field and the stage model.
 * setEnabled and setPlay together gate a DelayTimer whose ticks spawn in a random cloud and then
 * reschedule themselves with a random delay. Every spawn request goes through callSpawnFunction,
 * which starts the atlas load the first time, drops requests while loading or after a load error,
 * and otherwise runs the spawn at once. When the load finishes, the atlas is handed to the field's
 * Amelie clouds and the request that started the load runs.
 */
package yo.lib.yogl.stage.sky.clouds;

import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.stage.sky.clouds.classicCloudField.ClassicCloudField;

public class AmelieController {
	public static String ATLAS_URL = "stage/sky/amelie_clouds";

	private DelayTimer mySpawnTimer;
	private Runnable myPreloadCallback;
	private TextureAtlasLoadTask myPreloadTask;
	private boolean myIsEnabled = false;
	private boolean myIsPlay = false;
	private CumulusCloudsBox myHost;

	/**
	 * Spawns in a random cloud and schedules the next spawn
	 */
	private EventListener tickSpawn = new EventListener() {
		@Override
		public void onEvent (Event event) {
			spawnInRandomCloud();
			scheduleNextSpawn();
		}
	};
	
	/**
	 * Spawns in a random cloud
	 */
	private Runnable spawnInRandomCloudRunnable = new Runnable() {
		public void run () {
			myHost.getField().getAmelieClouds().spawnInRandomCloud();
		}
	};
	
	/**
	 * Spawns a surprise when the clouds are ready and the field is playing
	 */
	private Runnable spawnInAllRunnable = new Runnable() {
		public void run () {
			// Nothing is spawned unless the current clouds mode is one of the modes isReady
			// accepts and the field is playing.
			boolean isReady = isReady() && getField().isPlay();
			if (!isReady) return;
			myHost.getField().getAmelieClouds().spawnSurprise();
		}
	};
	
	/**
	 * This returns early if dispose has already cleared the host. Otherwise it installs the atlas
	 * before running the deferred request, so that spawn can use the atlas.
	 */
	private Task.FinishListener onPreloadFinish = new Task.FinishListener() {
		@Override
		public void onFinish (TaskEvent event) {
			if (myHost == null) return;
			myHost.getField().getAmelieClouds().atlas = myPreloadTask.getAtlas();
			if (myPreloadCallback != null) {
				myPreloadCallback.run();
			}
		}
	};

	public AmelieController (CumulusCloudsBox host) {
		myHost = host;
		// The 1000 ms delay is only a starting value, because scheduleNextSpawn sets a new delay
		// before every start.
		mySpawnTimer = new DelayTimer(1000);
		mySpawnTimer.onTick.add(tickSpawn);
	}
	
	public void dispose () {
		mySpawnTimer.onTick.remove(tickSpawn);
		myHost = null;
	}

	public void setEnabled (boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		updateSpawnTimer();
	}

	public void setPlay (boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		updateSpawnTimer();
	}

	private void updateSpawnTimer () {
		boolean isRunning = myIsEnabled && myIsPlay;
		// Returning when the timer is already in the wanted state keeps repeated toggles from
		// restarting a pending delay.
		if (mySpawnTimer.isRunning() == isRunning) return;
		if (isRunning) {
			scheduleNextSpawn();
		}
		else {
			mySpawnTimer.stop();
		}
	}
	
	/**
	 * Only the first request is kept, as the preload callback. Requests made during the load are
	 * dropped. After a load error no spawn runs again, because myPreloadTask is never reset.
	 */
	private void callSpawnFunction (Runnable function) {
		if (myPreloadTask == null) {
			preload(function);
			return;
		}
		else if (myPreloadTask.isRunning()) {
			return;
		}
		else if (myPreloadTask.getError() != null) {
			return;
		}
		else {
			function.run();
		}
	}
	
	public void spawnInRandomCloud () {
		callSpawnFunction(spawnInRandomCloudRunnable);
	}
	
	public void spawnInAll () {
		callSpawnFunction(spawnInAllRunnable);
	}
	
	public boolean isReady () {
		// Only these three modes return true, and a null mode matches none of them.
		String cloudsMode = myHost.getStageModel().momentModel.weather.sky.clouds.getValue();
		if (CoreUtil.equalsNullSafe(cloudsMode, "partlyCloudy") ||
			CoreUtil.equalsNullSafe(cloudsMode, "fair") ||
			CoreUtil.equalsNullSafe(cloudsMode, "mostlyCloudy")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private void preload (Runnable callback) {
		if (myPreloadTask != null) return;
		// The callback is stored before the host checks. If the host or stage is missing, the task
		// stays null, so the next request tries the preload again.
		myPreloadCallback = callback;
		if (myHost == null) {
			if (Logger.testMode) throw new RuntimeException("myHost is null");
			return;
		}
		if (myHost.stage == null) {
			if (Logger.testMode) throw new RuntimeException("myHost.stage is null");
			return;
		}
		String url = myHost.getStageModel().clipDir + "/" + ATLAS_URL;
		myPreloadTask = new TextureAtlasLoadTask(myHost.stage.renderer, url);
		myPreloadTask.filterMode = 2;
		myPreloadTask.onFinishCallback = onPreloadFinish;
		myPreloadTask.start();
	}
	
	private void scheduleNextSpawn () {
		long ms = 0;
		// The random value is taken as seconds from the 0 to 2400 range. For example, 90.5 becomes
		// a delay of 90500 ms.
		float secs = RandomUtil.randomValue(new Range(0, 2400));
		ms = (long)(secs * 1000f);
		mySpawnTimer.setDelay(ms);
		mySpawnTimer.start();
	}
	
	private ClassicCloudField getField () {
		return myHost.getField();
	}
}
