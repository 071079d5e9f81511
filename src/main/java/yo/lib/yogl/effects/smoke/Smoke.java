/*
 * Container that emits, animates and recycles Puff sprites as a smoke plume whose look depends on
 * wind speed, temperature and a density factor. A DelayTimer fires motionTick, which advances a
 * simulated clock by the tick delay, steps the container's visibility, eases the smoothed wind,
 * then ticks live puffs and spawns new ones on a schedule. update maps the smoothed wind to the
 * public alpha, scale, spread and spawn parameters that puffs read, re-aims the
 * DynamicWindSpeedGenerator and pushes the change to live puffs. Finished puffs go to a pool and
 * are reused before any new sprite is created.
 */
package yo.lib.yogl.effects.smoke;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TextureRegion;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.stage.util.DynamicWindSpeedGenerator;

public class Smoke extends DisplayObjectContainer {
	
	/**
	 * Largest change of the smoothed wind per easing step.
	 */
	private static float SMOOTH_WIND_DELTA = 1.0f; 
	/**
	 * Visibility drop per tick during smoothStop; from full visibility that is 200 ticks.
	 */
	private static float VISIBILITY_DELTA = 0.005f;

	public static final float METERS_PER_PIXEL = 0.110f;
	public float startAlpha = 0.2f;
	public long topAlphaPhaseMs = 500;
	public long fadeAlphaPhaseMs = 1000;
	public float alphaSpeed = 0.05f; // per second
	public float topAlpha = 1.0f;
	public float scaleSpeed = 1.5f; // per second
	public float spreadRadius = 1.0f;
	public float windDx = 0; // wind related
	public Range startScaleRange;
	public boolean rotationEnabled = true;
	private float myDensity = 1;
	private float myTemperatureDensityFactor = 1.0f;
	private float myDensityFactor = 1.0f;
	private float myVisibility = 0.0f;
	private float myVisibilityStep = 0.0f;
	private float myWindSpeed = 0.0f;
	private float mySmoothWindSpeed = 0.0f;
	/**
	 * NaN until the generator reports a value; getDynamicWindSpeed falls back to the smoothed wind
	 * while it is NaN.
	 */
	private float myDynamicWindSpeed = Float.NaN;
	private boolean myIsSmoothWind = true;
	
	private ArrayList<Puff> myPuffs;
	private ArrayList<Puff> myPuffPool;
	private TextureRegion[] myPuffTextures;
	/**
	 * -1 forces a spawn on the next tickPuffs.
	 */
	private long myNextPuffMs;
	private DelayTimer myTickTimer;
	private Range myPathSpawnRange;
	private DynamicWindSpeedGenerator myWindGenerator;
	
	/**
	 * Simulated clock: each tick adds the timer delay rather than reading wall time, and
	 * setPlay(true) resets it.
	 */
	private long myCurrentMs;
	private boolean myDebugBlockAutoSpawn = false;

	public Smoke() {
		myPuffs = new ArrayList<Puff>();
		myPuffPool = new ArrayList<Puff>();
		// Base delay is 1000/15 ≈ 66.7 ms, multiplied by Logger.minScale.
		myTickTimer = new DelayTimer((long)((1000.0f / 15) * Logger.minScale));
		myTickTimer.onTick.addEventListener(motionTick);
		myPathSpawnRange = new Range(100, 400);
		
		myWindGenerator = new DynamicWindSpeedGenerator();
		myWindGenerator.setFps(5);
		myWindGenerator.onChange.addEventListener(onWindSpeedChange);
		
		myCurrentMs = System.currentTimeMillis();
		// Fills startScaleRange and the other derived parameters, which Puff.start reads.
		update();
	}

	@Override
	protected void doBeforeChildrenDispose() {
		disposePuffs();
		myTickTimer.stop();
		myTickTimer.onTick.removeEventListener(motionTick);
		
		myWindGenerator.onChange.removeEventListener(onWindSpeedChange);
		myWindGenerator.dispose();
	}
	
	public void setPlay(boolean value){
		// Returns early when already in the requested state, so repeated calls neither reset the
		// clock nor spawn extra puffs.
		if(myTickTimer.isRunning()==value)
			return;
		myTickTimer.setRunning(value);
		myWindGenerator.setPlay(value);
		
		if(!value)
			return;
		
		myCurrentMs = System.currentTimeMillis();
		
		if(!myDebugBlockAutoSpawn)
			spawnPuff(myCurrentMs);
		
	}
	
