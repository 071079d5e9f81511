/*
 * Builds and recolors a Water display object, made of a color sheet, wave sheets and a reflection,
 * from weather, light and the sky's sun and moon positions. doAttach creates the Water, lets
 * subclasses fill it through doInitWater, adds it to the content container, runs update and
 * subscribes to the sky model. doDetach removes and disposes the Water and unsubscribes. update
 * runs the subclass wave hook, places or hides the moon wave sheet under the sun or moon, then
 * recolors the waves, the sheet and the reflection from temperature, wind speed and the front and
 * back distance range. It reruns on stage deltas flagged all, weather or light, and on sky deltas
 * flagged all or size.
 */
package yo.lib.yogl.stage.landscape.parts;

import rs.lib.color.ColorTransforms;
import rs.lib.color.ColorUtil;
import rs.lib.color.ColorInterpolator;
import rs.lib.display.BaseTexture;
import rs.lib.display.ColoredQuad;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.util.MathUtil;
import rs.lib.util.CoreUtil;
import rs.lib.view.box.ActorSizer;

import yo.lib.yogl.effects.water.Water;
import yo.lib.yogl.effects.water.WaveSheet;
import yo.lib.yogl.effects.water.WindToWaterColorInterpolatorForSea;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.stage.sky.ClassicSky;
import yo.lib.yogl.stage.sky.model.SkyModel;
import yo.lib.yogl.stage.sky.model.SkyModelDelta;

/**
 * Part that shows water.
 */
public class ClassicWaterPart extends LandscapePart {
	/**
	 * Range over which the ice look ramps in: at -10 or colder the ice weight is 1, and it falls
	 * to 0 at -2; the 8f divisor in updateSheetLight is the width of this range.
	 */
	public static final float MIN_ICE_WATER_TEMPERATURE = -10;
	public static final float MAX_ICE_WATER_TEMPERATURE = -2;

	/**
	 * Created in doAttach and null after doDetach; every method that reads it assumes the part is
	 * attached.
	 */
	protected Water myWater;
	private EventListener onSkyChange = new EventListener() {
            public void onEvent(Event event) {
            	SkyModelDelta delta = (SkyModelDelta)((ObjectEvent)event).payload;
            	// Sky deltas that are neither all nor size are ignored.
            	boolean reflectionChange = delta.all || delta.size;
            	if (!reflectionChange){
            		return;
            	}
           	    update();
            }
		};

	protected boolean myShowMoonWaves = true;
	/**
	 * NaN means the reflection uses the average of the front and back distances;
	 * setReflectionDistance overrides it.
	 */
	private float myReflectionDistance = Float.NaN;
	private float myFrontDistance = 0;
	private float  myBackDistance = 0;
	private Point2 myTempPoint = new Point2();
	private ColorInterpolator myWindToWaterColorInterpolator = new WindToWaterColorInterpolatorForSea();
	/**
	 * Color that the sheet is blended toward as the ice weight grows.
	 */
	private static final int ICE_COLOR = 0xffffff;
	
	public ClassicWaterPart() {
		this(null, null);
	}

	public ClassicWaterPart(String name, String type) {
		super(name, type);
	}

// ==========================================================================================================
// attach
// ========================================================================================================== 	
	@Override
	protected void doAttach() {
		myWater = new Water();
		myWater.name = "water_mc";
		doInitWater();

		getContentContainer().addChild(myWater);

		// update runs only once the Water is in the content container; updateMoonWaveSheet
		// converts stage points into the Water's local space.
		update();
		myWater.setPlay(isPlay());

		// The sky model may be absent; then no listener is added, and doDetach skips removal the
		// same way.
		SkyModel sm = getLandscapeHost().getStageModel().getSkyModel();
		if (sm != null) {
			sm.onChange.addListener(onSkyChange);
		}
	}
	
	@Override
	protected void doStart(){
	}

// ==========================================================================================================
// detach
// ========================================================================================================== 	
	@Override
	protected void doDetach() {
		getContentContainer().removeChild(myWater);
		myWater.dispose();
		myWater = null;
		SkyModel sm = getLandscapeHost().getStageModel().getSkyModel();
		if (sm != null) {
			sm.onChange.removeListener(onSkyChange);
		}
	}

// ==========================================================================================================
// play
// ==========================================================================================================
	@Override
	protected void doPlay(boolean play) {
		myWater.setPlay(play);
	}

// ==========================================================================================================
//stage model
// ==========================================================================================================
	@Override
	protected void doStageModelChange(YoStageModelDelta delta){
		if (delta.all || delta.weather || delta.light){
			update();
		}
	}
	
	protected void doInitWater(){
		
	}
	
	private void update(){
		doUpdateWaveSheet();
		updateMoonWaveSheet();
		updateLight();
	}
	
	
	private void updateLight(){
		float temperature = stageModel.getWeather().temperature.getValue();
		float windSpeed = stageModel.getWindSpeed2d();
		float distance = getDistanceAverage();
		updateWavesLight(distance, temperature);
		updateSheetLight(temperature, windSpeed);
		updateReflectionLight(distance, temperature, windSpeed);
		
	}
	
