/*
 * Plays random rooster or goat sounds while the sun is above the horizon, with gaps that shrink as
 * the sun rises. updateSunElevation turns the context's sun elevation into a factor. When the
 * factor changes, any pending timer is taken off the context's timer queue and, if the sun is up,
 * a new chain of timers starts. Each timer that fires plays one sound and schedules the next.
 */
package yo.lib.yogl.scenery;

import rs.lib.sound.SoundPool;
import rs.lib.time.TimerEvent;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.TextUtil;

import yo.lib.sound.MultiSoundController;
import yo.lib.sound.UniversalSoundContext;

public class AnimalSoundController extends MultiSoundController {
    private TimerEvent soundTimer;
    private float sunFactor = Float.NaN;

    public AnimalSoundController(UniversalSoundContext c) {
        super(c);
    }

    public void updateSunElevation() {
        double sunElevation = this.mySoundContext.sunElevation;
        float sunFactor;
        if (!Double.isNaN(sunElevation) && sunElevation > 0.0D) {
            // Elevation 0 to 8 maps onto 10 to 1, then ×100, so the factor is 1000 at the horizon
            // and 100 at elevation 8.
            sunFactor = 100.0F * MathUtil.map((float) sunElevation, 0.0F, 8.0F, 10.0F, 1.0F);
        } else {
            sunFactor = Float.NaN;
        }

        // NaN never equals NaN, so while the sun is down every call reruns this block; it only
        // removes the timer and never schedules.
        if (this.sunFactor != sunFactor) {
            this.sunFactor = sunFactor;
            if (this.soundTimer != null) {
                this.mySoundContext.timerQueue.remove(this.soundTimer);
            }

            if (!Float.isNaN(sunFactor)) {
                this.scheduleSound();
            }

        }
    }

    private void scheduleSound() {
        // The delay is random between 0 and factor × 2000; for example, a factor of 100 gives up
        // to 200000.
        long delay = (long) (this.sunFactor * 1000.0F * Math.random() * 2.0D);
        String name = "";
        float r = (float) Math.random();
        // A rooster plays 90% of the time, with a two-digit index from randomInt(1, 3); the goat
        // plays otherwise, since Math.random is always below 1.
        if (r < 0.9) {
            name = "rooster-" + TextUtil.twoDigits(RandomUtil.randomInt(1, 3));
        } else if (r < 1.0F) {
            name = "goat";
        }

        final String soundName = "yolib/" + name;
        this.soundTimer = new TimerEvent(delay) {
            @Override
            public void run(boolean isCancelled) {
                // Cleared whether or not the timer was cancelled, so the next elevation change has
                // nothing stale to remove.
                AnimalSoundController.this.soundTimer = null;
                if (!isCancelled) {
                    float pan = RandomUtil.randomFloat(-1.0F, 1.0F);
                    // Ranges from 0.05 to 0.15, and after ×4 gives a volume from 0.2 to 0.6.
                    float rate = (float) (Math.random() * 0.1D + 0.05D);
                    rate *= 4.0F;
                    SoundPool.Handle track = AnimalSoundController.this.myPool.obtain(soundName);
                    track.loopCount = 0;
                    track.pan = pan;
                    track.volume = rate;
                    track.play();
                    AnimalSoundController.this.scheduleSound();
                }
            }
        };
        this.mySoundContext.timerQueue.add(this.soundTimer);
    }
}
