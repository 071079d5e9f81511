/*
 * Shows the photo in a PanAndCropController with cropping turned off and a sky-coloured
 * background. The layout button and the forward or accept menu items lead on: a photo with a
 * source URI advances with onAccept(10), any other is saved, and with accepted set, onSaveFinished
 * returns the result. Back asks for confirmation for photos that have a source URI and are flagged
 * as camera photos by the intent extra; otherwise it saves an unsaved orientation when
 * save-on-exit is on. Whether the orientation is unsaved comes from the controller, whose state is
 * also saved in onStop.
 */
package yo.lib.skyeraser.ui.erase;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.App;
import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.EraserLog;

public class RotateFragment extends BaseSkyEraserFragment {
    /**
     * Created in onCreateView; the methods below use it without a null check, so they rely on the
     * view having been created.
     */
    private PanAndCropController cropController;
    /**
     * Set by accept so that the following onSaveFinished returns the result instead of going back.
     */
    private boolean accepted;

    public RotateFragment() {
        super("RotateFragment");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.cut_frame_fragment, container, false);
        // Cropping is disabled before bindView, so the bound view starts with crop off.
        cropController = new PanAndCropController(this);
        cropController.setCropEnabled(false);
        cropController.bindView(layout);
        cropController.setSkyColorBackground(true);

        Button button = (Button) layout.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker tracker = App.getInstance().getTracker();
                // Each exit path sends a rotate_fragment_result event with its own label: button,
                // back or forward_button.
                tracker.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("rotate_fragment_result").setLabel("button").build());
                PhotoData data = getPhotoData();
                if (data == null) return;
                if (data.hasSourceUri()) {
                    RotateFragment.this.goForward();
                }
                else {
                    RotateFragment.this.accept();
                }
            }
        });

        return layout;
    }

    @Override
    protected String getTitle() {
        return RsLocale.localize("New landscape");
    }

    @Override
    public boolean requiresMask() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        if (super.onBackPressed() == true) return true;
        // Only when the photo has a source URI and the launching intent marks it as a camera photo
        // is the dialog shown; every other case goes through tryGoBack, whose false result lets
        // the back press through.
        if (getPhotoData().hasSourceUri() && getActivity().getIntent().getBooleanExtra("extra_is_camera_photo", false)) {
            confirmDiscardChanges();
            return true;
        }

        return tryGoBack();
    }

    /**
     * Not cancelable, so back or an outside touch cannot close it; Cancel keeps the user here,
     * while OK saves a pending orientation or, when no save starts, goes back at once with code
     * 10.
     */
    private void confirmDiscardChanges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(RsLocale.localize("Warning"));
        builder.setMessage(RsLocale.localize("Your changes will be lost"));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!tryGoBack()) {
                    getDialogHost().goBack(10);
                }
            }
        });

        builder.setNegativeButton(RsLocale.localize("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true, consuming the back press, only when a save has been started; onSaveFinished
     * then performs the navigation.
     */
    private boolean tryGoBack() {
        Tracker tracker = App.getInstance().getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("rotate_fragment_result").setLabel("back").build());
        if (isSaveOnExit() && isLandscapeUpdated()) {
            requestStoragePermissionAndSave(true);
            return true;
        }

        return false;
    }
    
    /**
     * Replaces the inherited flag, so only an orientation the controller has not yet saved counts
     * as a change.
     */
    @Override
    public boolean isLandscapeUpdated() {
        return cropController.hasUnsavedOrientation();
    }

    /**
     * Saves started by accept, or any save when finish-on-exit is set, return the result; a save
     * from the back path otherwise goes back with code 10.
     */
    @Override
    protected void onSaveFinished() {
        if (isFinishOnExit() || accepted) {
            getDialogHost().returnResult();
        }
        else {
            getDialogHost().goBack(10);
        }

        super.onSaveFinished();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The controller chooses the menu; zero or less means no menu is inflated.
        int menuId = cropController.getMenuResId();
        if (menuId <= 0) return;
        inflater.inflate(menuId, menu);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The controller's state is stored every time the fragment stops.
        cropController.saveState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.forward) {
            goForward();
            handled = true;
        }
        else if (item.getItemId() == R.id.accept) {
            accept();
            handled = true;
        }

        // The same forward_button event is sent for both the forward and accept items.
        if (handled) {
            Tracker tracker = App.getInstance().getTracker();
            tracker.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("rotate_fragment_result").setLabel("forward_button").build());
            return true;
        }

        return false;
    }

    private void accept() {
        // Always passes true as the camera flag, whatever the photo's origin.
        requestStoragePermissionAndSave(true);
        accepted = true;
    }

    private void goForward() {
        getOnAcceptListener().onAccept(10);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        EraserLog.log("RotateFragment", "onConfigurationChanged: orientation=%d", newConfig.orientation);
        cropController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPhotoDataLoaded(PhotoData data) {
        // Null data returns before the superclass handler runs; otherwise the controller receives
        // the photo and its preview bitmap first.
        if (data == null) return;
        cropController.setPhoto(data, data.previewBitmap);

        super.onPhotoDataLoaded(data);
    }

    @Override
    public void recycle() {
        // Recycling resets the controller's crop.
        cropController.resetCrop();
    }
}
