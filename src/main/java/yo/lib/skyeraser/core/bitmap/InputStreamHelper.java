package yo.lib.skyeraser.core.bitmap;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import rs.lib.net.OkHttpUtil;

import yo.lib.skyeraser.util.EraserLog;

public class InputStreamHelper {
    /**
     * Returns null for a content URI that throws SecurityException or for an unknown scheme, so
     * callers must check; missing files throw FileNotFoundException instead.
     */
    public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
        InputStream stream;
        // A URI with no scheme is read as a plain file path.
        if (uri.getScheme() == null) {
            EraserLog.debug("InputStreamHelper", "getInputStream: uri scheme null!!!");
            stream = new FileInputStream(uri.getPath());
            return stream;
        }
        switch (uri.getScheme()) {
            case "content": {
                try {
                    stream = context.getContentResolver().openInputStream(uri);
                    return stream;
                } catch (SecurityException e) {
                    EraserLog.debug("InputStreamHelper", "getInputStream: error opening stream " + e);
                    e.printStackTrace();
                    stream = null;
                    return stream;
                }
            }
            case "http": {
                stream = OkHttpUtil.openStream(uri);
                return stream;
            }
            case "https": {
                stream = OkHttpUtil.openStream(uri);
                return stream;
            }
            case "file": {
                stream = new FileInputStream(uri.getPath());
                return stream;
            }
            // The yowindow scheme is read from the local file system through its path, like file.
            case "yowindow": {
                stream = new FileInputStream(uri.getPath());
                return stream;
            }
        }
        EraserLog.debug("InputStreamHelper", "getInputStream: unsupported scheme %s", uri.getScheme());
        stream = null;
        return stream;
    }
}
