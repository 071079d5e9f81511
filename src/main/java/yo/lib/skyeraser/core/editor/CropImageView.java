/*
 * Shows a photo behind a crop frame, lets the user move it by touch, and reports the resulting
 * crop, scale and pivot. setupPhoto does the setup: it samples a background colour from the photo
 * and gives the photo size to the shared LayersCoordinator. It also loads a HUD image from assets
 * and builds the PreviewFrame and TouchHandler around that coordinator. Touches are ignored before
 * setup and while an animation runs, and getUndisclosedSize and getPreviewFrameRect need setup to
 * have run. onSizeChanged repeats setup with the stored photo, and the listener hears onCropStart
 * and onCropEnd around each interaction, plus onCropEnd after setup.
 */
package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.display.Point2;
import rs.lib.util.DisplayUtil;

import yo.lib.skyeraser.colorkill.ColorExtractor;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

public class CropImageView extends View implements TouchHandler.TouchListener {
	/**
	 * Single geometry holder. The same instance is handed to PreviewFrame and TouchHandler, so all
	 * three share one frame and one photo matrix.
	 */
	private LayersCoordinator layers = new LayersCoordinator(this);
	/**
	 * Becomes true only near the end of setupPhoto; until then onTouchEvent ignores input.
	 */
	private boolean hasPhoto = false;
	private Paint paint;
	private PreviewFrame previewFrame;
	private TouchHandler touchHandler;
	private int orientation = Configuration.ORIENTATION_PORTRAIT;

	private int backgroundColor = 0xffffffff;
	private boolean skyColorBackground;
	private CropEventListener eventListener;

	private Rect cropRect;
	private int hudScale;
	private Bitmap hudBitmap;
	private int photoRotation;
	private boolean cropEnabled = true;

    private Bitmap photo;
	private boolean ready;

