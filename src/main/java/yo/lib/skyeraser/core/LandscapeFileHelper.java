/*
 * Turns picker and open intents into PhotoResults, resolves display names, and maps landscape
 * names to files in the app's directories, adding numeric suffixes to avoid clashes. It also
 * streams photo bytes into zip entries in two passes: attachBlob reads a blob to set the entry's
 * size and CRC, then writeBlob reads it again to copy the bytes, which is why a PhotoBlobSource
 * must open fresh streams. Names go through toFileName before files are built, so the existence
 * checks and the files used agree.
 */
package yo.lib.skyeraser.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import yo.lib.YoSession;
import yo.lib.skyeraser.core.bitmap.PhotoBlobSource;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.system.gallery.LandscapeInfoHelper;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

/**
 * Where landscape files live and how photos and landscapes come into the sky eraser. Directory
 * kinds: 1 the user's landscape gallery, 3 thumbnails, 4 recent (imported) landscapes, 5 temporary
 * files of a save.
 */
public class LandscapeFileHelper {
    private static final String TAG = "LandscapeFileHelper";
    /**
     * Request code that parseResult requires before it reads a picker result.
     */
    public static final int REQUEST_PICK = 100;
    private final Context context;

    public LandscapeFileHelper(Context context) {
        this.context = context;
    }

    /**
     * Told when a landscape save has finished (the local path is then set, empty on failure).
     */
    public interface LandscapeUpdateListener {
        void onLandscapeUpdated();
    }

    /**
     * A picked photo (source uri set) or an opened landscape file (source uri null); invalid when
     * nothing usable was found.
     */
    public static class PhotoResult {
        private final LandscapeInfo landscapeInfo;
        private final Uri sourceUri;

        PhotoResult(LandscapeInfo landscapeInfo, Uri sourceUri) {
            this.landscapeInfo = landscapeInfo;
            this.sourceUri = sourceUri;
        }

        /**
         * parseIntent and parseResult give a null info for unusable input, so this is false
         * exactly then.
         */
        public boolean isValid() {
            return landscapeInfo != null;
        }

        public boolean isLandscape() {
            return sourceUri == null;
        }

        public Uri getSourceUri() {
            return sourceUri;
        }

        public LandscapeInfo getLandscapeInfo() {
            return landscapeInfo;
        }
    }

