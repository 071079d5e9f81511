/*
 * Drives a looping frame animation of a wind sock from a DynamicWindSpeedGenerator. The
 * constructor puts the given animation in place of the container's "sock_mc" child, then wires the
 * generator and a looping Track. Each generator change runs reflectWind, which tilts the sock by
 * the current gusty value, sets the track frame rate from the base wind speed, and syncs playing.
 * setWindSpeed reconfigures the generator's base value, radius and interpolation before
 * reflecting.
 */
package yo.lib.yogl.effects.windSock;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.FrameAnimation;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.MathUtil;
import rs.lib.view.box.Track;

import yo.lib.yogl.stage.util.DynamicWindSpeedGenerator;

public class WindSock {
	private FrameAnimation mySockMc;
	private DynamicWindSpeedGenerator myWindGenerator;
	private Track myPlayer;
	private float myWindSpeed = 0;
	private EventListener onWindGeneratorChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
        	reflectWind();
        }
    };

	public WindSock(DisplayObjectContainer container, FrameAnimation animation) {
		mySockMc = animation;
		myWindGenerator = new DynamicWindSpeedGenerator();
		myWindGenerator.setFps(25);
		myWindGenerator.onChange.addListener(onWindGeneratorChange);
		DisplayObject source = container.getChildByName("sock_mc");
        if (source != null) {
            // The animation is inserted at the old child's index, so it keeps the same stacking
            // order.
            int index = container.children.indexOf(source);
            container.removeChild(source);
            container.addChildAt(animation, index);
            animation.name = "sock_mc";
        }
		// The animation starts stopped; the Track drives its frames from here on.
		if (mySockMc != null) mySockMc.stop();
		
        myPlayer = new Track(animation);
        myPlayer.setLooping(true);
        myPlayer.setFps((int) (20 / Logger.minScale));
        updateWindGenerator();
        reflectWind();
        validateSockPlay();
	}


	/**
	 * The listener is removed before the generator is disposed, so no late change reaches
	 * reflectWind.
	 */
	public void dispose() {
		myWindGenerator.onChange.removeListener(onWindGeneratorChange);
		myWindGenerator.dispose();
		myPlayer.dispose();
	}

	public void setPlay(boolean value) {
		myWindGenerator.setPlay(value);
		validateSockPlay();
	}

	public void setWindSpeed(float value) {
		if (Float.isNaN(value)) {
			Logger.logSevere("Smoke.setWindSpeed(), windSpeed is Float.NaN");
			return;
		}
		// Unchanged values return early, so the generator is not rebuilt with identical settings.
		if (myWindSpeed == value) return;
		myWindSpeed = value;
		updateWindGenerator();
		reflectWind();
	}

	private void reflectWind() {
		float v = myWindGenerator.getValue();
		// The tilt grows with the square of the value and is capped at 90 degrees: v=5 gives 42.5,
		// and v=8 gives 108.8, which is capped to 90.
		float degr = Math.min(90, v*v*1.7f);
		if (v < 0) degr = -degr;
		
		// The tilt is turned into radians: v=0 gives 90 degrees (PI/2), and a full 90-degree tilt
		// gives 0.
		mySockMc.setRotation((float) ((90-degr)*Math.PI/180));
		
		int rate = (int) (MathUtil.mapRange(Math.abs(myWindSpeed), 2, 12, 0, 100));
		// A rate of 0 leaves the previous fps unchanged. Otherwise the rate is divided by
		// Logger.minScale, as in the constructor.
		if (rate != 0) myPlayer.setFps((int) (rate/Logger.minScale));
		
		validateSockPlay();
	}
	
	private void validateSockPlay() {
		boolean value = myWindGenerator.isPlay();
		myPlayer.setPlaying(value);
	}

	private void updateWindGenerator() {
		DynamicWindSpeedGenerator gen = myWindGenerator;
		float ws = Math.abs(myWindSpeed);
		gen.setBaseValue(myWindSpeed);
		// The gust radius is a fifth of the absolute speed, so a speed of 10 allows a spread of 2
		// around the base.
		gen.setRadius(ws/5);
		// Example: ws=5 gives quanta 1, so the functor gets (0.25, 1). At ws=0, quanta is 0.5.
		float quanta = Math.abs((ws + 5)/10);
		gen.setInterpolationFunctor(new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(quanta/4, quanta));
	}
}
