/*
 * Animates traffic lights moving along a ramp. On attach it builds a container directly above the
 * ramp's display object, matching its position and scale, and fills it with 20 dots, plus one more
 * in the dark. A delay timer moves every dot by its speed, wrapping between minX and maxX times
 * the vector scale, and runs only while the part plays. Each light, weather or whole-model change
 * tints the ramp and container and then rebuilds all dots with new speeds, positions and colours.
 */
package yo.lib.yogl.rampcars;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.color.ColorUtil;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class RampLightsPart extends LandscapePart {
	private static final int[] lightColors = {0x10670e, 0x2b268b, 0x2b268b, 0x000000, 0x000000, 0x8762a3, 0xaa2610, 0xaa2610, 0xaa2610, 0xcb390c, 0x8d5e0d};
	private static float flashRate = 25f;
	private static float minX = 10f;
	private static float maxX = 510f;
	public static String lightSymbol = "ramp_car_light";
	private DisplayObjectContainer lightsContainer;
	private ArrayList<LightDot> lightDots;
	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event event) { 
			float vs = getVectorScale();
			for (int i = 0; i < lightDots.size(); i++) {
				LightDot dot = lightDots.get(i);
				// Each tick adds the dot's signed speed divided by Logger.minScale.
				dot.setX(dot.getX() + dot.speed/Logger.minScale);
				// wrap around between minX and maxX
				if (dot.getX() > maxX * vs) {
					dot.setX(minX * vs);
				}
				else if (dot.getX() < minX * vs) {
					dot.setX(maxX * vs);
				}
			}
		}
	};
	/**
	 * The period is 1000 / flashRate = 40, multiplied by Logger.minScale.
	 */
	private DelayTimer timer = new DelayTimer((long)(1000f / flashRate * Logger.minScale));  

	public RampLightsPart() {
		super("ramp_mc");
		setParallaxDistance(1500);
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer home = getDob().parent;
		DisplayObjectContainer lc = new DisplayObjectContainer();
		lc.name = "carLights_" + getDob().name;
		// Inserting at the ramp's index + 1 draws the lights just above the ramp.
		home.addChildAt(lc, home.children.indexOf(getDob()) + 1);
		lc.setX(getDob().getX());
		lc.setY(getDob().getY());
		lc.setScaleX(myDob.getScaleX());
		lc.setScaleY(myDob.getScaleY());
		lightsContainer = lc;

		// The list must exist before refreshAll, because updateColors calls removeDots, which
		// iterates it.
		lightDots = new ArrayList<LightDot>();
		refreshAll();
		timer.onTick.addListener(tickListener);
		syncTimer();
	}

	@Override
	protected void doDetach() {
		timer.stop();
		removeDots();
		lightsContainer.parent.removeChild(lightsContainer);
		timer.onTick.removeListener(tickListener);
	}

	@Override
	protected void doPlay(boolean value) {
		syncTimer();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Weather and light changes end in the same rebuild here, since refreshAll only calls
		// updateColors.
		if (delta.all || delta.weather) refreshAll();
		else if (delta.light) updateColors();
	}

	private void refreshAll() {
		updateColors();
	}

	private void updateColors() {
		setDistanceColorTransform(myDob, 1500f);
		float[] ctv = lightsContainer.requestColorTransform();
		stageModel.findColorTransform(ctv, 500, "light");
		lightsContainer.applyColorTransform();
		boolean isDark = stageModel.light.isDarkForHuman();
		// Dots are recreated rather than recoloured, because their colour is picked at creation
		// from darkness.
		removeDots();
		spawnLights(isDark);
	}

	private LightDot createDot(String lightId, boolean isDark) {
		float vs = getVectorScale();
		LightDot dot = new LightDot(2*vs, 2*vs);
		lightsContainer.addChild(dot);
		dot.movingRight = Math.random() < 0.5f ? true : false;
		// Speed is 0.2 to 0.6 units per tick, or 1 with 10% chance, scaled by vs and negated for
		// left-moving dots.
		float s = (float)(0.2f + Math.random()*0.4f);
		if (Math.random() < 0.1f) s = 1f;
		s *= vs;
		dot.speed = dot.movingRight ? s : -s;
		lightDots.add(dot);
		// In the dark, right-moving dots are white and left-moving dots are red. In daylight each
		// dot gets a random palette colour shaded by 0.2.
		int color = isDark ? ((dot.movingRight) ? 0xffffff : 0xff0000) : ColorUtil.shade(RandomUtil.pickRandomInt(lightColors), 0.2f);
		dot.setColor(color);
		return dot;
	}

	private void removeDots() {
		for (int i = 0; i < lightDots.size(); i++) {
			LightDot dot = lightDots.get(i);
			dot.parent.removeChild(dot);
		}
		// The list is replaced after every dot is detached, so a later pass never touches removed
		// dots.
		lightDots = new ArrayList<LightDot>();
	}

	private void spawnLights(boolean isDark) {
		float vs = getVectorScale();
		removeDots();
		int i = 0;
		// ++i <= 20 runs for i from 1 to 20, giving 20 dots at random x on the ramp line.
		while (++i <= 20) {
			LightDot dot = createDot("light_" + i + "_mc", isDark);
			dot.setX(RandomUtil.randomFloat(minX, maxX) * vs);
			dot.setY(0);
		}
		// Darkness adds one extra dot on top of the 20.
		if (isDark) {
			LightDot dot = createDot("police_mc", isDark);
			dot.setX(RandomUtil.randomFloat(minX, maxX) * vs);
			dot.setY(0);
		}
	}

	private void syncTimer() {
		// The timer runs exactly while the part is playing.
		timer.setRunning(isPlay());
	}
}
