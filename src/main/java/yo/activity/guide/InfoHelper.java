package yo.activity.guide;

import yo.app.App;

/**
 * Helper of the info guides, made on demand by AppSession; it holds nothing that needs releasing.
 */
public class InfoHelper {
    public InfoHelper(App app) {
    }

    public void dispose() {
    }
}
