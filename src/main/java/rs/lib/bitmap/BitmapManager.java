/*
 * Reference-counted cache of pixel data, one entry per path and asset flag, shared as the single
 * instance made by init. requestBitmap creates an entry and counts a reference. BitmapLoadTask
 * records itself and its pixels through onLoadTaskStart and onLoadTaskFinish. releaseBitmap drops
 * a reference; at zero it cancels any pending load, frees the pixels and removes the entry.
 */
package rs.lib.bitmap;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import rs.lib.App;
import rs.lib.Logger;

public class BitmapManager {
	
	/**
	 * Counts logEntries calls so that only every 200th call logs.
	 */
	static int callCount;
	private static BitmapManager instance;
	private Context context;
	private Map<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

	/**
	 * task is the load in progress, bitmap the finished pixels, and requestCount the requests not
	 * yet released.
	 */
	private static class CacheEntry {
		public BitmapLoadTask task = null;
		public PixelData bitmap = null;
		public int requestCount = 0;
	}
	
	/**
	 * Until this runs, getInstance returns null and BitmapLoadTask fails at start.
	 */
	public static void init(Context context) {
		instance = new BitmapManager(context);
	}
	
	private BitmapManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Request bitmap, increase request counter
	 * @return bitmap or null
	 */
	public synchronized PixelData requestBitmap(String path, boolean isAssetPath) {

		String key = makeKey(path, isAssetPath);
		CacheEntry entry = entries.get(key);
		if (entry == null) {
			entry = new CacheEntry();
			entries.put(key, entry);
		}
		// Each call must be paired with a releaseBitmap call.
		entry.requestCount++;
		
		if (Logger.verboseEnabled) Logger.log("requestBitmap(), path=" + path + ", counter=" + entry.requestCount);
		// Null means nothing is loaded yet, and the caller has to find or start a load.
		return entry.bitmap;
	}
	
	/**
	 * Get bitmap, no counter increased
	 */
	public synchronized PixelData getBitmap(String path, boolean isInAssets) {
		String key = makeKey(path, isInAssets);
		CacheEntry entry = entries.get(key);
		if (entry == null) return null;
		return entry.bitmap;
	}
	
	/**
	 * Get load task, no counter increased
	 */
	public synchronized BitmapLoadTask getTask(String path, boolean isInAssets) {
		String key = makeKey(path, isInAssets);
		CacheEntry entry = entries.get(key);
		if (entry == null) return null;
		return entry.task;
	}
	
	/**
	 * Fails if no request created the entry first; requestBitmap must come before a load.
	 */
	synchronized void onLoadTaskStart(BitmapLoadTask task) {
		String key = makeKey(task.getPath(), task.isFromAssets());
		CacheEntry entry = entries.get(key);
		if (entry == null) {
		    String message = "BitmapManager.onLoadTaskStart(), task not found, path=" + task.getPath();
			Logger.failWith(message);
			return;
		}
		
		entry.task = task;
	}
	
	/**
	 * Called when a BitmapLoadTask finishes
	 */
	synchronized void onLoadTaskFinish(BitmapLoadTask task) {
		// Cancelled tasks have already freed their pixels, so they must not touch the entry.
		if (task.isCancelled()) return;
		String key = makeKey(task.getPath(), task.isFromAssets());
		CacheEntry entry = entries.get(key);
		if (entry == null) return;
		
		PixelData bitmap = task.getBitmap();
		// A null result never overwrites an existing bitmap; the task is cleared either way, so a
		// later request can start a new load.
		if (bitmap != null) entry.bitmap = bitmap;			
		entry.task = null;
	}
	
	/**
	 * Decrease request counter, release the bitmap when it is no longer requested
	 */
	public synchronized void releaseBitmap(String path, boolean isInAssets) {
		
		String key = makeKey(path, isInAssets);

		CacheEntry entry = entries.get(key);
		if (entry == null) return;
		// Releasing more times than requested is logged and ignored.
		if (entry.requestCount<1) {
			Logger.logSevere("BitmapManager.releaseBitmap(), unexpected requestCount=" + entry.requestCount + ", path=" + path);
			return;
		}

		entry.requestCount--;
		if (Logger.verboseEnabled) Logger.log("releaseBitmap(), path=" + path + ", counter=" + entry.requestCount);
		// With no requests left, a pending load is cancelled on the app thread and the entry is
		// removed, so the next request starts from a fresh entry.
		if (entry.requestCount == 0) {
			if (entry.task != null) {
				final BitmapLoadTask task = entry.task;
				entry.task = null;
				App.getInstance().threadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						task.cancel();
					}
				});
			}

			if (entry.bitmap!=null) {
				entry.bitmap.release();
				if (Logger.verboseEnabled) {
					int mb = entry.bitmap.getWidth()*entry.bitmap.getHeight()*4/1000/1000;
					Logger.log("bitmap released " + entry.bitmap.getWidth() + "x" + entry.bitmap.getHeight() + ", " + mb + " MB, path=" + path);
				}
				entry.bitmap = null;
			}
			entries.remove(key);
		}
	}
	
	public void logEntries() {
		// Logs at calls 0, 200, 400 and so on.
		if (callCount%200 == 0) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, CacheEntry> m: entries.entrySet()) {
				CacheEntry entry = m.getValue();
				sb.append(m.getKey() + "(" + entry.requestCount + ") ");
			}
			Logger.log(sb.toString());
		}
		callCount++;
	}
	
	public Context getContext() {
		return context;
	}
	
	public static BitmapManager getInstance() {
		return instance;
	}
	
	public static String makeKey(String path, boolean isInAssets) {
		// The prefix keeps an asset and a file with the same path apart, so asset a.png becomes
		// assets:a.png.
		if (isInAssets) return "assets:" + path;
		return path;
	}

}
