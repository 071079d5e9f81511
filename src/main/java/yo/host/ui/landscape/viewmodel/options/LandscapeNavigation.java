/*
 * A request record that the fragment's navigate method turns into an intent; uri serves the
 * browser case, while data and extras form the intent's payload.
 */
package yo.host.ui.landscape.viewmodel.options;

import android.net.Uri;
import android.os.Bundle;

/**
 * A screen to open: by type (4 pick a landscape file, 6 share, 10 open uri in a browser) or, with
 * type 0, by the request code of the create controller (camera, gallery, sky eraser, editor).
 */
public class LandscapeNavigation {
    public int type;
    public int requestCode;
    public Uri uri;
    public Uri data;
    public Bundle extras;
}
