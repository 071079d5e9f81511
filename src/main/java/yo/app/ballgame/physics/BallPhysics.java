/*
 * Simulates one ball in screen coordinates, where a positive vertical speed moves it down. update
 * applies gravity with drag, moves the ball, reports a miss past the bottom edge and bounces it
 * off the side walls. It then runs handleCollision against the foot point tracked by
 * VelocityTracker. FootballScreen supplies density, level tuning, the foot and sound, and the
 * sprite is always drawn from the internal x and y.
 */
package yo.app.ballgame.physics;

import rs.lib.display.DisplayObject2;
import rs.lib.display.Point2;
import rs.lib.util.MathUtil;
import rs.lib.view.box.RsBox;

public class BallPhysics {
    public BallPhysics(FootballScreen game, DisplayObject2 ball) {
        this.sprite = ball;
        this.game = game;
    }

    public void update (long dt) {
        float dtSec = (float)dt / 1000;
        float weight = this.mass * 9.8f;
        float drag = 0.02f * this.verticalSpeed * this.verticalSpeed;
        drag = this.verticalSpeed > 0 ? -drag : drag;
        // Net acceleration is 9.8 × (1 + drag), and drag is negative while falling: a speed of 5
        // gives drag -0.5 and acceleration 4.9, so the fall speed levels off near sqrt(50) ≈ 7.07.
        this.verticalAccel =  (weight + drag * weight) / this.mass;
        this.horizontalSpeed += this.horizontalAccel * dtSec;
        this.verticalSpeed += this.verticalAccel * dtSec;
        float scale = this.game.density;
        float fixedSpeed = 200;
        // Speeds are abstract units, and 200 × density turns them into pixels per second: speed 5,
        // dt 16 ms and density 2 move the ball 5 × 0.016 × 200 × 2 = 32 px.
        this.x += this.horizontalSpeed * dtSec * fixedSpeed * scale;
        this.y += this.verticalSpeed * dtSec * fixedSpeed * scale;

        //check out of bounds
        RsBox container = this.game;
        float bottomEdge = container.getY() + container.getHeight();
        // Only reports the miss; this method does not move the ball back.
        if (this.y - this.ballRadius > bottomEdge) {
            this.game.onBallMissed(this);
        }
        FootballLevel level = this.game.level;
        if (this.x - this.ballRadius < container.getX()) {
            this.x = container.getX() + this.ballRadius;
            // Left wall: clamp inside, reflect, then lift the speed to at least level.baseScale.
            // The right wall clamps before negating, so its outgoing speed is at most -baseScale.
            this.horizontalSpeed = -this.horizontalSpeed;
            if (this.horizontalSpeed < level.baseScale) {
                this.horizontalSpeed = level.baseScale;
            }
        }
        else if (this.x + this.ballRadius > container.getX() + container.getWidth()) {
            this.x = container.getX() + container.getWidth() - this.ballRadius;
            if (this.horizontalSpeed < level.baseScale) {
                this.horizontalSpeed = level.baseScale;
            }
            this.horizontalSpeed = -this.horizontalSpeed;
        }

        this.handleCollision();

        this.sprite.setX(this.x);
        this.sprite.setY(this.y);

        this.sprite.setRotation(this.sprite.getRotation() + this.spinRate);

        if (this.targetOffset != -1) {
            // easeRate is per millisecond: at 0.02 a 16 ms frame changes the radius by 0.32, and
            // the radius snaps to the target once it crosses it; -1 means no easing.
            float offset = this.easeRate * dt;
            if (this.targetOffset > this.ballRadius) {
                this.setRadius(this.ballRadius + offset);
                if (this.ballRadius >= this.targetOffset ) {
                    this.setRadius(this.targetOffset);
                    this.targetOffset = -1;
                }
            }
            else {
                this.setRadius(this.ballRadius - offset);
                if (this.ballRadius <= this.targetOffset ) {
                    this.setRadius(this.targetOffset);
                    this.targetOffset = -1;
                }
            }


        }
    }

