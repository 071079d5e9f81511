/*
 * Loads a landscape depth image into a texture on a worker thread, from a zip package or a plain
 * directory at the landscape's local path. It reads the image bounds first to pick a power-of-two
 * sample size from the image width and the larger screen side. It then decodes and converts to a
 * pixel buffer, doubling the sample size after each out-of-memory error up to 16. Results are
 * posted back through myThreadController. On finish the texture's data is replaced and the sample
 * size is stored as its depth.
 */
package yo.lib.yogl.stage.landscape.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.WorkerThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.Logger;
import rs.lib.LoadError;
import rs.lib.ScreenInfo;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.bitmap.ByteBufferPixels;
import rs.lib.display.BaseTexture;
import rs.lib.display.TextureHandle;
import rs.lib.gl.TextureUtil;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.MemoryUtil;

import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import yo.lib.yogl.stage.landscape.LandscapeInfo;

class DepthTextureLoadTask extends TextureHandle {
	private LandscapeInfo myLandscapeInfo;
	private final String myFileName;
	private File myLandscapeDir;
	private ZipFile myZipFile;

	private int mySampleSize;
	private Bitmap myBitmap;
	private ByteBufferPixels myPixelBuffer;

	public DepthTextureLoadTask (BaseTexture baseTexture, LandscapeInfo info, String fileName) {
		super(baseTexture);

		myLandscapeInfo = info;
		myFileName = fileName;

		// A failed load may be retried; doRetry simply runs load again.
		userCanRetryAfterError = true;
	}

	@Override
	protected void doStart () {
		Logger.log("DepthTextureLoadTask.doStart()");

		load();
	}

	@Override
	protected void doRetry (boolean isUserRetry) {
		load();
	}

	private void load () {
		String localPath = myLandscapeInfo.getLocalPath() + "/" + myFileName;
		File file = new File(localPath);
		if (file.isFile() && !file.exists()) {
			errorFinish(new LoadError("error", "file missing"));
			return;
		}

		// Decoding runs on a new thread; success or error comes back through posts to
		// myThreadController.
		new Thread(new Runnable() {

			public void run () {
				loadBitmaps();
			}
		}).start();
	}

	@Override
	protected void doFinish (TaskEvent event) {
		super.doFinish(event);
		// The texture is changed only when the task ends neither cancelled nor with an error.
		if (isCancelled()) return;
		if (myError != null) return;

		myBaseTexture.replaceData(myPixelBuffer);
		// The depth field records the sample size that succeeded, for example 2 when the image was
		// decoded at half size.
		myBaseTexture.depth = mySampleSize;
	}

	@WorkerThread
	private void loadBitmaps () {
		String packageUrl = myLandscapeInfo.getLocalPath();
		File file = new File(packageUrl);
		// A file path means a zip package; anything else is treated as a directory of assets.
		boolean isPackage = file.isFile();

		try {
			if (isPackage) {
				if (!file.exists()) {
					onBitmapsThreadError(new LoadError("error", "file NOT found " + packageUrl));
					return;
				}
				myZipFile = new ZipFile(file.getAbsolutePath());
			} else {
				myLandscapeDir = file;
			}
		} catch (FileNotFoundException e) {
			onBitmapsThreadError(new LoadError(e));
			return;
		} catch (IOException e) {
			onBitmapsThreadError(new LoadError(e));
			return;
		}

		mySampleSize = 1;

		InputStream inputStream = null;
		try {
			inputStream = openInputStream(myFileName);
			if (inputStream == null) {
				onBitmapsThreadError(new LoadError("error", "Can't open " + myFileName));
				return;
			}
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			// Bounds-only decoding reads width and height without pixels; the stream is closed and
			// readBitmap reopens the file.
			decodeOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, decodeOptions);
			IoUtils.closeSilently(inputStream);
			int displayWidth = ScreenInfo.getWidth();
			int displayHeight = ScreenInfo.getHeight();
			int inWidth = decodeOptions.outWidth;
			int inHeight = decodeOptions.outHeight;
			// Example: width 4000 on a 1920x1080 screen gives 4000/1920 = 2.08, floored to 2, and
			// 2 as its power of two.
			mySampleSize = CoreUtil.floorPowerOfTwo((int)Math.floor(inWidth / (float)Math.max(displayWidth, displayHeight)));
		} catch (IOException e) {
			IoUtils.closeSilently(inputStream);
			onBitmapsThreadError(new LoadError(e));
			return;
		}

