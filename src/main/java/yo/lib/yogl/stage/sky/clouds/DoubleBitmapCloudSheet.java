package yo.lib.yogl.stage.sky.clouds;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.color.gradient.GradientStop;
import rs.lib.display.BaseTexture;
import rs.lib.display.ColoredQuad;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.display.TextureRegion;

/**
 * Overcast sheet: a background color, the cloud texture tinted with the foreground color in two
 * layers that drift at their own speeds (see BitmapCloudLayer), and a cover gradient that fades
 * the sheet into the air color toward the bottom. Gradient positions run from 0 (top) to 255.
 */
public class DoubleBitmapCloudSheet extends DisplayObjectContainer {
	private final ColoredQuad myBackground = new ColoredQuad();
	private final ColoredQuad myCover = new ColoredQuad();
	private final BitmapCloudLayer[] myLayers = new BitmapCloudLayer[] { new BitmapCloudLayer(), new BitmapCloudLayer() };
	private DisplayObject2[] myLayerSprites;
	private ArrayList<GradientStop> myCoverGradient;
	private int myForeground = 0xffffff;
	private float myForegroundAlpha = 1;
	private int myWidth;
	private int myHeight;
	private boolean myIsPlay = false;

	public DoubleBitmapCloudSheet() {
		myUpdateIsEnable = true;
		myBackground.name = "background";
		addChild(myBackground);
		myCover.name = "cover";
		addChild(myCover);
	}

	public void setTexture(BaseTexture texture) {
		if (myLayerSprites != null) {
			for (DisplayObject2 sprite : myLayerSprites) removeChild(sprite);
		}
		myLayerSprites = null;
		if (texture == null) return;
		myLayerSprites = new DisplayObject2[myLayers.length];
		for (int i = 0; i < myLayers.length; i++) {
			myLayers[i].setTextureSize(texture.getWidth(), texture.getHeight());
			DisplayObject2 sprite = new DisplayObject2(new TextureRegion(texture, new Rectangle(0, 0, texture.getWidth(), texture.getHeight())));
			sprite.name = "layer" + i;
			myLayerSprites[i] = sprite;
			addChildAt(sprite, 1 + i);
		}
		reflectSize();
		reflectForeground();
	}

	public void setForeground(int color) {
		setForeground(color, 1);
	}

	public void setForeground(int color, float alpha) {
		myForeground = color;
		myForegroundAlpha = alpha;
		reflectForeground();
	}

	public void setBackground(int color) {
		setBackground(color, 1);
	}

	public void setBackground(int color, float alpha) {
		for (int i = 0; i < 4; i++) myBackground.setVertexColor(i, color, alpha);
	}

	public void setSize(int width, int height) {
		if (myWidth == width && myHeight == height) return;
		myWidth = width;
		myHeight = height;
		for (BitmapCloudLayer layer : myLayers) layer.setSize(width, height);
		reflectSize();
		invalidateCoverGradient();
	}

	public void setLayerPixelPerSecond(int layerIndex, float x, float y) {
		myLayers[layerIndex].setPixelPerSecond(x, y);
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public ArrayList<GradientStop> createDummyCoverGradient() {
		ArrayList<GradientStop> result = new ArrayList<GradientStop>();
		result.add(new GradientStop(0xffffff, 0, 0));
		result.add(new GradientStop(0xffffff, 255, 0));
		return result;
	}

	public void setCoverGradient(ArrayList<GradientStop> value) {
		myCoverGradient = value;
		invalidateCoverGradient();
	}

	public ArrayList<GradientStop> getCoverGradient() {
		return myCoverGradient;
	}

	/**
	 * The cover runs from the first stop to the last; above the first stop the sheet is not
	 * covered.
	 */
	public void invalidateCoverGradient() {
		if (myCoverGradient == null || myCoverGradient.size() < 2) {
			myCover.setVisible(false);
			return;
		}
		GradientStop top = myCoverGradient.get(0);
		GradientStop bottom = myCoverGradient.get(myCoverGradient.size() - 1);
		float y = top.position / 255f * myHeight;
		myCover.setVisible(true);
		myCover.setY(y);
		myCover.setSize(myWidth, Math.max(1, myHeight - y));
		myCover.setVertexColor(0, top.color, top.alpha);
		myCover.setVertexColor(1, top.color, top.alpha);
		myCover.setVertexColor(2, bottom.color, bottom.alpha);
		myCover.setVertexColor(3, bottom.color, bottom.alpha);
	}

	/**
	 * While playing, each frame moves the texture shown in every layer sprite by its layer's
	 * offset at the current time, a fraction of the texture length.
	 */
	@Override
	protected void doUpdateTransform() {
		if (!myIsPlay || myLayerSprites == null) return;
		long t = (long)(System.currentTimeMillis() / (double)Logger.minScale);
		// the layer swaps the axes in landscape; the sprites are not turned, so they are swapped back
		boolean isLandscape = myWidth >= myHeight;
		for (int i = 0; i < myLayers.length; i++) {
			myLayers[i].updateConstantVector(t);
			float[] v = myLayers[i].getConstantVector();
			Rectangle r = myLayerSprites[i].getTexture().getRect();
			r.x = (isLandscape ? -v[1] : v[0]) * r.width;
			r.y = (isLandscape ? -v[0] : v[1]) * r.height;
		}
	}

	private void reflectSize() {
		myBackground.setSize(myWidth, myHeight);
		if (myLayerSprites == null) return;
		for (DisplayObject2 sprite : myLayerSprites) sprite.setSize(myWidth, myHeight);
	}

	private void reflectForeground() {
		if (myLayerSprites == null) return;
		for (DisplayObject2 sprite : myLayerSprites) {
			sprite.setColor(myForeground);
			sprite.setAlpha(myForegroundAlpha / myLayerSprites.length);
		}
	}
}
