/*
 * Contract between the eraser screens and their activity. Screens read the shared photo data and
 * file helper, ask for bitmaps with a callback, and start a landscape save that reports through an
 * update listener.
 */
package yo.lib.skyeraser.host;

import yo.lib.skyeraser.core.LandscapeFileHelper;
import yo.lib.skyeraser.core.PhotoData;

/**
 * What the sky eraser screens ask of their activity: the photo being edited, its loading and its
 * saving.
 */
public interface EraserHost {

    LandscapeFileHelper getFileHelper();

    /**
     * Loads the photo's bitmaps (and its mask when requiresMask) off the main thread; the callback
     * gets the loaded data on the main thread.
     */
    void requestPhotoData(int rotation, boolean requiresMask, PhotoDataCallback callback);

    void saveLandscape(LandscapeFileHelper.LandscapeUpdateListener listener);

    PhotoData getPhotoData();

    interface PhotoDataCallback {
        void onRequestFinished(PhotoData data);
    }
}
