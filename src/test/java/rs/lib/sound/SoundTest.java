/*
 * Checks that named sounds play through the Android SoundPool only once loaded, with the manager's
 * volume multiplied in and pan applied per channel. It also checks that a pool set not to play
 * stays silent. Last, a looping SoundPlayer plays at once with the Android loop count.
 */
package rs.lib.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    @Test
    public void soundsPlayByNameOnceLoadedWithVolumeAndPan() {
        SoundManager manager = new SoundManager(RuntimeEnvironment.getApplication(), "sound");
        manager.setVolume(0.5f);
        SoundPool pool = new SoundPool(manager);
        // The handle plays by name; its volume and pan are set before play.
        SoundPool.Handle snort = pool.obtain("yolib/horse_snort-01");
        snort.volume = 0.8f;
        snort.pan = -0.5f;
        snort.play();

        // there is no such asset: a silent clip stands in, and nothing plays before it is loaded
        String path = manager.getPath("yolib/horse_snort-01");
        // The Android pool is a private field, read by reflection to reach its Robolectric shadow.
        android.media.SoundPool androidPool = ReflectionHelpers.getField(manager, "myAndroidPool");
        ShadowSoundPool android = shadowOf(androidPool);
        assertFalse(android.wasPathPlayed(path));
        // Marking the path loaded lets the pending play go through.
        android.notifyPathLoaded(path, true);
        List<ShadowSoundPool.Playback> played = android.getPathPlaybacks(path);
        assertEquals(1, played.size());
        // 0.5 manager volume times 0.8 gives 0.4; a pan of -0.5 leaves the left at 0.4 and halves
        // the right to 0.2.
        assertEquals(0.4f, played.get(0).leftVolume, 1e-6);
        assertEquals(0.2f, played.get(0).rightVolume, 1e-6);

        // a pool that does not play stays silent
        pool.setPlay(false);
        pool.obtain("yolib/horse_snort-01").play();
        // Still one playback.
        assertEquals(1, android.getPathPlaybacks(path).size());

        // This name resolves to the same path as the snort, so its playback lands in the same
        // list. It plays at once because that path is already loaded.
        SoundPlayer loop = new SoundPlayer(manager, "yolib/crickets_loop_1");
        loop.setLoop(true);
        loop.setPan(1);
        loop.setPlay(true);
        played = android.getPathPlaybacks(path);
        assertEquals(2, played.size());
        // -1 is SoundPool's loop-forever count.
        assertEquals(-1, played.get(1).loop);
        // Pan 1 silences the left channel; the right gets the manager's 0.5.
        assertEquals(0, played.get(1).leftVolume, 1e-6);
        assertEquals(0.5f, played.get(1).rightVolume, 1e-6);
    }
}
