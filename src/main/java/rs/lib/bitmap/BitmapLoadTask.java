/*
 * Loads an image file or asset into pixel data on a new thread and hands the result back on the
 * task's own thread. doStart registers the task with the shared BitmapManager, whose entry for the
 * path must already exist, then starts Loader2. Loader2 takes either the PNG header path or an
 * Android decode, then posts onLoadFinished. onLoadFinished gives the pixels to the manager and
 * finishes the task, while a cancelled load frees its pixels instead.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.gl.TextureUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.BaseTask;
import rs.lib.util.CoreUtil;

public class BitmapLoadTask extends BaseTask {
	
	/**
	 * When true, .png paths skip Android decoding: the size comes from the PNG header and the
	 * pixels from PixelData's loaders.
	 */
	public static boolean usePngDecoder = true;
	private static long loadCount;
	
	private String path;
	private Loader2 loader;
	private PixelData bitmap;
	private boolean fromAssets;
	
	/**
	 * Constructor
	 * @param path
	 * @param isInAssets - if true path in assets directory
	 */
	public BitmapLoadTask(String path, boolean isInAssets) {
		super();
		this.path = path;
		this.fromAssets = isInAssets;
		setName(path); 
	}
	
	@Override
	protected void doStart() {
		if (BitmapManager.getInstance()==null) {
			errorFinish(new LoadError("error", "BitmapManager is not initialized yet"));
			return;
		}
		// Needs an entry created by requestBitmap, or the manager logs a failure.
		BitmapManager.getInstance().onLoadTaskStart(this);

		AssetManager am = BitmapManager.getInstance().getContext().getAssets();
		loader = new Loader2(am, path);
		// Both counters feed the error message below; runningThreadCount is decremented again in
		// onLoadFinished.
		Logger.totalThreadCount++;
		Logger.runningThreadCount++;
		try {
			// An OutOfMemoryError while starting the thread is rethrown as a RuntimeException
			// carrying the thread counts and memory usage.
			new Thread(loader).start();
		} catch (OutOfMemoryError e) {
			String msg = "Looks like too many download threads, running=" + Logger.runningThreadCount + ", total="
					+ Logger.totalThreadCount + "\n" + Logger.memoryUsage() + "\ncaused by " + CoreUtil.getStackTraceString(e);
			throw new RuntimeException(msg);
		}
	}
	
	/**
	 * Runs on the task's own thread, posted from Loader2.run.
	 */
	private void onLoadFinished(PixelData bitmap, LoadError error) {
		Logger.runningThreadCount--;
		// A cancelled task frees its pixels and still notifies the manager, which ignores
		// cancelled tasks, so nothing is cached.
		if (myIsCancelled) {
			if (bitmap!=null) {
				bitmap.release();
				if (Logger.verboseEnabled) {
					int mb = bitmap.getWidth()*bitmap.getHeight()*4/1000/1000;
					Logger.log("bitmap released " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", " + mb + " MB, path=" + path);
				}
			}
			this.bitmap = null;
			BitmapManager.getInstance().onLoadTaskFinish(this);
			return;
		}
		
		// Set before onLoadTaskFinish so the manager can store the pixels in its entry.
		this.bitmap = bitmap;
		BitmapManager.getInstance().onLoadTaskFinish(this);
		if (error != null) {
			if (this.bitmap!=null) this.bitmap.release();
			this.bitmap = null;
			errorFinish(error);
			return;
		}
		// Finish listeners read getBitmap during done, so the field is cleared only afterwards;
		// the manager keeps its own reference.
		done();
		this.bitmap = null;
	}
	
	private class Loader2 implements Runnable {
		private AssetManager assets;
		private String path;
		private PixelData bitmap;
		
		public Loader2(AssetManager am, String p) {
			assets = am;
			path = p;
		}

		@Override
		public void run() {
			LoadError error = null;
			// The PNG path reports a null result as a LoadError.
			if (usePngDecoder && path.endsWith(".png")) {
				bitmap = loadPngPixels();
				if (bitmap==null) error = new LoadError("error", "Unknown error");
			}
			else {
				try {
					// An OutOfMemoryError or LoadError during decode becomes the reported error,
					// and a null result after a logged IOException becomes "Unknown error".
					bitmap = decodeBitmapFile();
					if (bitmap==null) error = new LoadError("error", "Unknown error"); 
				}
				catch (OutOfMemoryError e) {
					Logger.analyticsAssertLabeled("BitmapLoadTask.OutOfMemory", "myPath=" + path + ", e...\n" + CoreUtil.getStackTraceString(e));
					error = new LoadError("error", "Out of memory");
				} catch (LoadError e) {
					error = e;
				}	
			}
			final LoadError result = error;
			// The result is posted back to the task's thread, and bitmap is read from this Loader2
			// instance there.
			myThreadController.runOnThread(new Runnable() {
				@Override
				public void run() {
					onLoadFinished(bitmap, result);
				}
			});
		}

		private PixelData decodeBitmapFile() throws LoadError {
			try {
				Bitmap bitmap;
				if (fromAssets) {
					InputStream is = assets.open(path);
					bitmap = BitmapFactory.decodeStream(is);
				}
				else {
					bitmap = BitmapFactory.decodeFile(path);
				}

				// A null decode is split into a missing file and a file that exists but could not
				// be decoded, both under the same localized message.
				if (bitmap==null) {
					File file = new File(path);
					boolean fileExists = file.exists();
					if (!fileExists) {
						LoadError le = new LoadError("error", RsLocale.localize("Landscape load error"));
						le.setDetails("Bitmap file missing, myPath="+path);
						throw le;
					} else {
						Logger.analyticsAssertLabeled("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath="+path);
						LoadError le = new LoadError("error", RsLocale.localize("Landscape load error"));
						le.setDetails("Bitmap is null, but file exists");
						throw le;
					}
				}
				// Converts the decoded image to pixel data, then recycles the Android Bitmap.
				IntBufferPixels result = TextureUtil.createPixels(bitmap);
				bitmap.recycle();
				return result;
			} catch (IOException e) {
				// An IOException, such as a missing asset, is only logged; the null return is
				// turned into an error by run.
				Logger.logExceptionWithMessage("bitmap not found, path: \"" + path + "\"", e);
			}

			return null;
		}
		
		// reads the image size from the PNG header, then loads the pixels into a new buffer
		private PixelData loadPngPixels() {
			// A PNG file starts with an 8-byte signature and the IHDR chunk's length and type, so
			// width and height sit as big-endian 32-bit values at bytes 16 and 20; 24 bytes cover
			// both.
			final int offset = 16;
			byte[] buffer = new byte[3 * 8];
			InputStream inputStream = null;
			{
				IOException rethrow = null;
				try {
					if (fromAssets) {
						inputStream = assets.open(path);
					}
					else {
						File file = new File(path);
						inputStream = new FileInputStream(file);
					}
					inputStream.read(buffer, 0, buffer.length);
				} catch (IOException e) {
					Logger.logSevere("PNG load error, path=" + path + ", e...\n" + e.getMessage());
					rethrow = e;
				}
				finally {
					if (inputStream!=null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							Logger.logSevere("PNG load error, path=" + path + ", e...\n" + e.getMessage());
						}
					}
				}
				if (rethrow!=null) return null;
			}
			
			// Each byte is masked with 0xFF so sign extension cannot leak into the higher bits.
			int w = ((buffer[offset]&0xFF) << 24) | ((buffer[offset + 1]&0xFF) << 16) | ((buffer[offset + 2] &0xFF) << 8) | ((buffer[offset + 3] &0xFF));
			int h = ((buffer[offset + 4]&0xFF) << 24) | ((buffer[offset + 5]&0xFF) << 16) | ((buffer[offset + 6]&0xFF) << 8) | ((buffer[offset + 7]&0xFF));
			// Rejects sizes whose 4-bytes-per-pixel buffer would not fit an int: 4096x4096 needs
			// 67,108,864 bytes and passes, while 40000x20000 needs 3,200,000,000 and fails.
			if (w <= 0 || h <= 0 || (long)w * h * 4 > Integer.MAX_VALUE) {
				Logger.logSevere("PNG load error, path=" + path + ", invalid size " + w + "x" + h);
				return null;
			}
			
			
			PixelData pixels;
			try {
				// An allocation failure returns null, which run reports as "Unknown error".
				pixels = IntBufferPixels.create(w, h);
			} catch (OutOfMemoryError e) {
				Logger.logSevere("PNG load error, path=" + path + ", e...\n" + e.getMessage());
				return null;
			}
			
			// The header only sizes the buffer; filling it is left to the PixelData loader.
			if (fromAssets) {
				pixels.loadFromAsset(assets, path);
			}
			else {
				pixels.loadFromPath(path);
			}
			
			return pixels;
		}
	};
	
	public String getPath() {
		return path;
	}
	
	public boolean isFromAssets() {
		return fromAssets;
	}
	
	/**
	 * Non-null only from onLoadFinished storing the pixels until done returns.
	 */
	public PixelData getBitmap() {
		return bitmap;
	}
	
}
