/*
 * Assembles a Mediterranean landscape. On init it builds a sky part and a land part, and under a
 * season book attached to the land it stacks mountains, front and back land, clouds, ships,
 * seagulls, airplanes, balloons, a Halloween pumpkin and, when the egg hunt is enabled, an egg
 * part. When the stage model has a sound manager, a sound controller follows the play state and is
 * disposed with the landscape. For screenshots it places two lightning bolts in the sky,
 * preloading the lightning box first if needed, and clears them on dispose.
 */
package yo.lib.yogl.landscapeparts;

import rs.lib.Range;
import rs.lib.ScreenInfo;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.BaseTask;
import yo.lib.model.location.climate.ClimateUtil;
import yo.lib.yogl.effects.eggHunt.EggHuntModel;
import yo.lib.yogl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.yogl.landscapeparts.animated.ShipsPart;
import yo.lib.yogl.landscapeparts.mediterranean.clouds.CloudsPart;
import yo.lib.yogl.stage.landscape.LandPart;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.BirdsPart;
import yo.lib.yogl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.yogl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.yogl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.yogl.stage.sky.SkyPart;
import yo.lib.yogl.stage.sky.lightening.Lightening;
import yo.lib.yogl.stage.sky.lightening.LighteningBox;

public class MediterraneanLandscape extends Landscape {

	public MediterraneanLandscape() {
		super();
		setParallaxFocalLength(1);
		setParallaxDistanceToLand(200);
	}

	/**
	 * Set once addLightnings has run, so repeated screenshot setups add the bolts only once and
	 * dispose knows whether to clear the lightning box.
	 */
	private boolean lightningAdded = false;

	private LandscapeSoundController landscapeSound;
	/**
	 * Lets other code reach the ships part; it stays null until doInit runs.
	 */
	public ShipsPart ships;
	
	@Override
	protected void doInit() {

		mySkyPart = new SkyPart("sky");
		this.myRootPart.add(mySkyPart);

		myLandPart = new LandPart("land");
		myRootPart.add(myLandPart);
		SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
		seasonBook.setServerResidenceForNativeLandscape(this, 0);
		myLandPart.add(seasonBook);
		myLandPart.seasonBook = seasonBook;

		setClimateId(ClimateUtil.MEDITERRANIAN);
		LandscapePart p = new MountainsPart();
		seasonBook.add(p);

		p = new FrontLandPart();
		seasonBook.add(p);
		p = new BackLandPart();
		p.setParallaxDistance(300);
		seasonBook.add(p);
		
		CloudsPart cp = new CloudsPart();
		cp.setParallaxDistance(500);
		seasonBook.add(cp);
		
		ShipsPart shipsPart = new ShipsPart();
		seasonBook.add(shipsPart);
		this.ships = shipsPart;

		BirdsPart birds = new BirdsPart(300, "birds", "sea_mc");
		birds.birdType = "seagull";
		seasonBook.add(birds);
		
		birds.setVectorHeight(20f);

		AirplanesPart airplanesPart = new AirplanesPart();
		airplanesPart.yRange = new Range(400, 750);
		airplanesPart.distanceRange = new Range(1000, 2500);
		airplanesPart.identityDistance = 1000;
		airplanesPart.identityScale = 0.2f;
		airplanesPart.color  = 0xffffff;
		seasonBook.add(airplanesPart);

		BalloonsPart balloonParallaxObject = new BalloonsPart("balloons", "backLand_mc");
		// Ground level 855 is in vector units, so it is multiplied by the vector scale; for
		// example, scale 2 gives 1710.
		balloonParallaxObject.setGroundLevel(getVectorScale() * 855);
		
		seasonBook.add(balloonParallaxObject);
		
		HalloweenPumpkinPart pumpkinPart = new HalloweenPumpkinPart(200);
		pumpkinPart.x=677;
		pumpkinPart.y=943;
		pumpkinPart.scaleRadiusPercent = 0.1f;
		pumpkinPart.identityScale = 0.75f;
		seasonBook.add(pumpkinPart);

		EggHuntModel eggModel = this.getStageModel().eggHuntModel;
		// The egg part is added only if the egg hunt is enabled when init runs.
		if (eggModel.isEnabled()){
			EggHuntPart eggPart = new EggHuntPart();
			seasonBook.add(eggPart);
		}
		// Without a sound manager no controller exists, so every later use checks landscapeSound
		// for null.
		if (getStageModel().soundManager != null){
			landscapeSound = new LandscapeSoundController(this.getStageModel());
			// The play state is applied to the context before start triggers the first update.
			landscapeSound.setPlay(this.isPlay());
			landscapeSound.start();
		}
	}
	
	
	@Override
	protected void doDispose(){
		if (landscapeSound != null){
			landscapeSound.dispose();
			landscapeSound = null;
		}
		if (lightningAdded) removeLightnings();
		super.doDispose();
	}
	
	@Override
	protected void doContentPlay(boolean val){
		super.doContentPlay(val);
		if (landscapeSound != null) landscapeSound.setPlay(val);
	}

	@Override
	public void setupScreenshot(String screenshotId) {
		LighteningBox lb = mySkyPart.getView().lightening;
		
		// If the lightning assets are already loaded, the bolts go in at once; otherwise they go
		// in when the preload task finishes.
		if (lb.isPreloaded()) {
			addLightnings();
		}
		else {
			final BaseTask callback = lb.preload();
			callback.onFinishSignal.add(new EventListener() {
				@Override
				public void onEvent(Event e) {
					// The listener removes itself first, so it adds the bolts on one signal only.
					callback.onFinishSignal.remove(this);
					addLightnings();
				}
			});
		}
	}
	
	private void addLightnings() {
		if (lightningAdded) return;
		LighteningBox lb = mySkyPart.getView().lightening;
		Lightening light;
		float vectorScale = getVectorScale();
		
		light = lb.createLightening(5);
		lb.addChild(light);
		// Centres the bolt on the sky width, then shifts it 180 vector units left; with sky width
		// 1000, bolt width 100 and scale 1, x = -180 + 500 - 50 = 270.
		light.setX((float)-180 * vectorScale + mySkyPart.getView().getWidth() * 1 / 2 - light.getBody().getWidth() / 2);
		float y = -40 * vectorScale;
		// TV screens lift the bolt a further 250 units and tablets 180; for example, on a TV, y =
		// -290 × scale.
		if (ScreenInfo.isTv) y-=250 * vectorScale;
		else if (ScreenInfo.isTablet) y -= 180 * vectorScale;
		light.setY(y);
		
		// The second bolt sits 120 units left of centre and 40 units down, then takes the same
		// device offsets.
		light = lb.createLightening(2);
		lb.addChild(light);
		light.setX((float)-120 * vectorScale + mySkyPart.getView().getWidth() * 1 / 2 - light.getBody().getWidth() / 2);
		y = 40 * vectorScale;
		if (ScreenInfo.isTv) y-=250 * vectorScale;
		else if (ScreenInfo.isTablet) y -= 180 * vectorScale;
		light.setY(y);
		lightningAdded = true;
	}
	
	private void removeLightnings() {
		// Clears every child of the lightning box, not only the two bolts added here.
		mySkyPart.getView().lightening.removeChildren();
	}

}
