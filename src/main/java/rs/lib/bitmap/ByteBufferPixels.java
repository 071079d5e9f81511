/*
 * Pixel data held in a ByteBuffer; wrap views a caller's byte array, which release never frees.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import rs.lib.util.ByteBufferUtil;

public class ByteBufferPixels extends PixelData {
	private ByteBuffer buffer;
	
	private ByteBufferPixels(ByteBuffer buffer, int width, int height, boolean ownsBuffer) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
		this.ownsBuffer = ownsBuffer;
	}
	
	static public ByteBufferPixels wrap(byte[] array, int width, int height) {
		return new ByteBufferPixels(ByteBuffer.wrap(array), width, height, false);
	}

	@Override
	public void release() {
		// Only owned buffers go back to ByteBufferUtil; the field is nulled either way, so
		// getBuffer returns null after release.
		if (ownsBuffer && buffer!=null) ByteBufferUtil.releaseBuffer(buffer);
		buffer = null;
	}

	@Override
	public Buffer getBuffer() {
		return buffer;
	}

	@Override
	public void loadFromAsset(AssetManager am, String path) {
		ByteBufferUtil.loadFromAsset(am, buffer, path);
	}

	@Override
	public void loadFromPath(String path) {
		ByteBufferUtil.loadFromPath(buffer, path);
	}
}
