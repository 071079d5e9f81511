/*
 * Chooses cumulus clouds from a ClassicCloudField and attaches an AmelieCloud to them, showing one
 * of five frames from the atlas's "amelie" set. A cloud hosts at most one, which is checked
 * through getAmelieCloud() and set after attaching. Picks either favour clouds placed where the
 * animation has room to play, or run a delayed batch of three through the host's thread
 * controller.
 */
package yo.lib.yogl.stage.sky.clouds.classicCloudField;

import java.util.ArrayList;

import rs.lib.IndexSequence;
import rs.lib.Logger;
import rs.lib.display.DisplayObject2;
import rs.lib.display.FrameAnimation;
import rs.lib.display.TextureRegion;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.RandomUtil;

/**
 * Encapsulates cloud decoration procedures
 *
 */
public class AmelieClouds {
	private static final String CLOUD_SET_NAME = "amelie";
	private static final String[] CLOUD_IDS = new String[]{"cat_00", "dog_small", "sheep_00", "teddy_drunk", "zyxel"};
	private ClassicCloudField myHost;
	/**
	 * Must be assigned before any spawn; spawnInCloud() reads regions from it directly.
	 */
	public TextureAtlas atlas;
	
	
	public AmelieClouds(ClassicCloudField host) {
		myHost = host;
	}
	
	
	public void dispose() {
	}

	public void spawnInRandomCloud() {
		
		// Falls back to the first cloud when no suitable cloud is found, but only if that cloud is
		// free.
		ClassicCumulusCloud cloud = pickMorphCloud();
		if (cloud == null) {
			ArrayList<ClassicCumulusCloud> clouds = myHost.getClouds();
			if (clouds.size() == 0)
				return;
			cloud = clouds.get(0);
			if (cloud.getAmelieCloud() != null)
				return;
		}
		
		spawnInCloud(cloud, -1);
	}
	
	public void spawnInCloud(ClassicCumulusCloud cloud, int index) {
		if (cloud.getAmelieCloud() != null) {
			return;
		}
		
		// An index of -1 asks for a random frame.
		if (index == -1) {
			index = RandomUtil.randomInt(0, CLOUD_IDS.length - 1);
		}
		
		TextureRegion[] textures = this.atlas.getRegions(CLOUD_SET_NAME);
		FrameAnimation clipSet = new FrameAnimation(textures);
		clipSet.setVisible(false);
		clipSet.gotoFrame(index);
		
		AmelieCloud am = new AmelieCloud(cloud, clipSet);
		cloud.addChild(am);
		DisplayObject2 im = cloud.image;
		
		TextureRegion currentTexture = am.getClipSet().getTextures()[index];
		
		if (currentTexture == null) {
			Logger.logSevere("AmelieClouds.spawnInCloud(), currentTexture missing, skipped");
			return;
		}
		
		// Scales the clip to the cloud image. For example, a 200×100 image over a 100×50 frame
		// gives a scale of 2 on both axes.
		float sx = im.getWidth() / currentTexture.getRect().width;
		float sy = im.getHeight() / currentTexture.getRect().height;
		
		am.setScaleX(sx);
		am.setScaleY(sy);
		
		if (Math.random() < 0.5) {
			am.setFlipX(true);
		}
		
		cloud.setAmelieCloud(am);
		
	}
	
	/**
	 * A slow cloud must lie fully inside the host width, using shifted bounds when it moves left.
	 * A fast cloud must still be in the half it is moving away from. Clouds more than a quarter of
	 * their height above the top are rejected, as are any that already host one.
	 */
	private ClassicCumulusCloud pickMorphCloud() {
		float w = myHost.getWidth();
		ArrayList<ClassicCumulusCloud> available = new ArrayList<ClassicCumulusCloud>();
		ArrayList<ClassicCumulusCloud> clouds = myHost.getClouds();
		int n = clouds.size();
		
		for (int i = 0; i < n; i++) {
			ClassicCumulusCloud cloud = clouds.get(i);
			float speed = cloud.getSpeed();
			
			DisplayObject2 im = cloud.image;
			boolean ok = false;
			float x = cloud.getX();
			float y = cloud.getY();
			float iw = im.getWidth();
			float ih = im.getHeight();
			float rx = x + iw;
			
			float aspeed = Math.abs(speed);
			if (aspeed < 15) {
				if (speed >= 0) {
					if (x > 0 && rx < w) {
						ok = true;
					}
				}
				else {
					if (x > iw && rx < iw + w) {
						ok = true;
					}
				}
			}
			else {
				if (speed >= 0) {
					if (x > -iw && rx < w/2) {
						ok = true;
					}
				}
				else {
					if (x > w/2 && rx < iw + w) {
						ok = true;
					}
				}
			}
			
			if (y < -ih / 4) {
				ok = false;
			}

			if (ok && cloud.getAmelieCloud() == null)
				available.add(cloud);
			
		}
		
		if (available.size() == 0) {
			return null;
		}
		
		int index = (int)Math.floor(Math.random() * (double)available.size());
		return available.get(index);
	}
	
	public void spawnSurprise() {
		ArrayList<ClassicCumulusCloud> clouds = myHost.getClouds();
		int n = clouds.size();
		int howMuch = 3;
		// Three frame indices come from the sequence, so a batch shows up to three shapes.
		IndexSequence indexSequence = new IndexSequence(CLOUD_IDS.length, howMuch);
		
		int maxChanged = howMuch;
		n = clouds.size();
		// Busy clouds extend the limit, so the loop stops after about three free clouds, each
		// delayed 400 ms more than the last by its position in the list.
		for (int i = 0; i < n; i++) {
			ClassicCumulusCloud cloud = clouds.get(i);
			
			if (cloud.getAmelieCloud() != null) {
				maxChanged++;
				continue;
			}
			
			if (i == maxChanged)
				break;
			long delay = i * 400;
			spawnIn(cloud, delay, indexSequence.next());
		}
	}
	
	private void spawnIn(final ClassicCumulusCloud cloud, long afterMs, final int index) {
		// Spawning runs later on the host's thread controller; spawnInCloud() checks again that
		// the cloud is still free.
		myHost.getThreadController().postDelayed(new Runnable() {
			@Override
			public void run() {
				spawnInCloud(cloud, index);
			}
		}, afterMs);
	}
	
}
