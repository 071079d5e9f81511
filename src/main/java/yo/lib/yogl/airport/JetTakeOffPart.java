/*
 * Moves a plane actor on a timer along the ground and then into a climb. It accelerates while
 * inside minX..maxX and lifts off once it passes a threshold distance from the landscape center,
 * measured in its direction of travel. It finishes after it has gone startOffset beyond the far
 * edge. doStart places the plane off-screen and creates a looping jet sound. Each tick then pans
 * and fades that sound with the plane's position, and doPlay and doFinish pause it or dispose it.
 */
package yo.lib.yogl.airport;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPlayer;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.actor.Actor;

public class JetTakeOffPart extends PlaneBehavior {
	private String state = "running";
	private float startOffset;
	
	public float minX = 0;
	public float maxX = 100;
	public float margin = 100;

	/**
	 * NaN means unset: doStart then picks a random value between -400 and 100, unless setThreshold
	 * was called before the start.
	 */
	private float threshold = Float.NaN;
	
	private SoundPlayer sound;

	private float landscapeWidth;
	private long lastTime;
	
	public JetTakeOffPart(PlanePart planePart) {
		super(planePart);
		// The width is read once here and reused for placement, distance from center and sound
		// pan.
		this.landscapeWidth = plane.getLandscape().getLand().getWidth();
	}
	
	@Override
	protected void doStart() {
		this.lastTime = System.currentTimeMillis();
		
		if (Float.isNaN(this.threshold)){
			this.threshold = RandomUtil.randomFloat(-400, 100);
		}
		
		// distance covered in 3 seconds
		this.startOffset = 3000 * Math.abs(this.getPlaneDob().xSpeed)/ 1000;
		// With xSpeed 595 the startOffset is 1785, so a rightward plane starts at x = -1785 and a
		// leftward one at width + 1785.
		this.getPlaneDob().setX((this.getPlaneDob().xSpeed > 0) ? (-this.startOffset) : (this.landscapeWidth + this.startOffset));
		
		SoundManager soundManager = plane.getSoundManager();
		// Without a sound manager, sound stays null and every later audio step is skipped.
		if (soundManager == null) return;
		this.sound = new SoundPlayer(soundManager, "yolib/jet1_loop.ogg");
		this.sound.channel = 1;
		this.sound.setPlay(this.isPlay());
		this.sound.setLoop(true);
	}
	
	@Override
	protected void doFinish() {
		if (this.sound != null) {
			this.sound.dispose();
			this.sound = null;
		}
	}

	@Override
	protected void doPlay(boolean play) {
		super.doPlay(play);
		
		if (play){
			// Resetting the clock on resume keeps the paused interval from turning into one large
			// dt on the next tick.
			this.lastTime = System.currentTimeMillis();
		}
		if (this.sound != null) {
			this.sound.setPlay(play);
		}
	}
	
	@Override
	protected void onTimer(Event e) {
		float factor = plane.getVectorScale();

		Actor dob = this.getPlaneDob();
		long currentTime = System.currentTimeMillis();
		// The elapsed wall-clock milliseconds are divided by Logger.minScale before being used as
		// the step time.
		float dt = (currentTime - this.lastTime)/Logger.minScale;
		this.lastTime = currentTime;
		
		float dx = dob.xSpeed * dt/1000;
		float x = dob.getX() + dx;
		dob.setX(x);

		float fromCenter = dob.getX() - this.landscapeWidth/2;
		// Negating for leftward motion makes fromCenter positive once the plane is past the center
		// in its own direction, whichever way it flies.
		if (dx < 0) fromCenter = -fromCenter;
		float absFromCenter = Math.abs(fromCenter);
		
		float boundFromCenter = this.landscapeWidth/2;
		boolean inLandscape = x > this.minX && x < this.maxX;
		if (inLandscape) {
			// accelerate in the direction of motion
			float a = 45.9375f * dt/1000 * factor;
			if (dx < 0) {
				a = -a;
			}
			dob.xSpeed += a;
		}
		
		if (this.state == "running") {
			// A threshold of -400 means liftoff happens 400 units before the center is reached.
			if (fromCenter > this.threshold) {
				this.state = "flying";
			}			
		}
		else
		if (this.state == "flying") {
			// The early return skips the sound update, because finishing disposes the sound
			// player.
			if (fromCenter > this.startOffset + boundFromCenter) {
				this.finish();
				return;
			}
			float speedScale = 0.7f * factor;
			float dy = dob.ySpeed * dt/1000 * speedScale;
			float y = dob.getY() + dy;
			float g = -300f;
			// Gravity is negative, so starting from ySpeed 0 the speed becomes more negative each
			// tick and y keeps decreasing as the plane climbs.
			dob.ySpeed += g * dt/1000 * factor;
			dob.setY(y);
			
			float maxRotationLeft = -5f * factor;
			float maxRotationRight = 850 * factor;
			float precisionRotation = 5.25f;
			// The distance past liftoff is mapped from the range -5..850 (scaled) onto 0..5.25
			// degrees. For example, 850 past the threshold at factor 1 gives 5.25 degrees. The
			// sign is flipped for rightward flight, and the result is converted to radians.
			float angle = MathUtil.map(
					fromCenter - this.threshold, 
					maxRotationLeft, 
					maxRotationRight, 
					0, 
					precisionRotation);
			if (dx > 0) angle = -angle;
			dob.setRotation((float)(angle * Math.PI / 180));
		}
		
		if (this.sound != null) {
			// Pan runs from -1 at x = 0 to +1 at x = landscapeWidth.
			float pan = dob.getX() / this.landscapeWidth * 2 - 1;
			// fade out once the plane is beyond the landscape edge
			float volume = (absFromCenter > boundFromCenter) ? 1 - (absFromCenter - boundFromCenter) / this.startOffset : 1;
			volume *= 0.8f;
			this.sound.setPan(pan);
			this.sound.setVolume(volume);
		}
	}

	public void setThreshold(float x) {
		this.threshold = x;
	}

}
