/*
 * Hosts the DrawingView that edits the mask and the buttons around it. Tool buttons call
 * selectTool, which sets the view's state and pen type and keeps the highlights and the threshold
 * bar in step; the bar writes the static ColorKiller.threshold. When photo data arrives, the
 * preview and mask go into the view and the menu is rebuilt. Accept writes the view's mask into
 * the photo data and then either moves on at once or saves first, with onSaveFinished moving on.
 * The undo button's enabled state follows the view's mask events.
 */
package yo.lib.skyeraser.ui.erase;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.colorkill.ColorKillTransform;
import yo.lib.skyeraser.colorkill.ColorKiller;
import yo.lib.skyeraser.core.DrawingView;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.ui.navigation.FragmentNavigator;
import yo.lib.skyeraser.ui.view.BottomBarButton;
import yo.lib.skyeraser.ui.view.ThresholdSeekBar;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

/**
 * The eraser screen: the sky is erased by colour (a tap, with the threshold bar) or by strokes,
 * painting sky or restoring the photo; steps can be undone and the result previewed over the
 * landscape. Accepting stores the mask in the photo data; a new photo then goes on to the horizon
 * step (3), an opened landscape is saved first.
 */
public class EditorFragment extends BaseSkyEraserFragment implements DrawingView.MaskListener {
    private DrawingView drawingView;
    private ThresholdSeekBar thresholdBar;
    private BottomBarButton colorKillButton;
    private BottomBarButton brushButton;
    private BottomBarButton restoreButton;
    private BottomBarButton undoButton;
    private BottomBarButton previewButton;

    public EditorFragment() {
        super("EditorFragment");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean requiresMask() {
        // The mask is handed to the drawing view in onPhotoDataLoaded, so this screen needs it
        // loaded.
        return true;
    }

    @Override
    protected String getTitle() {
        return RsLocale.localize("Erase the sky");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sky_eraser_editor_fragment, container, false);
        drawingView = (DrawingView) v.findViewById(R.id.drawing_view);
        drawingView.setMaskListener(this);
        thresholdBar = (ThresholdSeekBar) v.findViewById(R.id.threshold_bar);
        // The threshold is a static of ColorKiller, so the bar starts from the last value set
        // anywhere, and its changes outlast this screen.
        thresholdBar.setValue(ColorKiller.threshold);
        thresholdBar.setThresholdChangeListener(new ThresholdSeekBar.ThresholdChangeListener() {
            @Override
            public void onThresholdChanged(int newThreshold) {
                ColorKiller.threshold = newThreshold;
            }
        });
        colorKillButton = initButton(v, R.id.color_kill_button, R.drawable.ic_sky_eraser_magic_wand, "Magic wand");
        brushButton = initButton(v, R.id.brush_button, R.drawable.ic_sky_eraser_brush, "Erase");
        restoreButton = initButton(v, R.id.restore_button, R.drawable.ic_sky_eraser_restore, "Restore");
        undoButton = initButton(v, R.id.undo_button, R.drawable.ic_sky_eraser_undo, "Undo");
        previewButton = initButton(v, R.id.preview_button, R.drawable.ic_sky_eraser_preview, "Preview");
        // There is nothing to undo until the mask first changes.
        undoButton.setEnabled(false);
        return v;
    }

