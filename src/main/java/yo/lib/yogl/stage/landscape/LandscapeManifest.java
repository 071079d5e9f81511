/*
 * Holds a landscape's descriptive and layout metadata and converts it to and from JSON. The save,
 * serialize, load and deserialize helpers all pass through writeJson and readJson. readJson
 * reassigns every field, using a default for each missing key. writeJson emits a narrower set:
 * width, height, sky range, HUD conflict level, depth map and parallax map are read but not
 * written, and the id is written as a fixed placeholder. Per-orientation pivot and undisclosed
 * size live in OrientationInfo objects, selected by 1 for portrait and 2 for landscape.
 */
package yo.lib.yogl.stage.landscape;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.display.Point2;
import rs.lib.display.Point2;
import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

/**
 * Landscape manifest.
 */
public class LandscapeManifest {
	public final static int CURRENT_FORMAT_VERSION = 2;

	/**
	 * Used by readJson when the "version" key is absent.
	 */
	public static final int DEFAULT_VERSION = 1;

	/**
	 * Pivot and undisclosed size for one screen orientation, stored as float points but persisted
	 * as rounded ints.
	 */
	public static class OrientationInfo implements Cloneable {
		private Point2 myPivot;
		private Point2 myUndisclosedSize;

		@Override
		protected Object clone () throws CloneNotSupportedException {
			return super.clone();
		}
		
		/**
		 * Object.clone is shallow, so the copy shares its pivot and size Point2 objects with the
		 * original. Since the class implements Cloneable, the catch branch is not reached.
		 */
		public OrientationInfo copy() {
			try {
				return (OrientationInfo)this.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
		
		public Point2 getPivot() {
			return myPivot;
		}

		public void setPivot(Point2 pivot) {
			myPivot = pivot;
		}

		@Override
		public String toString() {
			// Needs a pivot to be set, because it reads myPivot.x directly.
			return String.format(Locale.US, "pivotX=%f, pivotY=%f", myPivot.x, myPivot.y);
		}

		public Point2 getUndisclosedSize() {
			return myUndisclosedSize;
		}

		public void setUndisclosedSize(Point2 undisclosedSize) {
			myUndisclosedSize = undisclosedSize;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof OrientationInfo)) return false;
			OrientationInfo thatOrientationInfo = (OrientationInfo)o;
			if (this == o) return true;

			// Compares rounded values, so pivots at x 10.4 and 9.6 both round to 10 and match.
			// Both objects need non-null pivot and undisclosed size.
			return Math.round(myPivot.x) == Math.round(thatOrientationInfo.myPivot.x) &&
			Math.round(myPivot.y) == Math.round(thatOrientationInfo.myPivot.y) &&
			Math.round(myUndisclosedSize.y) == Math.round(thatOrientationInfo.myUndisclosedSize.y) &&
			Math.round(myUndisclosedSize.x) == Math.round(thatOrientationInfo.myUndisclosedSize.x);
		}
	}
	
	public static final String KEY_UNDISCLOSED_SIZE = "undisclosedSize";
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_WIDTH = "width";

	/**
	 * Unchecked, so callers are not forced to catch it.
	 */
	public static class LandscapeFormatException extends RuntimeException {
		public LandscapeFormatException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Writes manifest as JSON to the file supplied
	 * @param file
	 * @throws IOException
	 */
	public void saveJson(File file) throws IOException {
		JSONObject jLandscape = new JSONObject();
		writeJson(jLandscape);
		JsonUtil.writeToFile(file, jLandscape);
	}

	/**
	 * Writes manifest as JSON to the stream supplied
	 * @param os
	 */
	public void saveJson(OutputStream os) {
		JSONObject jLandscape = new JSONObject();
		writeJson(jLandscape);
		JsonUtil.writeToStream(os, jLandscape);
	}

