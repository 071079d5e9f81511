/*
 * A display object over the whole photo texture that also holds the depth texture, the parallax
 * texture and the parallax settings. The setters only store values; nothing in the class redraws
 * or validates them. Every setting starts at zero until set.
 */
package yo.lib.yogl.stage.landscape.photo;

import rs.lib.display.BaseTexture;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Rectangle;
import rs.lib.display.SceneRenderer;
import rs.lib.display.TextureRegion;

import yo.lib.yogl.stage.landscape.DepthInfo;
import yo.lib.yogl.stage.model.YoStageModel;

/**
 * The photo of a photo landscape, drawn at the photo's size. It keeps the parallax settings and
 * the depth and parallax maps for a depth-shifting draw; drawn plainly it shows the photo as is.
 */
public class PhotoSprite extends DisplayObject2 {
	private final BaseTexture myDepthTexture;
	private final BaseTexture myParallaxTexture;
	private int myParallaxQuality = 0;
	private float myParallaxFocus = 0;
	private float myParallaxOffsetX = 0;
	private float myParallaxOffsetY = 0;
	private float myParallaxRadiusX = 0;
	private float myParallaxRadiusY = 0;

	public PhotoSprite(SceneRenderer renderer, YoStageModel stageModel, DepthInfo depthInfo, BaseTexture photoTexture, BaseTexture depthTexture, BaseTexture parallaxTexture) {
		// The region runs from (0, 0) to the photo's full width and height, so a 1024 by 768 photo
		// gives a 1024 by 768 region.
		super(new TextureRegion(photoTexture, new Rectangle(0, 0, photoTexture.getWidth(), photoTexture.getHeight())));
		myDepthTexture = depthTexture;
		myParallaxTexture = parallaxTexture;
		name = "photo";
	}

	public void setParallaxQuality(int value) {
		myParallaxQuality = value;
	}

	public void setParallaxFocus(float value) {
		myParallaxFocus = value;
	}

	public void setParallaxOffset(float x, float y) {
		myParallaxOffsetX = x;
		myParallaxOffsetY = y;
	}

	public void setParallaxRadius(float x, float y) {
		myParallaxRadiusX = x;
		myParallaxRadiusY = y;
	}
}
