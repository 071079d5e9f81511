/*
 * Names resolve through load() to an Android sound id, recorded in mySoundIds and myPaths.
 * whenLoaded() queues callbacks per id until the pool's load-complete listener calls onLoaded(),
 * which marks the id loaded and runs them. SoundPlayer and SoundPool sit on top: they ask
 * whenLoaded() first, only then call play(), and afterwards steer the stream id through
 * setStreamVolume(), pause(), resume() and stop(). All pool access happens under the manager's
 * monitor, and dispose() nulls the pool so every later call returns early.
 */
package rs.lib.sound;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.Logger;

/**
 * Plays the app's sounds through one Android SoundPool. Sounds are named by their path under the
 * asset folder, without the ".ogg" extension or with it; each is copied once into the cache
 * folder and loaded from there. A sound missing from the assets is replaced by a short silent
 * clip. Sounds load asynchronously: work that needs a sound waits for its load to complete.
 * The master volume scales every sound.
 */
public class SoundManager {
    /**
     * Passed to the Android pool as its limit of streams playing at once; beyond it the pool stops
     * a lower-priority stream.
     */
    private static final int MAX_STREAMS = 12;
    private final Context myContext;
    private final String myAssetFolder;
    private android.media.SoundPool myAndroidPool;
    /**
     * Name to sound id. Several names can share one id when they resolve to the same file, for
     * example every missing sound mapped to the silence clip.
     */
    private final HashMap<String, Integer> mySoundIds = new HashMap<String, Integer>();
    /**
     * Sound id to the cache file it was loaded from; load() scans it to reuse the id of a file
     * already loaded.
     */
    private final HashMap<Integer, String> myPaths = new HashMap<Integer, String>();
    /**
     * Callbacks waiting per sound id. An entry exists only until its load completes or dispose()
     * clears it.
     */
    private final HashMap<Integer, ArrayList<Runnable>> myPending = new HashMap<Integer, ArrayList<Runnable>>();
    /**
     * Ids whose load reported success; a failed id is never added.
     */
    private final ArrayList<Integer> myLoaded = new ArrayList<Integer>();
    /**
     * Players registered by their constructors, so a master volume change reaches their running
     * streams.
     */
    private final ArrayList<SoundPlayer> myPlayers = new ArrayList<SoundPlayer>();
    private float myVolume = 1;
    private SoundPool myDefaultPool;

