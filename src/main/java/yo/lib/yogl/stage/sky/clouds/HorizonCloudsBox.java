/*
 * Places a row of randomly scaled, flipped and tilted cloud sprites along the bottom edge of the
 * box, and shows them only when the weather's cloudiness is fair, partly cloudy or mostly cloudy,
 * or when the next value is one of these during an overcast transition. Weather changes decide
 * visibility and the layout seed, and any change then invalidates. Validation rebuilds the layout
 * from the seed with randomise() and tints each sprite with updateLight(). The seed stays fixed
 * while the clouds are shown, so repeated validations give the same layout.
 */
package yo.lib.yogl.stage.sky.clouds;

import rs.lib.Logger;
import rs.lib.RandomGenerator;
import rs.lib.IndexSequence;
import rs.lib.event.ObjectEvent;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.display.TextureRegion;
import rs.lib.texture.TextureAtlas;
import rs.lib.time.TimeUtils;
import rs.lib.util.RandomUtil;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherSky;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.stage.sky.Sky;
import yo.lib.yogl.stage.sky.SkyPartBox;
import yo.lib.yogl.stage.sky.model.SkyModelDelta;

public class HorizonCloudsBox extends SkyPartBox {
	/**
	 * Atlas region ids; createClouds() makes one sprite per id, so a row holds at most this many
	 * clouds.
	 */
	private static String[] CLOUD_NAMES = new String[]{"a1", "b", "c", "c2", "j"};
	private DisplayObject2[] myClouds;
	public TextureAtlas atlas;
	/**
	 * NaN while the clouds are hidden, which tells updateClouds() to derive a fresh seed when they
	 * next appear.
	 */
	private float mySeed = 0;
    private int myLightColor = 0xffffff;
    private int myCover = 0xffffff;
	private DisplayObjectContainer myContent = new DisplayObjectContainer();

	public HorizonCloudsBox(Sky sky) {
		super(sky);
		this.addChild(myContent);
	}
	
	@Override
	protected void doSkyChange(ObjectEvent e) {
		SkyModelDelta deltas = (SkyModelDelta)e.payload;
		YoStageModelDelta m = deltas.stageDelta;
		if (m == null) {
			return;
		}
		// A weather change can alter visibility and the seed. A light-only change just
		// invalidates, and doValidate() then re-lays the row with the same seed and recolours it.
		if (m.all || m.weather) {
			updateClouds();
		}
		else if (m.light) {
			invalidate();
		}
	}
	
	@Override
	protected void doContentVisible(boolean value) {
		// Updates arrive only on becoming visible, so state changed while hidden is picked up
		// here.
		if (!value) {
			return;
		}
		updateClouds();
	}
	
	@Override
    protected void doValidate() {
		randomise(mySeed);
		updateLight();
	}
	
	private void updateClouds() {
		MomentWeather w = getStageModel().momentModel.weather;
		WeatherSky sky = w.sky;
		String cloudiness = sky.clouds.getValue();
		String next = sky.cloudsNext.getValue();
		boolean visible = "fair".equals(cloudiness) || "partlyCloudy".equals(cloudiness) || "mostlyCloudy".equals(cloudiness);
		
		// A phase other than 1 means an overcast transition is in progress, so the upcoming
		// cloudiness may also make the row visible.
		boolean transitionPhase = w.sky.getOvercastTransitionPhase() != 1f;
		if (transitionPhase && ("fair".equals(next) || "partlyCloudy".equals(next) || "mostlyCloudy".equals(next))) {
			visible = true;
		}

		myContent.setVisible(visible);
        if (!visible) {
            mySeed = Float.NaN;
        }
        else {
			float newSeed;
            if (Float.isNaN(mySeed)) {
                long moment = getStageModel().momentModel.moment.getTimeMs();
                // The seed averages the 15-minute interval seed with the day number's last three
                // digits scaled to a fraction. For example, day 12345 adds 345 / 1000 = 0.345
                // before halving.
                newSeed = (RandomUtil.getMinuteIntervalSeed(moment, 15f) + TimeUtils.toDayNumber(moment) % 1000 / 1000f) / 2;
				mySeed = newSeed;
                invalidate();
            }
            else {
				invalidate();
			}
		}
	}

