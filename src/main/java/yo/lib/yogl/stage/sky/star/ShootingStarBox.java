/*
 * Spawns ShootingStar instances at random intervals and keeps the list of live ones. A DelayTimer
 * fires tick, which shoots a star and then reschedules the timer. The listener is attached only
 * while content is visible, and doContentPlay starts or pauses the timer. Stars call starAdded
 * from their constructor and starRemoved when they finish; these set each star's fade and scale
 * and track it in myStars.
 */
package yo.lib.yogl.stage.sky.star;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.color.AlphaColor;
import rs.lib.color.gradient.GradientStop;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;
import rs.lib.util.RandomUtil;
import rs.lib.view.box.RsBox;

import yo.lib.yogl.stage.model.YoStageModel;

public class ShootingStarBox extends RsBox {

	private ArrayList<ShootingStar> myStars = new ArrayList<ShootingStar>();
	/**
	 * The 1000 ms delay applies only until the first tick, after which scheduleNextShoot sets a
	 * random one.
	 */
	private DelayTimer myTimer = new DelayTimer(1000);
	
	private EventListener tick = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			Logger.log("ShootingStarBox.tick()");
			shootStar();
			scheduleNextShoot();
		}
		
	};
	private final YoStageModel myStageModel;
	public ArrayList<GradientStop> airCoverGradient;
	public float starScale = 1;
	private AlphaColor myTempAlphaColor = new AlphaColor();
	
	public ShootingStarBox(YoStageModel stageModel){
		myStageModel = stageModel;
	}

	@Override
	protected void doContentVisible(boolean isVisible) {
		if (isVisible) {
			myTimer.onTick.addListener(tick);
		}
		else {
			myTimer.onTick.removeListener(tick);
		}
		
	}
	
	void starAdded(ShootingStar star) {
		// Alpha is the inverse of the mist cover's alpha at the box height, so stars fade as mist
		// thickens there.
		float height = myHeight;
		AlphaColor airColor = myStageModel.getSkyModel().getMistCover().getAlphaColorForY(height, myTempAlphaColor);
        float alpha = 1 - airColor.alpha;
		star.setAlpha(alpha);
		float scale = this.starScale;
        star.setScaleX(scale);
        star.setScaleY(scale);
        myStars.add(star);
	}
	
	void starRemoved(ShootingStar star) {
		int index = myStars.indexOf(star);
		// A star that was never added, or is removed twice, is logged and ignored.
		if (index == -1) {
			Logger.logSevere("Star not found");
			return;
		}
		myStars.remove(index);
	}

	private void scheduleNextShoot() {
		// The delay is normally 10 to 40 seconds. With a 1% chance it is instead 0 to 200, used
		// directly as milliseconds rather than multiplied by 1000.
		Range range = new Range(10.0f, 40.0f);
		float value = RandomUtil.randomValue(range);
		long delay = (long)(value*1000.0f);
		// rarely the next star follows almost immediately
		if (Math.random() < 0.01) {
			range = new Range(0.0f, 200.0f);
			value = RandomUtil.randomValue(range);
			delay = (long)(value);
		}
		myTimer.setDelay(delay);
		myTimer.start();
	}
	
	public void shootStar() {
		ShootingStar star = new ShootingStar(this);
		star.start();
	}

	@Override
	protected void doContentPlay(boolean isPlay) {
		boolean isRunning = myTimer.isRunning();
		// Skips the call when the timer is already in the requested state.
		if (isRunning == isPlay) {
			return;
		}
		
		myTimer.setRunning(isPlay);
	}

}
