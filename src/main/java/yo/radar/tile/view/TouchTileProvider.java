/*
 * Only declares the two callbacks and keeps no state; an implementation holds whatever tile state
 * its hit test needs.
 */
package yo.radar.tile.view;

import android.view.MotionEvent;

/**
 * Hit test and click of the tiles under MapTouchInterceptView. onInterceptTouch tells on a down
 * event whether a tile there takes the touch; onTouch gets the release of such a touch.
 */
public interface TouchTileProvider {

    boolean onInterceptTouch(MotionEvent event);

    boolean onTouch(MotionEvent event);
}
