/*
 * Draws the overcast layer as a two-layer scrolling cloud sheet that fades in with the sky's
 * overcast transition phase. Sky changes and becoming visible call update(), which reads the
 * phase, shows or hides the sheet, and invalidates. doValidate() then sets the sheet's size, its
 * layer scroll speeds from the wind, its light-tinted colours scaled by the phase, and a cover
 * gradient taken from the air colour. The sheet starts hidden and paused, and init() supplies its
 * texture from the stage's texture controller.
 */
package yo.lib.yogl.stage.sky.clouds;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.event.ObjectEvent;
import rs.lib.color.ColorUtil;
import rs.lib.color.gradient.GradientStop;
import rs.lib.util.CoreUtil;

import yo.lib.model.weather.model.part.WeatherSky;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.stage.sky.Sky;
import yo.lib.yogl.stage.sky.SkyPartBox;
import yo.lib.yogl.stage.sky.model.SkyModel;
import yo.lib.yogl.stage.sky.model.SkyModelDelta;

public class OvercastBox extends SkyPartBox {
	private float myTransitionPhase = 1;
	private DoubleBitmapCloudSheet mySheet;
	private int myForeground = 0xE0E0E0;
	private int myBackground = SkyModel.OVERCAST_BACKGROUND;
	private float myLastTopCoverAlpha;
	private int myLastCoverColor;

	public OvercastBox(Sky sky) {
		super(sky);

		mySheet = new DoubleBitmapCloudSheet();
		mySheet.setForeground(myForeground);
		mySheet.setBackground(myBackground);
		mySheet.setCoverGradient(mySheet.createDummyCoverGradient());
		mySheet.setVisible(false);
		mySheet.setPlay(false);
		this.addChild(mySheet);
	}
	
	public void init() {
		mySheet.setTexture(mySky.getYoStage().getTextureController().overcastTextureTask.getTexture());
	}
	
	@Override
	protected void doSkyChange(ObjectEvent e) {
		// While the content is hidden, changes are ignored; doContentVisible() catches up when it
		// shows again.
		if (!isContentVisible())
			return;
		SkyModelDelta deltas = (SkyModelDelta)e.payload;
		YoStageModelDelta m = deltas.stageDelta;
		if (m == null) {
			return;
		}
		if (m.all || m.weather || m.light) {
			update();
		}
	}

	@Override
	protected void doContentPlay(boolean value) {
		mySheet.setPlay(value);
	}

	@Override
	protected void doContentVisible(boolean value) {
		if (!value)
			return;
		
		update();
	}
	
	private void update() {
		myTransitionPhase = getStageModel().momentModel.weather.sky.getOvercastTransitionPhase();
		// A phase of 0 means no overcast at all, so the sheet is hidden and no validation is
		// requested.
		boolean visible = myTransitionPhase != 0;
		mySheet.setVisible(isVisible() && visible);
		if (visible) {
			invalidate();
		}
	}

    @Override
	protected void doValidate() {

		if (!mySheet.isVisible()) {
            return;
        }
		
		WeatherSky sky = getStageModel().momentModel.weather.sky;
		myForeground = 0xE0E0E0;
		myBackground = SkyModel.OVERCAST_BACKGROUND;
		
		boolean debug = Logger.debugEnabled;
		
		mySheet.setSize((int)getWidth(), (int)getHeight());
		float wind = getStageModel().getWindSpeed2d();
		if (Float.isNaN(wind)) {
			wind = 0;
			}
		// A NaN wind counts as calm. The second argument is a random drift up to half the wind
		// speed, redrawn on every validation.
		setWindSpeedMs(wind, (float)((double)(wind * 0.5f) * Math.random()));
		
		int cloudColor = getStageModel().light.getOvercastSheetLightColor();
		
		int foreground = ColorUtil.multiply(myForeground, cloudColor);
		int background = ColorUtil.multiply(myBackground, cloudColor);
		// The phase is clamped to 0..1. For example, a phase of 0.5 gives a foreground alpha of
		// 0.45 and a background alpha of 0.5.
		float transit = Math.min(1, Math.max(0, myTransitionPhase));
		mySheet.setForeground(foreground, 0.9f * transit);
		mySheet.setBackground(background, 1 * transit);
		
		ArrayList<GradientStop> grad = mySheet.getCoverGradient();
        int airColor = getStageModel().air.airColor;
		float alpha = getStageModel().air.distanceAirAlpha(500);

        // The gradient is rebuilt only when the air alpha moves by more than 0.01 or the air
        // colour changes, so the cover is not invalidated on every validation.
        if (Math.abs(myLastTopCoverAlpha - alpha) > 0.01f || myLastCoverColor != airColor) {
            myLastTopCoverAlpha = alpha;
            myLastCoverColor = airColor;

            GradientStop g = grad.get(0);
            g.color = airColor;
            // Stop positions use a 0..255 scale. The gradient runs from the air alpha at 204 to
            // fully opaque air colour at 255.
            g.position = 0.8f * 255;
            g.alpha = alpha;

            g = grad.get(1);
            g.color = airColor;
            g.position = 255;
            g.alpha = 1;

            mySheet.invalidateCoverGradient();
            }
		
		}

	/**
	 * Layer 1 scrolls opposite to layer 0 and faster. For example, with a speed of 2 and a drift
	 * of 0, layer 0 moves at 3 px/s and layer 1 at -9 when mostly cloudy, or -18 otherwise.
	 */
	private void setWindSpeedMs(float speed, float dir) {
		float a = speed * 1.5f;
		float b = dir * 1.5f;
		mySheet.setLayerPixelPerSecond(0, a, b);
		if (CoreUtil.equal(getStageModel().momentModel.weather.sky.clouds.getValue(), "mostlyCloudy")) {
			a *= 3;
			b *= 3.5f;
			}
		else {
			a *= 6;
			b *= 2;
			}
		mySheet.setLayerPixelPerSecond(1, -a, -b);
		
		}

	
		
	}
