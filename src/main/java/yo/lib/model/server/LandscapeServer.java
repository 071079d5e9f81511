/*
 * Builds remote landscape URLs by joining LANDSCAPE_BASE_URL, a landscape id and an optional file
 * name with slashes, and resolves local file names under the landscape root directory given by
 * FileUtil.
 */
package yo.lib.model.server;

import java.io.File;

import rs.lib.App;
import rs.lib.util.FileUtil;

public class LandscapeServer {

	public static final String THUMB_FILE_NAME = "thumb.jpg";

	private static final String LANDSCAPE_SERVER_URL = "http://landscape.appserver.example";
	public static final String LANDSCAPE_BASE_URL = LANDSCAPE_SERVER_URL + "/l";

    public static final String LOCAL_LANDSCAPE_ROOT_PATH = "landscape";

	public static File resolveFile(String fileName) {
		return new File(getRepoDir(), fileName);
	}

	public static File getRepoDir() {
        return FileUtil.getLandscapeRootDir(App.getInstance().getContext());
	}

    public static String resolvePhotoFileUrl(String landscapeId, String fileName) {
        return LANDSCAPE_BASE_URL + "/" + landscapeId + "/" + fileName;
    }

    public static String resolvePhotoLandscapeUrl(String landscapeId) {
        return LANDSCAPE_BASE_URL + "/" + landscapeId;
    }

	/**
	 * Example: id "abc" gives LANDSCAPE_BASE_URL + "/abc/thumb.jpg"; the id is inserted as given,
	 * without encoding.
	 */
	public static String resolvePhotoThumbnailUrl(String landscapeId) {
		return LANDSCAPE_BASE_URL + "/" + landscapeId + "/" + THUMB_FILE_NAME;
	}
}
