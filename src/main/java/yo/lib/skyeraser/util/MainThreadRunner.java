/*
 * Queues runnables on one Handler for the main looper, made on first use; post returns at once.
 */
package yo.lib.skyeraser.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work later on the main thread.
 */
public class MainThreadRunner {
    private static Handler handler;

    public static synchronized void post(Runnable runnable) {
        // The method is synchronized, so callers on several threads share one handler.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(runnable);
    }
}
