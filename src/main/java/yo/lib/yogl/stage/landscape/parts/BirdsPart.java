/*
 * Shows a flock of birds over the landscape while it is light enough for humans and the weather
 * allows. On attach, and on stage model deltas flagged all or light, update draws a random maximum
 * bird count and cuts it by temperature, wind and precipitation. It then creates or disposes the
 * BirdHost so that a host exists exactly when the count is non-zero. A new host spans the land
 * width, with its top at the sky horizon level minus the scaled vector height, and is added to the
 * content container. Its color transform follows the stage model's value at the part's distance.
 */
package yo.lib.yogl.stage.landscape.parts;

import rs.lib.Logger;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TextureRegion;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.effects.birds.BirdHost;
import yo.lib.yogl.stage.landscape.LandPart;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class BirdsPart extends LandscapePart {
	private float myDistance;
	private BirdHost myHost;

	public String birdType = "crow";
	private int myBirdsMaxCount = 0;
	private float myVectorHeight = 0;

	
	public BirdsPart() {
		this(2000, "birds", null);
	}

	public BirdsPart(float distance, String name, String type) {
		super(name, type);
		myDistance = distance;
		setParallaxDistance(myDistance);
	}

	public void setVectorHeight(float value){
		myVectorHeight = value;
	}

	public boolean processKey() {
		return false;
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doDetach() {
		// Detaching disposes any existing host; attaching again rebuilds it through update.
		updateHostLife(false);
	}
	
	@Override
	protected void doPlay(boolean play) {
		if (myHost == null){
			return;
		}
		myHost.setPlay(isPlay());
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (!(delta.all || delta.light)){
			return;
		}
		update();
	}
	
	private void update(){
		boolean toShowBirds = !stageModel.light.isDarkForHuman();
		// The count is redrawn on every light or full update, so each such change can give a
		// different flock size.
		myBirdsMaxCount = 0;
		if (toShowBirds){
			myBirdsMaxCount = computeBirdsMaxCount();
		}
		toShowBirds =  toShowBirds && myBirdsMaxCount != 0;
		
		updateHostLife(toShowBirds);
		if (!toShowBirds){
			return;
		}
		if (myHost == null){
			return;
		}
		updateCt();

		myHost.setBirdsMaxNumber(myBirdsMaxCount);
	}
	
	private void updateCt(){
		stageModel.findColorTransform(myHost.ctv, myDistance);
		myHost.ctvUpdated();
		
	}
	
	private void updateHostLife(boolean toShowBirds){
		boolean hostExist = myHost != null;
		// When the host's existence already matches the wanted state, the flock is not rebuilt;
		// update still pushes the new count to an existing host.
		if (hostExist == toShowBirds){
			return;
		}
		if (!toShowBirds){
			if (myHost != null){
				myHost.dispose();
				myHost = null;
			}
			return;
		}
		addHost();		
	}
	
	private void addHost(){
		float scale = getVectorScale();
		DisplayObjectContainer parentContainer = getContentContainer();
		if (parentContainer == null){
			Logger.logSevere("BirdsPart.updateClipLife(), parent instanceof missing");
		}
		LandPart land = getLandscape().getLand();
		float clipY = land.getSkyHorizonLevel();
		float width = land.getWidth();
		float height =  myVectorHeight * scale;
		
		TextureRegion[] vectors = myLandscape.getYoStage().getTextureController().landscapeShareTask.getSpriteTree().getTextures("SimpleBird");
		myHost = new BirdHost(vectors, getSoundManager());
		myHost.setBirdType(birdType);
		// Minimum and maximum speed get the same value, 20 times the vector scale.
		myHost.birdsMinSpeed = myHost.birdsMaxSpeed = 20 * scale;
		myHost.setBirdsMaxNumber(myBirdsMaxCount);
		// Birds shrink with distance: at scale 1 and the default distance 2000, 0.2 * 1000 / 2000
		// = 0.1.
		myHost.birdsScale = scale * 0.2f * 1000 / myDistance;
		myHost.setX(0);
		myHost.setY(clipY - height);
		myHost.init(width, height, 10);
		parentContainer.addChild(myHost);
		myHost.setPlay(isPlay());
		
		updateCt();

	}
	
	private int computeBirdsMaxCount(){
		// Math.random() * 4 + 2 lies in [2, 6), so the floor gives 2 to 5; with a 2% chance the
		// count becomes 12 instead.
		int birdsMaxCount = (int)Math.floor(Math.random() * 4 + 2);
		if (Math.random() < 0.02){
			birdsMaxCount = 12;
		}
		MomentWeather weather = stageModel.momentModel.weather;
		if (!weather.have){
			return birdsMaxCount;
		}
		float t = weather.temperature.getValue();
		// An unknown (NaN) temperature does not remove birds; below -10 or above 30 it does.
		if (!Float.isNaN(t) && (t < -10 || t > 30)){
			return 0;
		}
		float w = weather.wind.speed.getValue();
		// Wind above 15 removes all birds; wind above 10 up to 15 sets the count to 5, which also
		// replaces the rare 12.
		if (w > 10){
			if (w > 15){
				return 0;
			}
			birdsMaxCount = 5;
		}
		// Any precipitation ends with a count of 0, whatever its intensity.
		if (weather.sky.precipitation.have()){
			if (weather.sky.precipitation.intensity == "light"){
				Math.min(birdsMaxCount, 5);
			}
			return 0;
		}
		
		return birdsMaxCount;
	}
}
