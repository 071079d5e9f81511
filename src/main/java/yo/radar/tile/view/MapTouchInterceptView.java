/*
 * Forwards tile taps to a TouchTileProvider while letting every touch pass through to the
 * children, since onInterceptTouchEvent always returns false. On a down, the provider decides
 * whether the touch hit a tile, and the down point is kept if it did. A move past the system touch
 * slop on either axis drops the pending tap. An up while the tap is still pending hands the event
 * to the provider's onTouch.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import rs.lib.display.Point2;

import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

/**
 * Widget that watches touches passing through it and reports tile clicks without consuming them.
 */

public class MapTouchInterceptView extends FrameLayout {
    public static final String tag = AppConfig.LOG_TAG + "::MapTouchInterceptView";

    /**
     * Distance in pixels, scaled for screen density, that a finger may drift before the touch
     * counts as a drag.
     */
    private int touchSlop;
    /**
     * Set again on every down; stays true until a move passes the slop.
     */
    private boolean interceptingTile;
    /**
     * Only set when interceptingTile turns true, so the move branch never reads it while it is
     * null.
     */
    private Point2 touchDownPoint;
    private TouchTileProvider tileProvider;

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    private void initTouchSlop() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no provider set, no touch is tracked at all.
        if (tileProvider == null) return false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                interceptingTile = tileProvider.onInterceptTouch(ev);
                if (interceptingTile) {
                    touchDownPoint = new Point2(ev.getX(), ev.getY());
                    Logger.logVerbose(tag, "onInterceptTouchEvent: tile hit");
                }
                break;
            case MotionEvent.ACTION_UP:
                if(!interceptingTile) break;
                Logger.logVerbose(tag, "onTouch: tile click performed");
                tileProvider.onTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if(!interceptingTile) break;
                float deltaX = Math.abs(ev.getX() - touchDownPoint.x);
                float deltaY = Math.abs(ev.getY() - touchDownPoint.y);
                // Both axes must stay under the slop: with a slop of 16, a move of 10 across and
                // 20 down cancels the tap.
                if (deltaX < touchSlop && deltaY < touchSlop) {
                    break;
                }

                Logger.logVerbose(tag, "onTouch: tile touch cancel");
                resetInterception();
                break;
        }
        // Always false, so the children still receive the whole gesture.
        return false;
    }

    private void resetInterception() {
        Logger.logVerbose(tag, "resetInterceptionStatus");
        interceptingTile = false;
        touchDownPoint = null;
    }

    public TouchTileProvider getTouchTileProvider() {
        return tileProvider;
    }

    public void setMapTouchInterceptionListener(TouchTileProvider tileProvider) {
        this.tileProvider = tileProvider;
    }
}
