/*
 * Checks that a tap on a failed tile reaches TileTouchInterceptor through MapTouchInterceptView
 * and names the right tile. The test builds the layout by hand, hosts a SupportMapFragment in it
 * and waits for the map. It then centres the camera on one tile at ZOOM and plugs in an
 * interceptor whose resolver marks every tile as failed. A down/up pair is dispatched from the
 * window's decor view at the tile's middle. It passes the bar's offset, the intercept view and the
 * map view before the listener records the tile, which the assertions compare with the tile the
 * camera was set to.
 */
package yo.radar.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rs.lib.RsTestSupport;
import yo.radar.tile.coord.TileCoord;
import yo.radar.tile.coord.TileMath;
import yo.radar.tile.view.MapTouchInterceptView;

/**
 * A tap on a tile's reload button, on the map inside MapTouchInterceptView as activity_map lays it out,
 * here below a 200 px bar.
 */
@RunWith(RobolectricTestRunner.class)
public class TileTouchInterceptorTest {
    /**
     * One zoom serves the tile bounds, the camera and the resolver's findTile; if they differed,
     * the tapped point would resolve to another tile than 34,21.
     */
    private static final int ZOOM = 6;
    /**
     * Set by the getMapAsync callback, hence a field: a lambda cannot assign a local.
     */
    private GoogleMap map;

    @Test
    public void aTapOnAnErrorTileBelowABarReportsThatTile() throws Exception {
        // setup() takes the activity through create, start and resume, so it has a window whose
        // decor view can dispatch the touches later.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The 200 px bar pushes the intercept view down, so window and map coordinates differ by
        // at least 200 in y; the tap only lands right if that offset is added.
        root.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        MapTouchInterceptView interceptView = new MapTouchInterceptView(activity, null);
        FrameLayout mapContainer = new FrameLayout(activity);
        // A generated id lets the fragment transaction place the map fragment in this container.
        mapContainer.setId(View.generateViewId());
        interceptView.addView(mapContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(interceptView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        final SupportMapFragment fragment = new SupportMapFragment();
        // commitNow attaches the fragment at once, so getView and getMapAsync below work on an
        // attached fragment.
        activity.getSupportFragmentManager().beginTransaction().add(mapContainer.getId(), fragment).commitNow();
        fragment.getMapAsync(m -> map = m);
        // Both conditions are needed: the map object for the camera and projection, and a laid-out
        // view, since an unmeasured map has no size to project points into.
        RsTestSupport.waitFor(() -> map != null && fragment.getView().getHeight() > 0);
        // the real map view takes the gestures, so the rest of each one passes MapTouchInterceptView too
        fragment.getView().setClickable(true);
        // the camera on the middle of tile 34,21 (Berlin)
        TileMath.TileBounds b = TileMath.boundsOf(34, 21, ZOOM);
        // Averaging the edges gives a point inside the tile, away from its borders, so a tap there
        // cannot resolve to a neighbour.
        LatLng middle = new LatLng((b.north + b.south) / 2, (b.west + b.east) / 2);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(middle).zoom(ZOOM).build()));

        // every tile failed (state 3), so each shows the reload button
        TileTouchInterceptor interceptor = new TileTouchInterceptor(map, new TileTouchInterceptor.TileResolver() {
            @Override
            public StatefulTileKey resolveTile(LatLng location, TimeMoment moment, VisibleRegion region) {
                TileCoord tile = TileMath.findTile(location, region, ZOOM);
                // findTile gives null for a point outside any tile, and the resolver passes that
                // on; otherwise the key gets state 3 with the given moment and the EU radar
                // source.
                return tile == null ? null : new StatefulTileKey(new TileKey(tile, moment, RadarSource.FORECA_EU_RADAR), 3);
            }
        });
        interceptor.setMoment(new TimeMoment(0L));
        // A one-element array, since the listener lambda cannot assign a local; it stays null if
        // no tile is reported.
        final StatefulTileKey[] touched = new StatefulTileKey[1];
        interceptor.setTouchListener(tile -> touched[0] = tile);
        interceptView.setMapTouchInterceptionListener(interceptor);

        // the user taps the middle of the tile
        Point inMap = map.getProjection().toScreenLocation(middle);
        // getLocationInWindow gives the intercept view's top-left in window pixels; the map fills
        // it from that corner, so adding the map-local point gives a window point. E.g. with the
        // intercept view at (0, 200) and the middle at (360, 300) in the map, the event goes to
        // (360, 500).
        int[] mapInWindow = new int[2];
        interceptView.getLocationInWindow(mapInWindow);
        float x = mapInWindow[0] + inMap.x;
        float y = mapInWindow[1] + inMap.y;
        long down = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        // Dispatched from the decor view, not the intercept view, so the event crosses the whole
        // hierarchy and its coordinates are mapped into each child as on a device.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Same down time and point, event time 50 ms later: a short tap with no movement.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));

        // Non-null means the listener was called at all; the next two lines check it was the
        // tapped tile.
        assertNotNull(touched[0]);
        assertEquals(34, touched[0].getX());
        assertEquals(21, touched[0].getY());
    }
}