	/**
	 * Loads manifest from json stream 
	 * @param baseLandscapeUrl not used
	 * @param stream json stream
	 * @return Manifest
	 */
	public static LandscapeManifest loadJson(String baseLandscapeUrl, InputStream stream) throws JSONException {
		// baseLandscapeUrl is ignored. If readStream yields null, readJson returns early and the
		// manifest keeps its field defaults.
		JSONObject jLandscape = JsonUtil.readStream(stream);
		LandscapeManifest manifest = new LandscapeManifest();

		manifest.readJson(jLandscape);
		return manifest;
	}
	
	public String serializeToString() {
		JSONObject json = new JSONObject();
		writeJson(json);
		return JsonUtil.toStringOrNull(json);
	}
	
	/**
	 * Malformed JSON is logged and leaves the manifest unchanged; valid JSON reassigns every field
	 * through readJson.
	 */
	public void deserialize(String jsonString) {
		JSONObject json;
		try {
			json = new JSONObject(jsonString);
		} catch (JSONException e) {
			Logger.logException(e);
			return;
		}
		readJson(json);
	}

	public String getDescription() {
		return myDescription;
	}
	
	public String getPhotoSource() {
		return myPhotoSource;
	}
	
	public synchronized void writeJson(JSONObject jLandscape) {
		JsonUtil.putString(jLandscape, "id", "#missing-on-purpose");

		JsonUtil.putInt(jLandscape, "version",
						myVersion);
		
		JsonUtil.putInt(jLandscape, "formatVersion",
				myFormatVersion);

		JsonUtil.putString(jLandscape, "photoAuthor",
				myPhotoAuthor);
		
		JsonUtil.putString(jLandscape, "photoUrl",
				myPhotoUrl);

		JsonUtil.putInt(jLandscape, "rotation", myRotation);

		JsonUtil.putString(jLandscape, "type", myType);
		JsonUtil.putString(jLandscape, "name", myName);
		JsonUtil.putString(jLandscape, "photoSource", myPhotoSource);
		JsonUtil.putString(jLandscape, "description", myDescription);


		JsonUtil.putBoolean(jLandscape, "wantSky", myWantSky);

		// -1 means unset, so the key is omitted here and readJson restores -1 as its default.
		if (myHorizonLevel != -1) {
			JsonUtil.putInt(jLandscape, "horizonLevel",	myHorizonLevel);
		}
		
		JsonUtil.putBoolean(jLandscape, "allowPublish", myAllowPublish);

		JsonUtil.putBoolean(jLandscape, "outlineBlurRequired", myIsOutlineBlurRequired);
		
		// A null orientation is left out, and readJson turns the absent key back into null.
		if (myPortraitInfo != null) {
			writeOrientationJson(myPortraitInfo, jLandscape, "portrait");
			}

		if (myLandscapeInfo != null) {
			writeOrientationJson(myLandscapeInfo, jLandscape, "landscape");
		}

	}

