/*
 * Turns user actions on the landscape screen into LandscapeNavigation commands or permission
 * requests, which it posts on LiveData supplied through setters. Browsing the gallery, taking a
 * camera photo, selecting a landscape and editing one are each handled this way. When the external
 * activity returns, onActivityResult uses the request code to pick a handler. Between the outgoing
 * command and the result, the class keeps photoUri and editedLandscapeId, and
 * saveState/restoreState carry both across recreation. Results lead to deleting stale thumbnail
 * files and invalidating Picasso's cache, applying returned editor params to SkyEraserSettings,
 * and publishing a LandscapeSelection. The setters and setLandscape must be called before any
 * event handler, because those fields are dereferenced without null checks.
 */
package yo.host.ui.landscape.controller;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.locale.RsLocale;

import yo.host.Host;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.SkyEraserSettings;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.PermissionRequester;
import yo.host.ui.landscape.loader.LandscapeListViewModel;
import yo.host.ui.landscape.thumb.PicassoHolder;
import yo.host.ui.landscape.viewmodel.PendingLiveData;
import yo.host.ui.landscape.viewmodel.options.LandscapeEntry;
import yo.host.ui.landscape.viewmodel.options.LandscapeNavigation;
import yo.host.ui.landscape.viewmodel.options.NamedCount;
import yo.host.ui.landscape.viewmodel.state.LandscapeSelection;
import yo.lib.skyeraser.core.LandscapeFileHelper;
import yo.lib.skyeraser.util.FileDeleter;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

/**
 * Handles user events on Create/Choose landscape screen:<br>
 * Choosing photo from Gallery<br>
 * Public photo from Camera<br>
 * Editing photo in SkyEraser<br>
 * Editing existing landscape<br>
 */
public class CreateLandscapeController {
    /**
     * Request codes tag outgoing navigation commands and are matched again in onActivityResult;
     * REQUEST_STORAGE_PERMISSION only goes into permission requests and is not matched there.
     */
    public static final int REQUEST_CAMERA = 2;
    public static final int REQUEST_GALLERY = 3;
    public static final int REQUEST_STORAGE_PERMISSION = 2;
    /**
     * REQUEST_EDIT and REQUEST_EDIT_NEW both lead to handleEditedLandscapeResult, while REQUEST_SE
     * and REQUEST_REPLACE_CURRENT both lead to handleLandscapeCreated.
     */
    private static final int REQUEST_EDIT = 5;
    /**
     * Request to replace current landscape
     */
    private static final int REQUEST_REPLACE_CURRENT = 8;
    private static final int REQUEST_SE = 9;

    public static final int REQUEST_EDIT_NEW = 7;

    /**
     * KEY_PHOTO_FILE, KEY_EDITED_LANDSCAPE_ID and KEY_GALLERY_AND_CAMERA_INFO are saved-state
     * keys; KEY_PARAMS names the SkyEraser settings bundle that is both sent to and read back from
     * the editor.
     */
    private static final String KEY_PHOTO_FILE = "extra_photo_file_uri";

    private static final String KEY_EDITED_LANDSCAPE_ID = "extra_edited_landscape_id";

    private static final String KEY_GALLERY_AND_CAMERA_INFO = "extra_gallery_and_camera_buttons_discovery";
    private static final String KEY_PARAMS = "extra_params";
    public static final String KEY_REMOVE_SOURCE = "param_remove_source";
    public static final String KEY_IS_CAMERA_PHOTO = "extra_is_camera_photo";
    private static final String TAG = "CreateLandscapeController";
    public static final String KEY_DISCOVERY = "discovery";
    private final Context context;
    /**
     * Target of the camera capture, set in onOpenCamera and cleared once handleCameraResult
     * forwards it; it is saved because the screen may be recreated while the camera app is open.
     */
    private Uri photoUri;
    /**
     * This LiveData, like navigationCommand and messageLiveData, is injected by a setter and is
     * only written by this class.
     */
    private MutableLiveData<LandscapeEntry> permissionRequest;

    /**
     * Navigation command (open SkyEraser, open SetupPanel, etc)
     */
    private MutableLiveData<LandscapeNavigation> navigationCommand;

    /**
     * We send landscape selection event here.
     */
    private MutableLiveData<LandscapeSelection> landscapeLiveData = new PendingLiveData<>();

    /**
     * Id of the landscape being edited.
     */
    private String editedLandscapeId;

    /**
     * Error message.
     */
    private MutableLiveData<NamedCount> messageLiveData;

    /**
     * Asked to refreshUser after an edit that reports changes.
     */
    private LandscapeListViewModel listener;