	private void updateWavesLight(float distance, float temperature){
		
		if (myWater.getWaveSheet() == null){
			return;
		}
		// Waves use the snow surface's transform, except under overcast skies, where the ground's
		// transform is used.
		String surfaceName = "snow";
		
		String clouds = stageModel.getWeather().sky.clouds.getValue();
		if (CoreUtil.equalsNullSafe(clouds, "overcast")){
			surfaceName = "ground";
		}
		stageModel.findColorTransform(myWater.getWaveSheet().ctVector, distance, surfaceName);
		boolean isVisible = true;
		// Below -2 the waves are hidden and the new transform is not pushed; a NaN temperature
		// keeps them visible.
		if (!Float.isNaN(temperature) && temperature < -2){
			isVisible = false;
		}
		myWater.getWaveSheet().setVisible(isVisible);
		if (!isVisible){
			return;
		}
		
		myWater.getWaveSheet().ctVectorUpdated();
	}
	
	private void updateSheetLight(float temperature, float windSpeed){
		float iceWeight = 0;
		if (!Float.isNaN(temperature) && temperature < MAX_ICE_WATER_TEMPERATURE){
			// Example: -6 stays -6 after clamping, and (-6 - -10) / 8 = 0.5, so the weight is 0.5;
			// -15 clamps to -10, giving weight 1.
			iceWeight = 1.f - (Math.max(MIN_ICE_WATER_TEMPERATURE, Math.min(MAX_ICE_WATER_TEMPERATURE, temperature)) - MIN_ICE_WATER_TEMPERATURE) / 8f; 
		}

		// The sign of the wind speed is dropped; the interpolator maps its magnitude to a base
		// water color returned as an Integer.
		int windColor = (Integer)myWindToWaterColorInterpolator.get(Math.abs(windSpeed));
		int waterColor = windColor;
		// A zero ice weight leaves the wind color as it is; otherwise the color is blended toward
		// ICE_COLOR by that weight before the ambient light tint.
		if (iceWeight != 0){
			windColor = ColorUtil.mix(waterColor, iceWeight, ICE_COLOR);
		}

		waterColor = ColorUtil.multiply(windColor, stageModel.light.getAmbientLightColor());
		
		// tune to thunder
		int mistColor = stageModel.air.mistColor;
		// During a lightning flash, both water and mist are mixed toward 0xffffff by the flash
		// cover alpha.
		if (stageModel.thunder.isFlash()){
			float t = stageModel.thunder.findFlashCoverAlpha();
			waterColor = ColorUtil.mix(waterColor, t, 0xffffff);
			mistColor = ColorUtil.mix(mistColor, t, 0xffffff);

		}
		
		
		// Each edge is mixed with the mist color by the air alpha for its own distance; vertices 0
		// and 1 get the back color, 2 and 3 the front.
		int frontColor = ColorUtil.mix(waterColor, stageModel.air.distanceAirAlpha(myFrontDistance), mistColor);
		int backColor = ColorUtil.mix(waterColor, stageModel.air.distanceAirAlpha(myBackDistance), mistColor);
		
		ColoredQuad quad = myWater.getColorSheet();
		quad.setVertexColor(0, backColor);
		quad.setVertexColor(1, backColor);
		quad.setVertexColor(2, frontColor);
		quad.setVertexColor(3, frontColor);


	}
	
	private void updateReflectionLight(float distance, float temperature, float windSpeed){
		float rd = myReflectionDistance;
		// Falls back to the average distance passed in when no reflection distance has been set.
		if (Float.isNaN(rd)){
			rd = distance;
		}
		float alpha = 1;
		if (!Float.isNaN(temperature) && temperature < MAX_ICE_WATER_TEMPERATURE){
			// Both output bounds are 0.2, so a temperature below -2 gives the reflection an alpha
			// of 0.2.
			alpha = MathUtil.map(temperature, MIN_ICE_WATER_TEMPERATURE, MAX_ICE_WATER_TEMPERATURE, 0.2f, 0.2f);
		}
		else{
			alpha = Math.abs(windSpeed);
			// Wind fades the reflection on a linear map from 4..10 to 1..0; for example, speed 7
			// gives alpha 0.5.
			alpha = MathUtil.map(alpha, 4, 10, 1, 0);
		}
		// The stage's shared scratch array holds the transform only until it is applied below.
		float[] ct = Stage.getInstance().tempColorTransform;
		stageModel.findColorTransform(ct, rd);
		ColorTransforms.multiplyAlpha(ct, alpha);
		ColorTransforms.apply(myWater.getReflection(), ct);
	}
	
