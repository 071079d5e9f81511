package yo.lib.system.gallery;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;

import rs.lib.Logger;

import yo.lib.skyeraser.util.EraserLog;
import yo.lib.utils.IoUtils;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

public class LandscapeInfoHelper {
    private static final String LOG_TAG = "LandscapeInfoHelper";

    public LandscapeInfo loadInfo(String id) {
        if(!id.startsWith("file://")) throw  new RuntimeException("NOT implemented: " + id);
        File file = new File(id.replace("file://", ""));
        ZipFile zipFile = null;
        InputStream manifestIs = null;
        LandscapeInfo item = null;
        try {
            zipFile = new ZipFile(file);
            ZipEntry zipEntry = zipFile.getEntry("landscape.ywlj");
            // An archive without the manifest entry is logged and yields null, so callers skip it.
            if (zipEntry == null) {
                Logger.logSevere("manifest missing, name=" + file.getName() + ", skipped");
                return null;
            }
            manifestIs = zipFile.getInputStream(zipEntry);
            if (manifestIs == null) {
                EraserLog.log(LOG_TAG, "loadItems: problem reading %s", "landscape.ywlj");
                return null;
            }
            // The id is rebuilt from the absolute path, so a relative id still gives an absolute
            // uri.
            String path = "file://" + file.getAbsolutePath();
            LandscapeManifest manifest = LandscapeManifest.loadJson(path, manifestIs);
            item = new LandscapeInfo(Uri.parse(path));
            item.setManifest(manifest);
        } catch(IOException e) {
            EraserLog.log(LOG_TAG, "loadItems: error %s", e);
            e.printStackTrace();
        } catch(JSONException e) {
            EraserLog.log(LOG_TAG, "loadItems: error %s", e);
            e.printStackTrace();
        } finally {
            // The manifest stream and the zip file are both closed here.
            IoUtils.closeSilently(manifestIs);
            IoUtils.closeSilently(zipFile);
        }
        return item;
    }

}
