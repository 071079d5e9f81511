/*
 * Checks that the unlimited edition plays: once every tile the shown overlay draws is a ready tile
 * from the cache, clicking play must switch to another overlay. The US region then opens on the
 * last of its seven times. Clicking the label tagged 0 moves the seek bar to 0 and changes the
 * overlay, and playback moves on from there.
 */
package yo.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Test;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import yo.app.R;
import yo.radar.tile.coord.MapUrls;
import yo.radar.tile.repository.TileCacheImpl;
import yo.radar.tile.view.TimeLineSeekBar;

public class RadarPlaybackTest extends RadarTestSupport {
    @Test
    public void theUnlimitedEditionPlaysFromThePlayButton() throws Exception {
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.buy_button).getVisibility());
        View play = activity.findViewById(R.id.top_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        final TileOverlay before = shownOverlay();
        assertNotNull(before);
        // as a user would, play once the shown time's tiles are downloaded: every drawn tile is a ready one of the cache
        waitUntil(() -> {
            // An identity set, because a drawn tile must hold the very byte array of its cache
            // entry, not an equal copy.
            final Set<byte[]> ready = Collections.newSetFromMap(new IdentityHashMap<>());
            // removeMatching only serves to visit every entry: the predicate always returns false,
            // so nothing is removed, and the bytes of entries in state 2 are collected.
            TileCacheImpl.getInstance().removeMatching(data -> {
                if (data.state == 2) ready.add(data.bytes);
                return false;
            });
            for (Tile t : before.getDrawnTiles().values()) if (!ready.contains(t.data)) return false;
            // An empty drawn set would pass the loop above without checking anything, so at least
            // one drawn tile is required.
            return !before.getDrawnTiles().isEmpty();
        });
        play.performClick();
        playUntil(() -> shownOverlay() != before);
        assertNotSame(before, shownOverlay());

        // a US place on the NWS layer: seven frames, opening on the last, the now one, shown
        open(radarIntent("5128581", MapUrls.RadarRegion.UNITED_STATES, 0));
        SeekBar seekBar = ((TimeLineSeekBar) activity.findViewById(R.id.sb_current_time)).getSeekBar().getSeekBar();
        // Seven frames give indexes 0 to 6, so a max and a progress of 6 mean the last frame is
        // shown.
        assertEquals(6, seekBar.getMax());
        assertEquals(6, seekBar.getProgress());
        final TileOverlay now = shownOverlay();
        assertNotNull(now);
        // a tapped time label shows its time
        ViewGroup labels = activity.findViewById(R.id.time_line);
        for (int i = 0; i < labels.getChildCount(); i++) {
            // Only the label whose tag equals Integer 0 is clicked; labels with another tag or no
            // tag are skipped.
            if (Integer.valueOf(0).equals(labels.getChildAt(i).getTag())) labels.getChildAt(i).performClick();
        }
        assertEquals(0, seekBar.getProgress());
        final TileOverlay first = shownOverlay();
        assertNotSame(now, first);
        activity.findViewById(R.id.top_button).performClick();
        playUntil(() -> shownOverlay() != first);
        assertNotSame(first, shownOverlay());
    }
}
