/*
 * Android bitmap helpers for copying a GL framebuffer region into a Bitmap and for rotating a
 * Bitmap.
 */
package rs.lib.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import rs.lib.Logger;
import rs.lib.util.MemoryUtil;

public class BitmapUtil {
	
	public static Bitmap captureScreen(int x, int y, int w, int h) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(w*h*4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// OpenGL rows start at the bottom, so the buffer is flipped before it becomes a top-down
		// Bitmap.
		GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		flipVertically(buffer, w, h);

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(buffer);
		buffer.clear();
		return bitmap;
	}
	
	private static void flipVertically(ByteBuffer buffer, int width, int height) {
		int pixelsCount = width*4;
		byte[] line = new byte[pixelsCount];
		// Swaps row h with row height-1-h; after get, limit minus position is the start of that
		// row. For example, width 2 and height 4 give 8-byte rows: h 0 swaps bytes 0 and 24, and h
		// 1 swaps bytes 8 and 16. The middle row of an odd height stays in place.
		for (int h = 0; h<height/2; h++) {
			buffer.get(line);									// отправляем линию верхнюю линию в line
			int pStart = buffer.limit()-buffer.position();		// стартовое положение в нижней линии
			System.arraycopy(buffer.array(), pStart, buffer.array(), buffer.position()-pixelsCount, pixelsCount);				// переносим нижнюю линию в верхнюю


			System.arraycopy(line, 0, buffer.array(), buffer.limit()-buffer.position(), pixelsCount);							// переносим верхнюю линию в нижнюю
		}
		buffer.rewind();
	}

	public static Bitmap rotateBitmap(Bitmap src, int angle) {
		if (angle != 0) {
			Matrix matrix = new Matrix();
			matrix.setRotate(angle);
			Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
			Logger.log("rotateBitmap(), before recycle(), availableMb=" + MemoryUtil.getAvailableMb() + ", width=" + src.getWidth() + ", height=" + src.getHeight());
			// createBitmap can hand back src itself, and that bitmap must not be recycled.
			if (rotated != src) {
				src.recycle();
			}
			Logger.log("rotateBitmap(), after recycle(), availableMb=" + MemoryUtil.getAvailableMb());
			return rotated;
		}
		return src;
	}
}
