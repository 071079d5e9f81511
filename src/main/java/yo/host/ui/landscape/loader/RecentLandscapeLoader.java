/*
 * Loads the recent landscapes from a storage directory through a LocalLandscapeLoader tagged
 * "recent". It then marks every resulting item as premium. The loader's registration step also
 * adds any unknown infos to the shared collection.
 */
package yo.host.ui.landscape.loader;

import android.content.Context;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.util.List;

import rs.lib.util.CollectionUtils;

import yo.host.ui.landscape.LandscapeItem;
import yo.lib.skyeraser.core.LandscapeFileHelper;

public class RecentLandscapeLoader {
    private LocalLandscapeLoader loader;
    private LandscapeFileHelper storage;

    public RecentLandscapeLoader(Context context) {
        this.storage = new LandscapeFileHelper(context);
        loader = new LocalLandscapeLoader("recent", context);
    }

    @WorkerThread
    public List<LandscapeItem> load() {
        File dir = new File(storage.getDirectory(4));
        List<LandscapeItem> items = loader.loadFile(dir);
        CollectionUtils.forEach(items, new CollectionUtils.ItemAction<LandscapeItem>() {
            @Override
            public void run() {
                // Every recent item is flagged premium, whatever its source.
                current().premium = true;
            }
        });
        return items;
    }
}
