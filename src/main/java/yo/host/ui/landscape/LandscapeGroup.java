/*
 * Plain data holder for a named group of landscape items, with flags for the default, locked and
 * hidden state.
 */
package yo.host.ui.landscape;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;

public class LandscapeGroup {
    @NonNull
    public String id;
    @Nullable
    public String title;
    public boolean isDefault;
    public boolean isLocked;
    public boolean isHidden;
    /**
     * Starts as the shared immutable empty list, so callers replace the whole list rather than add
     * to it.
     */
    @NonNull
    public List<LandscapeItem> landscapes = Collections.emptyList();

    public LandscapeGroup(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
