/*
 * Loads a landscape manifest from a file Uri on a newly started thread and reports the outcome
 * back on the task's thread controller. load() reads an existing path as a zip archive (a
 * directory's landscape.ywlj or the file itself) and parses the first entry whose name ends in
 * "ywlj"; a path that does not exist is opened as plain JSON. Every outcome passes through
 * loadFinished, which posts onLoadFinish, so finishing runs on the controller's thread. getResult
 * is only meaningful after a successful finish.
 */
package yo.lib.yogl.stage.landscape;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.locale.RsLocale;
import rs.lib.task.BaseTask;
import rs.lib.util.CoreUtil;

import yo.lib.utils.IoUtils;

public class LandscapeManifestDiskLoadTask extends BaseTask {
	/**
	 * Must use the "file" scheme; any other scheme ends the load with an error.
	 */
	private final Uri myUrl;
	/**
	 * Written on the load thread and read through getResult; stays null when loading fails.
	 */
	private LandscapeManifest myResult;

	public LandscapeManifestDiskLoadTask(Uri urlX) {
		if (urlX == null) {
			throw new RuntimeException("url is null");
		}
		myUrl = urlX;
	}

	@Override
	protected void doStart () {
		log("doStart: %s", myUrl);
		// Both counters are raised for each start; only runningLoadThreadCount is lowered in onLoadFinish, so
		// it counts loads still running.
		Logger.totalLoadThreadCount += 1;
		Logger.runningLoadThreadCount += 1;
		try {
			// The thread only runs load(); results reach the task solely through loadFinished.
			new Thread(new Runnable() {
				@Override
				public void run() {
					load();
				}
			}).start();
		}
		catch (OutOfMemoryError e) {
			throw new RuntimeException("Looks like too many download threads, running=" + Logger.runningLoadThreadCount + ", total=" + Logger.totalLoadThreadCount
					+ "\ncaused by " + CoreUtil.getStackTraceString(e));
		}
	}

	private void load () {
		FileInputStream fis = null;
		LandscapeManifest result = null;
		while (true) {
			try {
				String scheme = myUrl.getScheme();
				if (!"file".equals(scheme)) {
					loadFinished(new LoadError("error", "Unexpected scheme \"" + scheme + "\"\nurl: \"" + myUrl + "\""));
					return;
				}
				File index;
				String path = myUrl.getPath();
				File file = new File(path);
				if (file.exists()) {
					// a directory holds the manifest as a zip archive; a user landscape file is one
					index = file.isDirectory() ? new File(path, "landscape.ywlj") : file;
					fis = new FileInputStream(index);
					ZipInputStream zis = new ZipInputStream(fis);
					ZipEntry entry;
					// Entries are scanned in archive order; closeEntry skips the remainder of a
					// non-matching entry, and loadJson reads from the stream positioned at the
					// matching one.
					while ((entry = zis.getNextEntry()) != null) {
						if (entry.getName().endsWith("ywlj")) {
							result = LandscapeManifest.loadJson(myUrl.toString(), zis);
							break;
						}
						zis.closeEntry();
					}
					if (result == null) {
						loadFinished(new LoadError("error", "Missing info zip entry"));
						return;
					}
				}
				else {
					// A missing path makes FileInputStream throw FileNotFoundException, which
					// lands in the IOException branch.
					fis = new FileInputStream(file);
					result = LandscapeManifest.loadJson(myUrl.toString(), fis);
				}

				myResult = result;
				break;
			}
			catch (IllegalArgumentException e) {
				Logger.analyticsAssertLabeled("LandscapeManifestDiskLoadTask.zip.IllegalArgumentException", "myUrl=" + myUrl);
				loadFinished(new LoadError(e));
				break;
			}
			catch (IOException e) {
				loadFinished(new LoadError(e));
				return;
			}
			catch (JSONException e) {
				String path = myUrl.getPath();
				// Only a directory's cached archive is deleted, so the broken copy is not parsed
				// again.
				if (new File(path).isDirectory()) {
					removeBadFile(new File(path, "landscape.ywlj"));
				}
				loadFinished(new LoadError("error", RsLocale.localize("Manifest JSON error")));
				return;
			} finally {
				// Runs on every exit, including the early returns, so the stream is always closed.
				IoUtils.closeSilently(fis);
			}
		}
		// Reached only through a break out of the loop.
		loadFinished(null);
	}

	private void removeBadFile (File file) {
		if (file.exists()) {
			Logger.logFormatted("LandscapeManifestDiskLoadTask", "removeBadFile: %s", file.getAbsolutePath());
			file.delete();
		}
	}

	private void loadFinished (final LoadError error) {
		myThreadController.post(new Runnable() {
			@Override
			public void run() {
				// Reports arriving after the task has already finished are dropped.
				if (myIsFinished) {
					return;
				}
				onLoadFinish(error);
			}
		});
	}

	private void onLoadFinish (LoadError error) {
		// Lowered before the cancellation check so cancelled loads still balance the counter
		// raised in doStart.
		Logger.runningLoadThreadCount -= 1;
		log("onLoadFinish: %s, ok=%b", myUrl, myResult != null);
		if (myIsCancelled) {
			return;
		}

		if (error != null) {
			errorFinish(error);
			return;
		}
		done();
	}

	public LandscapeManifest getResult () {
		return myResult;
	}

	public Uri getUrl () {
		return myUrl;
	}
}
