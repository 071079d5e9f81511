/*
 * Gives the appdata server's URLs and local path names as constants, and resolves file names
 * against the app's private files directory taken from the App context.
 */
package yo.lib.model.server;

import java.io.File;

import rs.lib.App;

import yo.lib.yogl.util.LandscapeUrlUtils;

public class AppdataServer {
    public static final int REPO_CACHE = 1;
    public static final int REPO_FILES = 2;
    public static final String SERVER_URL = "http://appdata.appserver.example";
    public static final String LANDSCAPE_ROOT_URL = SERVER_URL + "/landscape";
    public static final String LOCAL_DIR_NAME = "appdata";
    public static final String LOCAL_LANDSCAPE_ROOT_PATH = "appdata/landscape";
    public static final int DEFAULT_REPO = REPO_FILES;

    public static String resolveNativeLandscapePath(String path) {
        return LandscapeUrlUtils.toNativePath(path);
    }


    /**
     * Example: resolveFile("x.json") gives x.json inside getFilesDir(); no repo constant is
     * consulted.
     */
    public static File resolveFile(String fileName) {
        return new File(getRepoDir(), fileName);
    }

    public static File getRepoDir() {
        return App.getInstance().getContext().getFilesDir();
    }
}
