/*
 * Pairs a millisecond timestamp with a point for velocity history.
 */
package yo.app.ballgame.physics;

import rs.lib.display.Point2;

public class TimestampedPoint {
    public TimestampedPoint (long time, Point2 point) {
        this.timestamp = time;
        this.point = point;
    }

    public long timestamp;
    public Point2 point;
}