	public boolean isPlay(){
		return myTickTimer.isRunning();		
	}
	
	public void smoothPlay(){
		setPlay(true);
		// The step moves visibility from 0 to 1 over the saturation time; e.g. 17000 ms at 66.7 ms
		// per tick gives about 255 ticks and a step of about 0.0039.
		float ticksTillSaturation = getSaturationTimeMs()/(myTickTimer.getDelay()/Logger.minScale);
		float step = 1.0f/ticksTillSaturation;
		myVisibilityStep = step;
	}
	
	public void smoothStop(){
		if(!isPlay())
			return;
		// motionTick applies this negative step and calls setPlay(false) once visibility reaches
		// 0.
		myVisibilityStep = -VISIBILITY_DELTA;
		
	}
	
	/**
	 * Prefills the plume by replaying the last saturation period tick by tick from an empty state.
	 */
	public void saturate() {
		clearPuffs();
		myVisibility = 1.0f;
		myVisibilityStep = 0.0f;
		// -1 makes the first replayed tick spawn a puff.
		myNextPuffMs = -1;
		resolveSmoothWind();
		update();
		
		long saturationMs = getSaturationTimeMs();
		long tickMs = myTickTimer.getDelay();
		int ticksToSimulate = Math.round(saturationMs/tickMs);
		// The replay starts saturationMs in the past and ends at the current simulated time.
		long startTime = myCurrentMs - saturationMs;
		
		if(ticksToSimulate > 500){
			ticksToSimulate = 200;
			Logger.logSevere("Smoke.saturate(), too many ticks, n=" + ticksToSimulate);
		}
		
		for(int i = 0; i < ticksToSimulate; i++){
			startTime += tickMs;
			tickPuffs(startTime);
		}
		if(myPuffs.size() > 50)
			Logger.logSevere("Smoke.saturate(), too many puffs, n=" + myPuffs.size());
	}
	
	private long getSaturationTimeMs(){
		// Hold-phase end plus the seconds needed to change alpha by topAlpha - startAlpha at
		// alphaSpeed; the field defaults give 1000 + 0.8/0.05·1000 = 17000 ms.
		return (long) (fadeAlphaPhaseMs + (topAlpha - startAlpha) / alphaSpeed * 1000.0f);
	}

	private void spawnPuff(){
		spawnPuff(-1);
	}

	private void spawnPuff(long currentTimeMs){
		if(currentTimeMs == -1)
			currentTimeMs = System.currentTimeMillis();
		Puff puff = requestPuff();
		if(puff == null)
			return;
		myPuffs.add(puff);
		puff.start(currentTimeMs);
	}
	
	private Puff requestPuff(){
		// Reuses the last pooled puff; its body is still a child, so only finished is reset here
		// and start shows it again.
		if(myPuffPool.size() != 0){
			Puff puff = myPuffPool.remove(myPuffPool.size() - 1);
			puff.finished = false;
			return puff;
		}
		// setPuffTextures must supply a non-empty array before the first new puff is created.
		TextureRegion puffTexture = myPuffTextures[RandomUtil.randomInt(0, myPuffTextures.length - 1)];
		DisplayObject2 puffBody = new DisplayObject2(puffTexture);
		// A centred pivot makes rotation and scaling act about the puff's middle.
		puffBody.setPivotX(puffBody.getWidth()/2);
		puffBody.setPivotY(puffBody.getHeight()/2);
		return new Puff(puffBody, this);
	}
	
	private void tickPuffs(long currentTimeMs) {
		Puff puff;
		int n = myPuffs.size();
		for (int i = 0; i < n; i++) {
			puff = myPuffs.get(i);
			puff.motionTick(currentTimeMs);
			
			if (puff.finished) {
				// After a removal, n and i are both decremented so the element that shifts into
				// slot i is not skipped.
				myPuffs.remove(i);
				myPuffPool.add(puff);
				n--;
				i--;
			}
		}
		
		// At most one puff spawns per tick, after an interval drawn from myPathSpawnRange.
		if(myNextPuffMs == -1 || myNextPuffMs <= currentTimeMs){
			long nextTickInterval = (long) myPathSpawnRange.nextRandom();
			myNextPuffMs = currentTimeMs + nextTickInterval;
			if(!myDebugBlockAutoSpawn)
				spawnPuff(currentTimeMs);
		}
	}

