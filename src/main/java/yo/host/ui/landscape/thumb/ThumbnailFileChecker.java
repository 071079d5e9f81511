/*
 * Decides from a URI's display name, read through the content resolver, whether it names an
 * accepted file and whether it should be treated as content or file. Returns null for unrecognised
 * extensions.
 */
package yo.host.ui.landscape.thumb;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Locale;

public class ThumbnailFileChecker {

    @Nullable
    public static FileInfo inspect(Context context, Uri uri) {
        boolean fromContent = false;
        boolean valid = true;
        // A null cursor, an empty result or a blank display name leaves valid true, so such URIs
        // come back as file sources.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                if (!TextUtils.isEmpty(displayName)) {
                    // Lowercasing with Locale.ROOT lets names like "PHOTO.JPG" match.
                    displayName = displayName.toLowerCase(Locale.ROOT);
                    if (displayName.endsWith(".yla")) {
                        String scheme = uri.getScheme();
                        // Only a .yla name under a content scheme sets fromContent; a .yla behind
                        // another scheme counts as a file.
                        fromContent = scheme.startsWith("content");
                    }
                    else if (displayName.endsWith(".jpeg") || displayName.endsWith(".jpg") || displayName.endsWith(".png")) {
                        //ok
                    }
                    else {
                        valid = false;
                    }
                }
            }
            cursor.close();
        }
        if (!valid) return null;
        FileInfo fileInfo = new FileInfo();
        fileInfo.fromContent = fromContent;
        // The two flags are always opposite.
        fileInfo.fromFile = !fileInfo.fromContent;

        return fileInfo;
    }

    public static class FileInfo {
        public boolean fromFile;
        public boolean fromContent;
    }

}
