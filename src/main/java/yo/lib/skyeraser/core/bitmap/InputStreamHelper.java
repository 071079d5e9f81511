/*
 * Opens a readable stream for a Uri, chosen by its scheme. Content URIs go through the
 * ContentResolver, and http and https go through OkHttpUtil.openStream. File, yowindow and
 * scheme-less URIs are read as local files from the Uri path. It returns null for any other scheme
 * or when the resolver throws SecurityException, while a missing local file raises
 * FileNotFoundException.
 */
package yo.lib.skyeraser.core.bitmap;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import rs.lib.net.OkHttpUtil;

import yo.lib.skyeraser.util.EraserLog;

public class InputStreamHelper {
    public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
        // A Uri with no scheme, such as a bare path, is opened as a file.
        if (uri.getScheme() == null) {
            EraserLog.debug("InputStreamHelper", "getInputStream: uri scheme null!!!");
            return new FileInputStream(uri.getPath());
        }
        switch (uri.getScheme()) {
            case "content": {
                try {
                    return context.getContentResolver().openInputStream(uri);
                } catch (SecurityException e) {
                    EraserLog.debug("InputStreamHelper", "getInputStream: error opening stream " + e);
                    e.printStackTrace();
                    return null;
                }
            }
            case "http": {
                return OkHttpUtil.openStream(uri);
            }
            case "https": {
                return OkHttpUtil.openStream(uri);
            }
            case "file": {
                return new FileInputStream(uri.getPath());
            }
            case "yowindow": {
                return new FileInputStream(uri.getPath());
            }
        }
        EraserLog.debug("InputStreamHelper", "getInputStream: unsupported scheme %s", uri.getScheme());
        return null;
    }
}