	/**
	 * Null input leaves every field as it was. Otherwise missing keys get defaults: type
	 * "picture", description and photo source "", rotation 0, levels and sizes -1, version 1 and
	 * format version 1.
	 */
	public synchronized void readJson(JSONObject jLandscape) {

		if (jLandscape == null) {
			return;
		}

		JsonUtil.getString(jLandscape, "id"); // currently not used

		String type = JsonUtil.getString(jLandscape, "type");
		if (type == null) {
			type = "picture";
		}
		
		String name = JsonUtil.getString(jLandscape, "name");
		String description = JsonUtil.getString(jLandscape, "description");
		if (description == null) {
			description = "";
		}
		myDescription = description;

		String photoSource = JsonUtil.getString(jLandscape, "photoSource");
		if (photoSource == null) {
			photoSource = "";
		}
		myPhotoSource = photoSource;

		myPhotoAuthor = JsonUtil.getString(jLandscape, "photoAuthor", "");
		myPhotoUrl = JsonUtil.getString(jLandscape, "photoUrl", "");

		myName = name;
		myType = type;
		myWantSky = true;
		// The older key hasSky is read only when wantSky is absent; both default to true.
		if (jLandscape.has("wantSky")) {
			myWantSky = JsonUtil.getBoolean(jLandscape, "wantSky", true);
		} else {
			myWantSky = JsonUtil.getBoolean(jLandscape, "hasSky", true);
		}

		myRotation = JsonUtil.getInt(jLandscape, "rotation", 0);
		
		myHorizonLevel = JsonUtil.getInt(jLandscape, "horizonLevel", -1);
		myHudConflictLevel = JsonUtil.getInt(jLandscape, "hudConflictLevel", -1);
		myWidth = JsonUtil.getInt(jLandscape, "width", -1);
		myHeight = JsonUtil.getInt(jLandscape, "height", -1);
		JSONObject jSky = JsonUtil.getJSONObject(jLandscape, "skyLevelRange");
		mySkyLevelRange = parseRange(jSky);
		myAllowPublish = JsonUtil.getBoolean(jLandscape, "allowPublish", false);
		myVersion = JsonUtil.getInt(jLandscape, "version", DEFAULT_VERSION);
		// A missing key gives 1, not the field's initial 2, so such a manifest counts as the old
		// format in isOutlineBlurRequired.
		myFormatVersion = JsonUtil.getInt(jLandscape, "formatVersion", 1);

		myIsOutlineBlurRequired = JsonUtil.getBoolean(jLandscape, "outlineBlurRequired", false);

		// A missing orientation, or one without an undisclosed width, becomes null.
		myPortraitInfo = readOrientationJson(jLandscape,"portrait");
		myLandscapeInfo = readOrientationJson(jLandscape, "landscape");
		myDepthInfo = readDepthMapJson(jLandscape, "depthMap");
		myParallaxInfo = readParallaxMapJson(jLandscape, "parallaxMap");
	}

	public synchronized String getType() {
		return myType;
	}

	public synchronized void setType(String type) {
		if (CoreUtil.equalsNullSafe(myType, type)) return;
		myType = type;
	}

	public synchronized String getName() {
		return myName;
	}

	public synchronized void setName(String name) {
		if (CoreUtil.equalsNullSafe(myName, name)) return;
		myName = name;
	}

	public synchronized void setWantSky(boolean wantSky) {
		myWantSky = wantSky;
	}

	public synchronized boolean wantSky() {
		return myWantSky;
	}

	public synchronized int getWidth() {
		return myWidth;
	}
	
	public synchronized void setWidth(int width) {
		if (myWidth == width) return;
		myWidth = width;
	}

	public synchronized int getHeight() {
		return myHeight;
	}
	
	public synchronized void setHeight(int height) {
		if (myHeight == height) return;
		myHeight = height;
	}
	
	public synchronized Range getSkyLevelRange() {
		return mySkyLevelRange;
	}

	public synchronized void setHorizonLevel(int horizonLevel) {
		myHorizonLevel = horizonLevel;
	}

	public synchronized int getHorizonLevel() {
		return myHorizonLevel;
	}

	public synchronized int getHudConflictLevel() {
		return myHudConflictLevel;
	}

	/**
	 * Returns null when the object is absent or either bound reads as NaN, so callers must handle
	 * a missing range.
	 */
	private synchronized Range parseRange(JSONObject jSky) {
		if (jSky == null) return null;
		float min = JsonUtil.getFloat(jSky, "min");
		float max = JsonUtil.getFloat(jSky, "max");
		
		if (Float.isNaN(min) || Float.isNaN(max)) {
			return null;
		}
		return new Range(min, max);
	}

	public synchronized boolean isHorizonLevelSet() {
		return myHorizonLevel != -1;
	}
	
	/**
	 * Not synchronized, unlike setHorizonLevel.
	 */
	public void resetHorizonLevel() {
		myHorizonLevel = -1;
	}

	public synchronized void resetDisplayModeParams() {
		myLandscapeInfo = null;
		myPortraitInfo = null;
	}

