/*
 * Holds the state that ambient sound controllers share and switches their playback as one unit.
 * readStageModel copies the weather, sun, time of day, temperature, wind, rain and season from the
 * stage model into public fields. Controllers read those fields, which keep their values until the
 * next call. setPlay starts or stops the shared timer queue and every registered pool and player
 * together. add brings a late registrant into the current play state, and dispose releases the
 * queue and everything registered.
 */
package yo.lib.sound;

import java.util.ArrayList;

import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPlayer;
import rs.lib.sound.SoundPool;
import rs.lib.time.TimeUtils;
import rs.lib.time.TimerQueue;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.yogl.stage.model.YoStageModel;

/**
 * What the ambient sound controllers of a landscape share: the stage state they read (taken by
 * readStageModel), one timer queue for their scheduled sounds, and the pools and players they
 * register, which play only while the context plays.
 */
public class UniversalSoundContext {
	public SoundManager soundManager;
	public YoStageModel stageModel;
	public TimerQueue timerQueue = new TimerQueue();

	public MomentWeather weather;
	/**
	 * Sun elevation in degrees, NaN when unknown.
	 */
	public double sunElevation = Double.NaN;
	/**
	 * The sun is rising: it is morning, before local noon.
	 */
	public boolean isSunRising;
	/**
	 * Rain intensity ("light", "regular", "heavy", "unknown"), null when it doesn't rain. The
	 * string is interned, so it may be compared with ==.
	 */
	public String rainIntensity;
	public float tem = Float.NaN;
	public float windSpeed = Float.NaN;
	public String seasonId;

	private final ArrayList<SoundPool> myPools = new ArrayList<SoundPool>();
	private final ArrayList<SoundPlayer> myPlayers = new ArrayList<SoundPlayer>();
	private boolean myIsPlay = false;

	public UniversalSoundContext(SoundManager soundManager, YoStageModel stageModel) {
		this.soundManager = soundManager;
		this.stageModel = stageModel;
		// The queue starts stopped, matching myIsPlay being false; only setPlay(true) starts it.
		timerQueue.setRunning(false);
	}

	public void dispose() {
		timerQueue.dispose();
		for (SoundPool pool : myPools) pool.dispose();
		myPools.clear();
		for (SoundPlayer player : myPlayers) player.dispose();
		myPlayers.clear();
		// readStageModel must not be called after dispose, since it dereferences stageModel.
		stageModel = null;
	}

	public void add(SoundPool pool) {
		myPools.add(pool);
		// A pool added while playing starts at once; one added while stopped waits for
		// setPlay(true).
		pool.setPlay(myIsPlay);
	}

	public void add(SoundPlayer player) {
		myPlayers.add(player);
		player.setEnabled(myIsPlay);
	}

	public void setPlay(boolean value) {
		// A repeated value returns early, so the queue, pools and players are never toggled twice.
		if (myIsPlay == value) return;
		myIsPlay = value;
		timerQueue.setRunning(value);
		for (SoundPool pool : myPools) pool.setPlay(value);
		for (SoundPlayer player : myPlayers) player.setEnabled(value);
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void readStageModel() {
		weather = stageModel.getWeather();
		sunElevation = stageModel.momentModel.astro.sunMoonState.sunPoint.elevation;
		// The real hour of local time decides the flag: 11.5 gives true, 12.0 gives false.
		isSunRising = TimeUtils.getRealHour(stageModel.moment.getCurrentLocalTime()) < 12;
		tem = weather.temperature.getValue();
		windSpeed = weather.wind.speed.getValue();
		Precipitation precipitation = weather.sky.precipitation;
		// Cleared first so that rain stopping removes the previous intensity.
		rainIntensity = null;
		if (precipitation.isRain()) {
			// Interning makes == comparisons with string literals hold; rain without a stated
			// intensity becomes "unknown".
			rainIntensity = precipitation.intensity != null ? precipitation.intensity.intern() : "unknown";
		}
		seasonId = stageModel.getDay().getSeasonId();
	}

	public boolean isWinterOrNaked() {
		// A null seasonId gives false, because equals is called on the constants.
		return SeasonMap.SEASON_WINTER.equals(seasonId) || SeasonMap.SEASON_NAKED.equals(seasonId);
	}
}