    /**
     * Seeded from setLandscape, cleared once a gallery or camera photo reaches the editor, and
     * persisted in saved state; the analytics checks read
     * landscape.galleryAndCameraButtonsDiscovery instead.
     */
    private boolean galleryAndCameraDiscovery;

    /**
     * Its landscapeId is the current landscape, compared against selections and used as the
     * replaced id when a new landscape is created.
     */
    private LandscapeOrganizerParams landscape;

    public CreateLandscapeController(Context context) {
        this.context = context;
    }

    /**
     * On finished external activity (SkyEraser or ImageChooser).
     * See also: {@link #restoreState(Bundle)}
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes not listed in the switch fall through and are ignored.
        Logger.logFormatted(TAG, "onActivityResult: reqeust=%d, result=%d, %s", requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GALLERY:
                handleGalleryResult(resultCode, data);
                break;
            case REQUEST_CAMERA:
                handleCameraResult(resultCode, data);
                break;
            case REQUEST_EDIT:
            case REQUEST_EDIT_NEW:
                handleEditedLandscapeResult(resultCode, data);
                break;
            case REQUEST_SE:
            case REQUEST_REPLACE_CURRENT:
                handleLandscapeCreated(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * See also: {@link #saveState(Bundle)}
     */
    public void restoreState(Bundle savedInstanceState) {
        Logger.logTagged(TAG, "onRestoreInstanceState");
        // Each key is read only when present, so a bundle without it leaves the field's current
        // value in place.
        if (savedInstanceState.containsKey(KEY_PHOTO_FILE)) {
            photoUri = savedInstanceState.getParcelable(KEY_PHOTO_FILE);
        }
        if (savedInstanceState.containsKey(KEY_EDITED_LANDSCAPE_ID)) {
            editedLandscapeId = savedInstanceState.getString(KEY_EDITED_LANDSCAPE_ID, null);
        }

        // A missing key yields false.
        galleryAndCameraDiscovery = savedInstanceState.getBoolean(KEY_GALLERY_AND_CAMERA_INFO, false);
    }

    public void saveState(Bundle outState) {
        Logger.logTagged(TAG, "onSaveInstanceState");
        // Null fields are not written, which matches the containsKey checks in restoreState.
        if (photoUri != null) {
            outState.putParcelable(KEY_PHOTO_FILE, photoUri);
        }
        if (editedLandscapeId != null) {
            outState.putString(KEY_EDITED_LANDSCAPE_ID, editedLandscapeId);
        }
        outState.putBoolean(KEY_GALLERY_AND_CAMERA_INFO, galleryAndCameraDiscovery);
    }

    public void onStoragePermissionGranted() {
        openGallery();
    }

    public void onBrowseForPhoto() {
        Logger.logTagged(TAG, "onBrowseForPhoto");
        // With read-storage permission already held the gallery opens at once; otherwise a
        // permission request is posted, and onStoragePermissionGranted continues down the same
        // path.
        if (PermissionRequester.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            openGallery();
        } else {
            requestStoragePermission();
        }
    }

    public void onLandscapeSelected(LandscapeItem landscape) {
        // Selecting the landscape that is already current goes through editCurrentLandscape with
        // REQUEST_REPLACE_CURRENT; any other id, or any id when no landscape is current, is opened
        // with REQUEST_EDIT_NEW.
        if (this.landscape.landscapeId != null && landscape.id.equals(this.landscape.landscapeId)) {
            editCurrentLandscape();
            return;
        }

        postCommand(landscape.id, REQUEST_EDIT_NEW);
    }

    public void onEditCurrentLandscape() {
        editCurrentLandscape();
    }

    private void editCurrentLandscape() {
        // Nothing is posted when no landscape is current.
        if(landscape.landscapeId == null) return;
        postCommand(landscape.landscapeId, REQUEST_REPLACE_CURRENT);
    }

    /**
     * Records the id as editedLandscapeId before posting, so the result handler knows which
     * landscape was opened; the id itself becomes the command's data Uri.
     */
    private void postCommand(String id, int command) {
        this.editedLandscapeId = id;
        LandscapeNavigation navigation = new LandscapeNavigation();
        navigation.requestCode = command;
        navigation.data = Uri.parse(id);
        navigationCommand.setValue(navigation);
    }

    private void requestStoragePermission() {
        LandscapeEntry request = new LandscapeEntry();
        request.required = true;
        request.message = RsLocale.localize("A permission required to open files");
        request.requestCode = REQUEST_STORAGE_PERMISSION;
        request.permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        permissionRequest.setValue(request);
    }

    /**
     * The command carries no data; the picked image returns under REQUEST_GALLERY.
     */
    private void openGallery() {
        LandscapeNavigation navigation = new LandscapeNavigation();
        navigation.requestCode = REQUEST_GALLERY;
        navigationCommand.setValue(navigation);
    }

