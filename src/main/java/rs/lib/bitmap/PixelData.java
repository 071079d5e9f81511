/*
 * Base for pixel containers: a size in pixels, a buffer, whether release frees that buffer, and
 * loaders that fill it from an asset or a file path.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;

abstract public class PixelData {
	
	public abstract Buffer getBuffer();

	protected int width;
	protected int height;
	protected boolean ownsBuffer;
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public abstract void release();
	public abstract void loadFromAsset(AssetManager am, String path);
	public abstract void loadFromPath(String path);
}