	private EventListener motionTick = new EventListener() {
		
		@Override
		public void onEvent(Event event) {

			if(myCurrentMs == -1)
				Logger.logSevere("motionTick(), myCurrentMs instanceof undefined");
			
			myCurrentMs += myTickTimer.getDelay();
			
			if(!Float.isNaN(myVisibilityStep)){
				myVisibility += myVisibilityStep;
				// Visibility stops stepping once it clamps at 1; reaching 0 stops playback before
				// any puff ticks.
				if(myVisibility > 1){
					myVisibility = 1;
					myVisibilityStep = 0;
				}
				else if(myVisibility <= 0){
					setPlay(false);
					return;
				}
				
				setAlpha(myVisibility);
			}
			
			if(myIsSmoothWind && myTickTimer.getTickCount() % 5 != 0){
				if(updateSmoothWindSpeed())
					update();
			}

			tickPuffs(myCurrentMs);

		}
	};
	
	private EventListener onWindSpeedChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Only windDx changes here; live puffs take it up in updateDx when updatePuffs next
			// runs.
			reflectDynamicWindSpeed();			
		}
	};
	
	private void updatePuffs(){
		if(myCurrentMs == -1)
			Logger.logSevere("updatePuffs(), currentMs instanceof undefined");
		
		for(int i = 0, n = myPuffs.size(); i < n; i++)
			myPuffs.get(i).onSmokeChange(myCurrentMs);
	}
	/**
	 * Hides and pools every live puff; the bodies stay children of this container.
	 */
	public void clearPuffs(){
		Puff puff;
		for(int i = 0, n = myPuffs.size(); i < n; i++){
			puff = myPuffs.get(i);
			puff.finish();
			myPuffPool.add(puff);
		}
		myPuffs.clear();
		
	}
	
	private void disposePuffs(){
		for(int i = 0, n = myPuffs.size(); i < n; i++){
			myPuffs.get(i).dispose();
		}
		myPuffs = new ArrayList<Puff>();
	}
	
	public void debugSpawnPuff(){
		spawnPuff();
	}
	
	public void debugBlockAutoSpawn(boolean value){
		myDebugBlockAutoSpawn = value;
	}

	public void setPuffTextures(TextureRegion[] puffTextures) {
		if(myPuffTextures == puffTextures)
			return;
		myPuffTextures = puffTextures;
		clearPuffs();
		// The pool is replaced, so later spawns build new bodies from the new textures.
		myPuffPool = new ArrayList<Puff>();
		
	}

	public void setTemperature(float temperature) {
		// Maps -20 to 0.7 and 30 to 0.1, so colder air gives denser smoke.
		myTemperatureDensityFactor = MathUtil.mapRange(temperature, -20, 30, 0.7f, 0.1f);
		updateDensity();	
	}
	
	private void setDensity(float density){
		if(Float.isNaN(density))
			return;
		if(myDensity == density)
			return;
		myDensity = density;
		update();		
	}
	
	private void updateDensity(){
		// Density is the product of both factors; update then recomputes topAlpha from it.
		float density = myDensityFactor * myTemperatureDensityFactor;
		myDensity = density;
		update();
	}
	
	public void setDensityFactor(float densityFactor){
		if(myDensityFactor == densityFactor)
			return;
		myDensityFactor = densityFactor;
		updateDensity();
		
	}

	public void setWindSpeed(float windSpeed) {
		if(Float.isNaN(windSpeed)){
			Logger.logSevere("Smoke.setWindSpeed(), windSpeed instanceof Float.NaN");
			return;
		}
		if(myWindSpeed == windSpeed)
			return;
		myWindSpeed = windSpeed;
		// When smoothing is on, one easing step happens at once and motionTick continues the rest.
		updateSmoothWindSpeed();
		update();	
	}
	
	public float getWindSpeed(){
		return myWindSpeed;
	}
	
	/**
	 * Snaps the smoothed wind to the target with no easing; saturate uses this before replaying.
	 */
	public void resolveSmoothWind(){
		mySmoothWindSpeed = myWindSpeed;
	}
	
	float getDynamicWindSpeed(){
		if(!Float.isNaN(myDynamicWindSpeed))
			return myDynamicWindSpeed;
		else
			return mySmoothWindSpeed;
	}
	
	private void update(){
		// Only the magnitude is used here; the wind direction enters through windDx.
		float windSpeed = Math.abs(mySmoothWindSpeed);
		updateAlpha();		
		// Calmer wind gives longer rise and hold phases and a slower fade.
		topAlphaPhaseMs = (long)MathUtil.mapRange(windSpeed, 5, 15, 3000, 200);
		fadeAlphaPhaseMs = (long)MathUtil.mapRange(windSpeed, 5, 15, 3000, 200);
		alphaSpeed = MathUtil.mapRange(windSpeed, 5, 15, 0.05f, 0.4f);
		
		float midScale = MathUtil.mapRange(windSpeed, 1, 15, 0.1f, 0.15f);
		float scaleRange = midScale / 100.0f; 
		// delta is midScale/4, so the start scale spans ±25%; midScale 0.1 gives [0.075, 0.125].
		float delta = scaleRange * 25;
		startScaleRange = new Range(midScale - delta, midScale + delta);
		
		scaleSpeed = MathUtil.mapRange(windSpeed, 0, 15, 0.04f, 0.1f);
		spreadRadius = MathUtil.mapRange(windSpeed, 1, 15, 0.9f, 4.0f);
		
		// Both bounds are equal, so puffs spawn at a fixed interval: 800 ms at wind 1, falling to
		// 1 ms at wind 12.
		float tickInterval = MathUtil.mapRange(windSpeed, 1, 12, 800, 1);
		myPathSpawnRange = new Range(tickInterval, tickInterval);
		
		updateWindGenerator();
		reflectDynamicWindSpeed();
		// Parameters and wind are set first, because onSmokeChange reads them from each live puff.
		updatePuffs();
	}
	
	private boolean updateSmoothWindSpeed(){
		
		if(mySmoothWindSpeed == myWindSpeed)
			return false;
		if(!myIsSmoothWind){
			mySmoothWindSpeed = myWindSpeed;
			return true;
		}
		
		// Moves by at most SMOOTH_WIND_DELTA without overshoot; easing from 0 toward 2.5 gives 1,
		// 2, then 2.5.
		if(mySmoothWindSpeed < myWindSpeed){
			mySmoothWindSpeed += SMOOTH_WIND_DELTA;
			if(mySmoothWindSpeed > myWindSpeed)
				mySmoothWindSpeed = myWindSpeed;	
		}
		else{
			mySmoothWindSpeed -= SMOOTH_WIND_DELTA;
			if(mySmoothWindSpeed < myWindSpeed)
				mySmoothWindSpeed = myWindSpeed;	
		}
		return true;
	}
	
	private void updateAlpha(){
		float factor = MathUtil.mapRange(Math.abs(mySmoothWindSpeed), 1, 20, 1, 0);
		// factor runs from 1 at wind 1 to 0 at wind 20, and topAlpha also scales with density.
		topAlpha = factor * myDensity;
		startAlpha = Math.round(0.05f * factor);
	}
	
	private void reflectDynamicWindSpeed(){
		myDynamicWindSpeed = myWindGenerator.getValue();
		float windSpeed = myDynamicWindSpeed;
		// Keeps the wind's sign but grows with its square; 5 gives 5·5/5·1.7 = 8.5 and -5 gives
		// -8.5.
		windDx = windSpeed * Math.abs(windSpeed) / 5.0f * 1.7f;		
	}
	
	private void updateWindGenerator(){
		float mainWindSpeed = mySmoothWindSpeed;
		// The generator's swing radius shrinks from 2 in calm air to 0 at wind 5.
		float radius = MathUtil.mapRange(Math.abs(mainWindSpeed), 0, 5, 2.0f, 0.0f);
		
		// E.g. wind 3 gives medium 4, so the interpolation bar runs from 1 to 4.
		float medium = Math.abs((mainWindSpeed + 5.0f)/2);
		float barStart = medium / 4.0f;
		float barEnd = medium;

		DynamicWindSpeedGenerator.SimpleInterpolationFunctor interpolator = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(barStart, barEnd);
		
		myWindGenerator.setBaseValue(mainWindSpeed);
		myWindGenerator.setRadius(radius);
		myWindGenerator.setInterpolationFunctor(interpolator);
				
	}

	/**
	 * Refreshes the colour transform of live puffs only.
	 */
	public void ctvUpdated() {
		Puff puff;
		for(int i = 0, n = myPuffs.size(); i < n; i++){
			puff = myPuffs.get(i);
			puff.updateLight();
		}
		
	}
	
	DynamicWindSpeedGenerator getWindGenerator(){
		return myWindGenerator;
	}
	
	float getVisibility(){
		return myVisibility;
	}
	
	float getTickDelay(){
		return myTickTimer.getDelay();
	}

	float getTicksPerSecond(){
		// E.g. a 66.7 ms delay gives 15 ticks per second.
		return 1000.0f/getTickDelay();
	}
	
}
