/*
 * Captures touches on the map that land on a marked tile and reports a tap to a listener.
 * onInterceptTouch converts the touch point to a map position and asks the TileResolver for the
 * tile at the current moment. The touch is claimed only for a tile in state 3 whose padded screen
 * rectangle contains the point, and that tile is remembered. onTouch then reports the tile on
 * ACTION_UP if the finger lifts inside the same padded rectangle. setMoment must be called first:
 * with no moment, no touch is intercepted.
 */
package yo.radar.tile;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import yo.radar.tile.coord.TileCoord;
import yo.radar.tile.coord.TileMath;
import yo.radar.tile.view.TouchTileProvider;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

public class TileTouchInterceptor implements TouchTileProvider {

    private static final String TAG = AppConfig.LOG_TAG + "::MapTouchInterceptionListenerImpl";

    /**
     * Maps a touched location, a moment and the visible map region to the tile there with its
     * state, or null when there is none.
     */
    public interface TileResolver {
        StatefulTileKey resolveTile(LatLng location, TimeMoment moment, VisibleRegion region);
    }

    public interface TileTouchListener {
        void onTileTouched(StatefulTileKey touchedTile);
    }

    private final GoogleMap map;
    private final TileResolver resolver;
    private TileTouchListener listener;
    private StatefulTileKey touchedTile; // tile whose button was hit when the touch was intercepted
    private TimeMoment moment;

    public TileTouchInterceptor(GoogleMap map, TileResolver resolver) {
        this.map = map;
        this.resolver = resolver;
    }

    public void setTouchListener(TileTouchListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when the touch should be claimed. In that case touchedTile keeps the hit
     * tile until onTouch sees the finger lift.
     */
    @Override
    public boolean onInterceptTouch(MotionEvent event) {
        if(moment == null)
            return false;

        final Projection projection = map.getProjection();

        // find tile under touch and check if it has interception button
        Point touchedPoint = new Point(Math.round(event.getX()), Math.round(event.getY()));
        LatLng touchedPosition = projection.fromScreenLocation(touchedPoint);
        VisibleRegion region = projection.getVisibleRegion();
        StatefulTileKey tile = resolver.resolveTile(touchedPosition, this.moment, region);
        if(tile == null)
            return false;

        // Only tiles in state 3 can claim a touch; tiles in any other state let the event pass
        // through.
        if (tile.getState() == 3) {
            Logger.logVerbose(TAG, "hasInterceptingTile: tile=%s", tile.toString());
            RectF bounds = tileBounds(tile.getCoords(), projection);
            // View-relative coordinates are compared against bounds built from map projection
            // points. Both share the map view's origin.
            if(bounds.contains(event.getX(), event.getY())) {
                touchedTile = tile; // store tile that was initially hit
                Logger.logVerbose(TAG, "hasInterceptingTile: button touch!");
                return true;
            }
        }

        return false;
    }

    /**
     * Always returns false, even after notifying the listener. On ACTION_UP it clears touchedTile
     * whether or not the release was inside, so each tap starts fresh.
     */
    @Override
    public boolean onTouch(MotionEvent event) {
        if(event.getAction() != MotionEvent.ACTION_UP)
            return false;

        Logger.logVerbose(TAG, "onTouch: ev=%s", event);

        // notify only if the finger is released inside the tile that was intercepted
        if(touchedTile != null) {
            Projection projection = map.getProjection();
            RectF bounds = tileBounds(touchedTile.getCoords(), projection);
            if (bounds.contains(event.getX(), event.getY())) {
                if(listener != null)
                    listener.onTileTouched(touchedTile);
            }
        }

        touchedTile = null;

        return false;
    }

    /**
     * Converts the tile's north, west, south and east edges to screen points and shrinks the
     * rectangle by the padding on every side. For example, a tile spanning x 100 to 356 with
     * padding p becomes p + 100 to 356 - p, so touches on a tile border never count as a hit on
     * either tile.
     */
    private RectF tileBounds(TileCoord tileCoord, Projection projection) {

        // find bitmap screen rect
        TileMath.TileBounds bounds = TileMath.boundsOf(tileCoord.getX(), tileCoord.getY(), tileCoord.getZoom());
        final Point nw = projection.toScreenLocation(new LatLng(bounds.north, bounds.west));
        final Point se = projection.toScreenLocation(new LatLng(bounds.south, bounds.east));
        // reduced rect, so we don't consider touch over a tile border line
        int padding = AppConfig.PADDING;
        return new RectF(nw.x + padding, nw.y + padding, se.x - padding, se.y - padding);
    }

    /**
     * Sets the moment that resolveTile receives. Until it is set, onInterceptTouch returns false.
     */
    public void setMoment(TimeMoment mPeriod) {
        moment = mPeriod;
    }
}
