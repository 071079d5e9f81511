/*
 * Downloads a versioned zip of sprite tree files from a server directory, then loads them from
 * disk on the renderer's thread. doInit queues a ThreadSwitchTask that builds a download client
 * task. When that succeeds, onFilesReady posts work to the renderer thread, which adds a
 * SpriteTreeDiskLoadTask as a child, while a CallbackTask stays open until that posted work has
 * run. The disk task's tree or error is then copied onto this task. A retry rebuilds only the
 * download step. In test mode, a static map of pending URLs reports two tasks that run at once for
 * the same file and renderer.
 */
package rs.lib.texture;

import android.support.annotation.MainThread;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.HashMap;

import rs.lib.App;
import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.SceneRenderer;
import rs.lib.task.CallbackTask;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskBuilder;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.util.CoreUtil;

public class SpriteTreeDownloadTask extends SpriteTreeLoadTask {
	
	private CallbackTask glTask;

	private File zipFile;

	private final String zipUrl;

	private ThreadSwitchTask downloadTask;

	private String fileName;

	private final int version;

	private RuntimeException debugException;

	private String debugStageName;

	private static HashMap pendingTasks;
	
	public SpriteTreeDownloadTask(String fileName, int version, SceneRenderer renderer, File zipDir, String serverDir) {
		super(renderer);
		Logger.log("SpriteTreeDownloadTask(), serverDir=" + serverDir + ", fileName=" + fileName);

		// The task must be constructed on the renderer's thread, and it throws otherwise.
		if (Thread.currentThread() != renderer.getThreadController().getThread())
			throw new IllegalThreadStateException("GL thread expected");

		this.zipFile = zipDir;
		this.fileName = fileName;
		this.version = version;
		
		// Example: fileName "a", version 3 and serverDir "s" give the zip name "a_3.zip" and the
		// URL "s/a_3.zip".
		String zipName = fileName + "_" + version + ".zip";

		this.zipUrl = serverDir + "/" + zipName;
		setName("SpriteTreeDownloadTask(), zipName=" + zipName);

		// The stack and stage name recorded here are read by the duplicate report in doInit.
		if (Logger.testMode) {
			debugException = new RuntimeException();
			debugStageName = renderer.stage.name;
		}
		
		userCanRetryAfterError = true;
	}

	@Override
	protected void doInit() {
		Logger.log("SpriteTreeDownloadTask.doInit(), myUri=" + zipUrl + ", stage.name=" + renderer.stage.name);
		if (Logger.testMode) {
			debugException = new RuntimeException();
			debugStageName = renderer.stage.name;
			if (pendingTasks == null) 
				pendingTasks = new HashMap();
			SpriteTreeDownloadTask pendingTask = (SpriteTreeDownloadTask)pendingTasks.get(zipUrl);
			// Renderers are compared by their hashCode only. The report is logged, and the new
			// task still proceeds.
			if (pendingTask != null && pendingTask.renderer.hashCode() == renderer.hashCode()) {
				Crashlytics.setString("myStageName", debugStageName);
				Crashlytics.setString("myZipUrl", zipUrl);
				Crashlytics.setBool("pending.finished", pendingTask.isFinished());
				Crashlytics.setBool("pending.cancelled()", pendingTask.isCancelled());
				Crashlytics.setString("pending.error", "" + pendingTask.getError());
				Crashlytics.setInt("renderer.hash", renderer.hashCode());
				Crashlytics.setInt("pending.renderer.hash", pendingTask.renderer.hashCode());
				Crashlytics.setString("pending.stack", CoreUtil.getStackTraceString(pendingTask.debugException, true));
				Crashlytics.setString("pending.constructionStack", CoreUtil.getStackTraceString(pendingTask.constructionStack, true));
				Crashlytics.setString("this.constructionStack", CoreUtil.getStackTraceString(constructionStack, true));
				Crashlytics.logException(new IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"));
			}
			// A later task for the same URL replaces this entry, and doFinish removes the entry by
			// URL.
			pendingTasks.put(zipUrl, this);
		}
		
		
		downloadTask = new ThreadSwitchTask(App.getInstance().taskQueue, new DownloadTaskFactory()); 
		downloadTask.setName("SpriteTreeDownloadTask.myDownloadTask, myZipUrl=" + zipUrl);
		downloadTask.onFinishSignal.add(onDownloadFinished);
		add(downloadTask);
	}
	
	@Override
	protected final void doRetry(boolean force) {
		// The previous download step must have finished and cleared downloadTask, or this throws.
		// force becomes the factory's retry flag, which is copied into the client task's shared
		// field.
		myError = null;
		
		if (downloadTask != null)
			throw new IllegalStateException("myDownload task is not null.");
		
		DownloadTaskFactory f = new DownloadTaskFactory();
		f.retry = force;
		downloadTask = new ThreadSwitchTask(App.getInstance().taskQueue, f); 
		downloadTask.setName("SpriteTreeDownloadTask.doRetry().myDownloadTask, myZipUrl=" + zipUrl);
		downloadTask.onFinishSignal.add(onDownloadFinished);
		add(downloadTask);
	}
	
	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		if (Logger.testMode) {
			Logger.log("SpriteTreeDownloadTask.doFinish(), myZipUrl=" + zipUrl);
			pendingTasks.remove(zipUrl);
		}
		if (this.isCancelled()) {
			// The listener is removed before cancelling, so onDownloadFinished does not run for
			// the cancelled child.
			if (downloadTask != null && downloadTask.isRunning()) {
				downloadTask.onFinishSignal.remove(onDownloadFinished);
				downloadTask.cancel();
			}
		}
		
		downloadTask = null;
	}
	
