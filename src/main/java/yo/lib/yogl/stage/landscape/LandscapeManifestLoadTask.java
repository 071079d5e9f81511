/*
 * Obtains the manifest for a landscape id and stores it in the shared LandscapeInfoCollection. Ids
 * beginning with "file" are read straight from disk; other ids are fetched by a CacheTask into the
 * landscape/<shortId> directory, after which a disk load reads that directory. Children are added
 * in "successive" mode, and each step adds the next only when the previous one succeeded. A
 * successful disk load creates or updates the LandscapeInfo.
 */
package yo.lib.yogl.stage.landscape;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.File;

import rs.lib.download.CacheTask;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;

import yo.lib.model.server.LandscapeServer;
import yo.lib.skyeraser.util.FileDeleter;
import yo.lib.yogl.stage.landscape.photo.PhotoLandscape;

public class LandscapeManifestLoadTask extends CompositeTask {
	@NonNull private String landscapeId;

	public LandscapeManifestLoadTask(@NonNull String id) {
		landscapeId = id;
		// Allows doRetry to be invoked after an error.
		userCanRetryAfterError = true;
	}

	@Override
	protected void doInit () {
		super.doInit();
		load(false);
	}

	@Override
	protected void doRetry(boolean front) {
		// Clears the cached landscape directory before loading again.
		File manifestZipDirFile = new File(composeLandscapeDirUrl().getPath());
		if (manifestZipDirFile.exists()) {
			FileDeleter.delete(manifestZipDirFile);
		}
		load(front);
	}

	private void load (boolean front) {
		if (landscapeId.indexOf("file") == 0) {
			// local manifest file
			String url = LandscapeInfo.resolveUserFilePath(landscapeId);
			addDiskLoadTask(Uri.parse("file://" + url));
		} else {
			final String shortId = PhotoLandscape.parseShortId(landscapeId);
			String path = "landscape.ywlj";
			String url = LandscapeServer.resolvePhotoFileUrl(shortId, path);
			File file = LandscapeServer.resolveFile("landscape/" + shortId);
			final CacheTask t = new CacheTask(url, file);
			t.shared = front;
			t.onFinishCallback = new BaseTask.FinishListener() {
				@Override
				public void onFinish (TaskEvent event) {
					// A failed download adds no disk load, so the composite finishes without a
					// manifest.
					if (!t.isSuccess()) return;
					afterDownload();
				}
			};
			add(t, false, "successive");
		}
	}
	private void afterDownload () {
		addDiskLoadTask(composeLandscapeDirUrl());
	}
	/**
	 * Resolves the same directory the CacheTask writes to, so the disk load reads the downloaded
	 * data.
	 */
	private Uri composeLandscapeDirUrl () {
		final String shortId = PhotoLandscape.parseShortId(landscapeId);
		File file = LandscapeServer.resolveFile("landscape/" + shortId);
		return Uri.parse("file://" + file.getAbsolutePath());
	}
	private void addDiskLoadTask (Uri url) {
		LandscapeManifestDiskLoadTask diskLoadTask = new LandscapeManifestDiskLoadTask(url);
		diskLoadTask.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				LandscapeManifestDiskLoadTask t = (LandscapeManifestDiskLoadTask) ((TaskEvent)e).getTask();
				// Failed disk loads leave the collection untouched.
				if (!t.isSuccess()) return;
				LandscapeManifest m = t.getResult();
				onManifestLoaded(m, t.getUrl());
			}
		});
		add(diskLoadTask, false, "successive");
	}

	private void onManifestLoaded (LandscapeManifest manifest, Uri url) {
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		LandscapeInfo info = collection.get(landscapeId);
		if (info == null) {
			info = new LandscapeInfo(Uri.parse(landscapeId));
			collection.put(info);
		}
		info.setManifest(manifest);
		info.setLocalPath(url.toString().replace("file://", ""));
	}

	@NonNull
	public String getLandscapeId () {
		return landscapeId;
	}
}
