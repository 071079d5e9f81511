/*
 * Tracks the foot. Each addPoint stores the position with the current time, moves the foot sprite
 * there and recomputes the velocity from the last 150 ms of samples. BallPhysics reads the last
 * point for contact and the velocity for kick strength.
 */
package yo.app.ballgame.physics;

import java.util.ArrayList;

import rs.lib.display.DisplayObject2;
import rs.lib.display.Point2;

public class VelocityTracker {

    public float velocityX;
    public boolean active = true;

    public VelocityTracker(FootballScreen game, DisplayObject2 foot) {
        this.target = foot;
        this.game = game;
    }

    public void addPoint (float x, float y) {
        this.lastX = x;
        this.lastY = y;
        long timestamp = System.currentTimeMillis();
        TimestampedPoint point = new TimestampedPoint(timestamp, new Point2(x, y));
        this.history.add(point);
        this.target.setX(x);
        this.target.setY(y);
        this.computeVelocity();
    }

    public void computeVelocity() {
        long now = System.currentTimeMillis();
        // Samples are appended in time order, so stale ones always sit at the front.
        while (this.history.size() != 0 && now - this.history.get(0).timestamp >= 150) {
            this.history.remove(0);
        }
        float sumX = 0;
        float sumY = 0;
        long totalTime = 0;
        TimestampedPoint lastPoint = null;
        for (int i = 0, n = this.history.size(); i < n; i++) {
            TimestampedPoint point = this.history.get(i);
            if (lastPoint != null) {
                sumX += point.point.x - lastPoint.point.x;
                sumY += point.point.y - lastPoint.point.y;
                totalTime += point.timestamp - lastPoint.timestamp;
            }
            lastPoint = point;
        }
        float avgX = 0;
        float avgY = 0;
        if (this.history.size() != 0) {
            // When under 20 ms is spanned, a single sample included, the velocity is zero.
            if (totalTime < 20) {
                //prevent division by nearly 0
                this.velocity.x = 0;
                this.velocity.y = 0;
                return;
            }
            avgX = sumX / totalTime;
            avgY = sumY / totalTime;
        }
        float flip = 1000;
        float scale = this.game.density;
        float speed = 200;
        // Converts pixels per millisecond into BallPhysics speed units: 40 px over 50 ms at
        // density 2 gives 0.8 × 1000 / 400 = 2.
        float factor = flip / (scale * speed);
        this.velocity.x = avgX * factor;
        this.velocity.y = avgY * factor;
    }

    public float getLastX() {
        return this.lastX;
    }

    public float getLastY() {
        return this.lastY;
    }

    /**
     * Returns the live Point2, which later calls overwrite in place.
     */
    public Point2 getVelocity() {
        return this.velocity;
    }

    public DisplayObject2 getTarget() {
        return this.target;
    }

    private float lastX = 0;
    private float lastY = 0;
    private Point2 velocity = new Point2();
    private DisplayObject2 target;
    private ArrayList<TimestampedPoint> history = new ArrayList<TimestampedPoint>();
    private FootballScreen game;
}
