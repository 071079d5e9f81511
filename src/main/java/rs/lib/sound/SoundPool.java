/*
 * Handles are plain records of play settings. Each play() waits through the manager's whenLoaded()
 * and records the started stream id, and setPlay(false) or dispose() stops every recorded id.
 * dispose() also detaches the manager, after which handles do nothing.
 */
package rs.lib.sound;

import java.util.ArrayList;

/**
 * A group of one-shot sounds of one part of the scene. Each sound is a Handle taken by name, set
 * up with volume, pan and loop count, then played. While the pool does not play, handles stay
 * silent and the sounds it started are stopped.
 */
public class SoundPool {
    private SoundManager myManager;
    private boolean myIsPlay = true;
    /**
     * Ids of the streams this pool started. The list is locked on itself because start callbacks
     * add to it while stopAll() iterates.
     */
    private final ArrayList<Integer> myStreams = new ArrayList<Integer>();

    /**
     * One sound to play: volume 0..1, pan -1 (left) to 1 (right), and the number of repeats
     * after the first play (-1 repeats forever).
     */
    public class Handle {
        public float volume = 1;
        public float pan = 0;
        public int loopCount = 0;
        private final String myName;

        Handle(String name) {
            myName = name;
        }

        public void play() {
            final SoundManager manager = myManager;
            if (manager == null || !myIsPlay) return;
            // The settings are read now, so changing the handle after play() affects only later
            // plays.
            final float v = volume;
            final float p = pan;
            final int loop = loopCount;
            manager.whenLoaded(myName, new Runnable() {
                @Override
                public void run() {
                    // Rechecked because the pool may have stopped or been disposed while the sound
                    // loaded.
                    if (myManager == null || !myIsPlay) return;
                    int streamId = manager.play(myName, v, p, loop, 1);
                    if (streamId == 0) return;
                    synchronized (myStreams) {
                        myStreams.add(streamId);
                    }
                }
            });
        }
    }

    public SoundPool(SoundManager manager) {
        myManager = manager;
    }

    public Handle obtain(String name) {
        return new Handle(name);
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        // Turning play back on does not restart the stopped sounds.
        if (!value) stopAll();
    }

    public void dispose() {
        stopAll();
        myManager = null;
    }

    private void stopAll() {
        SoundManager manager = myManager;
        synchronized (myStreams) {
            if (manager != null) {
                for (int streamId : myStreams) {
                    manager.stop(streamId);
                }
            }
            myStreams.clear();
        }
    }
}
