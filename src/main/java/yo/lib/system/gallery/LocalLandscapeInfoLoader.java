/*
 * Asynchronously loads the LandscapeInfo list for landscapeDir. It delegates the directory scan
 * and manifest parsing to LocalLandscapeHelper and delivers the list through the loader framework.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.List;

import yo.lib.skyeraser.core.LandscapeFileHelper;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.yogl.stage.landscape.LandscapeInfo;

/**
 * Loads LandscapeInfo items from the landscape directory.
 */

public class LocalLandscapeInfoLoader extends AsyncTaskLoader<List<LandscapeInfo>> {
    /**
     * Must be set before the loader starts, because it is read on the background thread.
     */
    public File landscapeDir;
    private static final String LOG_TAG = "LandscapeGalleryItemLoader";

    public LocalLandscapeInfoLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Reloads from disk on every start instead of reusing a previous result.
        forceLoad();
    }

    @Override
    public List<LandscapeInfo> loadInBackground() {
        EraserLog.log(LOG_TAG, "loadInBackground");
        LandscapeFileHelper landscapeFileHelper = new LandscapeFileHelper(getContext());
        List<LandscapeInfo> infos = loadItems(landscapeDir, false);
        // infos is never null here, because LocalLandscapeHelper.load returns an empty list when
        // the directory cannot be listed.
        EraserLog.log(LOG_TAG, "loadInBackground: finished %d items", infos.size());
        return infos;
    }

    private List<LandscapeInfo> loadItems(File landscapeDir, boolean isPool) {
        return new LocalLandscapeHelper().load(landscapeDir);
    }

    private class FileWrapper {
        public File file;
        public long lastModifiedDate;
    }
}
