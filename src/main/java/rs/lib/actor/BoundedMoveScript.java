/*
 * Moves an actor horizontally at its xSpeed and finishes when it passes a bound set from a screen
 * range widened by half the actor's width. With a sound player attached, each step sets the pan
 * from the screen x and fades the volume near the range ends. The sound player plays while the
 * script plays and is released when the script finishes.
 */
package rs.lib.actor;

import rs.lib.Scaler;
import rs.lib.sound.SoundPlayer;

public class BoundedMoveScript extends ActorScript {
    public SoundPlayer soundPlayer;
    public float rangeStart = 0;
    public float rangeEnd = 100;
    public float pivot = Float.NaN;
    public float fadeDistance = 0;
    public float strength = 1;

    private float minX = 0;
    private float maxX = 0;

    public BoundedMoveScript(Actor actor) {
        super(actor);
    }

    /**
     * Bounds are computed once at start, so later changes to the actor's width, z or range have no
     * effect until the next start.
     */
    @Override
    protected void doStart() {
        Scaler projector = myActor.getProjector();
        // The range is widened by half the width, so the actor's centre can move until the actor
        // is fully past the edge.
        minX = rangeStart - myActor.getWidth()/2;
        maxX = rangeEnd + myActor.getWidth()/2;
        if (projector != null) {
            minX = projector.unscaleX(minX, myActor.getZ());
            maxX = projector.unscaleX(maxX, myActor.getZ());
        }

        if (soundPlayer != null) {
            soundPlayer.setPlay(myIsPlay);
            soundPlayer.setEnabled(true);
        }
    }

    @Override
    protected void doFinish() {
        if (soundPlayer != null) {
            soundPlayer.setEnabled(false);
            soundPlayer.setPlay(false);
            soundPlayer = null;
        }
    }

    @Override
    protected void doPlay(boolean value) {
        super.doPlay(value);
        if (soundPlayer != null) {
            soundPlayer.setPlay(value);
        }
    }

    @Override
    protected void doTick(float timeProgress) {
        float vx = myActor.xSpeed;
        // Speed is per 1000 time units. Example: xSpeed 200 and timeProgress 16 give dx 3.2.
        float dx = timeProgress*vx/1000;
        float nx = myActor.getX()+dx;
        // A dx of 0 takes the else branch and is checked only against minX.
        if (dx > 0) {
            if (nx > maxX) {
                myActor.setX(maxX);
                finish();
                return;
            }
        } else {
            if (nx < minX) {
                myActor.setX(minX);
                finish();
                return;
            }
        }
        // Subclasses get onUpdate() after each step that stays within the bounds.
        myActor.setX(nx);
        onUpdate();

        if (soundPlayer != null) {
            updateSound();
        }
    }

    /**
     * s is the distance from rangeStart, or the distance to rangeEnd once past the fade zone. The
     * volume ramps linearly inside fadeDistance and is then scaled by strength. Example:
     * fadeDistance 100 at 50 px from the start gives 0.5 × strength.
     */
    protected void updateSound() {
        float s = myActor.getScreenX() - rangeStart;
        if (s > fadeDistance) {
            s = rangeEnd - myActor.getScreenX();
        }
        float a = s < fadeDistance ? s/fadeDistance : 1;
        float position = 0;
        if (!Float.isNaN(pivot)) {
            // Maps screen x from 0 to pivot onto a pan of -1 to 1. Example: pivot 800 and x 200
            // give -0.5. With a NaN pivot the pan stays centred.
            position  = getActor().getScreenX()/pivot*2f-1f;
        }

        a *= strength;
        soundPlayer.setPan(position);
        soundPlayer.setVolume(a);
    }

    /**
     * Hook for subclasses, called after each position update within the bounds.
     */
    protected void onUpdate() {

    }
}
