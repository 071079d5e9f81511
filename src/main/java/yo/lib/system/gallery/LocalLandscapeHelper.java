/*
 * Lists a landscape directory and turns each file into a LandscapeInfo through
 * LandscapeInfoHelper, newest file first. Files that fail to load are logged and left out. A
 * directory that cannot be listed gives an empty list.
 */
package yo.lib.system.gallery;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import rs.lib.Logger;

import yo.lib.yogl.stage.landscape.LandscapeInfo;

public class LocalLandscapeHelper {
    public static final String LOG_TAG = "LocalLandscapeHelper";

    public List<LandscapeInfo> load(File landscapeDir) {
        List<LandscapeInfo> items = new LinkedList<>();
        List<File> wipe = new LinkedList<>();
        File[] files = landscapeDir.listFiles();
        // listFiles returns null when the path is not a readable directory. The empty list
        // returned in that case is immutable, unlike the LinkedList returned otherwise.
        if(files == null) {
            return Collections.emptyList();
        }
        List<FileWrapper> wrappers = new ArrayList<>(files.length);
        Logger.logFormatted(LOG_TAG, "loadItems: files %d", files.length);
        // Modification times are read once into wrappers, so the sort compares fixed values
        // instead of calling lastModified on every comparison.
        for(int i = 0; i < files.length; i++) {
            FileWrapper wrapper = new FileWrapper();
            wrapper.file = files[i];
            wrapper.lastModifiedDate = files[i].lastModified();
            wrappers.add(wrapper);
        }
        // Sorts descending by modification time, e.g. times 5, 9, 7 become 9, 7, 5. Equal times
        // keep their listing order because Collections.sort is stable.
        Collections.sort(wrappers, new Comparator<FileWrapper>() {
            @Override
            public int compare(FileWrapper lhs, FileWrapper rhs) {
                if(lhs.lastModifiedDate < rhs.lastModifiedDate) {
                    return 1;
                }
                if(lhs.lastModifiedDate == rhs.lastModifiedDate) {
                    return 0;
                }
                return -1;
            }
        });
        LandscapeInfoHelper infoHelper = new LandscapeInfoHelper();
        for (FileWrapper wrapper : wrappers) {
            final File file = wrapper.file;
            Logger.logFormatted(LOG_TAG, "loadItems: reading %s", file.getAbsolutePath());
            LandscapeInfo item = infoHelper.loadInfo(LandscapeInfo.buildLandscapeId(file));
            // A null item means the zip could not be opened, or its manifest was missing or could
            // not be parsed.
            if(item == null) {
                Logger.logSevereTagged(LOG_TAG, "loadItems: ERROR loading file");
            } else {
                items.add(item);
            }
        }

        for(File file : wipe) {
            boolean deleted = file.delete();
            if(deleted) {
                Log.d(LOG_TAG, "Deleted malformed file: " + file);
            } else {
                Log.wtf(LOG_TAG, "Can't delete file: " + file);
            }
        }
        return items;
    }


    private class FileWrapper {
        public File file;
        public long lastModifiedDate;
    }
}
