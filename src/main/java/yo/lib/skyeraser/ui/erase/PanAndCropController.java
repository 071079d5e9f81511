/*
 * Binds the crop editor view and its rotate and action buttons to the photo held by the host
 * fragment, and writes the user's pan and zoom into the landscape manifest. bindView must run
 * first, since it finds cropView and actionButton and reads the current configuration orientation.
 * After that, setPhoto snapshots both stored orientation entries and sets up the image. Manifest
 * orientation entries are keyed by Configuration.orientation: storeOrientation writes the entry
 * for the current key, and applyLandscapeOrientationInfo pushes it back into the view. The static
 * warned flag is shared by all instances, so the hint appears once until saveState clears it.
 */
package yo.lib.skyeraser.ui.erase;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.support.annotation.MenuRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import rs.lib.Logger;
import rs.lib.display.Point2;
import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.editor.CropImageView;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

/**
 * Connects Pan and Crop view with the main Erase fragment.
 *
 */
public class PanAndCropController {

    /**
     * Static, so the hint is shown once across all controllers until saveState resets it.
     */
    private static boolean warned;

    private final BaseSkyEraserFragment host;

    private CropImageView cropView;

    private int rotationCount = 0;

    private Handler handler;

    private View guideSection;

    private OrientationSnapshot orientationSnapshot;

    /**
     * Holds a Configuration.orientation value; the orientation info in the manifest is read and
     * written under this key.
     */
    private int orientation;

    @MenuRes
    private int menuResId = -1;

    private boolean acceptMode;

    private View rotateLeftButton;

    private View rotateRightButton;

    private Button actionButton;

    private ViewGroup previewContainer;

    /**
     * Read only in bindView, so it must be set before binding to take effect.
     */
    private boolean rotateLeftEnabled = true;

    /**
     * Read in bindView and in setPhoto, so it must be set before either of them.
     */
    private boolean cropEnabled = true;

    public PanAndCropController (BaseSkyEraserFragment host) {
        this.host = host;
    }

    public void resetCrop () {
        if (cropView != null) {
            cropView.onCropReset();
        }
    }

