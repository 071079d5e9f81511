/*
 * Copies a landscape file from a content URI into a new local file on a background thread, then
 * reports the result back through the task's thread controller. Only the content scheme is
 * handled; any other scheme ends in an error. On success getResultUri returns a file URI for the
 * copied file.
 */
package yo.lib.yogl.stage.landscape;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.LoadError;
import rs.lib.task.Task;
import rs.lib.util.CoreUtil;

import yo.lib.skyeraser.core.LandscapeFileHelper;
import rs.lib.util.FileUtil;

public class LandscapeImportTask extends Task {

	private static final String LOG_TAG = "LandscapeImportTask";
	private final Uri mySourceUri;
	private Uri myResultUri;

	public LandscapeImportTask(Uri sourceUri) {
		mySourceUri = sourceUri;
		setName("LandscapeImportTask, url=" + sourceUri);
	}
	
	@Override
	protected void doStart() {
		ImportRunnable r = new ImportRunnable();
		// Shared counters; onLoadFinish decrements the running count when a success is reported.
		Logger.totalThreadCount++;
		Logger.runningThreadCount++;
		try {
			Thread t = new Thread(r);
			t.start();
		} catch (OutOfMemoryError e) {
			throw new RuntimeException("Looks like too many download threads, running=" + Logger.runningThreadCount + ", total=" + Logger.totalThreadCount + "\n" +
					"caused by " + CoreUtil.getStackTraceString(e));
		}
	}

	/**
	 * Runs on the worker thread and must not finish the task directly; every path goes through
	 * loadFinished.
	 */
	private void performImport() {
		String scheme = mySourceUri.getScheme();
		boolean contentScheme = "content".equals(scheme);
		if (contentScheme) {
			Context appContext = App.getInstance().getContext();
			try {
				ContentResolver contentResolver = appContext.getContentResolver();
				InputStream sourceStream = contentResolver.openInputStream(mySourceUri);
				LandscapeFileHelper helper = new LandscapeFileHelper(appContext);
				File targetFile = helper.uniqueFile("landscape", 4);
				// Creates the target directory before saving so the save call can write into it.
				targetFile.getParentFile().mkdirs();

				boolean ok = FileUtil.saveFile(sourceStream, targetFile.getParentFile(), targetFile.getName());
				Logger.logFormatted(LOG_TAG, "performImport: ok=%b, path=%s", ok, targetFile.getAbsolutePath());
				if (!ok) {
					String message = "Problem saving file path=" + mySourceUri.getPath();
					loadFinished(new LoadError("error", message));
					return;
				}
				myResultUri = Uri.parse("file://" + targetFile.getAbsolutePath());
			} catch (SecurityException se) {
				String message = "Permission denied" + "\n" +
					"url=" + mySourceUri;
				loadFinished(new LoadError("error", message));
				return;
			} catch (FileNotFoundException e) {
				loadFinished(new LoadError(e));
				return;
			}
			loadFinished(null);
			return;
		}

		// Any scheme other than content, including file and http, ends here as an error.
		loadFinished(new LoadError("error", "Unknown uri scheme " + scheme));
	}

	/**
	 * Posts the outcome to the thread controller so that errorFinish or done runs there rather
	 * than on the worker thread.
	 */
	private void loadFinished(final LoadError e) {
		if (e == null) {
			myThreadController.post(new Runnable() {
				@Override public void run() {
					onLoadFinish(null);
				}
			});
		} else {
			myThreadController.post(new Runnable() {
				@Override public void run() {
					errorFinish(e);
				}
			});
		}
	}

	private void onLoadFinish(LoadError error) {
		Logger.runningThreadCount--;
		// A cancelled task stops here without calling done.
		if (myIsCancelled) return;
		if (error != null) {
			errorFinish(error);
			return;
		}
		done();
	}

	public Uri getResultUri() {
		return myResultUri;
	}

	private class ImportRunnable implements Runnable {
		@Override
		public void run() {
			performImport();
		}
	}
}
