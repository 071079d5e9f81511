/*
 * Maps region names to rectangles inside one shared base texture, and builds a TextureRegion or a
 * named DisplayObject2 from those rectangles on request. Prefix lookups scan every key, keep the
 * names that start with the prefix, and sort them case-insensitively. dispose() releases the
 * texture and drops the map, so no lookup may be made after it.
 */
package rs.lib.texture;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.display.BaseTexture;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Rectangle;
import rs.lib.display.TextureRegion;

public class TextureAtlas {
    private BaseTexture baseTexture;

    private Map<String, Rectangle> regions;

    public TextureAtlas(@NonNull BaseTexture header, @NonNull Map<String, Rectangle> regions) {
        baseTexture = header;
        this.regions = regions;
    }

    public void dispose() {
        baseTexture.dispose();
        baseTexture = null;
        regions = null;
    }

    /**
     * Returns null instead of a display object when the region lookup gives null.
     */
    public DisplayObject2 createNamedRegion(String regionName) {
        TextureRegion region = createTextureRegion(regionName);
        if (region == null) return null;
        DisplayObject2 result = new DisplayObject2(region);
        result.name = regionName;
        return result;
    }

    public TextureRegion createTextureRegion(String regionName) {
        Rectangle data = regions.get(regionName);
        // In test mode a missing name throws so that the miss shows up at once; otherwise null is
        // returned and callers must check for it.
        if (data == null) {
            if (Logger.testMode) {
                throw new RuntimeException("BETA, region not found, name=" + regionName);
            }
            return null;
        }
        // Each call builds a new TextureRegion over the shared baseTexture; the atlas keeps no
        // reference to it.
        return new TextureRegion(baseTexture, data);
    }

    public TextureRegion[] getRegions(String prefix) {
        return collectRegions(prefix, null);
    }

    /**
     * When a list is passed in, the new regions are appended to it, so one list can gather several
     * prefixes and the returned array also holds the list's earlier items.
     */
    public TextureRegion[] collectRegions(String prefix, ArrayList<TextureRegion> result) {
        if (result == null) {
            result = new ArrayList<>();
        }

        for (String name : findNamesByPrefix(prefix)) {
            result.add(this.createTextureRegion(name));
        }

        return result.toArray(new TextureRegion[0]);
    }

    public ArrayList<String> findNamesByPrefix(String prefix) {
        ArrayList<String> result = new ArrayList<>();
        for (String regionName : regions.keySet()) {
            // Position 0 means the name starts with the prefix, matched case-sensitively; an empty
            // prefix matches every name.
            int pos = regionName.indexOf(prefix);
            if (pos == 0) {
                result.add(regionName);
            }
        }
        // The order is by text, not by number: keys "run_2", "run_10" and "run_1" come back as
        // "run_1", "run_10", "run_2".
        Collections.sort(result, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                if ((s1 == null) && (s2 == null)) {
                    return 0;
                }
                if (s1 == null) return -1;
                if (s2 == null) return 1;
                return s1.compareToIgnoreCase(s2);
            }
        });
        return result;
    }

    public BaseTexture getBaseTexture() {
        return baseTexture;
    }

    /**
     * Unlike createTextureRegion, a missing name just gives null here, even in test mode.
     */
    public Rectangle getRegionData(String regionName) {
        return regions.get(regionName);
    }
}
