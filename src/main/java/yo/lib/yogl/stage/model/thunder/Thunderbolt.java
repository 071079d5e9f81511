/*
 * Runs one lightning strike as a timed sequence on a single DelayTimer. After the start delay it
 * enters the flash state and fires onFlashStart. After the flash delay it fires onFlashEnd, and
 * after the sound delay it plays the sound and finishes. The shared onTick listener advances
 * myState on each tick and restarts the timer with the next delay, while finish() stops the timer,
 * detaches the listener and fires onFinish once. Nothing happens until start() is called, and
 * dispose() ends the strike early but still closes an open flash.
 */
package yo.lib.yogl.stage.model.thunder;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.SoundPool;
import rs.lib.util.DelayTimer;

public class Thunderbolt {
    public abstract static class Callback{
        public abstract void run(Thunderbolt thunderbolt);
    }

    private static final int STATE_START = 0;
    private static final int STATE_FLASH = 2;
    private static final int STATE_SOUND_DELAY = 3;
    private static final int STATE_SOUND = 4;
    /**
     * Counter shared by all bolts; each constructor takes the next value as that bolt's id string,
     * so the first bolt gets "1".
     */
    private static long ourUinCounter = 1;

    public SoundPool.Handle sound;
    public Callback onFlashStart;
    public Callback onFlashEnd;
    public Callback onFinish;

    private EventListener onTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if(myState == STATE_START){
                myState = STATE_FLASH;
                if(onFlashStart != null) onFlashStart.run(Thunderbolt.this);
                // The timer is cancelled and restarted so the next tick is timed by the flash
                // delay rather than the spent start delay.
                myTimer.setDelay(myFlashDelay);
                myTimer.cancel();
                myTimer.start();
            }
            else
            if(myState == STATE_FLASH){
                myState = STATE_SOUND_DELAY;
                if(onFlashEnd != null) onFlashEnd.run(Thunderbolt.this);
                // With no sound there is nothing to wait for, so the bolt finishes right after the
                // flash ends.
                if(sound == null) {
                    finish();
                    return;
                }
                myTimer.setDelay(mySoundDelay);
                myTimer.cancel();
                myTimer.start();
            }
            else if(myState == STATE_SOUND_DELAY){
                myState = STATE_SOUND;
                if(sound != null) sound.play();
                finish();
            }
        }
    };

    private int myState = STATE_START;
    private boolean myIsFinished = false;
    private DelayTimer myTimer;

    public float pan = 0;
    private float myPower;
    private long myStartDelay;
    private long myFlashDelay;
    private long mySoundDelay;

    private String myUin;

    public Thunderbolt(float power, long startDelay, long flashDelay, long soundDelay) {
        myPower = power;
        myStartDelay = startDelay;
        myFlashDelay = flashDelay;
        mySoundDelay = soundDelay;
        myUin = "" + ourUinCounter++;
        // The timer starts out with the start delay; the later states swap in the flash and sound
        // delays.
        myTimer = new DelayTimer(startDelay, 1);
    }

    public void dispose() {
        finish();
    }

    public void start() {
        myState = STATE_START;
        myIsFinished = false;
        myTimer.onTick.addListener(onTick);
        myTimer.start();
    }

    private void finish() {
        // This guard stops a dispose() after a natural finish, or a second dispose(), from firing
        // the callbacks again.
        if(myIsFinished) return;
        myIsFinished = true;
        myTimer.stop();
        myTimer.onTick.removeListener(onTick);
        // When the bolt is ended mid-flash through dispose(), onFlashEnd is sent here so listeners
        // never see a flash without its end.
        if(myState == STATE_FLASH && onFlashEnd != null){
            onFlashEnd.run(this);
        }
        if(onFinish != null){
            onFinish.run(this);
        }
    }

    public float getPower() {
        return myPower;
    }

    public String getUin() {
        return myUin;
    }

    public boolean isFlash() {
        return myState == STATE_FLASH;
    }

}