    /**
     * Circle test of the ball centre against the foot's last point, widened by the tracker's
     * velocityX. It acts only while the ball falls, so a ball already rising through the foot is
     * not kicked again.
     */
    public void handleCollision() {
        FootballLevel level = this.game.level;
        VelocityTracker shoe = this.game.shoe;
        float ballRadius = this.ballRadius + shoe.velocityX;
        float dx = this.x - shoe.getLastX();
        float dy = this.y - shoe.getLastY();
        float distance = (float)Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
        float penetration = distance - ballRadius;
        if (penetration < 0 && this.verticalSpeed > 0) {
            this.game.onGoal();
            // penetration is negative, so this pushes the ball out along the centre line by its
            // overlap.
            this.x -= dx * penetration / distance;
            this.y -= dy * penetration / distance;
            dx = this.x - shoe.getLastX();
            dy = this.y - shoe.getLastY();
            distance = (float)Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
            // A ball below the foot point counts as a sideways hit, so the impact sine is never
            // negative.
            if (dy > 0) {
                dy = 0;
            }
            float cosFootImpactAngle = dx / distance;
            float sinFootImpactAngle =  -dy / distance;
            if (sinFootImpactAngle < 0) throw new Error("cosFootImpactAngle < 0");
            float ballBounce = 1f * level.ballBounce;
            float totalImpact = (float)Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
            boolean isUpward = shoe.getVelocity().y > -0.5;

            float scale = this.game.density;
            // Floors the speed at 4. Speeds still below 5 are multiplied by 1.2, by level.maxSpeed
            // with probability level.spawnDelay while the foot's y velocity is above -0.5, and
            // then by level.ballBounce.
            if (this.verticalSpeed < 4) {
                this.verticalSpeed = 4;
            }
            if (Math.abs(this.verticalSpeed)  < 5) {
                this.verticalSpeed = (float) (this.verticalSpeed * 1.2);
                if (isUpward) {
                    if (Math.random() < level.spawnDelay) {
                        this.verticalSpeed *= level.maxSpeed;
                    }
                }
                this.verticalSpeed *= ballBounce;
            }
            if (this.y > shoe.getLastY()) {
                this.verticalSpeed = 8;
            }
            // Reversal sends the ball upward, then the foot's y velocity is added: 4 → 4.8 → -4.8,
            // plus foot velocity -3 gives -7.8 (bounce 1, no random boost).
            this.verticalSpeed = -this.verticalSpeed;
            float ballImpactSpeed = shoe.getVelocity().y;
            this.verticalSpeed += ballImpactSpeed;
            this.playKickSound(this.verticalSpeed);
            // Torque rises from 0 toward 1 with |cos| × level.ballSize and takes the side of the
            // hit, plus a random spread of ±kickPower/2.
            float torque = (float)(1 - Math.exp(-Math.abs(cosFootImpactAngle) * level.ballSize));
            torque *= cosFootImpactAngle < 0 ? -1 : 1;
            this.horizontalSpeed =  (float)(level.ballSpeed * torque + level.kickPower * (Math.random() - 0.5));
            this.computeSpin();
        }
    }

    private void computeSpin () {
        // 40 degrees per unit of horizontal speed, in radians per update call, not scaled by dt.
        this.spinRate = (float)(this.horizontalSpeed * 40 * Math.PI / 180);
    }

    private void playKickSound (float speed) {
        float minSpeed = 4;
        float maxSpeed = 7;
        float volume = MathUtil.mapRange(Math.abs(speed), minSpeed, maxSpeed, 0.1f, 0.7f);
        float scale = 20;
        this.game.playSound("soccer_kick", volume * scale, this.x);
    }

    public void setX (float x) {
        this.x = x;
        this.sprite.setX(x);
    }

    public void setY (float y) {
        this.y = y;
        this.sprite.setY(y);
    }

    /**
     * Sprite scale is radius / scale, so setScale must come first.
     */
    public void setRadius (float radius) {
        if (this.ballRadius == radius) return;
        this.ballRadius = radius;
        float relativeRadius = this.ballRadius / this.scale;
        this.sprite.setScaleX(relativeRadius);
        this.sprite.setScaleY(relativeRadius);
    }

    public void setScale (float scale) {
        this.scale = scale;
    }

    public float getScale () {
        return this.scale;
    }

    public void reset () {

    }

    /**
     * Eases the radius toward scale × factor, or toward scale when factor is NaN.
     */
    public void startBounce (float factor) {
        float scaleFactor = this.scale;
        if (!Float.isNaN(factor)){
            scaleFactor = this.scale * factor;
        }
        this.targetOffset = scaleFactor;
        this.easeRate = 0.02f;
    }

    public DisplayObject2 getSprite () {
        return this.sprite;
    }

    private DisplayObject2 sprite;
    private float ballRadius = 0;
    private float targetOffset = -1;
    private float easeRate = -1;
    private float scale = 0;
    private float x = 0;
    private float y = 0;
    private float horizontalSpeed = 0;
    private float verticalSpeed = 0;
    private float horizontalAccel = 0;
    private float verticalAccel = 0;
    private float spinRate = 0;
    private FootballScreen game;
    private float mass = 1;
    private Point2 tempVector = new Point2();

}
