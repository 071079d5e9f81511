/*
 * Opens a new stream for a photo uri on every call, so the bytes can be read more than once.
 */
package yo.lib.skyeraser.core.bitmap;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A photo behind a uri (content, file, http), read through the context.
 */
public class ContextPhotoSource implements PhotoBlobSource {
    private final Context context;
    private final Uri uri;

    public ContextPhotoSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream open() throws IOException {
        InputStream stream = InputStreamHelper.openInputStream(context, uri);
        // A null stream becomes an exception, so callers always get either a stream or an error.
        if (stream == null) {
            throw new FileNotFoundException("can't open " + uri);
        }
        return stream;
    }
}
