/*
 * Mutable data holder for one landscape entry, with display flags, an optional LandscapeInfo, and
 * an id that drives hashing and equality.
 */
package yo.host.ui.landscape;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import yo.lib.yogl.stage.landscape.LandscapeInfo;

public class LandscapeItem {
    @NonNull
    public final String type;
    @NonNull
    public String id;
    public boolean unlocked;
    public boolean showBadge;
    public boolean showBadgeFlag = true;
    public boolean selected;
    /**
     * Default ordering weight; NearLandscapeItem raises it to 2.
     */
    public int priority = 1;
    public boolean clickable = true;
    @Nullable
    public LandscapeInfo landscapeInfo;
    @Nullable
    public String thumbnailUrl;
    public boolean premium;
    public boolean isNew;
    public boolean downloaded;
    @Nullable
    public String subtitle;
    public boolean loading;
    public boolean isNear;
    public boolean hidden;

    public LandscapeItem(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * Two items must first share the hash of their ids; then, if both carry a LandscapeInfo, the
     * info ids decide, and otherwise the item ids do.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof LandscapeItem)) {
            return false;
        } else if (this.hashCode() != object.hashCode()) {
            return false;
        } else {
            LandscapeItem that = (LandscapeItem)object;
            return this.landscapeInfo != null && that.landscapeInfo != null ? this.landscapeInfo.getId().equals(that.landscapeInfo.getId()) : this.id.equals(that.id);
        }
    }

    public String toString() {
        return super.toString() + String.format(": id=%s,unlocked=%b", this.id, this.unlocked);
    }
}
