/*
 * Pairs a TileKey with an integer state, as returned by TileTouchInterceptor's resolver. It
 * inherits TileKey's equality, so the state has no effect on equals or hashCode.
 */
package yo.radar.tile;

import java.util.Locale;

public class StatefulTileKey extends TileKey {

    private int state = 0;

    /**
     * Copies the coordinates, moment and radar source from the given key and adds the state.
     */
    public StatefulTileKey(TileKey key, int state) {
        super(key.getCoords(), key.getMoment(), key.getProvider());
        this.state = state;
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "x=%d, y=%d, state=%d, period=%s", getX(), getY(), getState(), getMoment().getTimeString());
    }
}