    public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
    }

    private void initPaint() {
		paint = new Paint();
		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
	}

	public void setCurrentOrientation(int orientation) {
		this.orientation = orientation;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		EraserLog.debug("CropImageView", "onSizeChanged: width=%d, height=%d, oldw=%d, oldh=%d", w, h, oldw, oldh);
		// The layers reset their default frame to the new size before setupPhoto builds the
		// preview frame and crop rect from it.
		layers.setViewSize(w, h);
		if (photo != null) {
			if (photo.isRecycled()) {
				EraserLog.debug("CropImageView", "onSizeChanged: photo is set but recycled!!!");
				return;
			}
			// Rebuilds everything for the new size, passing back the orientation field so the last
			// one set is kept.
			setupPhoto(photo, orientation);
		}
		else {
			EraserLog.debug("CropImageView", "onSizeChanged: photo NOT set yet");
		}
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (previewFrame != null) {
            previewFrame.release();
        }
    }

	@Override
	protected void onDraw(Canvas canvas) {
		// draw sky background
		if (skyColorBackground && photo != null && paint != null) {
			canvas.drawRect(cropRect, paint);
		}

		if (touchHandler != null) {
			touchHandler.draw(canvas);
		}
		// draw preview frame
		if (previewFrame != null) {
			previewFrame.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!cropEnabled) return false;
		// hasPhoto is set after the touch handler is created, so touchHandler is non-null once
		// this check passes.
		if (layers.isAnimating() || !hasPhoto) return false;
		return touchHandler.onTouch(event);
	}

	private void loadHudImage(Context context) {
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(getHudImagePath());
			hudBitmap = BitmapFactory.decodeStream(inputStream);
		} catch (IOException e) {
			EraserLog.error("CropImageView", "loadHud: error %s", e);
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				// a failed close is ignored
			}
		}
	}

	private String getHudImagePath() {
		// Any orientation value other than portrait or landscape falls back to the phone portrait
		// image.
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				return DisplayUtil.isTablet(getContext()) ? "hud/hud_tablet.png" : "hud/hud_phone.png";
			case Configuration.ORIENTATION_LANDSCAPE:
				return DisplayUtil.isTablet(getContext()) ? "hud/hud_tablet_landscape.png" : "hud/hud_phone_landscape.png";
			default:
				return "hud/hud_phone.png";
		}
	}

	/**
	 * Must run once the view has a size, because the preview frame and crop rect are built from
	 * getWidth and getHeight. Each call replaces the preview frame and the touch handler.
	 */
	public void setupPhoto(Bitmap bitmapLow, int orientation) {
		EraserLog.debug("CropImageView", "setup: orientation=%d", orientation);
		this.orientation = orientation;
		backgroundColor = ColorExtractor.extractColor(bitmapLow);
		paint.setColor(backgroundColor);
		layers.setBitmapSize(bitmapLow.getWidth(), bitmapLow.getHeight());
		hudScale = DisplayUtil.getSmallestWidthDp(getContext());
		// Reads the orientation field, which was updated at the start of this method.
		loadHudImage(getContext());
		previewFrame = new PreviewFrame(getContext(), layers, orientation, hudBitmap, new Rect(0,0, getWidth(), getHeight()));
		Point2 previewSize = previewFrame.getSize();
		// The preview frame size becomes the photoSize that getStartPhotoMatrix scales to when
		// orientation info is set.
		layers.setPhotoSize(previewSize);
		touchHandler = new TouchHandler(getContext(), layers, bitmapLow);
		touchHandler.setListener(this);
		// Example: a 1080x1920 view with a 30 px margin and 176 px of controls gives cropRect (30,
		// 30, 1050, 1744).
		cropRect = new Rect();
		cropRect.top = layers.getMargin();
		cropRect.left = layers.getMargin();
		cropRect.right = getWidth() - layers.getMargin();
		cropRect.bottom = getHeight() - layers.getControlsHeight();
		hasPhoto = true;
		photo = bitmapLow;
		invalidate();
		ready = true;
		// Listeners get onCropEnd after every setup, the same signal sent when an interaction
		// ends.
		if (eventListener != null) {
			eventListener.onCropEnd();
		}
	}

	public Rect getCrop() {
		return layers.getCropRect();
	}

	public Point2 getUndisclosedSize() {
		// Overwrites the fields of the Point2 returned by previewFrame.getSize in place.
		// toDisplayScale multiplies by the current scale and the sample size, so a width of 500 at
		// scale 1.5 with sample size 2 becomes 1500.
		Point2 result = previewFrame.getSize();
		result.y = layers.toDisplayScale(result.y);
		result.x = layers.toDisplayScale(result.x);
		EraserLog.debug("CropImageView", "getUndisclosedSize: w=%f, h=%f", result.x, result.y);
		return result;
	}

	public PointF getPhotoPivot() {
		return layers.getPhotoPivot();
	}

	public float getPhotoScale() {
		return layers.getPhotoScale();
	}

	public void setLandscapeOrientationInfo(LandscapeManifest.OrientationInfo info) {
		EraserLog.debug("CropImageView", "setLandscapeOrientationInfo: info=%s", info);
		layers.setOrientationInfo(info);
	}

	public void setRealPhotoSampleSize(int realPhotoSampleSize) {
		EraserLog.debug("CropImageView", "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);
		layers.setRealPhotoSampleSize(realPhotoSampleSize);
	}

	@Override
	public void onInteractionStart() {
		if (eventListener != null) {
			eventListener.onCropStart();
		}
	}

	@Override
	public void onInteractionEnd() {
		if (eventListener != null) {
			// Calls onCropEnd when an interaction ends.
			eventListener.onCropEnd();
		}
	}

	public Rect getPreviewFrameRect() {
		return previewFrame.getRect();
	}

	public boolean isReady() {
		return ready;
	}

	public void setPhotoRotation(int rotation) {
		this.photoRotation = rotation;
		layers.setRotation(photoRotation);
	}

	public void setCropEnabled(boolean cropEnabled) {
		this.cropEnabled = cropEnabled;
	}

	public void onCropReset() {
	}

	public void setCropEventListener(CropEventListener cropEventListener) {
		this.eventListener = cropEventListener;
	}

	public interface CropEventListener {
		void onCropStart();
		void onCropEnd();
	}

	public void setSkyColorBackground(boolean skyColorBackground) {
		this.skyColorBackground = skyColorBackground;
	}
}