    private void updateLight() {
        myLightColor = getStageModel().light.getCloudsLightColor();
    	// Mist cover is sampled at a distance of 4500, which suits clouds sitting on the horizon.
    	myCover = getStageModel().air.distanceMistCover(4500);
        int n = myContent.children.size();
        for (int i = 0; i < n; i++) {
            DisplayObject2 cloud = (DisplayObject2)myContent.getChildAt(i);
            updateCloudColorTransform(cloud);
        }
    }
	
	public void randomise(float seed) {
		// Sprites come from the one cached array, so the container is cleared before any of them
		// is re-added.
		myContent.removeChildren();
		RandomGenerator rg = new RandomGenerator(seed);
		DisplayObject2[] a = getClouds();
		int n = a.length;
		IndexSequence indexSequence = new IndexSequence(n, n, n, seed);
		float x = 0;
		for (int i = 0; i < n; i++) {
			DisplayObject2 cloud = a[indexSequence.next()];
			// Scale grows with the draw, for example a draw of 0.5 gives 1.2. A flip negates the
			// sign after that.
			float s = (float) (1 + 0.4 * rg.nextRandom());
			cloud.setScaleX(s);
			cloud.setScaleY(s);
			boolean flX = rg.nextRandom() > 0.5;
			boolean flY = rg.nextRandom() > 0.5;
			if (flX) {
				cloud.setScaleX(-cloud.getScaleX());
				}
			if (flY) {
				cloud.setScaleY(-cloud.getScaleY());
				}
			
			// The tilt is drawn in degrees and converted to radians. A draw of 0.75 gives 5°.
			float angle = (float)((rg.nextRandom() * 20 - 10) * Math.PI / 180);
			cloud.setRotation(angle);

			// Draws below 0.2 move the next cloud back over the previous one. For example, a draw
			// of 0.1 overlaps it by 10% of its width.
			float nextX = (float) (x + cloud.getWidth() * (rg.nextRandom() - 0.2));
			if (nextX > myWidth)
				break;
			
			// The pivot is at the sprite's centre, so half the width is added to put its left edge
			// at nextX.
			cloud.setX(cloud.getWidth() / 2 + nextX);
			float dy = -20 - rg.nextRandom() * 40;
			// The sprite's centre sits half its height above the bottom edge, lifted a further 20
			// to 60 by dy.
			cloud.setY(myHeight - cloud.getHeight() / 2 + dy);

			myContent.addChild(cloud);
			
			x = nextX + cloud.getWidth();
			
			// The row ends once a cloud's right edge passes the box width, so fewer than five
			// clouds may be shown.
			if (x > myWidth)
				break;

			}
		
		}
	
	@SuppressWarnings("UnnecessaryLocalVariable")
    private void updateCloudColorTransform(DisplayObject2 cloud) {
		// top vertices get full cover, bottom ones none; swapped when the cloud is flipped vertically
		boolean flX = cloud.getScaleY() < 0;
		int a = flX ? 2 : 0;
		int b = flX ? 3 : 1;
		int c = flX ? 0 : 2;
		int d = flX ? 1 : 3;
        // Two passes write the stage's shared buffer: full cover for one vertex pair, then zero
        // cover for the other.
        float[] ct = Stage.getInstance().colorTransformBuffer;
        ColorTransforms.apply(ct, myLightColor, myCover, 1);
        cloud.setVertexColorTransform(a, ct);
        cloud.setVertexColorTransform(b, ct);
        ColorTransforms.apply(ct, myLightColor, myCover, 0);
        cloud.setVertexColorTransform(c, ct);
        cloud.setVertexColorTransform(d, ct);
		}

	private DisplayObject2[] getClouds() {
		if (myClouds == null) {
			myClouds = createClouds();
			}
		return myClouds;
		}

	/**
	 * Logs and returns null when no atlas has been assigned. Otherwise each sprite is pivoted at
	 * its centre, which randomise() depends on for positioning and rotation.
	 */
	private DisplayObject2[] createClouds() {
		if (atlas == null) {
			Logger.logSevere("HorizonCloudsBox, atlas missing");
			return null;
			}
		int n = CLOUD_NAMES.length;
		DisplayObject2[] a = new DisplayObject2[n];
		for (int i = 0; i < n; i++) {
			String id = CLOUD_NAMES[i];
			TextureRegion t = atlas.createTextureRegion(id);
			DisplayObject2 cloud = new DisplayObject2(t);
			cloud.setPivotX(cloud.getWidth()/2);
			cloud.setPivotY(cloud.getHeight()/2);
			a[i] = cloud;
			}
		return a;
		}

	}