    public SoundManager(Context context, String assetFolder) {
        myContext = context;
        myAssetFolder = assetFolder;
        myAndroidPool = new android.media.SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        myAndroidPool.setOnLoadCompleteListener(new android.media.SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(android.media.SoundPool pool, int soundId, int status) {
                // Android reports status 0 for a successful load; any other value counts as a
                // failure.
                onLoaded(soundId, status == 0);
            }
        });
    }

    /**
     * The order matters: the default pool stops its streams while the Android pool still exists.
     * Afterwards pending callbacks and players are dropped, and the Android pool is released,
     * which turns every later call into a no-op.
     */
    public synchronized void dispose() {
        if (myDefaultPool != null) {
            myDefaultPool.dispose();
            myDefaultPool = null;
        }
        myPending.clear();
        myPlayers.clear();
        if (myAndroidPool != null) {
            myAndroidPool.release();
            myAndroidPool = null;
        }
    }

    public float getVolume() {
        return myVolume;
    }

    /**
     * Sets the master volume, 0..1; looping players follow at once.
     */
    public void setVolume(float value) {
        // Clamped, so 1.5 becomes 1 and -0.2 becomes 0.
        myVolume = Math.min(1, Math.max(0, value));
        ArrayList<SoundPlayer> players;
        synchronized (this) {
            // A copy is iterated outside the lock, so a player added or removed meanwhile cannot
            // disturb the loop, and applyVolume() runs without holding this monitor.
            players = new ArrayList<SoundPlayer>(myPlayers);
        }
        for (SoundPlayer player : players) {
            player.applyVolume();
        }
    }

    /**
     * The pool for one-shot sounds that belong to no part of the scene.
     */
    public synchronized SoundPool getSoundPool() {
        // Created on first request and kept until dispose().
        if (myDefaultPool == null) myDefaultPool = new SoundPool(this);
        return myDefaultPool;
    }

    synchronized void addPlayer(SoundPlayer player) {
        myPlayers.add(player);
    }

    synchronized void removePlayer(SoundPlayer player) {
        myPlayers.remove(player);
    }

    /**
     * Runs r once the sound is loaded, at once when it already is. Nothing runs after dispose.
     */
    void whenLoaded(String name, Runnable r) {
        int soundId;
        synchronized (this) {
            if (myAndroidPool == null) return;
            // On the first use of a name, load() starts the load; a later call for the same name
            // returns the stored id at once.
            soundId = load(name);
            // 0 means neither the asset nor the silence clip could be provided, so the callback is
            // dropped.
            if (soundId == 0) return;
            // The check and the queueing happen under the lock, so onLoaded(), which takes the
            // same lock, cannot complete the id between the check and the add.
            if (!myLoaded.contains(soundId)) {
                ArrayList<Runnable> list = myPending.get(soundId);
                if (list == null) {
                    list = new ArrayList<Runnable>();
                    myPending.put(soundId, list);
                }
                list.add(r);
                return;
            }
        }
        // Runs after the lock is released; the callback usually calls play(), which locks again.
        r.run();
    }

    /**
     * Removes the queue first, so each callback runs at most once. On failure the queued callbacks
     * are discarded and the id is not marked loaded.
     */
    private void onLoaded(int soundId, boolean success) {
        ArrayList<Runnable> list;
        synchronized (this) {
            list = myPending.remove(soundId);
            if (!success) {
                Logger.logSevere("SoundManager, sound load failed, path=" + myPaths.get(soundId));
                return;
            }
            myLoaded.add(soundId);
        }
        // Callbacks run outside the lock, in the order they were queued.
        if (list == null) return;
        for (Runnable r : list) {
            r.run();
        }
    }

    /**
     * Starts a loaded sound and returns its stream, 0 when it could not start. The volume, 0..1
     * before the master volume, is split over the channels by pan, -1 (left) to 1 (right).
     */
    synchronized int play(String name, float volume, float pan, int loop, int priority) {
        if (myAndroidPool == null) return 0;
        // Only names already passed through load() have an id; an unknown name returns 0 without
        // starting anything.
        Integer soundId = mySoundIds.get(name);
        if (soundId == null) return 0;
        // Android treats a loop of -1 as endless and 0 as a single play; the last argument is the
        // normal playback rate.
        return myAndroidPool.play(soundId, left(volume, pan), right(volume, pan), priority, loop, 1);
    }

    synchronized void setStreamVolume(int streamId, float volume, float pan) {
        // Stream 0 is the no-stream value that callers hold before a start or after a failed play,
        // so it is ignored here and in stop(), pause() and resume().
        if (myAndroidPool == null || streamId == 0) return;
        myAndroidPool.setVolume(streamId, left(volume, pan), right(volume, pan));
    }

    synchronized void stop(int streamId) {
        if (myAndroidPool == null || streamId == 0) return;
        myAndroidPool.stop(streamId);
    }

    synchronized void pause(int streamId) {
        if (myAndroidPool == null || streamId == 0) return;
        myAndroidPool.pause(streamId);
    }

    synchronized void resume(int streamId) {
        if (myAndroidPool == null || streamId == 0) return;
        myAndroidPool.resume(streamId);
    }

    /**
     * Channel gain is the clamped volume times the master volume, cut on the left as pan moves
     * right. Example: volume 1, master 0.5 and pan 0.5 give left 0.5 * 0.5 = 0.25 and right 0.5 *
     * min(1, 1.5) = 0.5. Pan 0 leaves both channels at the full value.
     */
    private float left(float volume, float pan) {
        float v = Math.min(1, Math.max(0, volume)) * myVolume;
        return v * Math.min(1, 1 - Math.max(-1, Math.min(1, pan)));
    }

    /**
     * Mirror of left(): pan -1 gives 0 on the right, and any pan of 0 or more gives the full
     * value.
     */
    private float right(float volume, float pan) {
        float v = Math.min(1, Math.max(0, volume)) * myVolume;
        return v * Math.min(1, 1 + Math.max(-1, Math.min(1, pan)));
    }

    /**
     * The file a sound is loaded from.
     */
    String getPath(String name) {
        // Null for a name never loaded. The path can be the silence clip when the asset was
        // missing.
        Integer soundId = mySoundIds.get(name);
        return soundId == null ? null : myPaths.get(soundId);
    }

    private int load(String name) {
        Integer soundId = mySoundIds.get(name);
        if (soundId != null) return soundId;
        // A ".ogg" extension is added only when the last path segment has no dot. So "ui/click"
        // becomes "ui/click.ogg", "ui/click.wav" stays as it is, and "a.b/click" still gets ".ogg"
        // because the search starts after the last slash.
        String fileName = name.indexOf('.', name.lastIndexOf('/') + 1) == -1 ? name + ".ogg" : name;
        String path = copyAsset(myAssetFolder + "/" + fileName);
        if (path == null) path = silencePath();
        // Returns 0 when even the silence clip could not be written.
        if (path == null) return 0;
        int id = 0;
        // Reuses the id of a file already loaded, so "click" and "click.ogg" share one load.
        for (Integer known : myPaths.keySet()) {
            if (path.equals(myPaths.get(known))) id = known;
        }
        if (id == 0) {
            // Starts an asynchronous load; its completion arrives through onLoaded() with this id.
            id = myAndroidPool.load(path, 1);
            myPaths.put(id, path);
        }
        mySoundIds.put(name, id);
        return id;
    }

    private String copyAsset(String assetPath) {
        // The cache copy mirrors the asset path, so a copy left from an earlier run is reused
        // without reading the asset.
        File file = new File(myContext.getCacheDir(), assetPath);
        if (file.exists()) return file.getPath();
        AssetManager assets = myContext.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assets.open(assetPath);
            // Runs only after the asset has opened, so a missing asset leaves no empty folders
            // behind.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getPath();
        } catch (IOException e) {
            // A partly written copy is removed; otherwise file.exists() would make the next call
            // return it.
            file.delete();
            return null;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * A tenth of a second of silence, 8 kHz mono 8-bit PCM in a WAV file.
     */
    private String silencePath() {
        File file = new File(myContext.getCacheDir(), myAssetFolder + "/silence.wav");
        if (file.exists()) return file.getPath();
        // 800 samples at 8000 samples per second give 0.1 s, one byte per sample, after a 44-byte
        // header.
        int samples = 800;
        byte[] wav = new byte[44 + samples];
        putAscii(wav, 0, "RIFF");
        // The RIFF size counts everything after this field: 36 header bytes plus the data, here
        // 836.
        putInt(wav, 4, 36 + samples);
        putAscii(wav, 8, "WAVEfmt ");
        putInt(wav, 16, 16);
        wav[20] = 1;
        wav[22] = 1;
        putInt(wav, 24, 8000);
        putInt(wav, 28, 8000);
        wav[32] = 1;
        wav[34] = 8;
        putAscii(wav, 36, "data");
        putInt(wav, 40, samples);
        for (int i = 44; i < wav.length; i++) {
            // 8-bit WAV samples are unsigned, with 0x80 as the zero level, so this data is
            // silence.
            wav[i] = (byte) 0x80;
        }
        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(wav);
            return file.getPath();
        } catch (IOException e) {
            Logger.logSevere("SoundManager, silence file not written, " + e);
            return null;
        } finally {
            close(out);
        }
    }

    private static void putAscii(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[offset + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian, as WAV requires: 8000 (0x1F40) is written as 0x40, 0x1F, 0x00, 0x00.
     */
    private static void putInt(byte[] b, int offset, int v) {
        b[offset] = (byte) v;
        b[offset + 1] = (byte) (v >> 8);
        b[offset + 2] = (byte) (v >> 16);
        b[offset + 3] = (byte) (v >> 24);
    }

    /**
     * Errors on close are ignored, so the caller's result stands.
     */
    private static void close(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
        }
    }
}
