/*
 * Loads the host's model as one composite task. doInit sets up the location database and cache,
 * fixes the locale and queues three children: translations, options and stored locations. When
 * they finish, doFinish creates the server from the debug setting, builds a HostConfig from the
 * loaded options and hands it to the host, so the host has no model until the children are done.
 */
package yo.host.build;

import java.util.Arrays;
import java.util.Locale;

import rs.lib.locale.RsLocale;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.host.Host;
import yo.host.build.settings.DebugSettings;
import yo.host.build.settings.OptionsLoadTask;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.database.LocationDatabaseHolder;
import yo.lib.model.location.database.LocationEntity;
import yo.lib.model.location.database.LocationEntityCache;
import yo.lib.model.server.YoServer;

/**
 * Loads what the host model is made of: the locale of the device, the options and the known
 * locations. Then points the servers at the URL of the "debug/serverUrl" setting (the placeholder
 * server when unset) and gives the host its model.
 */
public class HostLoadTask extends CompositeTask {
    @Override
    protected void doInit() {
        setName("HostLoadTask");
        LocationDatabaseHolder.init();
        LocationEntityCache.init();
        // as Host.applyLocale() does when the language changes
        String code = RsLocale.getLocaleCode(Locale.getDefault());
        final String language = RsLocale.toLanguageCode(code);
        // A device language missing from supportedLanguages falls back to "en". With the default
        // list of just "en", every other language becomes "en".
        if (Arrays.asList(HostConfig.supportedLanguages).indexOf(language) == -1) {
            code = "en";
        }
        // The locale is set at once, during init, while the matching translation file is only
        // loaded later by the child task.
        RsLocale.setSystemLocale(code);
        RsLocale.setLocale(code);
        // The final copy is needed because code is reassigned above and the anonymous Task can
        // only capture an effectively final local.
        final String localeCode = code;
        add(new Task() {
            @Override
            protected void doRun() {
                RsLocale.loadTranslations("lang/" + RsLocale.toLanguageCode(localeCode) + ".js", localeCode);
            }
        });
        add(new OptionsLoadTask());
        add(new LocationsLoadTask());
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // The super call comes first. After it, the options and locations the children loaded can
        // be read.
        super.doFinish(e);
        LocationEntityCache.geti().observeLocationInfoCollection();
        // The location server URL is set to the same URL the server was created with.
        YoServer server = YoServer.instantiate(DebugSettings.getServerUrl());
        server.locationServerUrl = server.getServerUrl();
        HostConfig model = new HostConfig();
        // readOptions reads Options.getLoaded(), so it depends on OptionsLoadTask having finished,
        // and the model is given to the host only after it is filled.
        model.readOptions();
        Host.getInstance().setModel(model);
    }

    /**
     * Reads the stored locations into the location cache and the info collection.
     */
    private static class LocationsLoadTask extends Task {
        @Override
        protected void doRun() {
            LocationEntityCache cache = LocationEntityCache.geti();
            // Main-thread protection and storing to the database are switched off for this bulk
            // load and switched back on after the loop.
            cache.setMainThreadProtectionEnabled(false);
            cache.setStoringToDbEnabled(false);
            for (LocationEntity entity : LocationDatabaseHolder.geti().getDatabase().locationDao().getAll()) {
                // Entities without location info are skipped entirely and enter neither store.
                if (entity.locationInfo == null) continue;
                cache.putEntity(entity);
                LocationInfoCollection.geti().put(entity.locationInfo);
            }
            cache.setMainThreadProtectionEnabled(true);
            cache.setStoringToDbEnabled(true);
        }
    }
}
