/*
 * Animates one shooting star: a thin quad, half-transparent white at its head and fading to
 * nothing at its tail, that flies along a random straight route across its ShootingStarBox. The
 * constructor builds the quad, picks the route, rotates the quad along it and registers with the
 * box. start() then drives the motion from a 33 ms DelayTimer. Each tick turns elapsed time into a
 * fraction of the route and moves the quad there; once the star passes the end, finish() stops the
 * timer and removes the star from the same box.
 */
package yo.lib.yogl.stage.sky.star;

import rs.lib.Range;
import rs.lib.color.ColorUtil;
import rs.lib.display.ColoredQuad;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geometry.LineSegment;
import rs.lib.util.DelayTimer;
import rs.lib.util.RandomUtil;

public class ShootingStar extends ColoredQuad {
	private EventListener tick = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			// Distance comes from tick count times delay rather than being added up per tick. At
			// 33 ms and speed 2000 each tick adds 66 units, so a 660-unit route takes about ten
			// ticks.
			float traveledDistance = (myTimer.getTickCount()*myTimer.getDelay()/1000f)*mySpeed;
			myPhase = traveledDistance/myRouteSegment.getLength();
			float x = myRouteSegment.start.x + myRouteSegment.getDx() * myPhase;
			float y = myRouteSegment.start.y +  myRouteSegment.getDy() * myPhase;
			ShootingStar.this.setX(x);
			ShootingStar.this.setY(y);
			
			// The position is set before this check, so the last frame drawn lies slightly beyond
			// the route end.
			if (myPhase > 1) {
				finish();
				return;
			}
		}
		
	};
	private ShootingStarBox myBox;
	private DelayTimer myTimer;
	private LineSegment myRouteSegment;
	private float myLength = 150;
	private float mySpeed = 2000;
	private float myPhase = 0;

	public ShootingStar(ShootingStarBox box) {
		// The quad's length runs along y: the head edge is 0.8 wide and the tail edge 1.0 wide,
		// both centred on the origin.
		setVertexPosition(0, -0.4f, -myLength/2);
		setVertexPosition(1, 0.4f, -myLength/2);
		setVertexPosition(2, -0.5f, myLength/2);
		setVertexPosition(3, 0.5f, myLength/2);
		
		int startColor = ColorUtil.applyAlpha(0xffffff, 0.5f);
		int endColor = ColorUtil.applyAlpha(0xffffff, 0);
		
		setVertexColor24(0, startColor);
		setVertexColor24(1, startColor);
		setVertexColor24(2, endColor);
		setVertexColor24(3, endColor);
		 
		myBox = box;
		myTimer = new DelayTimer(33);
		
		myRouteSegment = randomiseRouteSegment();
		// The route angle is in degrees; adding 90 turns the quad's y-aligned length along the
		// flight direction before the value is converted to radians.
		setRotation((float)((myRouteSegment.getAngle() + 90)/180*Math.PI));

		box.addChild(this);
		box.starAdded(this);
	}
	
	public void start () {
		// Runs one tick by hand so the star is placed on its route before the first timer tick.
		tick.onEvent(null);
		myTimer.onTick.addListener(tick);
		myTimer.start();
	}
	
	private void finish () {
		myTimer.stop();
		myTimer.onTick.removeListener(tick);
		myBox.removeChild(this);
		myBox.starRemoved(this);
	}

	/**
	 * Routes start on the top edge (y 0) at a random x and head down at 20 to 70 degrees toward
	 * the opposite side. They end on that side edge if it is reached within the box height,
	 * otherwise on the bottom edge. Example: width 1000, height 500, startX 200, angle 45 gives dx
	 * 800 and dy 800 > 500, so the end becomes y 500, x 200 + 500 = 700.
	 */
	private LineSegment randomiseRouteSegment() {
		float angle = RandomUtil.randomValue(new Range(20, 70));
		float startX = (float)(Math.random() * myBox.getWidth());
		float x = myBox.getWidth();
		// stars starting on the right half fly to the left, with the angle mirrored
		if (startX > myBox.getWidth()/2) {
			// Mirrors the angle to 180 minus it, so 30 becomes 150. Its negative tangent times the
			// negative dx still gives a downward dy.
			angle += ((90 - angle)* 2);
			x = 0;
		}
		float tanAngle = (float)Math.tan(angle*Math.PI/180);
		float startY = 0;
		float y = myBox.getHeight();
		float dx = x - startX;
		float dy = tanAngle * dx;
		float absDy = Math.abs(dy);
		float h = myBox.getHeight();
		if (tanAngle == 0 || absDy < h) {
			y = startY + dy;
		}
		else {
			dx = (y - startY)*(1/tanAngle);
			x = startX + dx;
		}
		
		return new LineSegment(startX, startY, x, y);
	}


}