    public Intent createPickIntent() {
        // CATEGORY_OPENABLE asks only for items that can be opened as a stream; the type limits
        // the choice to images.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * A picker result: a landscape file (".yla") opens that landscape, anything else is a new
     * photo with a fresh picture manifest.
     */
    public PhotoResult parseResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, another request or an empty result all give an invalid result.
        if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return new PhotoResult(null, null);
        }
        Uri uri = data.getData();
        String segment = uri.getLastPathSegment();
        // The extension test ignores case and looks only at the last path segment of the uri.
        if (segment != null && segment.toLowerCase().endsWith("." + LandscapeInfo.FILE_EXTENTION)) {
            return parseIntent(data);
        }
        LandscapeManifest manifest = new LandscapeManifest();
        // A picked photo gets a picture-type manifest and no local file; the uri stays in the
        // result so the photo can be read.
        manifest.setType(LandscapeInfo.TYPE_PICTURE);
        LandscapeInfo info = new LandscapeInfo();
        info.setManifest(manifest);
        return new PhotoResult(info, uri);
    }

    /**
     * Reads the landscape file the intent's data names (a file uri); invalid when it can't be
     * read.
     */
    public PhotoResult parseIntent(Intent intent) {
        Uri uri = intent.getData();
        // Only file uris are read; content and other schemes are logged and give an invalid
        // result.
        if (uri == null || !"file".equals(uri.getScheme())) {
            EraserLog.info(TAG, "parseIntent: unsupported uri %s", uri);
            return new PhotoResult(null, null);
        }
        LandscapeInfo info = new LandscapeInfoHelper().loadInfo(uri.toString());
        // If loadInfo yields null the result is invalid; the null source uri marks it as a
        // landscape.
        return new PhotoResult(info, null);
    }

    /**
     * The display name of a content uri without its extension, or defaultName.
     */
    public static String resolveFileName(Context context, Uri uri, String defaultName) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null) {
                    int dot = name.lastIndexOf('.');
                    // "beach.jpg" gives "beach" and "a.b.jpg" gives "a.b"; a leading dot, as in
                    // ".hidden", keeps the whole name.
                    return dot > 0 ? name.substring(0, dot) : name;
                }
            }
        } catch (Exception e) {
            // Any failure of the query is logged and falls through to defaultName.
            EraserLog.info(TAG, "resolveFileName: error %s", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return defaultName;
    }

    public String getDirectory(int type) {
        switch (type) {
            case 1:
                return YoSession.getLandscapePath();
            case 3:
                return new File(context.getFilesDir(), "landscape_thumbs").getAbsolutePath();
            case 4:
                return new File(context.getFilesDir(), "recent_landscapes").getAbsolutePath();
            case 5:
                return new File(context.getCacheDir(), "landscape_temp").getAbsolutePath();
        }
        // Kinds other than 1, 3, 4 and 5, including 2, are rejected.
        throw new IllegalArgumentException("type=" + type);
    }

    /**
     * The landscape file named name in the directory of the kind.
     */
    public File getFileByName(String name, int type) {
        // The file need not exist; for example "Sea" in kind 4 gives Sea plus the extension in
        // recent_landscapes under the files directory.
        return new File(getDirectory(type), name + "." + LandscapeInfo.FILE_EXTENTION);
    }

    /**
     * The file of the landscape in the directory of the kind, named after its manifest name.
     */
    public File getFile(LandscapeInfo info, int type) {
        return getFileByName(toFileName(info.getManifest().getName()), type);
    }

    public boolean landscapeExists(PhotoData photoData, int type) {
        return getFile(photoData.landscapeInfo, type).exists();
    }

    /**
     * name itself when no landscape file has it in that directory, else name_1, name_2, ...
     */
    public String createUniqueName(String name, int type) {
        String result = name;
        // Each try tests the sanitized name, the same one getFile would build.
        for (int i = 1; getFileByName(toFileName(result), type).exists(); i++) {
            // The suffix goes on the original name, so the tries run Sky, Sky_1, Sky_2, never
            // Sky_1_2.
            result = name + "_" + i;
        }
        // Returned unsanitized; callers pass it through toFileName themselves, as uniqueFile does.
        return result;
    }

    public File uniqueFile(String name, int type) {
        return getFileByName(toFileName(createUniqueName(name, type)), type);
    }

    /**
     * The thumbnail of a local landscape: its file name plus ".thumb_new2" in the thumbnail
     * directory.
     */
    public File getThumbnailFile(LandscapeInfo info) {
        // Prefers the local path, else the id; only the last path segment names the thumbnail, so
        // a path ending in Sea gives Sea followed by the suffix.
        String path = info.getLocalPath() != null ? info.getLocalPath() : info.getId();
        String name = Uri.parse(path).getLastPathSegment();
        return new File(getDirectory(3), name + LandscapeInfo.THUMBNAIL_FILE_SUFFIX);
    }

    /**
     * Sets the size and CRC that a STORED zip entry needs before its header is written.
     */
    public void attachBlob(PhotoBlobSource blob, ZipEntry entry) throws IOException {
        CRC32 crc = new CRC32();
        long size = 0;
        byte[] buffer = new byte[16 * 1024];
        // This pass only measures: the blob is read to the end and closed, and writeBlob opens it
        // again.
        InputStream in = blob.open();
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                crc.update(buffer, 0, n);
                size += n;
            }
        } finally {
            in.close();
        }
        entry.setSize(size);
        // The sizes are equal because a STORED entry is not compressed.
        entry.setCompressedSize(size);
        entry.setCrc(crc.getValue());
    }

    /**
     * The output stays open; the caller still owns it.
     */
    public void writeBlob(OutputStream out, PhotoBlobSource blob) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        InputStream in = blob.open();
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Characters that can't stand in a file name become '_'.
     */
    private static String toFileName(String name) {
        // Backslash, slash, colon, star, question mark, quote, angle brackets and bar are
        // replaced; for example "a/b:c" gives "a_b_c".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
