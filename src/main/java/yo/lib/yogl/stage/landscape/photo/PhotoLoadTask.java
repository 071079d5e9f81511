/*
 * Loads the GPU data of a photo landscape. For http URLs it first downloads the mask and photo,
 * plus depth and parallax maps when the manifest describes them. It then loads, in order, the
 * photo texture (which also produces an 8-bit mask bitmap), the depth texture and the parallax
 * texture. On cancel or error every created texture is disposed and the mask bitmap recycled; on
 * success the textures, mask bitmap and scale are kept for the getters.
 */
package yo.lib.yogl.stage.landscape.photo;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.display.BaseTexture;
import rs.lib.display.TextureHandle;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskBuilder;
import rs.lib.task.ThreadSwitchTask;

import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.DepthInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.ParallaxInfo;

public class PhotoLoadTask extends CompositeTask {
	
	/**
	 * Set on success to 1 / photo texture depth; depth 2 gives 0.5.
	 */
	public float scale = 1;
	private final LandscapeInfo myLandscapeInfo;
	private PhotoLandscape myPhotoLandscape;
	private PhotoTextureLoadTask myPhotoTextureLoadTask;
	private BaseTexture myTexture;
	private BaseTexture myDepthTexture;
	private BaseTexture myParallaxTexture;
	private Bitmap myMaskBitmap8;
	private TextureHandle myParallaxTextureLoadTask;
	
	public PhotoLoadTask(PhotoLandscape photoLandscape, LandscapeInfo info) {
		myPhotoLandscape = photoLandscape;
		myLandscapeInfo = info;
		setName("PhotoLoadTask(), landscape.id=" + info.getId());
	}
	
	@Override
	protected void doStart() {
		Logger.log("PhotoLoadTask.doStart()");
		// A local path is required before anything starts, and the exception carries the info and
		// the log buffer.
		if (myLandscapeInfo.getLocalPath() == null) {
			throw new RuntimeException("myLandscapeInfo.localPath missing, url=" + myLandscapeInfo.getUrl() + ", myLandscapeInfo...\n" + myLandscapeInfo + ", log...\n" + Logger.logBuffer);
		}
		String url = myLandscapeInfo.getUrl();
		if (url == null) throw new RuntimeException("url is null");
		final DepthInfo depthInfo = myLandscapeInfo.getManifest().getDepthInfo();
		final ParallaxInfo parallaxInfo = myLandscapeInfo.getManifest().getParallaxInfo();
		if (url.startsWith("http") || url.startsWith("https")) {
			// Downloads are built through a ThreadSwitchTask on the app thread controller and,
			// since every child is added successively, finish before the texture loads.
			BaseTask filesDownloadTask = new ThreadSwitchTask(App.getInstance().threadController, new TaskBuilder() {

				@Override
				public BaseTask build() {
					CompositeTask filesDownloadTask = new CompositeTask();
					filesDownloadTask.add(myPhotoLandscape.createFileDownloadTask("mask.png"));
					filesDownloadTask.add(myPhotoLandscape.createFileDownloadTask("photo.jpg"));
					if (depthInfo != null) {
						filesDownloadTask.add(myPhotoLandscape.createFileDownloadTask("depth_map.jpg"));
					}
					
					if (parallaxInfo != null) {
						// The parallax map download and texture load are added with the flag set
						// to true, unlike the others, and doFinish checks the parallax load error
						// on its own.
						filesDownloadTask.add(myPhotoLandscape.createFileDownloadTask("parallax_map.jpg"), true);
					}
					
					return filesDownloadTask;
				}
				
			});
			filesDownloadTask.setName("PhotoLoadTask.filesDownloadTask");
			add(filesDownloadTask, false, "successive");
		}
		
		YoStage yoStage = myPhotoLandscape.getYoStage();
		myTexture = yoStage.getRenderer().createTexture();
		myTexture.tag = "photo, landscape.name=" + myLandscapeInfo.getManifest().getName();
		PhotoTextureLoadTask.Builder builder = new PhotoTextureLoadTask.Builder(myTexture, myLandscapeInfo);
        builder.cleanAlphaForFirstPixelRow = true;
		// The builder is stored as the texture's binding and also creates the load task.
		myTexture.binding = builder;
		TextureHandle textureLoadTask = builder.create();
		myPhotoTextureLoadTask = (PhotoTextureLoadTask) textureLoadTask;
		// Asks the photo load to also produce the 8-bit mask bitmap later returned by
		// getMaskBitmap8.
		myPhotoTextureLoadTask.createMaskBitmap8 = true;
		
		Logger.log("After myPhotoTextureLoadTask = ...");
		
		
		add(textureLoadTask, false, "successive");
		
		if (depthInfo != null) {
			myDepthTexture = yoStage.getRenderer().createTexture();
			// Depth and parallax maps load as single-channel luminance textures.
			myDepthTexture.setFormat(GLES20.GL_LUMINANCE);
			myDepthTexture.tag = "depth, landscape.name=" + myLandscapeInfo.getManifest().getName();
			myDepthTexture.binding = new DepthTextureLoadTask.Builder(myDepthTexture, myLandscapeInfo, "depth_map.jpg");
			add(myDepthTexture.binding.create(), false, "successive");
		}

		if (parallaxInfo != null) {
			myParallaxTexture = yoStage.getRenderer().createTexture();
			myParallaxTexture.setFormat(GLES20.GL_LUMINANCE);
			myParallaxTexture.tag = "parallax, landscape.name=" + myLandscapeInfo.getManifest().getName();
			myParallaxTexture.binding = new DepthTextureLoadTask.Builder(myParallaxTexture, myLandscapeInfo, "parallax_map.jpg");
			myParallaxTextureLoadTask = myParallaxTexture.binding.create();
			add(myParallaxTextureLoadTask, true, "successive");
		}
		
		
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public void doFinish(TaskEvent event) {
		super.doFinish(event);
		// On cancel or error every texture created so far is disposed and the mask bitmap
		// recycled, so all getters return null.
		if (isCancelled() || myError != null) {
			if (myTexture != null) {
				myTexture.dispose();
				myTexture = null;
			}
			if (myDepthTexture != null) {
				myDepthTexture.dispose();
				myDepthTexture = null;
			}
			if (myParallaxTexture != null) {
				myParallaxTexture.dispose();
				myParallaxTexture = null;
			}
			if (myPhotoTextureLoadTask == null) {
				Logger.logWarning("myPhotoTextureLoadTask is null, log...\n" + Logger.logBuffer);
			}
			else {
				Bitmap bm = myPhotoTextureLoadTask.getMaskBitmap8();
				if (bm != null) {
					bm.recycle();
				}
				myPhotoTextureLoadTask = null;
			}
		}
		else {
			// A failed parallax load drops only the parallax texture; the photo and depth textures
			// are kept.
			if (myParallaxTextureLoadTask != null && myParallaxTextureLoadTask.getError() != null) {
				myParallaxTexture.dispose();
				myParallaxTexture = null;
			}
			scale = 1f / myTexture.depth;
			
			// The mask bitmap is taken from the texture load task before that task reference is
			// released.
			myMaskBitmap8 = myPhotoTextureLoadTask.getMaskBitmap8();
			myPhotoTextureLoadTask = null;
		}
		
	}
	
	public BaseTexture getTexture() {
		return myTexture;
	}

	public Bitmap getMaskBitmap8() {
		return myMaskBitmap8;
	}

	public BaseTexture getDepthTexture() {
		return myDepthTexture;
	}

	public BaseTexture getParallaxTexture() {
		return myParallaxTexture;
	}

	
}