    private BottomBarButton initButton(View root, int id, int drawable, String caption) {
        BottomBarButton button = (BottomBarButton) root.findViewById(id);
        button.setButtonDrawable(drawable);
        button.setCaption(RsLocale.localize(caption));
        // Every button routes to onButtonClick, which tells them apart by identity.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick(view);
            }
        });
        return button;
    }

    private void onButtonClick(View view) {
        if (view == colorKillButton) {
            // Pen type 0 leaves the view's pen as it was and clears both stroke highlights.
            selectTool(DrawingView.State.COLOR_KILL_PIXEL, 0);
        } else if (view == brushButton) {
            selectTool(DrawingView.State.COLOR_ERASER, 1);
        } else if (view == restoreButton) {
            selectTool(DrawingView.State.COLOR_ERASER, 2);
        } else if (view == undoButton) {
            drawingView.undo();
            // Read again after each undo, so the button turns off once the history is empty.
            undoButton.setEnabled(drawingView.canUndo());
        } else if (view == previewButton) {
            openPreview();
        }
    }

    /**
     * penType matters for the stroke tool only: 1 paints sky, 2 restores the photo.
     */
    private void selectTool(DrawingView.State state, int penType) {
        drawingView.setState(state);
        // Skipped for 0, so choosing the magic wand doesn't reset the pen.
        if (penType != 0) drawingView.setPenType(penType);
        thresholdBar.setVisibility(state == DrawingView.State.COLOR_KILL_PIXEL ? View.VISIBLE : View.GONE);
        colorKillButton.setSelected(state == DrawingView.State.COLOR_KILL_PIXEL);
        brushButton.setSelected(penType == 1);
        restoreButton.setSelected(penType == 2);
    }

    @Override
    public void onPhotoDataLoaded(PhotoData data) {
        super.onPhotoDataLoaded(data);
        // After a failed load the view stays empty and the menu stays blank.
        if (data == null || data.previewBitmap == null) return;
        drawingView.setPhoto(data.previewBitmap, data.fullBitmap);
        // Each load starts with the magic wand selected and the undo button off.
        selectTool(DrawingView.State.COLOR_KILL_PIXEL, 0);
        undoButton.setEnabled(false);
        // While there is no photo data, onCreateOptionsMenu adds nothing; this makes it run again.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        PhotoData data = getPhotoData();
        if (data == null) return;
        // A photo with a source URI is new and gets the forward item; an opened landscape gets the
        // accept item. Both lead to accept().
        inflater.inflate(data.hasSourceUri() ? R.menu.sky_eraser_forward : R.menu.sky_eraser_accept, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forward || item.getItemId() == R.id.accept) {
            accept();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void accept() {
        PhotoData data = getPhotoData();
        // There is nothing to accept before the photo is in the view.
        if (data == null || drawingView.getPhoto() == null) return;
        // The new mask replaces whatever mask the photo data held.
        data.fullBitmap = drawingView.createMask();
        data.landscapeInfo.getManifest().setWantSky(true);
        data.setEdited(true);
        setLandscapeUpdated(true);
        if (data.hasSourceUri()) {
            getOnAcceptListener().onAccept(3);
        } else {
            // An opened landscape is saved first; when the save finishes, onSaveFinished opens
            // step 3.
            requestStoragePermissionAndSave(true);
        }
    }

    @Override
    protected void onSaveFinished() {
        getOnAcceptListener().onAccept(3);
        super.onSaveFinished();
    }

    /**
     * Shows the photo without the sky erased so far over the landscape (preview mode 1), at the
     * manifest's horizon level when it has one.
     */
    private void openPreview() {
        PhotoData data = getPhotoData();
        if (data == null || drawingView.getPhoto() == null) return;
        // A copy, so the temporary mask below never replaces the photo data's own.
        PhotoData preview = new PhotoData(data);
        preview.fullBitmap = drawingView.createMask();
        // The thumbnail's long side matches the preview's long side.
        Bitmap photo = ColorKillTransform.createThumbnail(preview, Math.max(data.previewBitmap.getWidth(), data.previewBitmap.getHeight()));
        // The temporary mask is no longer needed once the thumbnail exists.
        preview.fullBitmap.recycle();
        LandscapeManifest manifest = data.landscapeInfo.getManifest();
        // The manifest keeps the level in full-size pixels, and dividing by the sample size gives
        // preview rows, e.g. 1080 / 2 = 540. A manifest without a level gives -1.
        int level = manifest.isHorizonLevelSet() ? manifest.getHorizonLevel() / data.sampleSize : -1;
        FragmentNavigator.openHorizonPreview(getFragmentManager(), 1, level, photo);
    }

    @Override
    public void onMaskUpdateStarted() {
        // The progress shows while the view recomputes the mask and is hidden in onMaskChanged.
        showProgress();
    }

    @Override
    public void onMaskChanged() {
        hideProgress();
        undoButton.setEnabled(drawingView.canUndo());
    }

    @Override
    protected void recycle() {
        // The view is null when this screen never created one.
        if (drawingView != null) drawingView.release();
    }
}
