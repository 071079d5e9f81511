/*
 * Pixel data held as one int per pixel in an IntBuffer, either over a caller's array or over an
 * owned byte buffer that release frees.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import rs.lib.util.ByteBufferUtil;

public class IntBufferPixels extends PixelData {
	private IntBuffer buffer;
	
	private IntBufferPixels(IntBuffer buffer, int width, int height, boolean ownsBuffer) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
		this.ownsBuffer = ownsBuffer;
	}
	
	static public IntBufferPixels wrap(int[] array, int width, int height) {
		return new IntBufferPixels(IntBuffer.wrap(array), width, height, false);
	}
	
	static public PixelData create(int width, int height) {
		// width*height*4 must fit an int; 256x256 gives 262,144 bytes, viewed as 65,536 ints.
		ByteBuffer buffer = ByteBufferUtil.createBuffer(width*height*4);
		// The int view shares the byte buffer's memory and starts at its first byte.
		IntBuffer intBuffer = ((ByteBuffer)buffer.rewind()).asIntBuffer();
		return new IntBufferPixels(intBuffer, width, height, true);
	}

	@Override
	public void release() {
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