	public synchronized void setDescription(String description) {
		myDescription = description;
	}
	
	public synchronized void setPhotoSource(String photoSource) {
		myPhotoSource = photoSource;
	}

	private void writeOrientationJson(OrientationInfo orientationInfo,
			JSONObject json, String orientation) {
		JSONObject jOrientation = JsonUtil.recreateObject(json, orientation);
		JSONObject jPivot = JsonUtil.recreateObject(jOrientation, "pivot");
		// Coordinates are rounded to ints, so a pivot x of 12.6 is written as 13.
		JsonUtil.putInt(jPivot, "x", Math.round(orientationInfo.getPivot().x));
		JsonUtil.putInt(jPivot, "y", Math.round(orientationInfo.getPivot().y));
		// Only the width is checked for NaN. By the time it throws, the orientation and pivot
		// objects have already been written into json.
		if (Float.isNaN(orientationInfo.getUndisclosedSize().x)) throw new RuntimeException("width missing");
		JSONObject jUndisclosedSize = JsonUtil.recreateObject(jOrientation, KEY_UNDISCLOSED_SIZE);
		JsonUtil.putInt(jUndisclosedSize, "width", Math.round(orientationInfo.getUndisclosedSize().x));
		JsonUtil.putInt(jUndisclosedSize, "height", Math.round(orientationInfo.getUndisclosedSize().y));

	}

	private OrientationInfo readOrientationJson(JSONObject json,
			String orientation) {
		OrientationInfo result = null;
		// An absent orientation key leaves result null.
		JSONObject jOrientation = JsonUtil.getJSONObject(json, orientation);
		if (jOrientation != null) {

			JSONObject jPivot = JsonUtil.getJSONObject(jOrientation, "pivot");

			result = new OrientationInfo();
			Point2 pivot = new Point2(
					JsonUtil.getInt(jPivot, "x"),
					JsonUtil.getInt(jPivot, "y"));

			result.myPivot = pivot;

			JSONObject jUndisclosedSize = JsonUtil.getJSONObject(jOrientation, KEY_UNDISCLOSED_SIZE);
			Point2 undisclosedSize = new Point2();
			// A missing width is logged and reported to analytics with the pivot x, and the whole
			// orientation is dropped by returning null.
			if (jUndisclosedSize.has("width")) {
				undisclosedSize.x = Math.round(JsonUtil.getFloat(jUndisclosedSize, "width"));
			}
			else {
				Logger.severeFail("width missing");
				Logger.analyticsAssertLabeled("LandscapeInfo, read undisclosed-width", "pivot.x=" + result.myPivot.x);
				return null;
			}
			// Height is not checked for presence; whatever getFloat returns is rounded.
			undisclosedSize.y = Math.round(JsonUtil.getFloat(jUndisclosedSize, "height"));

			result.setUndisclosedSize(undisclosedSize);
		}
		return result;
	}

	private DepthInfo readDepthMapJson(JSONObject json, String fieldName) {
		JSONObject jDepthMap = JsonUtil.getJSONObject(json, fieldName);
		// An absent key yields null; otherwise DepthInfo parses the sub-object itself.
		if (jDepthMap == null) return null;

		DepthInfo depthInfo = new DepthInfo();
		depthInfo.readJson(jDepthMap);
		return depthInfo;
	}

	private ParallaxInfo readParallaxMapJson (JSONObject json, String fieldName) {
		JSONObject jParallaxMap = JsonUtil.getJSONObject(json, fieldName);
		// An absent key yields null; otherwise ParallaxInfo parses the sub-object itself.
		if (jParallaxMap == null) return null;

		ParallaxInfo parallaxInfo = new ParallaxInfo();
		parallaxInfo.readJson(jParallaxMap);
		return parallaxInfo;
	}

