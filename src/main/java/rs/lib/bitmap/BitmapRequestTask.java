/*
 * Gets shared pixel data for one path through BitmapManager, holding one reference from start
 * until releaseBitmap or cancel. A cached bitmap finishes the task at once. Otherwise the app
 * thread joins a load already running, takes a bitmap that arrived meanwhile, or starts a new
 * BitmapLoadTask. loadListener carries that load's result back to this task's thread.
 */
package rs.lib.bitmap;

import rs.lib.App;
import rs.lib.LoadError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;

public class BitmapRequestTask extends BaseTask {
	
	private String path;
	private boolean fromAssets;
	private PixelData bitmap;
	private BitmapLoadTask loadTask;
	
	public BitmapRequestTask(String path, boolean fromAssets) {
		this.path = path;
		this.fromAssets = fromAssets;
		setName("BitmapRequestLoadTask, path=" + path);
	}
	
	@Override
	protected void doStart() {
		bitmap = BitmapManager.getInstance().requestBitmap(path, fromAssets);
		if (bitmap!=null) {
			done();
			return;
		}
		// The lookups and any load start are queued to the app thread; a cancel that lands first
		// turns them into a no-op.
		App.getInstance().threadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (myIsCancelled) return;
				BitmapLoadTask loadTask = BitmapManager.getInstance().getTask(path, fromAssets);
				// A joined load is not stored in loadTask, so doCancel cancels only a load this
				// request started itself.
				if (loadTask!=null) {
					loadTask.onFinishSignal.add(loadListener);
					return;
				}
				bitmap = BitmapManager.getInstance().getBitmap(path, fromAssets);
				if (bitmap!=null) {
					// done is queued to this task's own thread.
					myThreadController.queueEvent(new Runnable() {
						@Override
						public void run() {
							done();
						}
					});
				} else {
					loadTask = new BitmapLoadTask(path, fromAssets);
					loadTask.onFinishSignal.add(loadListener);
					BitmapRequestTask.this.loadTask = loadTask;
					loadTask.start();
				}
			}});
	}
	
	@Override
	protected void doCancel() {
		// Gives back the reference taken in doStart.
		BitmapManager.getInstance().releaseBitmap(path, fromAssets);
		App.getInstance().threadController.runOnThread(new Runnable() {
			@Override
			public void run() {
				if (loadTask == null) {
					return;
				}
				loadTask.cancel();
			}
		});
	}

	private EventListener loadListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			TaskEvent taskEvent = (TaskEvent) event;
			final BitmapLoadTask finishedTask = (BitmapLoadTask)taskEvent.getTask();
			finishedTask.onFinishSignal.remove(this);
			if (finishedTask.isCancelled()) return; // this task was released. So, the loaded bitmap was released immediately and we can ignore this completion event. BitmapRequestTask owns this bitmap.
			// cancelled flag is set via BitmapLoadTask.cancel() method call from the app thread. So we can check it only in the app thread.
			final PixelData pixels = finishedTask.getBitmap();
			final LoadError error = finishedTask.getError();
			// No result is delivered once this task's thread controller is disposed.
			if (myThreadController.isDisposed()) return;
			if (error==null && pixels==null) throw(new IllegalStateException("bitmap missing, myPath="+ path));

			myThreadController.runOnThread(new Runnable() {
				@Override
				public void run() {
					loadTask = null;
					bitmap = pixels;
					if (error != null) {
						errorFinish(error);
						return;
					}
					if (pixels==null) {
						throw new IllegalStateException("bitmap missing, myPath=" + path);
					}
					// A cancel that arrived while the result was in flight suppresses done.
					if (myIsCancelled) return;
					done();
				}
			});
		}
	};
	
	public PixelData getBitmap() {
		return bitmap;
	}
	
	/**
	 * Drops the reference taken in doStart; when the count reaches zero BitmapManager frees the
	 * pixels, so a bitmap obtained earlier must not be used afterwards.
	 */
	public void releaseBitmap() {
		BitmapManager.getInstance().releaseBitmap(path, fromAssets);
		bitmap = null;
	}
	
	public String toString() {
		return super.toString() + ", myPath=" + path;
	}
}
