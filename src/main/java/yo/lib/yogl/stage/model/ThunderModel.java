/*
 * Runs lightning while the sky reports a thunderstorm and play is enabled. Each burst creates 1 to
 * 3 Thunderbolt objects with random start delay, flash power, flash duration and length; only the
 * first may carry a pooled thunder sound. The burst then arms a DelayTimer with a random 5000 to
 * 15000 delay scaled by Logger.minScale, and its tick starts the next burst. Bolt callbacks
 * recompute myPower as the strongest flashing bolt's power, notify the stage model when it changes
 * and re-dispatch each bolt event through the public signals.
 */
package yo.lib.yogl.stage.model;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPool;
import rs.lib.util.DelayTimer;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.TextUtil;

import yo.lib.yogl.stage.model.thunder.Thunderbolt;
import yo.lib.yogl.stage.model.thunder.ThunderboltEvent;

public final class ThunderModel {
	
	/**
	 * Fires startThunder between bursts; whether it runs also tells validatePlay if thunder is
	 * active.
	 */
	private DelayTimer myTimer;
	private Range myThunderDelayRange = new Range(5000, 15000);
	private Range myNBoltsRange = new Range(1, 3);
	private Range myBoltStartRange = new Range(200, 700);
	private Range myBoltLifetimeRange = new Range(100, 300);
	private Range myPowerRange = new Range(0.4f, 1f);
	/**
	 * Bolts of the current bursts, each removed by its finish callback.
	 */
	private ArrayList<Thunderbolt> myBolts;
	private boolean myIsPlay = true;
	
	private SoundPool mySoundPool;
	
	private float myPower = 0;
	
	private YoStageModel myModel;
	
	public Signal onStart;
	public Signal onFlashStart;
	public Signal onFlashEnd;
	public Signal onFinish;
	
	public ThunderModel (YoStageModel yogl) {
		myModel = yogl;
		myTimer = new DelayTimer(1000, 0);
		myTimer.onTick.addListener(onTick);
		myBolts = new ArrayList<Thunderbolt>();
		
		onStart = new Signal();
		onFlashStart = new Signal();
		onFlashEnd = new Signal();
		onFinish = new Signal();
	}
	
	public void dispose() {
		stopThunder();
		myTimer.onTick.removeListener(onTick);
		if (mySoundPool != null) {
			mySoundPool.dispose();
			mySoundPool = null;
		}
	}
	
	void onMomentModelChange (ObjectEvent e) {
		validatePlay();
	}
	
	public void setPlay (boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		validatePlay();
	}
	
	private void validatePlay () {
		boolean thunderstorm = myModel.momentModel.weather.sky.thunderstorm.have();
		boolean play = myIsPlay && thunderstorm;
		// Already in the wanted state: returning here keeps moment changes from restarting bursts.
		if (myTimer.isRunning() == play) return;

		if (play) {
			SoundManager sm = myModel.soundManager;
			// Without a sound manager the pool stays null and bolts play silently.
			if (sm != null && mySoundPool == null) {
				mySoundPool = new SoundPool(sm);
			}
			startThunder();
			
		} else {
			stopThunder();
		}
	}
	
	private void startThunder () {
		// When Logger.traceGl is set, no bolts are made and the timer is not armed.
		if (Logger.traceGl) return;
		if (mySoundPool != null) {
			mySoundPool.setPlay(true);
		}
		
		int nBolts = Math.round(RandomUtil.randomValue(myNBoltsRange));
		// One pan is shared per burst; each bolt jitters it by up to ±0.4, clamped to -1..1.
		float pan = RandomUtil.randomFloat(-1f, 1f);
		for (int i = 0; i < nBolts; i++) {
			long start = (long)Math.floor(RandomUtil.randomValue(myBoltStartRange) * Logger.minScale);
			float flashPower = RandomUtil.randomValue(myPowerRange);
			long flashDuration = (long)Math.floor(RandomUtil.randomValue(myBoltLifetimeRange) * Logger.minScale);
			// rnd1 drives length and volume in opposite directions: 1 maps to length 50 and volume
			// 1, 5 to length 200 and volume 0.1.
			float rnd1 = RandomUtil.randomFloat(1, 5);
			long len = (long)MathUtil.mapRange(rnd1, 1, 5, 50, 200);
			float volume = MathUtil.mapRange(rnd1, 1, 5, 1, 0.1f);
			Thunderbolt bolt = new Thunderbolt(flashPower, start, flashDuration, len);
			bolt.pan = Math.min(1, Math.max(-1, RandomUtil.randomFloat(-0.4f, 0.4f) + pan));
			
			// Only the first bolt of a burst gets a randomly numbered thunder sample.
			if (mySoundPool != null && i == 0) {
				String name = "yolib/thunder-"+TextUtil.twoDigits(RandomUtil.randomInt(1, 5));
				SoundPool.Handle voice = mySoundPool.obtain(name);
				voice.pan = pan;
				voice.volume = volume;
				bolt.sound = voice;
			}
			// Callbacks are set before start so flash and finish events route back to this model.
			bolt.onFlashStart = onThunderboltFlashStart;
			bolt.onFlashEnd = onThunderboltFlashEnd;
			bolt.onFinish = onThunderboltFinish;
			myBolts.add(bolt);
			
			// onStart is dispatched before the bolt starts.
			ThunderboltEvent e = new ThunderboltEvent("boltStart", bolt);
			onStart.dispatch(e);
			
			bolt.start();		
		}
		igniteThunderTimer();
	}
	
