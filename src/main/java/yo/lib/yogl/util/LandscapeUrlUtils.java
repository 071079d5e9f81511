/*
 * Classifies landscape id strings by their prefix and strips the native prefix; a null id counts
 * as neither native nor url.
 */
package yo.lib.yogl.util;

import yo.lib.yogl.stage.landscape.LandscapeInfo;

/**
 * Kinds of landscape ids: native ids ("<native prefix><name>", built into the app), url ids
 * (server landscapes "http..." and local files "file://...").
 */
public class LandscapeUrlUtils {

	public static boolean isNativeId(String id) {
		return id != null && id.startsWith(LandscapeInfo.NATIVE_ID_PREFIX);
	}

	public static boolean isUrl(String id) {
		// Any id starting with "http" or "file" matches, so "https" ids count as urls too.
		return id != null && (id.startsWith("http") || id.startsWith("file"));
	}

	/**
	 * The path of a native landscape under the landscape folders, e.g. "valley"; other ids are
	 * returned as they are.
	 */
	public static String toNativePath(String id) {
		if (!isNativeId(id)) return id;
		return id.substring(LandscapeInfo.NATIVE_ID_PREFIX.length());
	}

	/**
	 * Only local landscapes may be listed again, as they are saved anew after editing.
	 */
	public static boolean isReplaceAllowed(String id) {
		// Delegates entirely to LandscapeInfo.isLocalLandscape, null handling included.
		return LandscapeInfo.isLocalLandscape(id);
	}

	/**
	 * Native and server landscapes are remembered once selected; local files are the user's own.
	 */
	public static boolean shouldMarkSelected(String id) {
		// Null gives false here before LandscapeInfo is asked.
		return id != null && !LandscapeInfo.isLocalLandscape(id);
	}
}