	private void updateMoonWaveSheet(){
		WaveSheet moonWaveSheet = myWater.getMoonWaveSheet();
		
		if (moonWaveSheet == null) {
			return;
		}
		boolean visible = true;
		SkyModel sm = getLandscapeHost().getStageModel().getSkyModel();
		if (sm == null) {
			return;
		}
		
		// The waves follow the sun while it is above the horizon, and the moon otherwise.
		if (stageModel.getAstro().sunMoonState.sunPoint.elevation > 0) {
			sm.getSunPoint(myTempPoint);
		}
		else {
			sm.getMoonPoint(myTempPoint);
		}
		YoStage s = myLandscape.getYoStage();
		ClassicSky cs = s.getClassicSky();
		// Converts the point from sky coordinates to stage coordinates so the landscape can
		// measure how much light shines through at that spot.
		ActorSizer.localToGlobal(cs, myTempPoint, myTempPoint);
		
		// The radius is half the sun diameter scaled to stage units, and it is used for the moon
		// as well.
		float sunD = sm.getSunDiameter() / 2;
		float radius = ActorSizer.scaleToStage(s, sunD);
		float shine = myLandscape.getSunShineThroughLevel(myTempPoint.x, myTempPoint.y,
				radius);
		// Zero shine-through hides the sheet before any temperature or cloud checks run.
		if (shine == 0) {
			// cloudy
			moonWaveSheet.setVisible(false);
			return;
		}

		ActorSizer.globalToLocal(myWater, myTempPoint, myTempPoint);
		float vx = myTempPoint.x;

		float temperature = stageModel.getWeather().temperature.getValue();
        // A NaN temperature keeps the waves, since NaN <= -2 is false; exactly -2 hides them,
        // whereas updateWavesLight hides waves only strictly below -2.
        if (temperature <= -2){
        	visible = false;
        }
        String clouds = stageModel.getWeather().sky.clouds.getValue();
        // Mostly cloudy or overcast skies hide the moon waves even when some light shines through.
        if (CoreUtil.equalsNullSafe(clouds, "mostlyCloudy") || CoreUtil.equalsNullSafe(clouds, "overcast")){
        	visible = false;
        }
		moonWaveSheet.setVisible(visible);
		if (!visible){
			return;
		}
		
		// Only x follows the light source; any other placement is left to doUpdateMoonWaveSheet.
		moonWaveSheet.setX(vx);

		doUpdateMoonWaveSheet(moonWaveSheet);

		
		// The color transform is set after the subclass hook runs.
		ColorTransforms.setColor(moonWaveSheet.ctVector, 0xffffff, 0);
		moonWaveSheet.ctVectorUpdated();
	}
	
	//=================================================================================================================
	// public API
	//=================================================================================================================

	public void setShowMoonWaves(boolean value) {
		if (myShowMoonWaves == value)
			return;
		myShowMoonWaves = value;

	}
	
	protected void doUpdateMoonWaveSheet(WaveSheet moonWaveSheet){
		
	}

	/**
	 * Copies wave scale, timing, perspective and density from an existing sheet so the two match,
	 * but loads its own wave texture; the new sheet is returned without being added to any
	 * container.
	 */
	public WaveSheet createMoonWaveSheetFromSource(WaveSheet source){
		BaseTexture wt = myLandscape.getYoStage().getTextureController().waveTextureTask.getTexture();
		WaveSheet moonWaveSheet = new WaveSheet(wt);
		moonWaveSheet.name = "moonWaves_mc";
		moonWaveSheet.setWaveIdentityScale(source.getWaveIdentityScale());
		moonWaveSheet.periodMs = source.periodMs;
		moonWaveSheet.waveShiftXDiameter = source.waveShiftXDiameter;

		moonWaveSheet.setEyeY(source.getEyeY());
		moonWaveSheet.setFocalLength(source.getFocalLength());
		moonWaveSheet.setFrontZ(source.getFrontZ());
		moonWaveSheet.setBackZ(source.getBackZ());
		moonWaveSheet.setDensity(source.getDensity());
		return moonWaveSheet;
	}

	protected void doUpdateWaveSheet(){
		
	}
	
	protected float getDistanceAverage(){
		// Midpoint of the range: front 100 and back 300 give 100 + 200 / 2 = 200.
		return myFrontDistance + (myBackDistance - myFrontDistance) / 2;
	}
	
	protected boolean isNoWaveTemperature(){
		float t = stageModel.getWeather().temperature.getValue();
		// Returns false for an unknown (NaN) temperature and true only below -2.
		return Float.isNaN(t) ? false : t < -2 ;
	}
	
	public void setWindToWaterColorInterpolator(ColorInterpolator value){
		myWindToWaterColorInterpolator = value;
	}
	
	public void setReflectionDistance(float value){
		myReflectionDistance = value;
	}
	
	public void setDistanceRange(float frontDistance, float backDistance){
		// The back distance colors vertices 0 and 1 of the color sheet and the front distance
		// colors 2 and 3; their midpoint sets the wave color and the default reflection color.
		myFrontDistance = frontDistance;
		myBackDistance = backDistance;
	}
	
	@Override
	protected boolean doSpecialEvent(String value) {
		// Toggles the water's visibility on the "waterSwitchVisible" event and reports it as
		// handled; any other value is reported as unhandled.
		if (CoreUtil.equalsNullSafe(value, "waterSwitchVisible")) {
			this.myWater.setVisible(!this.myWater.isVisible());
			return true;
		}
		return false;
	}
	
	public Water getWater(){
		return myWater;
	}

	@Override
	protected void doDispose() {
	}

}
