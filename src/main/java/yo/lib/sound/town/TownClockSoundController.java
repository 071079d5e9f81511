/*
 * Strikes a clock sound as each full local hour begins, while the moment is live. A 1000 ms
 * DelayTimer calls tick, which compares the current hour number with the last one seen. A change
 * queues that hour's stroke count, and the strokes then play one per tick once two seconds have
 * passed since the previous one.
 */
package yo.lib.sound.town;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPool;
import rs.lib.util.DelayTimer;

import yo.lib.yogl.stage.model.YoStageModel;

/**
 * The town clock strikes each full hour of live time while it plays: one stroke per hour of the
 * twelve-hour dial, a stroke every two seconds.
 */
public class TownClockSoundController {
	public static final String SOUND_NAME = "yolib/clock_strike";
	private static final long HOUR_MS = 3600000L;

	private final YoStageModel myStageModel;
	private SoundPool myPool;
	private final DelayTimer myTimer = new DelayTimer(1000);
	private boolean myIsPlay = false;
	private long myLastHour = -1;
	private int myPendingStrokes = 0;
	private long myNextStrokeMs = 0;

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			tick();
		}
	};

	public TownClockSoundController(SoundManager soundManager, YoStageModel stageModel) {
		myStageModel = stageModel;
		if (soundManager != null) myPool = new SoundPool(soundManager);
		myTimer.onTick.addListener(onTick);
	}

	public void dispose() {
		myTimer.stop();
		myTimer.onTick.removeListener(onTick);
		if (myPool != null) {
			myPool.dispose();
			myPool = null;
		}
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		// Forgetting the last hour means the first tick after resuming only records the hour, so
		// switching on mid-hour never strikes at once.
		myLastHour = -1;
		myPendingStrokes = 0;
		myTimer.setRunning(value);
	}

	void tick() {
		if (!myStageModel.moment.isLive()) {
			// Leaving live time forgets the hour, so a jump back into live time records the hour
			// without striking.
			myLastHour = -1;
			return;
		}
		long time = myStageModel.moment.getCurrentLocalTime();
		long hour = time / HOUR_MS;
		if (myLastHour != -1 && hour != myLastHour) {
			// For example, hour index 15 gives 3 strokes, while 12 or 24 gives 0 and so 12
			// strokes.
			int dialHour = (int)(hour % 12);
			myPendingStrokes = dialHour == 0 ? 12 : dialHour;
			myNextStrokeMs = System.currentTimeMillis();
		}
		myLastHour = hour;
		// Pacing uses wall-clock time checked on each one-second tick, so strokes come about 2000
		// ms apart.
		if (myPendingStrokes > 0 && System.currentTimeMillis() >= myNextStrokeMs) {
			myPendingStrokes--;
			myNextStrokeMs = System.currentTimeMillis() + 2000;
			if (myPool != null) myPool.obtain(SOUND_NAME).play();
		}
	}
}
