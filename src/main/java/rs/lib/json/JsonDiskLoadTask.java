/*
 * Reads one JSON object from a File or an app asset path on a new thread. The result is posted
 * back through the task's thread controller, which then finishes or fails the task. The source
 * must be set with setFile or setAssetsPath before start. onParsed is a hook that runs on the
 * worker thread after a successful parse. Shared Logger counters track how many loader threads are
 * started and running.
 */
package rs.lib.json;

import android.support.annotation.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.App;
import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.task.BaseTask;
import rs.lib.util.CoreUtil;

public class JsonDiskLoadTask extends BaseTask {

	protected JSONObject json;
	private File file;
	private boolean skipIfMissing;

	private DiskLoader loader;
	private String assetsPath;

	@Override
	protected void doStart() {
		// With skipIfMissing, a missing file finishes the task successfully and json stays null.
		if(file != null) {
			if (skipIfMissing && !file.exists()) {
				done();
				return;
			}
			loader = new DiskLoader(file);
		}
		else {
			loader = new DiskLoader(assetsPath);
		}
		// runningLoadThreadCount is decremented again in onLoaded, which happens before the
		// cancellation check.
		Logger.totalLoadThreadCount++;
		Logger.runningLoadThreadCount++;
		try {
			new Thread(loader).start();
		}
		catch (OutOfMemoryError e) {
			throw new RuntimeException("Looks like too many download threads, running=" + Logger.runningLoadThreadCount + ", total=" + Logger.totalLoadThreadCount + "\ncaused by " + CoreUtil.getStackTraceString(e));
		}
	}


	private void onLoaded(JSONObject json, LoadError error) {
		Logger.runningLoadThreadCount--;
		// A cancelled task drops the result after the counter has been updated.
		if (myIsCancelled) return;
		this.json = json;
		loader = null;
		// A null json means reading or parsing failed; the LoadError wraps the exception caught in
		// run.
		if(json == null) {
			errorFinish(error);
			return;
		}
		done();
	}

	/** new thread, worker thread (non UI)
	 */
	private class DiskLoader implements Runnable {

		/**
		 * The constructors only store the source in the outer task's fields, which run then reads.
		 */
		public DiskLoader(File file) {
			JsonDiskLoadTask.this.file = file;
		}

		public DiskLoader(String assetsPath) {
			JsonDiskLoadTask.this.assetsPath = assetsPath;
		}

		public void run() {
			json = null;
			Exception error = null;
			try {
				long t = System.currentTimeMillis();
                // run checks the asset path before the file, the opposite order to doStart.
                if (assetsPath != null) {
                    InputStream is = App.getInstance().getAssets().open(assetsPath);
                    byte[] buffer = new byte[is.available()];
					is.read(buffer);
					String s = new String(buffer, "UTF-8");
                   	json = new JSONObject(s);
					if (is != null) try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
                else if(file != null) {
                    json = JsonUtil.readFile(file);
                }
				t = System.currentTimeMillis() - t;
				if(Logger.skipAnalytics) Logger.log("json parsed, ms=" + t + ", path: " + assetsPath);
				// onParsed is called only after the JSON was built without an exception, and it
				// runs on the worker thread.
				onParsed();
			}
			catch (IOException e) {
				Logger.logSevere("Failed loading json, path: " + assetsPath + ", e...\n" + e);
				error = e;
			}
			catch (JSONException e) {
				Logger.logSevere("Json parsing error, path: " + assetsPath + ", e...\n" + e);
				error = e;
			}
			// The LoadError is built even on success; onLoaded uses it only when json is null.
			final LoadError myError = new LoadError(error);
			myThreadController.post(new Runnable() {
				public void run() {
					onLoaded(json, myError);
				}
			});
		}
    }

	@WorkerThread
	protected void onParsed() {
		//override
	}

	protected void setAssetsPath(String assetsPath) {
		this.assetsPath = assetsPath;
	}

	protected void setFile(File file) {
		this.file = file;
	}

	public void setSkipIfMissing(boolean value) {
		skipIfMissing = value;
	}

	public String toString() {
		return "JsonDiskLoad, assetsPath=" + assetsPath;
	}
}
