/*
 * Loads landscape thumbnails into ImageViews through Picasso, and generates missing thumbnails for
 * local landscapes. loadLandscape sends each item one of two ways: a plain URL load, or, for local
 * landscapes, lazyImageLoad. When Picasso fails in lazyImageLoad, createThumbnail starts a
 * background LandscapeThumbLoadTask, and the finished file is announced on changeDispatcher so the
 * caller can rebind that position. URL loads report through ThumbCallback to markLoaded, which
 * fires readyDispatcher. setThumbSize must be called before any local load. dispose detaches
 * listeners and schedules a delayed Picasso cache invalidation on a static timer, which the next
 * constructed loader cancels.
 */
package yo.host.ui.landscape.thumb;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.UiThread;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.util.CollectionUtils;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.Logger;
import rs.lib.display.Point2;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;

import yo.app.R;
import yo.host.ui.landscape.LandscapeItem;
import yo.lib.android.util.ViewUtils;
import yo.lib.skyeraser.core.LandscapeFileHelper;
import yo.lib.system.gallery.LandscapeThumbLoadTask;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.ui.RoundedTransformation;

public class LandscapeThumbnailLoader {
	public Signal changeDispatcher = new Signal();
	/**
	 * URLs and generated file paths whose Picasso cache entries are invalidated after dispose; the
	 * DisposeListener keeps a reference to this same list.
	 */
	private List<String> loadedFiles = new ArrayList<>();
	private RoundedTransformation roundedTransform;
	private ArrayList<String> thumbFiles = new ArrayList<>();
	private boolean disposed;
	private Point2 thumbSize;
	private Picasso picasso;
	private final LandscapeFileHelper dirProvider;
	/**
	 * In-flight generation tasks keyed by landscape local path; an entry exists from
	 * createThumbnail until its file is ready and blocks a second task for that path.
	 */
	private Map<String, LandscapeThumbLoadTask> loadTasks = new ConcurrentHashMap<String, LandscapeThumbLoadTask>();
	public Signal readyDispatcher = new Signal();
	/**
	 * Distinct URLs that finished loading, successfully or not; its size decides when
	 * readyDispatcher fires.
	 */
	private Set<String> pendingUrls = new HashSet<>();
	/**
	 * Static so that a later instance can cancel the cache clearing scheduled by an earlier
	 * disposed one.
	 */
	private static DelayTimer disposeTimer;
	private Map<String, ThumbCallback> callbacks = new HashMap<>();

	public LandscapeThumbnailLoader(Context context) {
		// Cancelling here keeps the Picasso cache of a recently disposed loader intact when a new
		// loader is created within the delay.
		if (disposeTimer != null) {
			Logger.logTagged("LandscapeThumbnailLoader", "init: removing dispose timer");
			disposeTimer.cancel();
			disposeTimer.onTick.removeAllListeners();
			disposeTimer = null;
		}

		dirProvider = new LandscapeFileHelper(context);
		picasso = Picasso.with(context);

		int pxRadius = ViewUtils.dpToPx(context, 5);
		roundedTransform = new RoundedTransformation(pxRadius, 0);
	}

	public void dispose() {
		CoreUtil.assertMainThread();
		// Also makes pending task and Picasso callbacks ignore their results from now on.
		disposed = true;
		changeDispatcher.removeAllListeners();
		readyDispatcher.removeAllListeners();
		startDisposeTimer();
	}

	private void startDisposeTimer() {
		Logger.logTagged("LandscapeThumbnailLoader", "startDisposeTimer: ...");
		disposeTimer = new DelayTimer(TimeUnit.MINUTES.toMillis(10), 1);

		DisposeListener listener = new DisposeListener(picasso, loadedFiles);
		disposeTimer.onTick.addListener(listener);
		disposeTimer.start();
	}

	private static void clearCache(Context context, Picasso picasso, List<String> loadedFiles) {
		Logger.logFormatted("LandscapeThumbnailLoader", "clearCache: items %d", loadedFiles.size());
		// A null timer means a newer loader cancelled the clearing, so nothing is invalidated.
		if (disposeTimer == null) {
			return;
		}

		disposeTimer.stop();
		disposeTimer = null;

		if (!loadedFiles.isEmpty()) {
			CollectionUtils.forEach(loadedFiles, new CollectionUtils.ItemAction<String>() {
				@Override
				public void run() {
					Uri uri = Uri.parse(getItem());
					picasso.invalidate(uri);
				}
			});
		}

		Logger.logTagged("LandscapeThumbnailLoader", "clearCache: finished");
	}

	@UiThread
	public void loadLandscape(Context context, final int index, final LandscapeItem item, final ImageView img) {
		CoreUtil.assertMainThread();
		// Duplicates are skipped so each URL is recorded and later invalidated once.
		if (!loadedFiles.contains(item.thumbnailUrl)) {
			loadedFiles.add(item.thumbnailUrl);
		}

		if (item.landscapeInfo != null && item.landscapeInfo.isLocal()) {
			lazyImageLoad(index, img, item);
		}
		else {
			loadUrl(context, item.thumbnailUrl, img);
		}
	}

