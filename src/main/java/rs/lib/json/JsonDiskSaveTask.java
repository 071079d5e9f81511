/*
 * Writes a JSONObject's text to a path on a background thread. The current file is replaced
 * through a temporary file and a backup, so the previous content can be put back if the final
 * rename fails. The JSON is serialized on the starting thread in doStart. The worker reports
 * through notifyFinished, which posts onSaved to the task's thread controller to finish or fail
 * the task.
 */
package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.task.BaseTask;
import rs.lib.util.CoreUtil;

public class JsonDiskSaveTask extends BaseTask {

	private DiskSaver saver;
	private String path;
	protected JSONObject json;

	public JsonDiskSaveTask(String path_, JSONObject json) {
		this.path = path_;
		this.json = json;
		setName("JsonDiskSaveTask, path=" + path_);
	}

	@Override
	protected void doStart() {
		// Serializing here, before the thread starts, fixes the content; changes made to json
		// after start are not written.
		String content = json.toString();
		saver = new DiskSaver(path, content);
		Logger.totalLoadThreadCount++;
		Logger.runningLoadThreadCount++;
		try {
			new Thread(saver).start();
		}
		catch (OutOfMemoryError e) {
			throw new RuntimeException("Looks like too many download threads, running=" + Logger.runningLoadThreadCount + ", total=" + Logger.totalLoadThreadCount + "\ncaused by " + CoreUtil.getStackTraceString(e));
		}
	}


	/**
	 * Unlike the loader, this does not check for cancellation before finishing.
	 */
	private void onSaved(LoadError error) {
		Logger.runningLoadThreadCount--;
		if(error != null) {
			errorFinish(error);
			return;
		}
		done();
	}

	private void notifyFinished(final LoadError error) {
		myThreadController.post(new Runnable() {
			public void run() {
				onSaved(error);
			}
		});
	}

	public String toString() {
		return super.toString() + ", path=" + path;
	}

	/** new thread, worker thread (non UI)
	 */
	private class DiskSaver implements Runnable {

		private String path;
		private String content;

		public DiskSaver(String path, String content) {
			this.path = path;
			this.content = content;
		}

		public void run() {
			FileOutputStream os = null;
			LoadError error = null;
			try {
				// Steps for path "a.json": write a.json.newFile, move a.json to a.json.oldFile,
				// rename the new file to a.json, then delete the backup.
				File newFile = new File(path + ".newFile");
				if(newFile.exists()) newFile.delete();
				os = new FileOutputStream(newFile);
				// getBytes() without an argument encodes with the platform default charset.
				os.write(content.toString().getBytes());
				os.flush();
				os.close();

				File currentFile = new File(path);
				File oldFile = null;
				if(currentFile.exists()) {
					oldFile = new File(path + ".oldFile");
					if(oldFile.exists()) {
						boolean fileRemoved = oldFile.delete();
						if (!fileRemoved) {
							// Returning here skips the notifyFinished at the end of run, so only
							// this error is reported.
							notifyFinished(new LoadError("error", "Problem removing old backup file " + oldFile.getAbsolutePath()));
							return;
						}
					}
					boolean renamed = currentFile.renameTo(oldFile);
					if(!renamed) {
						notifyFinished(new LoadError("error", "Problem creating backup file " + oldFile.getAbsolutePath()));
						return;
					}
				}

				File correctionFile = new File(path);
				boolean renamed = newFile.renameTo(correctionFile);
				if(!renamed) {
					// couldn't rename temp file to the corrections file,
					// trying to restore old file.
					if(oldFile != null) {
						// If restoring the backup also fails, the thread throws and the task is
						// never finished.
						renamed = oldFile.renameTo(correctionFile);
						if(!renamed) {
							throw new RuntimeException("Problem restoring from old file " + oldFile.getAbsolutePath());
						}
					}
					notifyFinished(new LoadError("error", "Problem renaming new file " + newFile.getAbsolutePath()));
					return;
				}
				// The backup is deleted only once the new file is in place under the real name.
				if(oldFile != null) oldFile.delete();
			}
			catch (IOException e) {
				Logger.logSevere("Failed saving dom, path: " + path + ", e...\n" + e);
				error = new LoadError(e);

			}
			finally {
				// On success the stream is already closed; this second close covers exceptions
				// thrown between opening and closing.
				if (os != null) try {
					os.close();
				}
				catch (IOException e) {}
			}

			Logger.log("BEFORE JsonDiskSaveTask.onSaveFinish(), path=" + path);
			notifyFinished(error);
		}
    }

}