    private void handleGalleryResult(int resultCode, Intent data) {
        // The discovery analytics event is logged for every gallery result, cancellations
        // included.
        if (landscape.galleryAndCameraButtonsDiscovery) {
            App.getInstance().analytics.logEvent("lo_discovery_photo_selected", new Bundle());
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (data == null) {
            return;
        }
        // Gallery picks go to the editor with removeSource and fromCamera false; the discovery
        // flag is cleared only after a successful pick.
        openPhotoInEditor(data.getData(), false, false);
        galleryAndCameraDiscovery = false;
    }

    private void handleEditedLandscapeResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return; // cancel
        }
        // The result counts only when it is OK, carries a data Uri and sets extra_has_changes to
        // true.
        if (data == null || data.getData() == null) {
            return;
        }

        if (!data.getBooleanExtra("extra_has_changes", false)) {
            return;
        }

        // The cached thumbnail of the opened landscape is deleted so it gets regenerated, and then
        // the list view model reloads the user's landscapes.
        if (editedLandscapeId != null) {
            String newLandscapeId = data.getData().toString();
            String idToRemove = newLandscapeId.equals(editedLandscapeId) ? newLandscapeId : editedLandscapeId;
            removeLandscapeFile(idToRemove);
        }
        listener.refreshUser();
    }

    private void handleLandscapeCreated(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Only an OK result that sets param_landscape_updated counts as a created or updated
        // landscape.
        if (!data.getBooleanExtra("param_landscape_updated", false)) {
            return;
        }

// landscape successfully created
        GeneralSettings.markPhotoLandscapeMade();

        // The made-flag, the analytics property and the returned editor params are all applied
        // before the id check below, so they take effect even if that check fails.
        Host.getInstance().analytics.setUserProperty("photo_landscape_made", "true");
        applyLandscapeParams(data);
// remove cached file associated with the landscape
        String landscapeId = data.getData().toString();

        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
        String replacedLandscapeId = landscape.landscapeId;

        // Example: current landscape "a" and returned id "b" not in the collection give createdNew
        // true, so the thumbnail of "a" is removed. An unknown id with no current landscape, or
        // with the same id, is treated as inconsistent: test mode throws, otherwise an analytics
        // assert is sent and no selection is published.
        boolean createdNew = landscapeInfo == null && replacedLandscapeId != null && landscapeId != null && !replacedLandscapeId.equals(landscapeId);
        if (!createdNew && landscapeInfo == null) {
            StringBuilder message = new StringBuilder();
            message.append("editedLandscapeId=").append(landscapeId);
            // The current landscape id is added to the report only for the replace-current
            // request.
            if (requestCode == REQUEST_REPLACE_CURRENT) {
                message.append("\n");
                message.append("currentLandscapeId=").append(replacedLandscapeId);
            }

            String messageString = message.toString();
            if (Logger.testMode) {
                throw new RuntimeException("landscapeInfo null: " + messageString);
            }

            Logger.analyticsAssertLabeled("landscapeInfo null", messageString);
            return;
        }

        // For a known id, that landscape's own thumbnail is deleted; for a newly created one, the
        // replaced landscape's thumbnail is deleted.
        String idToRemove = createdNew ? replacedLandscapeId : landscapeId;
        removeLandscapeFile(idToRemove);
// update organizer
        LandscapeSelection landscapeSelection = new LandscapeSelection();
        // Published on a PendingLiveData with null params so the organizer selects the new id.
        landscapeSelection.landscapeId = landscapeId;
        landscapeSelection.params = null;
        landscapeLiveData.setValue(landscapeSelection);
    }

    private void removeLandscapeFile(String landscapeId) {
        // Deletes the thumbnail file of the collection entry and invalidates Picasso's cache for
        // that file, so the next load reads the disk rather than a cached bitmap; the result of
        // the delete is ignored.
        File cachedCopyFile = new LandscapeFileHelper(context).getThumbnailFile(LandscapeInfoCollection.geti().get(landscapeId));
        cachedCopyFile.delete();
        PicassoHolder.getInstance().getPicasso().invalidate(cachedCopyFile);
    }

    private void applyLandscapeParams(Intent data) {
// landscape created
        if (data.getExtras() == null) {
            return;
        }

        if (!data.hasExtra(KEY_PARAMS)) {
            return;
        }

        Bundle params = data.getBundleExtra(KEY_PARAMS);

        SkyEraserSettings settings = new SkyEraserSettings();

        settings.enableFromBundle(params);
    }

    public void onOpenCamera() {
        Logger.logTagged(TAG, "onOpenCamera");
        File photoFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoFile = createPhotoFile();
            // A file that cannot be created is reported as a localized "Error" message with count
            // 0, and the camera is not opened.
            if (photoFile == null) {
                messageLiveData.setValue(new NamedCount(RsLocale.localize("Error"), 0));
                return;
            }
            photoUri = FileProvider.getUriForFile(context, "yo.app.fileprovider", photoFile);
        } else {
            File cameraDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            photoFile = new File(cameraDirectory, generatePhotoName() + ".jpg");
            photoUri = Uri.fromFile(photoFile);
        }


        // This guard covers the Uri produced by either branch.
        if (photoUri == null) {
            messageLiveData.setValue(new NamedCount(RsLocale.localize("Error"), 0));
            return;
        }
        LandscapeNavigation navigation = new LandscapeNavigation();
        navigation.requestCode = REQUEST_CAMERA;
        navigation.data = photoUri;
        navigationCommand.setValue(navigation);
    }

    /**
     * Creates the file the camera photo is written to.
     */
    private File createPhotoFile() {
        String name = generatePhotoName();
        return FileDeleter.createFile(context, name, ".jpg");
    }

    /**
     * Names follow camera_landscape_ plus a timestamp down to the second, so two captures within
     * the same second get the same name.
     */
    private String generatePhotoName() {
// generating new photo file name
        return "camera_landscape_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }


    private void handleCameraResult(int resultCode, Intent data) {
        // The discovery analytics event is logged even when the capture was cancelled.
        if (landscape.galleryAndCameraButtonsDiscovery) {
            App.getInstance().analytics.logEvent("lo_discovery_camera_result", new Bundle());
        }
        if (resultCode != Activity.RESULT_OK) {
// cancelled
            return;
        }
        // A null Uri means no capture is pending, for example after a restore that had no saved
        // Uri, so nothing is opened.
        if (photoUri == null) {
            return;
        }

        // Camera photos go to the editor with removeSource and fromCamera true; photoUri is
        // cleared so the same capture is not forwarded twice.
        openPhotoInEditor(photoUri, true, true);
        photoUri = null;
        galleryAndCameraDiscovery = false;
    }

    public void openPhotoInEditor(Uri data, boolean removeSource, boolean fromCamera) {
        // Builds the editor extras from any stored SkyEraser params plus the flags, then posts
        // REQUEST_SE; the editor's result comes back through handleLandscapeCreated.
        if (landscape.galleryAndCameraButtonsDiscovery) {
            App.getInstance().analytics.logEvent("lo_discovery_open_photo_in_se", new Bundle());
        }

        Bundle bundle = new Bundle();

// add saved params
        SkyEraserSettings settings = new SkyEraserSettings();
        Bundle params = settings.toBundle();
        if (params != null) {
            bundle.putBundle(KEY_PARAMS, params);
        }

        bundle.putBoolean(KEY_REMOVE_SOURCE, removeSource);
        bundle.putBoolean(KEY_DISCOVERY, removeSource);
        bundle.putBoolean(KEY_IS_CAMERA_PHOTO, fromCamera);

        LandscapeNavigation navigation = new LandscapeNavigation();
        navigation.requestCode = REQUEST_SE;
        navigation.extras = bundle;
        navigation.data = data;
        navigationCommand.setValue(navigation);
    }

    public void onLandscapeEditRequested(LandscapeItem landscape) {
        // The id is recorded so that handleEditedLandscapeResult can delete this landscape's
        // thumbnail when the editor reports changes.
        editedLandscapeId = landscape.id;
        LandscapeNavigation navigation = new LandscapeNavigation();
        navigation.requestCode = REQUEST_EDIT;
        navigation.data = Uri.parse(landscape.id);
        navigationCommand.setValue(navigation);
    }

    public void setListener(LandscapeListViewModel listener) {
        this.listener = listener;
    }

    public void setPermissionRequest(MutableLiveData<LandscapeEntry> permissionRequest) {
        this.permissionRequest = permissionRequest;
    }

    public void setNavigationCommand(MutableLiveData<LandscapeNavigation> navigationCommand) {
        this.navigationCommand = navigationCommand;
    }

    public void setMessageLiveData(MutableLiveData<NamedCount> messageLiveData) {
        this.messageLiveData = messageLiveData;
    }

    public LiveData<LandscapeSelection> getLandscapeLiveData() {
        return landscapeLiveData;
    }

    /**
     * Also copies the discovery flag, so isGalleryAndCameraDiscovery reflects the params until a
     * photo is opened.
     */
    public void setLandscape(LandscapeOrganizerParams landscape) {
        this.landscape = landscape;
        this.galleryAndCameraDiscovery = landscape.galleryAndCameraButtonsDiscovery;
    }

    public boolean isGalleryAndCameraDiscovery() {
        return this.galleryAndCameraDiscovery;
    }
}
