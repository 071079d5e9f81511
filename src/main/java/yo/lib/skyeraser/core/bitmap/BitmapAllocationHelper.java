/*
 * Creates, decodes, recycles and PNG-encodes ARGB_8888 bitmaps, and keeps one static count of the
 * bitmaps it hands out for debug logs. createBitmap, createBitmapLike and decodeBitmap each add
 * one to the count, and recycleBitmap takes one away. The logged number therefore matches live
 * bitmaps only when every bitmap from here is released through recycleBitmap. compressBitmap
 * leaves the count alone.
 */
package yo.lib.skyeraser.core.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import yo.lib.skyeraser.util.EraserLog;

public class BitmapAllocationHelper {
    /**
     * Bitmaps created or decoded here, minus those recycled here; only the log calls read it.
     */
    private static volatile int allocationCounter = 0;

    public static Bitmap createBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
		incrementCounter();
		return bitmap;
    }

    /**
     * Copies only the size of likeBitmap, not its pixels or its config. The result is always
     * ARGB_8888 and fully transparent.
     */
    public static Bitmap createBitmapLike(Bitmap likeBitmap) {
		Bitmap bitmap = Bitmap.createBitmap(likeBitmap.getWidth(), likeBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.TRANSPARENT);
		incrementCounter();
		return bitmap;
    }

    public static Bitmap decodeBitmap(byte[] bytes) {
		EraserLog.verbose("BitmapAllocationHelper", "decode: started");
		long now = System.currentTimeMillis();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Asks for a mutable result so callers can draw into or change the decoded pixels.
		options.inMutable = true;
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		EraserLog.verbose("BitmapAllocationHelper", "decode: finished in %d ms", System.currentTimeMillis() - now);
		incrementDecodeCounter();
		return bitmap;
    }

    public static void recycleBitmap(Bitmap bitmap) {
		// Null is ignored and leaves the count unchanged.
		if (bitmap == null) return;
		bitmap.recycle();
		decrementCounter();
    }

    public static byte[] compressBitmap(Bitmap bitmap) {
		EraserLog.verbose("BitmapAllocationHelper", "compress: compressing ...");
		long started = System.currentTimeMillis();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		byte[] bytes = byteArrayOutputStream.toByteArray();
		EraserLog.verbose("BitmapAllocationHelper", "compress: compressing finished in %d ms", System.currentTimeMillis() - started);
		return bytes;
    }

    private static void decrementCounter() {
		allocationCounter--;
		EraserLog.debug("BitmapAllocationHelper", "recycle: counter %d", allocationCounter);
    }

    private static void incrementCounter() {
		allocationCounter++;
		EraserLog.debug("BitmapAllocationHelper", "allocation: counter %d", allocationCounter);
    }

    private static void incrementDecodeCounter() {
    	allocationCounter++;
        EraserLog.debug("BitmapAllocationHelper", "allocation: (decode) counter %d", allocationCounter);
	}

}
