package yo.widget;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's own WallpaperManager shadow names a class of SDK 36 (WallpaperDescription), so
 * WallpaperManager can't even load under SDK 35; this one stands in: the device has no wallpaper.
 */
@Implements(WallpaperManager.class)
public class NoWallpaperShadow {
    @Implementation
    protected Drawable getDrawable() {
        return null;
    }

    @Implementation
    protected void forgetLoadedWallpaper() {
    }
}
