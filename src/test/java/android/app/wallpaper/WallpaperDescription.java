package android.app.wallpaper;

/**
 * Test-only stand-in for an Android 16 framework type: Robolectric 4.18.1's ShadowWallpaperManager
 * declares static fields of it, and the SDK 35 jar the tests run on lacks it, so without this class
 * every use of WallpaperManager (e.g. the widget configuration preview) fails with NoClassDefFoundError.
 */
public final class WallpaperDescription {
}