    public void bindView (View v) {
        cropView = (CropImageView) v.findViewById(R.id.editor_view);
        cropView.setCropEnabled(cropEnabled);
        handler = new Handler();
        // cropView has to be assigned first, since setOrientation passes the orientation to it.
        setOrientation(getHostResources().getConfiguration().orientation);
        previewContainer = (ViewGroup)v.findViewById(R.id.preview_container);
        cropView.setCropEventListener(new CropImageView.CropEventListener() {
            @Override
            public void onCropStart() {
            }

            @Override
            public void onCropEnd() {
            }
        });
        guideSection = v.findViewById(R.id.guide_section);

        rotateLeftButton = v.findViewById(R.id.rotate_left);
        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotate(0);
            }
        });

        rotateLeftButton.setVisibility(rotateLeftEnabled ? View.VISIBLE : View.INVISIBLE);

        rotateRightButton = v.findViewById(R.id.rotate_right);
        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotate(1);
            }
        });

        rotateRightButton.setVisibility(rotateLeftEnabled ? View.VISIBLE : View.INVISIBLE);

        actionButton = (Button)v.findViewById(R.id.button);
        updateNextButton();
    }

    private void updateNextButton() {
        if (acceptMode) {
            menuResId = R.menu.sky_eraser_accept;
            actionButton.setText(RsLocale.getDoneText());
        } else {
            menuResId = R.menu.sky_eraser_forward;
            actionButton.setText(RsLocale.localize("Next"));
        }
    }

    private Resources getHostResources() {
        return host.getResources();
    }

    private void setOrientation(int orientation) {
        EraserLog.log("PanAndCropController", "setCurrentOrientation: orientation=%d", orientation);
        this.orientation = orientation;
        cropView.setCurrentOrientation(orientation);
    }

    // 0 rotates left, 1 rotates right
    private void rotate(int delta) {
        // delta 0 gives -90 degrees, 1 gives +90 and any other value gives 0. The manifest's
        // horizon and display parameters are reset, because the old values belong to the previous
        // rotation.
        rotationCount ++;
        int degrees = delta == 0 ? -90 : (delta == 1 ? 90 : 0);
        getPhotoData().landscapeInfo.getManifest().rotate(degrees);
        getPhotoData().landscapeInfo.getManifest().resetHorizonLevel();
        cropView.setPhotoRotation(getPhotoData().landscapeInfo.getManifest().getRotation());

        resetPivotAndScale();

        // The photo is rebuilt from previewBitmap with the new rotation already passed to the
        // view.
        cropView.setupPhoto(getPhotoData().previewBitmap, orientation);

    }

    private void resetPivotAndScale() {
        EraserLog.log("PanAndCropController", "resetPivotAndScale");
        getPhotoData().landscapeInfo.getManifest().resetDisplayModeParams();
        // Passing null clears the view's stored pan and zoom, so the photo is laid out fresh
        // instead of with settings made for another rotation.
        cropView.setLandscapeOrientationInfo(null);
    }

    private PhotoData getPhotoData() {
        return host.getPhotoData();
    }

    /**
     * Connects @photoData with the crop view
     *
     * @param photoData photo data to set
     * @param croppedImage cropped image data to set
     */
    public void setPhoto (PhotoData photoData, Bitmap croppedImage) {
        LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
        LandscapeManifest.OrientationInfo orientationInfo;
        LandscapeManifest.OrientationInfo originalLandscapeSnapshot = null;
        LandscapeManifest.OrientationInfo originalHouseSnapshot = null;
        orientationInfo = manifest.getOrientationInfo(1);
        if (orientationInfo != null) {
            originalLandscapeSnapshot = orientationInfo.copy();
        }
        orientationInfo = manifest.getOrientationInfo(2);
        if (orientationInfo != null) {
            originalHouseSnapshot = orientationInfo.copy();
        }
        orientationSnapshot = new OrientationSnapshot (originalLandscapeSnapshot, originalHouseSnapshot);
        actionButton.setVisibility(View.VISIBLE);
        // Rebuilds the host's options menu so that it picks up menuResId.
        getHostActivity().invalidateOptionsMenu();
        if (cropView != null) {
            applyLandscapeOrientationInfo();
            cropView.setRealPhotoSampleSize(photoData.sampleSize);
            cropView.setPhotoRotation(manifest.getRotation());
            cropView.setupPhoto(croppedImage, orientation);
            if (cropEnabled) showHint();
        }
    }

    private Activity getHostActivity() {
        return host.getActivity();
    }

    private void showHint() {
        // Returns at once if any controller has already shown the hint since the last saveState.
        if (warned) return;
        host.showHint((ViewGroup) guideSection, RsLocale.localize("Arrange the landscape on the screen") + "\n" + RsLocale.localize("Zoom with your fingers"));
        warned = true;
    }

    public @MenuRes int getMenuResId() {
        return menuResId;
    }

    public boolean hasUnsavedOrientation() {
        // Returns false before setPhoto has taken a snapshot; otherwise returns true when either
        // orientation entry differs from its snapshot.
        return orientationSnapshot != null && !orientationSnapshot.matches(getPhotoData().landscapeInfo);
    }

    /**
     * Stores current pan and scale info
     */
    public void storeOrientation() {
        EraserLog.log("PanAndCropController", "storeOrientationParams: orientation=%d", orientation);
        // Nothing is stored until the crop view reports it is ready, so an unfinished setup cannot
        // overwrite saved values.
        boolean setupFinished = cropView.isReady();
        if (!setupFinished) {
            EraserLog.log("PanAndCropController", "storeOrientationParams: setupFinished", setupFinished);
            return;
        }

        LandscapeInfo photo = getPhotoData().landscapeInfo;
        PointF pivot = cropView.getPhotoPivot();
        // Downsampled coordinates can land just past the photo's edge, so they are clamped: with a
        // pivot y of 1201 and a photo height of 1200, y becomes 1200. The undisclosed width is
        // clamped to the photo width the same way.
        if (pivot.y > getPhotoData().height) {
            EraserLog.log("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Pivot y=%f, photo height=%d !!!", pivot.y, getPhotoData().height);
            pivot.y = getPhotoData().height;
        }
        Point2 undisclosedSize = cropView.getUndisclosedSize();
        if (undisclosedSize.x > getPhotoData().width) {
            EraserLog.log("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Undisclosed width=%f, photo width=%d !!!", undisclosedSize.x, getPhotoData().width);
            undisclosedSize.x = getPhotoData().width;
        }
        if (Logger.debugEnabled) {
            cropView.getPhotoScale();
        }

        LandscapeManifest.OrientationInfo info = new LandscapeManifest.OrientationInfo();
        // The pivot is copied into a new Point2, and a fresh OrientationInfo replaces the entry
        // for the current orientation.
        info.setPivot(new Point2(pivot.x, pivot.y));
        info.setUndisclosedSize(undisclosedSize);
        photo.getManifest().setOrientationInfo(orientation, info);
    }

    public void saveState () {
        PhotoData photoData = getPhotoData();
        // Orientation is stored only when the photo data has no source URI. warned is always
        // cleared, so the hint shows again on the next setPhoto.
        if (photoData != null && !photoData.hasSourceUri()) storeOrientation();
        warned =  false;
    }

    public void release() {
        // Afterwards resetCrop and setPhoto skip all crop view work until bindView runs again.
        cropView = null;
    }

    private LandscapeManifest.OrientationInfo getLandscapeOrientationInfo() {
        if (getPhotoData() == null) {
            EraserLog.log("PanAndCropController", "getLandscapeOrientationInfo: NO photo data available yet!");
            return null;
        }
        return getPhotoData().landscapeInfo.getManifest().getOrientationInfo(orientation);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // The pan for the old orientation is saved before the key changes; then the saved entry
        // for the new orientation, if one exists, is applied.
        storeOrientation();
        setOrientation(newConfig.orientation);
        applyLandscapeOrientationInfo();

    }

    private void applyLandscapeOrientationInfo() {
        EraserLog.log("PanAndCropController", "applyLandscapeOrientationInfo");
        LandscapeManifest.OrientationInfo info = getLandscapeOrientationInfo();
        if (info == null) {
            EraserLog.log("PanAndCropController", "applyLandscapeOrientationInfo: NO orientationInfo available yet!");
            return;
        }

        cropView.setLandscapeOrientationInfo(info);
    }

    public void setRotateLeftEnabled(boolean rotateLeftEnabled) {
        this.rotateLeftEnabled = rotateLeftEnabled;
    }

    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }

    public void setSkyColorBackground(boolean skyColorBackground) {
        cropView.setSkyColorBackground(skyColorBackground);
    }

    /**
     * Does nothing when the mode is unchanged; otherwise switches between the accept menu with
     * "Done" and the forward menu with "Next".
     */
    public void setAcceptMode(boolean acceptMode) {
        boolean different = acceptMode != this.acceptMode;
        if  (!different) return;
        this.acceptMode =  acceptMode;
        updateNextButton();
    }

    private class OrientationSnapshot {
        private LandscapeManifest.OrientationInfo firstInfo;
        private LandscapeManifest.OrientationInfo secondInfo;

        public OrientationSnapshot (LandscapeManifest.OrientationInfo info1, LandscapeManifest.OrientationInfo info2) {
            firstInfo = info1;
            secondInfo = info2;
        }

        /**
         * Compares the manifest's current entries 1 and 2 with the snapshot copies taken in
         * setPhoto.
         */
        public boolean matches(LandscapeInfo landscapeInfo) {
            LandscapeManifest manifest = landscapeInfo.getManifest();
            LandscapeManifest.OrientationInfo info1 = manifest.getOrientationInfo(1);
            LandscapeManifest.OrientationInfo info2 = manifest.getOrientationInfo(2);
            return sameInfo(info1, firstInfo) && sameInfo(info2, secondInfo);
        }

        /**
         * Two nulls match; a null on only one side never matches. Otherwise the result comes from
         * OrientationInfo.equals.
         */
        private boolean sameInfo(LandscapeManifest.OrientationInfo info1, LandscapeManifest.OrientationInfo info2) {
            if (info1 == null && info2 == null) return true;
            if (info1 != null) {
                return info1.equals(info2);
            }
            return false;
        }
    }
}
