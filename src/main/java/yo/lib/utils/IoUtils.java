/*
 * Closes any Closeable and swallows the IOException the close may throw, so cleanup code calling
 * it never throws.
 */
package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes without throwing; null is ignored.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
