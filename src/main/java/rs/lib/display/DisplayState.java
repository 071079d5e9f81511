/*
 * Lazily created singleton reporting the full-screen mode. It returns the sticky immersive flag on
 * KitKat (API 19) and later, where that flag exists, and -1 below that. The result depends only on
 * the platform version, so every call returns the same value.
 */
package rs.lib.display;

import android.os.Build;
import android.view.View;

/**
 * The full-screen display mode the device offers: the immersive system UI flag, or -1 where there
 * is none.
 */
public class DisplayState {
    private static DisplayState ourInstance;

    public static DisplayState getInstance() {
        if (ourInstance == null) ourInstance = new DisplayState();
        return ourInstance;
    }

    public int getMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : -1;
    }
}
