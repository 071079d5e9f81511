/*
 * Rewrites stored landscape choices after landscape ids change.
 */
package yo.host.build;

import java.util.Map;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * Keeps the landscape choices of the locations valid when landscape files move.
 */
public class LandscapeRegistry {
    /**
     * @param migratedFiles old landscape id to new landscape id
     */
    public void registerMigrated(Map<String, String> migratedFiles) {
        for (LocationInfo info : LocationInfoCollection.geti().getMap().values()) {
            // For example, with the map {a -> b}, a location using a is switched to b and applied.
            // A location with an id missing from the map is left untouched.
            String newId = migratedFiles.get(info.getLandscapeId());
            if (newId == null) continue;
            info.setLandscapeId(newId);
            info.apply();
        }
    }
}
