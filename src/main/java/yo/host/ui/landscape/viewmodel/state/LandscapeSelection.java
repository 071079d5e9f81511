/*
 * Plain holder of an id, a name and a params Bundle; all three start null.
 */
package yo.host.ui.landscape.viewmodel.state;

import android.os.Bundle;

/**
 * A landscape made or edited here, to be selected.
 */
public class LandscapeSelection {
    public String landscapeId;
    public String name;
    public Bundle params;
}
