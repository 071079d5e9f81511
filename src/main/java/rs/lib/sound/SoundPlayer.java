/*
 * The player registers with the manager on construction and keeps one stream id. setPlay() and
 * setEnabled() run update(), which pauses, resumes or restarts that stream, while setVolume() and
 * setPan() push new gains to it at once. A start waits for the sound's load through whenLoaded(),
 * and dispose() stops the stream and detaches, after which every call does nothing.
 */
package rs.lib.sound;

/**
 * One continuous sound, such as an engine or an ambient loop, whose volume and pan follow its
 * source. It sounds while it is both enabled and playing; playMode 1 loops it.
 */
public class SoundPlayer {
    public int playMode = 0;
    /**
     * Passed to play() as the stream priority.
     */
    public int channel = 0;
    private SoundManager myManager;
    private final String myName;
    private boolean myIsPlay = false;
    private boolean myIsEnabled = true;
    private float myVolume = 1;
    private float myPan = 0;
    private int myStreamId = 0;
    /**
     * Set while a start waits for the load, so repeated updates queue only one start.
     */
    private boolean myIsStarting = false;

    public SoundPlayer(SoundManager manager, String name) {
        myManager = manager;
        myName = name;
        manager.addPlayer(this);
    }

    public void dispose() {
        SoundManager manager = myManager;
        if (manager == null) return;
        manager.stop(myStreamId);
        myStreamId = 0;
        manager.removePlayer(this);
        myManager = null;
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        update();
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setEnabled(boolean value) {
        if (myIsEnabled == value) return;
        myIsEnabled = value;
        update();
    }

    public void setLoop(boolean value) {
        // Takes effect at the next start; a running stream keeps its loop setting.
        playMode = value ? 1 : 0;
    }

    public void setVolume(float value) {
        myVolume = value;
        applyVolume();
    }

    public float getVolume() {
        return myVolume;
    }

    public void setPan(float value) {
        myPan = value;
        applyVolume();
    }

    void applyVolume() {
        SoundManager manager = myManager;
        if (manager != null) manager.setStreamVolume(myStreamId, myVolume, myPan);
    }

    /**
     * A started loop is paused and resumed rather than restarted.
     */
    private void update() {
        final SoundManager manager = myManager;
        if (manager == null) return;
        boolean sound = myIsPlay && myIsEnabled;
        if (!sound) {
            manager.pause(myStreamId);
            return;
        }
        if (myStreamId != 0) {
            if (playMode == 1) {
                manager.resume(myStreamId);
                return;
            }
            // A one-shot stream is not resumed but replayed from the beginning.
            manager.stop(myStreamId);
            myStreamId = 0;
        }
        if (myIsStarting) return;
        myIsStarting = true;
        manager.whenLoaded(myName, new Runnable() {
            @Override
            public void run() {
                myIsStarting = false;
                // The state may have changed during the load, and a stream that already exists is
                // not started a second time.
                if (myManager == null || !myIsPlay || !myIsEnabled || myStreamId != 0) return;
                myStreamId = manager.play(myName, myVolume, myPan, playMode == 1 ? -1 : 0, channel);
            }
        });
    }
}
