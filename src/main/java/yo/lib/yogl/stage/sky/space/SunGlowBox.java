/*
 * Draws a glow sprite centred on the sun in stage coordinates. It listens for sky-model changes
 * only while its content is visible, and each change just invalidates. doValidate hides the glow
 * when the sun is not visible, the landscape does not want sky, the landscape lets no sunshine
 * through, or overcast is complete. Otherwise it scales the glow by elevation and derives alpha
 * from elevation, shine-through, distant haze and overcast. init must run before validation, since
 * doValidate uses the glow.
 */
package yo.lib.yogl.stage.sky.space;

import rs.lib.color.ColorUtil;
import rs.lib.color.ColorTransforms;
import rs.lib.color.Hsl;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.MathUtil;
import rs.lib.view.box.ActorSizer;

import yo.lib.yogl.stage.StagePartBox;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.model.ILandscapeModel;
import yo.lib.yogl.stage.sky.ClassicSky;
import yo.lib.yogl.stage.sky.model.SkyModel;
import yo.lib.yogl.stage.sky.model.SunGlowAlphaInterpolator;
import yo.lib.yogl.stage.sky.model.SunGlowScaleInterpolator;

public class SunGlowBox extends StagePartBox {

	private DisplayObject2 myGlow;
	
	private Hsl myTempHsl = new Hsl();
	private Point2 myTempPoint = new Point2();
	
	public SunGlowBox(YoStage stage) {
		super(stage);
	}
	
	public void init () {
		myGlow = new DisplayObject2(myYoStage.getTextureController()
				.skyAtlasTask.getAtlas().createTextureRegion("glow"));
		myGlow.setPivotX(myGlow.getWidth() / 2);
		myGlow.setPivotY(myGlow.getHeight() / 2);
		
		if (myGlow == null) return;
		
		myGlow.setVisible(false);
		addChild(myGlow);
	}

	@Override
	protected void doContentVisible(boolean visible) {
		SkyModel sm = getModel().getSkyModel();
		// Removing before adding means repeated calls with true do not stack a second
		// registration.
		sm.onChange.removeListener(onSkyChange);
		if (visible) sm.onChange.addListener(onSkyChange);
	}
	
	@Override
	protected void doDispose() {
	}

	@Override
	protected void doValidate() {
		SkyModel sm = getModel().getSkyModel();
		ILandscapeModel lm = getModel().getLandscapeModel();
		
		boolean visible = sm.isSunVisible();
		if (visible && lm != null)  visible = lm.wantSky();
		
		if (!visible) {
			myGlow.setVisible(false);
			return;
		}
		
		sm.getSunPoint(myTempPoint);
		ClassicSky sky = myYoStage.getClassicSky();
		// The sun point goes from sky-local to global coordinates, because the landscape
		// shine-through query below receives that global point.
		ActorSizer.localToGlobal(sky, myTempPoint, myTempPoint);
		
		float seenLevel = 1;
		if (lm != null) {
			// The radius is half the scaled sun diameter, then converted to stage scale for the
			// query.
			float unscaledGlowRadius = sm.getSunDiameter() * sm.getScale() / 2;
			float d = ActorSizer.scaleToStage(this, unscaledGlowRadius);
			seenLevel = lm.getSunShineThroughLevel(myTempPoint.x, myTempPoint.y, d);
			visible = seenLevel > 0;
		}
		
		// The global point is then mapped into the stage's local space, where the glow is placed.
		ActorSizer.globalToLocal(myYoStage, myTempPoint, myTempPoint);
		float dx = myTempPoint.x;
		float dy = myTempPoint.y;
		
		float overcast = getModel().getWeather().sky.getOvercastTransitionPhase();
		
		if (overcast == 1) {
			visible = false;
		}
		
		myGlow.setVisible(visible);
		
		if (!visible) return;
		
		float elevation = sm.getSunScreenElevation();
		
		float shineLevel = seenLevelToShineLevel(seenLevel);
		
		// The top byte of the haze colour at distance 4500 is its alpha, from 0 to 255.
		int hazeColor = getModel().air.distanceMistCover(4500);
		float hazeAlpha = hazeColor >> 24 & 0xff;
		float mistLevel = 1;
		// Haze alpha 180 maps to full mist level and 255 maps to none. For example, 217.5 gives
		// 0.5.
		if (hazeAlpha > 0) mistLevel = MathUtil.mapRange(hazeAlpha, 180, 255, 1, 0);
		float alpha = (Float) SunGlowAlphaInterpolator.instance.get(elevation) * 0.8f * shineLevel * mistLevel;
		// Overcast 0.25 halves the alpha, and overcast of 0.5 or more drives it to 0.
		alpha *= 1 - Math.min(1, overcast * 2);
		
		int sign = (alpha > 0 ? 1 : (alpha == 0 ? 0 : -1));
		float scale = (Float) SunGlowScaleInterpolator.instance.get(elevation);
		// The glow is 15 times the interpolated elevation scale times the sky scale, on both axes.
		myGlow.setScaleX(sm.getScale() * scale * 15);
		myGlow.setScaleY(scale * sm.getScale() * 15);
		
		myGlow.setX(dx);
		myGlow.setY(dy);
		
		int color = sm.getSunColor();
		
		ColorUtil.toHsl(color, myTempHsl);
		// Lightness dims with overcast by the same factor as the alpha. For example, overcast 0.25
		// halves it.
		myTempHsl.setLightness(myTempHsl.getLightness() * (1 - overcast * 2));
		color = ColorUtil.toRgb(myTempHsl);
		
		float[] ct = Stage.getInstance().tempColorTransform;
		ColorTransforms.apply(ct, color, hazeColor, alpha);
		myGlow.setColorTransform(ct);
	}
	
	@Override
	protected void doLayout() {
	}
	
	private EventListener onSkyChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			invalidate();
		}
		
	};
	
	private float seenLevelToShineLevel(float seenLevel) {
		// Seen levels above 0.7 shine fully, and lower levels scale by 1/0.7 with a floor of 0.4
		// unless exactly 0. For example, 0.35 gives 0.5, and 0.14 gives 0.2, which is raised to
		// 0.4.
		float e = seenLevel > 0.7f ? 1 : seenLevel / 0.7f;
		return (e != 0 && e < 0.4f ? 0.4f : e);
	}
}
