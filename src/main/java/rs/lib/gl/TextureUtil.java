/*
 * Both paths read a bitmap that is not ARGB_8888 through a temporary ARGB_8888 copy and recycle
 * that copy after the read. The caller's own bitmap is never recycled. The one-argument form packs
 * each pixel's four bytes into an int; the two-argument form returns raw bytes, or only the alpha
 * bytes.
 */
package rs.lib.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import rs.lib.bitmap.ByteBufferPixels;
import rs.lib.bitmap.IntBufferPixels;

/**
 * Copies bitmap pixels into buffers in the layout a texture upload takes: RGBA, four bytes per
 * pixel, or one byte per pixel for an alpha-only texture.
 */
public class TextureUtil {
	public static final int COLOR_FORMAT = GLES20.GL_RGBA;
	public static final int ALPHA_FORMAT = GLES20.GL_ALPHA;

	public static IntBufferPixels createPixels(Bitmap bitmap) {
		return createPixelBuffer(bitmap);
	}

	public static IntBufferPixels createPixelBuffer(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap rgba = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
		int[] pixels = new int[w * h];
		// Four bytes per pixel matches ARGB_8888. Each int read back holds one pixel's bytes in
		// memory order with the first byte highest, because a ByteBuffer reads big-endian by
		// default.
		ByteBuffer buffer = ByteBuffer.allocate(w * h * 4);
		rgba.copyPixelsToBuffer(buffer);
		// The copy advanced the position to the end. Without the rewind the int view would start
		// there, and get would throw BufferUnderflowException.
		buffer.rewind();
		buffer.asIntBuffer().get(pixels);
		if (rgba != bitmap) rgba.recycle();
		return IntBufferPixels.wrap(pixels, w, h);
	}

	/**
	 * ALPHA_FORMAT keeps only the alpha of each pixel; any other format gives RGBA bytes.
	 */
	public static ByteBufferPixels createPixelBuffer(Bitmap bitmap, int format) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (format == ALPHA_FORMAT) {
			byte[] alpha = new byte[w * h];
			// getPixels returns ARGB color ints whatever the bitmap's config, so no conversion
			// copy is needed on this path.
			int[] colors = new int[w * h];
			bitmap.getPixels(colors, 0, w, 0, 0, w, h);
			for (int i = 0; i < colors.length; i++) {
				// The unsigned shift keeps only the top byte of the ARGB int; e.g. 0x80ffffff
				// gives 0x80.
				alpha[i] = (byte) (colors[i] >>> 24);
			}
			return ByteBufferPixels.wrap(alpha, w, h);
		}
		Bitmap rgba = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
		byte[] bytes = new byte[w * h * 4];
		// Wrapping the array lets the bitmap write straight into it, with no second copy.
		rgba.copyPixelsToBuffer(ByteBuffer.wrap(bytes));
		if (rgba != bitmap) rgba.recycle();
		return ByteBufferPixels.wrap(bytes, w, h);
	}
}
