/*
 * Turns a JPEG's EXIF orientation into a clockwise rotation angle for display.
 */
package yo.lib.utils;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {

    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) that the EXIF orientation of the JPEG asks
     * for; 0 when the stream has none or can't be read. Reads from the stream, so callers reset it.
     */
    public static int getRotation(InputStream in) {
        int orientation;
        try {
            // A missing tag reads as ORIENTATION_NORMAL, which falls through to 0 below.
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        // Normal, undefined and the flipped or transposed orientations all give 0, so mirroring is
        // never reported.
        return 0;
    }
}