		// After each out-of-memory error the size doubles, for example 2, 4, 8, 16, then 32 ends
		// the loop and reports failure.
		while (mySampleSize <= 16) {
			try {
				myBitmap = readBitmap();

				long assetTime = System.currentTimeMillis();
				int format = myBitmap.getConfig() == Bitmap.Config.ALPHA_8 ? TextureUtil.ALPHA_FORMAT : TextureUtil.COLOR_FORMAT;
				myPixelBuffer = TextureUtil.createPixelBuffer(myBitmap, format);
				long deltaTime = System.currentTimeMillis() - assetTime;
				Logger.log("channel buffer time=" + deltaTime / 1000f + " sec");
				break;
			} catch (IOException e) {
				onBitmapsThreadError(new LoadError(e));
				return;
			} catch (OutOfMemoryError e) {
			} finally {
				// The bitmap is recycled on every pass, success included, so only myPixelBuffer is
				// kept.
				recycleBitmaps();
			}
			mySampleSize *= 2;
		}

		if (mySampleSize > 16) {
			onBitmapsThreadError(new LoadError("error", "Can't load landscape"));
			return;
		}

		Logger.log("Depth texture loaded, mySampleSize=" + mySampleSize + ", myFileName=" + myFileName);
		onBitmapsThreadSuccess();
	}

	private void onBitmapsThreadError (final LoadError error) {
		myThreadController.post(new Runnable() {

			public void run () {
				// Runs on the controller thread, lowering the global load-thread count before
				// reporting the error.
				Logger.runningLoadThreadCount -= 1;
				errorFinish(error);
			}
		});
	}

	private void onBitmapsThreadSuccess () {
		// Returns without posting when the controller is not running, so finish is not called from
		// here in that state.
		if (!myThreadController.isRunning()) return;
		myThreadController.post(new Runnable() {

			public void run () {
				if (isCancelled()) return;
				Logger.runningLoadThreadCount -= 1;
				finish();
			}
		});
	}

	private void recycleBitmaps () {
		if (myBitmap != null) {
			myBitmap.recycle();
			myBitmap = null;
		}
	}

	private InputStream openInputStream (String assetId) throws IOException {
		if (myZipFile != null) {
			ZipEntry entry = myZipFile.getEntry(assetId);
			if (entry == null)
				return null;
			return myZipFile.getInputStream(entry);
		}

		File file = new File(myLandscapeDir, assetId);
		if (!file.exists()) return null;
		return new FileInputStream(file);
	}

	/**
	 * Rewinds to the mark set during the EXIF read; if reset fails, the file is opened again.
	 */
	private InputStream resetStream (InputStream inputStream, String photoFilename) throws IOException {
		try {
			inputStream.reset();
			return inputStream;
		} catch (IOException ignore) {
			IoUtils.closeSilently(inputStream);
			return openInputStream(photoFilename);
		}
	}

	private Bitmap readBitmap () throws IOException {
		InputStream inputStream = null;
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = mySampleSize;
		decodeOptions.inMutable = true;

		Bitmap photo = null;

		try {
			inputStream = openInputStream(myFileName);

			if (!inputStream.markSupported()) {
				// We introduce buffered input stream because it supports "mark" method (required for ExifInterface)
				inputStream = new BufferedInputStream(inputStream);
			}
			// Rotation is read from EXIF first, then the stream is rewound for the full decode.
			int angleRight = ExifUtils.getRotation(inputStream);
			inputStream = resetStream(inputStream, myFileName);
			Logger.log("photo " + myFileName + ", before decodeStream(), availableMb=" + MemoryUtil.availableMb());
			photo = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
			Logger.log("photo, after decodeStream(), availableMb=" + MemoryUtil.availableMb());
			// A null decode means the data is unreadable. A loose file is deleted before the
			// IOException, which ends the load loop.
			if (photo == null) {
				removeBrokenFile();
				throw new IOException("Can't load photo");
			}
			return BitmapUtil.rotateBitmap(photo, angleRight);
		} catch (OutOfMemoryError e) {
			if (photo != null) {
				photo.recycle();
			}
			throw e;
		} finally {
			IoUtils.closeSilently(inputStream);
		}
	}

	private void removeBrokenFile () {
		Logger.logFormatted("DepthTextureLoadTask", "removeBrokenFile: %s", myFileName);
		if (myZipFile != null) {
			// Can't modify zip entry
			return;
		}
		File file = new File(myLandscapeDir, myFileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Holds the constructor arguments so each create() returns a new load task for the same
	 * texture, landscape and file.
	 */
	public static class Builder extends TextureFactory {

		private final BaseTexture myTexture;
		private final LandscapeInfo myLandscapeInfo;
		private final String myFileName;

		public Builder (BaseTexture texture, LandscapeInfo landscapeInfo, String fileName) {
			myTexture = texture;
			myLandscapeInfo = landscapeInfo;
			myFileName = fileName;
		}

		@Override
		public TextureHandle create () {
			return new DepthTextureLoadTask(myTexture, myLandscapeInfo, myFileName);
		}
	}
}
