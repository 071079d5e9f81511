package yo.lib.yogl.stage.landscape;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.File;

import rs.lib.Logger;
import rs.lib.app.DeferredTask;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.json.JsonHolder;
import rs.lib.util.CoreUtil;
import rs.lib.util.PathUtil;

import yo.lib.YoSession;
import yo.lib.yogl.util.LandscapeUrlUtils;

public class LandscapeInfo {
	public static final String TYPE_PICTURE = "picture";
	public static final String TYPE_PLUGIN = "plugin";

	@Deprecated
	public LandscapeInfo() {
		// Every constructor runs this one, so the deferred validate task always exists.
		myValidateAction = new DeferredTask(validate, "Landscape.validate()");
	}
	
	public LandscapeInfo(String id) {
		this();
		myId = id;
	}

	public LandscapeInfo(Uri uri) {
		this(uri.toString());
		String id = uri.toString();
		String path = uri.toString();
		if (path.startsWith("file://")) {
			path = path.replace("file://" , "");
			setLocalPath(path);
		}
		setUrl(id);
	}

	public static final String NATIVE_ID_PREFIX = "com.yowindow.";
	public static final String PICTURE_ID_PREFIX = "picture.";
    public static final String ID_GLOBAL = "#global";

    public static final String MIME_TYPE = "application/yowindow";
	public static final String DEPTH_MAP_FILE_NAME = "depth_map.jpg";
	public static final String PARALLAX_MAP_FILE_NAME = "parallax_map.jpg";
    public static final String PHOTO_FILE_NAME = "photo.jpg";
    public static final String MASK_FILE_NAME = "mask.png";
    public static final String FILE_SCHEME_PREFIX = "file://";
    public static final String THUMBNAIL_FILE_SUFFIX = ".thumb_new2";
	public static final String MANIFEST_FILE_NAME = "landscape.ywlj";
	public static final String MANIFEST_FILE_EXTENTION = "ywlj";
	public static final String FILE_EXTENTION = "yla";
	/**
	 * Runs under the instance lock, takes the pending delta, clears it and dispatches it, so
	 * changes made afterwards start a new delta.
	 */
	private Runnable validate = new Runnable() {
		@Override
		public void run() {
			synchronized (LandscapeInfo.this) {
				if (myDelta == null) return;
				LandscapeInfoDelta delta = myDelta;
				myDelta = null;
				ObjectEvent e = new ObjectEvent("change", delta);
				onChange.dispatch(e);
			}
		}
	};
	private LandscapeInfoDelta myDelta = null;
	private String myUrl = null;
	private String myLocalPath = null;
	private LandscapeManifest myManifest;
	private @Nullable String myId;
	private Class<Landscape> myClass;
	private LocalLandscapeInfo myLocalInfo;

	public Signal onChange = new Signal();
	private JsonHolder myOptions = new JsonHolder();
	private DeferredTask myValidateAction;

	/**
	 * Dispatches at once with an empty delta, independent of any pending one.
	 */
	public void dispatchChange() {
		ObjectEvent e = new ObjectEvent("change", new LandscapeInfoDelta());
		onChange.dispatch(e);
	}

	public boolean isLocal() {
		return getId().startsWith("file://");
	}
	
	public static boolean isServerLandscape(String id) {
		return id.startsWith("http:") || id.startsWith("https:");
	}

	public boolean hasManifest() {
		return myManifest != null;
	}
	
	public boolean isNative() {
		return LandscapeUrlUtils.isNativeId(getId());
	}
	
	public boolean isRemote() {
		return getId().toLowerCase().startsWith("http");
	}
	
	public static boolean isLocalLandscape(String id) {
		return id != null && id.startsWith("file://");
	}
	
	/**
	 * Repeated calls before the deferred task runs return the same delta, so many edits produce
	 * one change event.
	 */
	public synchronized LandscapeInfoDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new LandscapeInfoDelta();
		}
		myValidateAction.schedule();
		return myDelta;
	}
	
	public synchronized void apply() {
		myValidateAction.runNow();
	}
	
	public synchronized JsonHolder getOptions() {
		return myOptions;
	}

	public LandscapeManifest getManifest() {
		return myManifest;
	}

	public void setManifest(LandscapeManifest value) {
		myManifest = value;
	}

	public synchronized void setLocalPath(String value) {
		// In test mode a path that starts with the file scheme is rejected; other modes store it
		// as given.
		if (Logger.testMode && value != null) {
			if (value.startsWith("file://")) {
				throw new RuntimeException("path must NOT contain schema");
			}
		}
		myLocalPath = value;
	}
	
	public synchronized @Nullable String getLocalPath() {
		return myLocalPath;
	}
	
	public String getUrl() {
		return myUrl;
	}
	
	public void setUrl(String value) {
		myUrl = value;
	}

	public boolean isEditable() {
		return isUserLandscape(myLocalPath);
	}

	public String getResolvedLocalPath() {
		String id = getId();
		String localPath = getLocalPath();
		if (!id.startsWith(LandscapeInfo.FILE_SCHEME_PREFIX)) {
			return localPath;
		}
		if (!isUserLandscape(id)) {
			return localPath;
		}
		return resolveUserFilePath(id);
	}

	/**
	 * Outside YoWindow, a missing path is retried with /YoWindow/ replaced by /YoWindowWeather/.
	 * If neither file exists, the original path is returned.
	 */
	public static final String resolveUserFilePath(String id) {
		String localPath = id.replace("file://" , "");
		if (YoSession.isYoWindow()) {
			return localPath;
		}
		File file = new File(localPath);
		if (file.exists()) {
			return localPath;
		}
		String newPath = localPath.replace("/YoWindow/" , "/YoWindowWeather/");
		file = new File(newPath);
		if (file.exists()) {
			return newPath;
		}
		return localPath;
	}

	public static final boolean isUserLandscape(String id) {
		if (id == null) {
			return false;
		}
		if (!id.endsWith(FILE_EXTENTION)) {
			return false;
		}
		String path = id.replace("file://" ,"");
		String dirPath = PathUtil.getParentPath(path);
		return CoreUtil.equalsNullSafe(dirPath, YoSession.getLandscapePath());
	}

	@Override
	public synchronized String toString() {
		String manifestNameOrClass;
		manifestNameOrClass = myManifest == null ? "" : myManifest.toString();
		return String.format("id=%s, manifest=%s, path=%s", myId, manifestNameOrClass, myLocalPath);
	}

	public synchronized String getId() {
		return myId;
	}
	
	public static String normalizeUrl(String path) {
		if (path == null) return null;
		int n = path.indexOf("file://");
		if (n == 0) {
			return path.substring(7);
		}
		return path;
	}
	
	public static String buildLandscapeId(File file) {
		return "file://" + file.getAbsolutePath();
	}

	@Nullable
	public LocalLandscapeInfo getLocalInfo() {
		return myLocalInfo;
	}

	/**
	 * Creates the local info lazily from the id and keeps it for later calls.
	 */
	public LocalLandscapeInfo requestLocalInfo() {
		if (myLocalInfo == null) {
			myLocalInfo = new LocalLandscapeInfo(myId);
		}
		return myLocalInfo;
	}

	public synchronized void setLandscapeClass(Class<Landscape> value) {
		this.myClass = value;
	}

	public void setLocalInfo(LocalLandscapeInfo value) {
		myLocalInfo = value;
	}

	public synchronized Class<Landscape> getLandscapeClass() {
		return myClass;
	}

}