	private EventListener onDownloadFinished = new EventListener() {

		@Override
		public void onEvent(Event event) {
			Logger.log("SpriteTreeDownloadTask.onDownloadTaskFinish, myZipUrl=" + zipUrl);
			// On failure nothing more happens here. downloadTask is cleared in both cases, which
			// lets doRetry start a new download.
			if (downloadTask.isSuccess()) {
				onFilesReady();
			}
			downloadTask = null;
		}};
	
	@MainThread
	private void onFilesReady() {
		Logger.log("SpriteTreeDownloadTask.onFilesReady()");

		// If the renderer is gone, the downloaded files are left in place and no disk load is
		// started.
		if (renderer == null || renderer.isDisposed())
			return;
		
		// glTask is added as a running child before the post, and it is marked done only after
		// startDiskLoad has added the disk load, so a child stays pending across the thread
		// switch.
		glTask = new CallbackTask();
		glTask.setName("SpriteTreeDownloadTask, myEnterGlTask");
		glTask.start();
		add(glTask);
		renderer.getThreadController().runOnThread(new Runnable(){
			@Override
			public void run () {
				startDiskLoad();
				// mark task as finished
				glTask.done();
			}});
	}

	private void startDiskLoad() {
		// The base path repeats the zip name without its extension, and the disk task appends .png
		// and .bin to it. keepCache is false.
		SpriteTreeDiskLoadTask diskLoad = new SpriteTreeDiskLoadTask(renderer, zipFile.getPath() + "/" + fileName + "_" + version, false);
		
		diskLoad.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				onDiskLoadFinished(diskLoad);
			}
		});
		
		add(diskLoad);		 
	}

	private void onDiskLoadFinished(SpriteTreeDiskLoadTask diskLoad) {
		// A disk load error finishes this task with that error. A non-success without an error
		// leaves spriteTree unset.
		LoadError error = diskLoad.getError();
		if (error != null) {
			errorFinish(error);
			return;
		} else if (!diskLoad.isSuccess())
			return;
		
		spriteTree = diskLoad.getSpriteTree();
	}
	

	@Override
	public String toString() {
		return super.toString() + ", myZipUrl=" + zipUrl;
	}
	
	/**
	 * A new client task is built each time the ThreadSwitchTask asks for one, and the retry flag
	 * is copied into it.
	 */
	private class DownloadTaskFactory implements TaskBuilder {
		
		public boolean retry;
		
		@Override
		public BaseTask build () {
			SpriteTreeFileDownloadClientTask t = new SpriteTreeFileDownloadClientTask(fileName, version, zipUrl, zipFile);
			t.shared = this.retry;
			return t;
		}
		
	}
}
