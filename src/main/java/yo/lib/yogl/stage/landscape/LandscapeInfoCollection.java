/*
 * Keeps one shared map from landscape id to LandscapeInfo, reached through geti(), and moves the
 * local part of each entry to and from a JSON array. readJson parses each array element into a
 * LocalLandscapeInfo. It creates an entry for an unknown id only when the id starts with http or
 * file, then attaches the parsed info. writeJson emits only entries that carry local info. put and
 * get are synchronized; remove and dispatchLocalInfoChange always demand the host main thread,
 * while put checks the thread only after enableMainThreadProtection has been called.
 */
package yo.lib.yogl.stage.landscape;

import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.Signal;

import yo.lib.yogl.util.LandscapeUrlUtils;

public class LandscapeInfoCollection {
	/**
	 * Dispatched with a null payload by dispatchLocalInfoChange, which callers invoke themselves
	 * after changing local info.
	 */
	public Signal onLocalInfoChange = new Signal();
	
	private static LandscapeInfoCollection ourInstance;
	/**
	 * Keyed by LandscapeInfo.getId(). Every insertion goes through put, which rejects empty ids,
	 * so no key is empty.
	 */
	private HashMap<String, LandscapeInfo> myInfoMap;
	
	/**
	 * Only put consults this flag; remove and dispatchLocalInfoChange check the thread regardless
	 * of it.
	 */
	private boolean myMainThreadProtectionEnabled;
	
	public static class NewLandscapes extends Event {

		public NewLandscapes() {
			super("change");
		}
		
		public List<LandscapeInfo> landscapes;
		
	}
	
	public LandscapeInfoCollection() {
		myInfoMap = new HashMap<String, LandscapeInfo>();
		// A second construction only logs. The new object still gets its own empty map, and the
		// constructor never assigns ourInstance; only geti does.
		if (ourInstance != null) {
			Logger.logSevere("LandscapeInfoCollection() called for the second time");
		}
		
	}
	
	
	public void readJson(JSONArray jLandscapes) throws JSONException {
		
		for (int i = 0; i < jLandscapes.length(); i++) {
			JSONObject json = jLandscapes.getJSONObject(i);
			
			LocalLandscapeInfo info = LocalLandscapeInfo.fromJson(json);
			String landscapeId = info.getId();
			LandscapeInfo collectionInfo = myInfoMap.get(landscapeId);
			if (collectionInfo != null ) {
				boolean isReplaceAllowed = LandscapeUrlUtils.isReplaceAllowed(landscapeId);
				if (!isReplaceAllowed) throw new IllegalStateException("landscape info already present for id " + landscapeId);
			}
			else {
				boolean isUrl = landscapeId.startsWith("http") || landscapeId.startsWith("file");
				if (isUrl) {
					collectionInfo = new LandscapeInfo(Uri.parse(landscapeId));
					put(collectionInfo);
				}
				else {
					throw new IllegalStateException("unexpected landscapeId in url " + landscapeId);
				}
				
			}
		
			// Reached for both a reused entry and a new one, so each entry ends up with the local
			// info from the latest array element bearing its id.
			collectionInfo.setLocalInfo(info);
		}
	}

	/**
	 * Appends to the caller's array in HashMap iteration order, which is not fixed; entries whose
	 * local info is null are skipped.
	 */
	public void writeJson(JSONArray jLandscapes) {
		for (String key: myInfoMap.keySet()) {
			LandscapeInfo landscapeInfo = myInfoMap.get(key);
			LocalLandscapeInfo localInfo = landscapeInfo.getLocalInfo();
			if (localInfo == null) continue;
			jLandscapes.put(localInfo.toJson());
		}
	}
	
	/**
	 * Synchronized on the class, so concurrent first calls still share a single instance.
	 */
	public static synchronized LandscapeInfoCollection geti () {
		if (ourInstance == null) {
			ourInstance = new LandscapeInfoCollection();
		}
		return ourInstance;
	}
	
	@MainThread
	public synchronized void put (LandscapeInfo info) {
		if (myMainThreadProtectionEnabled && App.getHost().mainThread.getThread() != Thread.currentThread())
		{
			throw new RuntimeException("Not main thread");
		}
		// A null info is logged and ignored rather than thrown.
		if (info == null) {
			Logger.logSevere("LandscapeInfoCollection.put(), info missing");
			return;
		}
		String landscapeId = info.getId();
		if (TextUtils.isEmpty(landscapeId)) throw new RuntimeException("landscapeId can't be null");
		// Duplicate ids throw only in Logger.testMode; otherwise the new info replaces the old
		// one.
		if (Logger.testMode && myInfoMap.containsKey(landscapeId)) throw new RuntimeException("Info collection already has item for " + landscapeId);
		myInfoMap.put(landscapeId, info);
	}

	@Nullable
	public synchronized LandscapeInfo get(@NonNull String landscapeId) {
		// @NonNull is not enforced at runtime, so this explicit check is what rejects null.
		if (landscapeId == null) {
			throw new RuntimeException("landscapeId can't be null!!!");
		}
		return myInfoMap.get(landscapeId);
	}
	
	
	public void remove (@NonNull String landscapeId) {
		if (landscapeId == null) {
			throw new RuntimeException("landscapeId can't be null!!!");
		}
		// Unlike put, this check applies whether or not protection is enabled; remove is also not
		// synchronized.
		if (App.getHost().mainThread.getThread() != Thread.currentThread())
		{
			throw new RuntimeException("Not main thread");
		}
		myInfoMap.remove(landscapeId);
	}

	@Nullable
	public LocalLandscapeInfo getLocalInfo(String id) {
		// Unsynchronized read. It returns null both for an unknown id and for an entry without
		// local info.
		LandscapeInfo landscapeInfo = myInfoMap.get(id);
		if (landscapeInfo == null) {
			return null;
		}

		return landscapeInfo.getLocalInfo();
	}
	
	public void dispatchLocalInfoChange () {
		if (App.getHost().mainThread.getThread() != Thread.currentThread()) throw new RuntimeException("Not a main thread");
		onLocalInfoChange.dispatch(null);
	}

	public void enableMainThreadProtection() {
		// The flag can only be turned on; a second call throws.
		if (myMainThreadProtectionEnabled) throw new IllegalStateException("thread protection is already on");
		myMainThreadProtectionEnabled = true;
	}
}
