package yo.activity;

/**
 * App indexing of the main screen while it is visible (a service). Stand-in: nothing is indexed.
 */
public class AppIndexManager {
    public AppIndexManager(MainFragment fragment) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void release() {
    }
}
