/*
 * Turns landscape infos read from a directory into list items tagged with a source group name.
 * loadFile reads the infos, registers them, then converts them. Registration adds only ids missing
 * from the shared LandscapeInfoCollection. It touches that collection only on the app's main
 * thread. From other threads the work is posted to the app handler, so loadFile may return before
 * the infos are registered.
 */
package yo.host.ui.landscape.loader;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.App;

import yo.host.ui.landscape.LandscapeItem;
import yo.lib.skyeraser.core.LandscapeFileHelper;
import yo.lib.system.gallery.LocalLandscapeHelper;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

public class LocalLandscapeLoader {
    /**
     * Group name stamped on every item, such as "user" or "recent" from the callers.
     */
    private final String source;
    private LandscapeFileHelper storage;

    public LocalLandscapeLoader(String source, Context context) {
        this.source = source;
        storage = new LandscapeFileHelper(context);
    }

    public List<LandscapeItem> toEntries(List<LandscapeInfo> infos) {
        List<LandscapeItem> entries = new ArrayList<>(infos.size() + 1);
        for (int i = 0; i < infos.size(); i++) {
            LandscapeInfo landscapeInfo = infos.get(i);
            LandscapeItem entry = new LandscapeItem(source, landscapeInfo.getId());
            entry.landscapeInfo = landscapeInfo;
            // Thumbnail comes from the file the storage helper reports for this info, given as a
            // file: URL with an absolute path.
            entry.thumbnailUrl = "file://" + storage.getThumbnailFile(landscapeInfo).getAbsolutePath();
            entry.subtitle = landscapeInfo.getManifest().getName();
            entries.add(entry);
        }
        return entries;
    }

    public List<LandscapeItem> loadFile(File dir) {
        LocalLandscapeHelper helper = new LocalLandscapeHelper();
        List<LandscapeInfo> infos = helper.load(dir);
        registerInfos(infos);
        return toEntries(infos);
    }

    /**
     * Existing entries win: an info whose id is already in the collection is skipped, never
     * replaced.
     */
    public void registerInfos(final List<LandscapeInfo> infos) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
                int count = infos.size();
                for (int i = 0; i < count; i++) {
                    LandscapeInfo landscapeInfo = infos.get(i);
                    LandscapeInfo existingInfo = collection.get(landscapeInfo.getId());
                    if (existingInfo == null) {
                        collection.put(landscapeInfo);
                    }
                }
            }
        };
        // On the main thread the registration runs at once; otherwise it is queued on the app
        // handler and runs later.
        if (isMainThread()) {
            runnable.run();
        } else {
            App.getInstance().getHandler().post(runnable);
        }
    }

    private static boolean isMainThread() {
        // Main thread here means the thread recorded in threadHolder, compared by identity with
        // the current one.
        return App.getInstance().threadHolder.getThread() == Thread.currentThread();
    }
}