	// orientation: 1 - portrait, 2 - landscape
	public synchronized OrientationInfo getOrientationInfo(int orientation) {
		// The result can be null when that orientation was never set, was reset, or was dropped on
		// read.
		OrientationInfo result = null;
		switch (orientation) {
		case 1:
			result = myPortraitInfo;
			break;
		case 2:
			result = myLandscapeInfo;
			break;
		default:
			throw new IllegalArgumentException("orienation=" + orientation);
		}
		return result;
	}
	
	/**
	 * Passing null clears that orientation, so writeJson then omits it.
	 */
	public synchronized void setOrientationInfo(int orientation,
			OrientationInfo orientationInfo) {
		switch (orientation) {
		case 1:
			myPortraitInfo = orientationInfo;
			break;
		case 2:
			myLandscapeInfo = orientationInfo;
			break;
		default:
			throw new IllegalArgumentException("orienation=" + orientation);
		}
	}

	public boolean isAllowPublish() {
		return myAllowPublish;
	}

	public void setAllowPublish(boolean flag) {
		myAllowPublish = flag;
	}

	public int getRotation() {
		return myRotation;
	}

	public void setRotation(int rotation) {
		myRotation = rotation;
	}

	/**
	 * Adds h and wraps by 360 at most once: 350 + 20 gives 10, and 0 - 30 gives 330. A result of
	 * exactly 360 is kept as 360.
	 */
	public void rotate(int h) {
		myRotation += h;
		if (myRotation > 360) myRotation -= 360;
		else if (myRotation < 0) myRotation += 360;
	}

	public String getPhotoAuthor() {
		return myPhotoAuthor;
	}

	public void setPhotoAuthor(String photoAuthor) {
		myPhotoAuthor = photoAuthor;
	}

	public String getPhotoUrl() {
		return myPhotoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		myPhotoUrl = photoUrl;
	}

	public boolean isOutlineBlurRequired() {
		// Format versions below 2 always need blur. For example, a file without formatVersion
		// reads as 1 and returns true even when outlineBlurRequired is false.
		if (myFormatVersion < 2) {
			return true;
		}
		else
		{
			return myIsOutlineBlurRequired;
		}
	}

	public void setOutlineBlurRequired (boolean flag) {
		if (myIsOutlineBlurRequired == flag) return;
		myIsOutlineBlurRequired = flag;
	}

	@Nullable
	public DepthInfo getDepthInfo () {
		return myDepthInfo;
	}

	@Nullable
	public ParallaxInfo getParallaxInfo () {
		return myParallaxInfo;
	}


	/**
	 * Landscape version
	 */
	private int myVersion = 1;
	/**
	 * version of landscape format
	 */
	private int myFormatVersion = 2;

	private String myType = null;

	private String myName = null;
	private String myPhotoSource = null;
	private String myPhotoAuthor = null;
	private String myPhotoUrl = null;
	private String myDescription = null;
	private int myRotation;
	/**
	 * Whether this landscape may be published
	 */
	private boolean myAllowPublish;
	/**
	 * -1 means unknown. readJson fills these from the width and height keys, but writeJson does
	 * not write them.
	 */
	private int myWidth = -1, myHeight = -1;
	/**
	 * Do this landscape background contain sky
	 */
	private boolean myWantSky = true;
	/**
	 * -1 means unset; isHorizonLevelSet and writeJson both test for it.
	 */
	private int myHorizonLevel = -1;
	private int myHudConflictLevel = -1;

	/**
	 * Null when the JSON has no usable skyLevelRange.
	 */
	private Range mySkyLevelRange;
	private OrientationInfo myPortraitInfo;
	private OrientationInfo myLandscapeInfo;
	private boolean myIsOutlineBlurRequired = false;

	/**
	 * Set only by readJson and null when its map key is absent; there are no setters.
	 */
	private DepthInfo myDepthInfo;
	private ParallaxInfo myParallaxInfo;

	@Override
	public synchronized String toString() {
		return String.format("name=%s, sky=%b, type=%s", myName,
				myWantSky, myType);
	}

}
