/*
 * Reads a photo from a zip archive entry, opening a new stream each time; the ZipFile must stay
 * open while streams are made.
 */
package yo.lib.skyeraser.core.bitmap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A photo stored as an entry of a landscape archive.
 */
public class ZipEntryPhotoSource implements PhotoBlobSource {
    private final ZipEntry entry;
    private final ZipFile zipFile;

    public ZipEntryPhotoSource(ZipEntry entry, ZipFile zipFile) {
        this.entry = entry;
        this.zipFile = zipFile;
    }

    @Override
    public InputStream open() throws IOException {
        // A missing entry fails on open, naming the archive, not at construction.
        if (entry == null) {
            throw new FileNotFoundException("no photo entry in " + zipFile.getName());
        }
        return zipFile.getInputStream(entry);
    }
}