	private void stopThunder () {
		int n = myBolts.size();
		// Disposal runs over a copy so changes to myBolts during dispose cannot disturb the loop.
		ArrayList<Thunderbolt> thunderbolts = new ArrayList<Thunderbolt>(n);
		for (int i = 0; i < n; i++) {
			thunderbolts.add(myBolts.get(i));
		}
		for (int i = 0; i < thunderbolts.size(); i++) {
			Thunderbolt e = thunderbolts.get(i);
			e.dispose();
		}
		myBolts = new ArrayList<Thunderbolt>();
		myTimer.stop();
		if (mySoundPool != null) {
			mySoundPool.setPlay(false);
			mySoundPool.dispose();
			mySoundPool = null;
		}
		// With no bolts the power becomes 0, ending any flash and notifying the stage model if
		// power was nonzero.
		updateThunderboltPower();
	}
	
	private void igniteThunderTimer () {
		long delay = (long)Math.floor(RandomUtil.randomValue(myThunderDelayRange) * Logger.minScale);
		myTimer.setDelay(delay);
		myTimer.start();
	}
	
	private void updateThunderboltPower () {
		float res = computeThunderboltPower();
		if (myPower == res) return;
		myPower = res;
		// The stage model is notified only when the strongest flash power changes.
		myModel.onThunderChange();
	}
	
	private float computeThunderboltPower () {
		float l = 0;
		for (int i = 0; i < myBolts.size(); i++) {
			Thunderbolt thunderbolt = myBolts.get(i);
			// Only flashing bolts count; the result is the highest power, or 0 when none flash.
			if (thunderbolt.isFlash()) {
				if (thunderbolt.getPower() > l) {
					l = thunderbolt.getPower();
				}
			}
		}
		return l;
	}
	
	private Thunderbolt.Callback onThunderboltFlashStart = new Thunderbolt.Callback() {
		@Override
		public void run (Thunderbolt bolt) {
			updateThunderboltPower();
			ThunderboltEvent e = new ThunderboltEvent("boltFlashStart", bolt);
			onFlashStart.dispatch(e);
		}
	};
	
	private Thunderbolt.Callback onThunderboltFlashEnd = new Thunderbolt.Callback() {
		@Override
		public void run (Thunderbolt bolt) {
			updateThunderboltPower();
			ThunderboltEvent e = new ThunderboltEvent("boltFlashEnd", bolt);
			onFlashEnd.dispatch(e);
		}
	};
	
	private Thunderbolt.Callback onThunderboltFinish = new Thunderbolt.Callback() {
		@Override
		public void run (Thunderbolt bolt) {
			int i = myBolts.indexOf(bolt);
			// A bolt not in myBolts, for example one from a list replaced by stopThunder, is
			// logged and ignored.
			if (i == -1) {
				Logger.logSevere("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin="+bolt.getUin());
				return;
			}
			myBolts.remove(i);
			updateThunderboltPower();
			ThunderboltEvent e = new ThunderboltEvent("boltFinish", bolt);
			onFinish.dispatch(e);
		}
	};
	
	public boolean isFlash () {
		return myPower > 0;
	}
	
	public float findFlashCoverAlpha () {
		// Power 0.6 gives 0.3; above 0.8 an extra 0.2 is added, so power 1 gives 0.7.
		float res = getPower() * 0.5f;
		if (getPower() > 0.8f) {
			res += 0.2f;
			if (res > 1) res = 1;
		}
		return res;
	}
	
	/**
	 * Returns the live list, which bursts and finish callbacks modify.
	 */
	public ArrayList<Thunderbolt> getBolts () {
		return myBolts;
	}
	
	public float getPower () {
		return myPower;
	}

    private EventListener onTick = new EventListener() {
		@Override
		public void onEvent (Event event) {
			// Each tick starts a new burst, which rearms the timer with a fresh random delay.
			startThunder();
		}
	};
}
