/*
 * Deletes a batch of landscape files and their cached thumbnails on a loader background thread.
 * The caller passes the list through setItems before the load starts, and the load result is
 * always null.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.List;

import yo.lib.skyeraser.core.LandscapeFileHelper;
import yo.lib.yogl.stage.landscape.LandscapeInfo;

/**
 * AsyncTaskLoader for deleting LandscapeInfo objects and their thumbnails.
 */

public class DeleteLandscapesLoader extends AsyncTaskLoader<Object> {
    private List<LandscapeInfo> myItems;

    public DeleteLandscapesLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        LandscapeFileHelper landscapeFileHelper = new LandscapeFileHelper(getContext());
        String thumbDir = landscapeFileHelper.getDirectory(3);
        // myItems must be set through setItems before loading, or this loop fails on a null list.
        // Thumbnail names follow LandscapeThumbnailHelper's scheme of zip file name plus
        // .thumb_new2, so each cached thumbnail is removed along with its zip.
        for(LandscapeInfo item : myItems) {
            File file = new File(item.getLocalPath());
            file.delete();
            // remove thumb.
            File thumb = new File(thumbDir, file.getName() + ".thumb_new2");
            thumb.delete();
        }
        return null;
    }

    public void setItems(List<LandscapeInfo> items) {
        myItems = items;
    }

    public List<LandscapeInfo> getItems() {
        return myItems;
    }
}