	@UiThread
	public void loadUrl(Context context, String url, ImageView img) {
		CoreUtil.assertMainThread();
		ThumbCallback cb = new ThumbCallback(url);
		// A newer callback for the same URL replaces the earlier map entry.
		callbacks.put(url, cb);
		Picasso picasso = Picasso.with(context);
		picasso.load(url)
				.placeholder(R.drawable.landscape_thumb_placeholder)
				.fit()
				.transform(roundedTransform)
				.into(img, cb);
	}

	private class ThumbCallback implements com.squareup.picasso.Callback {
		private final String url;

		public ThumbCallback(String url) {
			this.url = url;
		}

		@Override
		public void onSuccess() {
			markLoaded(this.url);
		}

		@Override
		public void onError() {
			markLoaded(this.url);
		}
	}

	@UiThread
	public void lazyImageLoad(final int index, final ImageView img, final LandscapeItem item) {
		CoreUtil.assertMainThread();
		// Requires item.landscapeInfo to be non-null and thumbSize set through setThumbSize, since
		// both are dereferenced here.
		final LandscapeInfo info = item.landscapeInfo;
		String fileurl = info.getLocalPath();
		File file = new File(item.thumbnailUrl);

		img.setImageResource(R.drawable.landscape_thumb_placeholder);
		if (thumbFiles.indexOf(file.getAbsolutePath()) == -1) {
			thumbFiles.add(file.getAbsolutePath());
		}
		LandscapeThumbLoadTask loadTask = loadTasks.get(fileurl);
		// While generation for this path runs, the view keeps the placeholder; the later
		// ThumbChangedEvent lets the caller load it again.
		if (loadTask != null) {
			Logger.logTagged("LandscapeThumbnailLoader", "lazyImageLoad: load task already exists. Skipping");
			return;
		}
		// A missing thumbnail file makes Picasso fail, then the thumbnail is generated
		picasso.load(item.thumbnailUrl)
				.placeholder(R.drawable.landscape_thumb_placeholder)
				.centerCrop()
				.resize(Math.round(thumbSize.x), Math.round(thumbSize.y))
				.transform(roundedTransform)
				.into(img, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onError() {
						// Picasso delivers callbacks on the main thread, which satisfies the
						// thread assertion in createThumbnail.
						createThumbnail(index, item);
					}
				});
	}

	private void createThumbnail(int index, LandscapeItem item) {
		CoreUtil.assertMainThread();
		LandscapeInfo info = item.landscapeInfo;
		final String localPath = info.getLocalPath();
		CoreUtil.assertTrue(!loadTasks.containsKey(localPath), "Error");

		Logger.logFormatted("LandscapeThumbnailLoader", "createThumbnail: %s", localPath);
		LandscapeThumbLoadTask task = new LandscapeThumbLoadTask();
		task.setLandscapeInfo(info);
		task.setThumbResultListener(new LandscapeThumbLoadTask.OnThumbResultListener() {
			
			@Override
			public void onThumbFileReady(File thumbFile) {
				Logger.logFormatted("LandscapeThumbnailLoader", "onThumbFileReady: %s", thumbFile);
				// After dispose the task entry stays in loadTasks and no event is dispatched.
				if (disposed) return;
				loadTasks.remove(localPath);
				// Recording the generated file makes dispose invalidate it too.
				loadedFiles.add(thumbFile.getAbsolutePath());
				changeDispatcher.dispatch(new ThumbChangedEvent(index, item));
			}
		});
		
		task.setThumbDir(dirProvider.getDirectory(3));
		// Registered before execute so that a lazyImageLoad for the same path during generation is
		// skipped.
		loadTasks.put(localPath, task);
		// Path, width and height are passed as strings, e.g. thumbSize (120.4, 90.6) passes "120"
		// and "91".
		task.execute(localPath, String.valueOf(Math.round(thumbSize.x)), String.valueOf(Math.round(thumbSize.y)));
	}

	private void markLoaded(String url) {
		if (disposed) {
			return;
		}
		// Repeated reports for one URL, such as from a rebind, count once.
		if (pendingUrls.contains(url)) {
			return;
		}
		pendingUrls.add(url);
		// Fires only when the second distinct URL reports; later URLs grow the set past 2 and
		// never dispatch again.
		boolean compete = 2 == pendingUrls.size();
		if (!compete) return;
		readyDispatcher.dispatch((Event) null);
	}

	public void setThumbSize(Point2 thumbSize) {
		this.thumbSize = thumbSize;
	}

	public static class ThumbChangedEvent extends Event {
		/**
		 * The index given to loadLandscape, sent back so the listener can rebind that position.
		 */
		public int position;
		public LandscapeItem info;

		public ThumbChangedEvent(int index, LandscapeItem info) {
			super("change");
			this.position = index;
			this.info = info;
		}

	}

	/**
	 * A static nested class holding only Picasso and the list, so the delayed tick keeps no
	 * reference to the loader.
	 */
	protected static class DisposeListener implements EventListener {
		private final Picasso picasso;
		private final List<String> files;
		private static Context appContext;

		public DisposeListener(Picasso picasso, List<String> loadedFiles) {
			this.picasso = picasso;
			this.files = loadedFiles;
		}

		@Override
		public void onEvent(Event event) {
			LandscapeThumbnailLoader.clearCache(LandscapeThumbnailLoader.DisposeListener.appContext, picasso, files);
		}
	}

}
