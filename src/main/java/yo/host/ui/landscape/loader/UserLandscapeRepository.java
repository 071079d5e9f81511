/*
 * Loads the user's own landscapes. Any pending migration runs first, and the migrated files are
 * registered on the app handler. The items are then read from a storage directory through a
 * LocalLandscapeLoader tagged "user". Each item is flagged as downloaded and premium.
 */
package yo.host.ui.landscape.loader;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.util.List;
import java.util.Map;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.util.CollectionUtils;

import yo.host.Host;
import yo.host.build.LandscapeRegistry;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeMigrationHelper;
import yo.lib.skyeraser.core.LandscapeFileHelper;

public class UserLandscapeRepository {
    private LandscapeFileHelper storage;
    private LocalLandscapeLoader loader;
    /**
     * Migration uses this context from the App singleton, not the one passed to the constructor.
     */
    private Context context = App.getInstance().getContext();
    private Handler handler = App.getInstance().getHandler();

    public UserLandscapeRepository(Context context) {
        storage = new LandscapeFileHelper(context);
        loader = new LocalLandscapeLoader("user", context);
    }

    @WorkerThread
    public List<LandscapeItem> load() {
        LandscapeMigrationHelper migrationHelper = new LandscapeMigrationHelper();
        if (migrationHelper.hasLandscapesToMigrate()) {
            // The migration result is only logged; loading goes on whether or not it succeeded.
            boolean ok = migrationHelper.migrate(context);
            Logger.logFormatted("UserLandscapeRepository", "loadInfoAndViewItems: finished ok=%b", ok);
            final LandscapeRegistry model = Host.getInstance().getModel().getLandscapeRegistry();
            final Map<String, String> migratedFiles = migrationHelper.getMigratedFiles();
            if (!migratedFiles.isEmpty()) {
                // The registration is queued on the app handler, so it may run after load has
                // already returned its items.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        model.registerMigrated(migratedFiles);
                    }
                });
            }
        }

        File dir = new File(storage.getDirectory(1));
        List<LandscapeItem> items = loader.loadFile(dir);
        CollectionUtils.forEach(items, new CollectionUtils.ItemAction<LandscapeItem>() {
            @Override
            public void run() {
                // Every user item is marked as downloaded and premium.
                LandscapeItem i = this.item;
                i.downloaded = true;
                i.premium = true;
            }
        });
        return items;
    }
}
