package yo.lib.skyeraser.core.bitmap;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a photo file, which can be read more than once.
 */
public interface PhotoBlobSource {
    /**
     * A new stream from the start of the bytes; the caller closes it.
     */
    InputStream open() throws IOException;
}
