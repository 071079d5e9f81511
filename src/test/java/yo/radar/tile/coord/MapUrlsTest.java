/*
 * Checks that MapUrls, switched to the EU region, ends a tile URL with the URL-encoded time of
 * epoch moment 0.
 */
package yo.radar.tile.coord;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapUrlsTest {
    @Test
    public void aEuropeanRegionBuildsTheWmsUrlWithItsTime() {
        MapUrls.setRegion(MapUrls.RadarRegion.EU);
        String url = MapUrls.buildUrl(34, 21, 6, 0L, 600000L);
        assertTrue(url, url.endsWith("&TIME=1970-01-01T00%3A00Z"));
    }
}
