/*
 * Static checks for shared storage, plus a scan request that registers a saved file with the media
 * store.
 */
package yo.lib.skyeraser.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

/**
 * Shared storage checks and the media scan that makes a saved file show in the gallery.
 */
public class StorageHelper {

    /**
     * True when shared storage is mounted and the app may write to it.
     */
    public static boolean isStorageAccessible(Context context) {
        // A volume that is unmounted or read-only fails before the permission is checked.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void addToGallery(Context context, String path) {
        if (path == null) return;
        // No mime types and no callback are given, so the scan runs on its own and nothing waits
        // for it.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
