/*
 * Drives the sky-eraser editing flow: on a fresh launch the intent action picks how a photo or
 * landscape is obtained (gallery picker, pendingUri, a background loader parsing the intent, a
 * parcelled PhotoData, or a new-photo result). Once photoData exists, handlePendingResult pushes
 * the first screen through FragmentNavigator, either directly or from onPostResume while
 * photoResult is pending. Fragments then call back through the host, accept and settings
 * interfaces to change steps, load full photo data, save, and return the result intent. photoData
 * is the state they all share and is parcelled into saved state. The activity finishes whenever
 * the fragment back stack becomes empty.
 */
package yo.lib.skyeraser.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.android.BaseYoActivity;
import yo.lib.skyeraser.core.BitmapBackupManager;
import yo.lib.skyeraser.core.LandscapeFileHelper;
import yo.lib.skyeraser.core.LandscapeFileHelper.LandscapeUpdateListener;
import yo.lib.skyeraser.core.LandscapeFileHelper.PhotoResult;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.SaveLandscapeTask;
import yo.lib.skyeraser.data.loader.PhotoDataLoader;
import yo.lib.skyeraser.host.EraserHost;
import yo.lib.skyeraser.host.EraserHost.PhotoDataCallback;
import yo.lib.skyeraser.ui.erase.BaseSkyEraserFragment;
import yo.lib.skyeraser.ui.erase.BooleanSettings;
import yo.lib.skyeraser.ui.erase.EraseListener;
import yo.lib.skyeraser.ui.erase.OnAcceptListener;
import yo.lib.skyeraser.ui.navigation.FragmentNavigator;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.skyeraser.util.MainThreadRunner;
import yo.lib.skyeraser.util.StorageHelper;
import yo.lib.skyeraser.util.SystemUiUtils;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

public class SkyEraserActivity extends BaseYoActivity implements FragmentManager.OnBackStackChangedListener, EraserHost, OnAcceptListener, EraseListener, BooleanSettings {
    /**
     * When true for an "action_open_any" launch, the picker is skipped and pendingUri is opened
     * directly by openFromUri.
     */
    public static boolean skipPicker = false;
    public static Uri pendingUri;
    /**
     * Read from the "discovery" extra; here it only decides whether analytics events are logged.
     */
    public boolean discoveryMode;
    /**
     * True while loader 1 runs; further requestPhotoData calls only queue their callbacks instead
     * of starting another load.
     */
    private boolean loading;
    /**
     * Callbacks waiting for the current photo-data load; a listener is added at most once and the
     * list is cleared after delivery.
     */
    private List<PhotoDataCallback> pendingListeners;
    private PhotoData photoData;
    /**
     * Flags stored by setFlag, copied into the result intent when the activity finishes.
     */
    private Bundle resultExtras;
    private Toolbar toolbar;
    private BitmapBackupManager backupManager;
    private LandscapeFileHelper photoPicker;
    /**
     * Non-null means a parsed photo still waiting for its first screen; handlePendingResult clears
     * it.
     */
    private PhotoResult photoResult;
    /**
     * Set only when photoData has no source URI; handlePendingResult then adds the local file to
     * the gallery if storage is accessible.
     */
    private boolean shouldAddToGallery;
    /**
     * The listener from the latest saveLandscape call; it replaces any earlier one even while a
     * save is running.
     */
    private LandscapeUpdateListener saveCallback;
    /**
     * Non-null while a save runs; saved as "extra_is_saving" so a recreated activity finishes
     * instead of editing.
     */
    private SaveLandscapeTask saveTask;
    private ProgressView progressView;

    public SkyEraserActivity() {
        super(RsLocale.settings);
        this.pendingListeners = new ArrayList(2);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        this.discoveryMode = getIntent().getBooleanExtra("discovery", false);
        if (this.discoveryMode) {
            App.getLib().analytics.logEvent("dse_on_create", new Bundle());
        }
        setContentView(R.layout.sky_eraser_main);
        this.progressView = (ProgressView) findViewById(R.id.progress_container);
        this.resultExtras = new Bundle();
        this.toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        initPhotoPicker(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Only a fresh launch dispatches on the action; a recreated activity just restores
        // photoData from saved state.
        if (savedInstanceState == null) {
            if ("action_open_any".equals(getIntent().getAction())) {
                try {
                    // This path returns early and skips the backupManager assignment at the end of
                    // the method, so it assigns it here first.
                    if (skipPicker) {
                        this.backupManager = BitmapBackupManager.getInstance(getApplicationContext());
                        openFromUri();
                        return;
                    }
                    startActivityForResult(this.photoPicker.createPickIntent(), LandscapeFileHelper.REQUEST_PICK);
                } catch (Exception e) {
                    Toast.makeText(this, "Install gallery app", Toast.LENGTH_SHORT).show();
                }
            } else if ("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity".equalsIgnoreCase(getIntent().getAction())) {
                openLandscape();
            } else if ("yo.skyeraser.activity.ACTION_OPEN_PHOTO_DATA".equalsIgnoreCase(getIntent().getAction())) {
                openPhotoData();
            } else if ("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO".equalsIgnoreCase(getIntent().getAction())) {
                openNewPhoto();
            } else if ("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES".equalsIgnoreCase(getIntent().getAction())) {
                openProperties();
            } else {
                // An unrecognised action closes the activity immediately.
                finish();
            }
        } else {
            this.photoData = (PhotoData) savedInstanceState.getParcelable("extra_photo_data");
            if (savedInstanceState.getBoolean("extra_is_saving", false)) {
                finish();
                return;
            }
        }
        SystemUiUtils.applySystemUi(this, (ViewGroup) getWindow().getDecorView(), true, false);
        this.backupManager = BitmapBackupManager.getInstance(getApplicationContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Flagging maskBackedUp makes onPostDestroy back up the full bitmap instead of recycling
        // it.
        boolean requiresBackup = requiresBackup();
        EraserLog.debug("SkyEraserActivity", "onSaveInstanceState: requiresBackup=%b", requiresBackup);
        if (requiresBackup) {
            this.photoData.maskBackedUp = true;
        }
        outState.putParcelable("extra_photo_data", this.photoData);
        boolean isSaving = false;
        if (this.saveTask != null) {
            isSaving = true;
        }
        outState.putBoolean("extra_is_saving", isSaving);
    }

    private boolean requiresBackup() {
        // Backup is needed only when an editor fragment is on the back stack and reports that it
        // requires a mask.
        BaseSkyEraserFragment editor = findEditorFragment();
        return editor != null && editor.requiresMask();
    }

    @Override
    protected void onPostDestroy() {
        EraserLog.debug("SkyEraserActivity", "doDestroy");
        // Three outcomes: a running save defers recycling to its completion; without a full bitmap
        // or backup flag the bitmaps are recycled now; otherwise the full bitmap is backed up
        // under "mask" and only the preview is recycled.
        if (this.photoData != null) {
            if (this.saveTask != null) {
                // Swapping the task's callback means the activity's own callback, which clears
                // saveTask and notifies saveCallback, no longer runs.
                this.saveTask.setCallback(new LandscapeUpdateListener() {
                    @Override
                    public void onLandscapeUpdated() {
                        SkyEraserActivity.this.photoData.recycleBitmaps();
                        SkyEraserActivity.this.photoData = null;
                    }
                });
                this.saveTask = null;
            } else if (this.photoData.fullBitmap == null || !this.photoData.maskBackedUp) {
                this.photoData.recycleBitmaps();
                this.photoData = null;
            } else {
                this.backupManager.backup("mask", this.photoData.fullBitmap);
                this.photoData.recyclePreviewBitmap();
                this.photoData.fullBitmap = null;
            }
        }
    }

    private void openPhotoData() {
        // The PhotoData arrives ready in the intent, and no gallery insertion is requested for it.
        this.photoData = (PhotoData) getIntent().getParcelableExtra("extra_photo_data");
        this.shouldAddToGallery = false;
        handlePendingResult();
    }

    /**
     * Properties load like a landscape; handlePendingResult later picks the properties screen by
     * checking the intent action.
     */
    private void openProperties() {
        openLandscape();
    }

    private void openLandscape() {
        final Intent intent = getIntent();
        showProgress();
        // Loader 2 parses the intent off the main thread via photoPicker.parseIntent;
        // restartLoader drops any earlier loader with the same id.
        getSupportLoaderManager().restartLoader(2, null, new LoaderManager.LoaderCallbacks<PhotoResult>() {
            @Override
            @NonNull
            public Loader<PhotoResult> onCreateLoader(int id, @Nullable Bundle args) {
                return new AsyncTaskLoader<PhotoResult>(SkyEraserActivity.this.getApplicationContext()) {
                    @Override
                    @Nullable
                    public PhotoResult loadInBackground() {
                        return loadLandscape();
                    }

                    @Override
                    protected void onStartLoading() {
                        // Without forceLoad an AsyncTaskLoader would not call loadInBackground
                        // when it starts.
                        forceLoad();
                    }

                    @Nullable
                    public PhotoResult loadLandscape() {
                        EraserLog.info("SkyEraserActivity", "onOpenLandscape: ...");
                        return SkyEraserActivity.this.photoPicker.parseIntent(intent);
                    }
                };
            }

            @Override
            public void onLoadFinished(@NonNull Loader<PhotoResult> loader, PhotoResult data) {
                // Destroying the loader after its first result keeps LoaderManager from delivering
                // the same result again on a later restart.
                getSupportLoaderManager().destroyLoader(loader.getId());
                SkyEraserActivity.this.hideProgress();
                if (data.isValid()) {
                    SkyEraserActivity.this.photoData = new PhotoData(data.getLandscapeInfo(), data.getSourceUri());
                    // photoData is assigned first because updatePendingSave reads it.
                    SkyEraserActivity.this.updatePendingSave();
                    SkyEraserActivity.this.photoResult = data;
                    SkyEraserActivity.this.handlePendingResult();
                    return;
                }
                SkyEraserActivity.this.finish();
            }

            @Override
            public void onLoaderReset(@NonNull Loader<PhotoResult> loader) {
            }
        });
    }

    private void showProgress() {
        this.progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        this.progressView.setVisibility(View.GONE);
    }

    private void openNewPhoto() {
        if (this.discoveryMode) {
            App.getLib().analytics.logEvent("dse_open_new_photo", new Bundle());
        }
        // The intent is parsed as though it were a successful picker result, request REQUEST_PICK,
        // RESULT_OK.
        PhotoResult data = this.photoPicker.parseResult(LandscapeFileHelper.REQUEST_PICK, RESULT_OK, getIntent());
        if (!data.isValid()) {
            finish();
            return;
        }
        this.photoData = new PhotoData(data.getLandscapeInfo(), data.getSourceUri());
        updatePendingSave();
        this.photoResult = data;
    }

    private void updatePendingSave() {
        // The flag is only ever raised here, never reset, so once set it holds for the activity's
        // lifetime.
        if (this.photoData != null && !this.photoData.hasSourceUri()) {
            this.shouldAddToGallery = true;
        }
    }

    private void initPhotoPicker(Bundle savedInstanceState) {
        this.photoPicker = new LandscapeFileHelper(this);
    }

    @Override
    protected void defaultBackPressed() {
        // The editor fragment gets the first chance to consume back; otherwise the base class
        // handles it.
        BaseSkyEraserFragment fragment = findEditorFragment();
        if (fragment == null || !fragment.onBackPressed()) {
            super.defaultBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BaseSkyEraserFragment editor = findEditorFragment();
        if (editor != null) {
            editor.updateSystemUi(hasFocus);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // Up behaves like back, but falls back to popping the stack; popping the last entry
        // triggers onBackStackChanged, which finishes.
        BaseSkyEraserFragment editor = findEditorFragment();
        if (editor != null && editor.onBackPressed()) {
            return true;
        }
        getSupportFragmentManager().popBackStack();
        return true;
    }

    private BaseSkyEraserFragment findEditorFragment() {
        // Returns null whenever the back stack is empty, even if fragments are attached; otherwise
        // the newest editor wins, e.g. fragments [A, Editor, B] give Editor.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return null;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            Fragment fragment = list.get(i);
            if (fragment instanceof BaseSkyEraserFragment) {
                return (BaseSkyEraserFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onAccept(int id) {
        if (id == 2) {
            FragmentNavigator.openCrop(getSupportFragmentManager(), false, true, false);
        } else if (id == 7) {
            finish();
        } else if (id == 5) {
            returnLandscapeResult();
        } else if (id != 4) {
            if (id == 10) {
                FragmentNavigator.openStart(getSupportFragmentManager(), true);
            } else if (id != 6) {
                if (id != 8) {
                    if (id == 1) {
                        FragmentNavigator.openProperties(getSupportFragmentManager(), true);
                    } else if (id != 3) {
                        throw new UnsupportedOperationException("Unknown source has called onAccept method. Src code: " + id);
                    } else if (this.photoData.hasSourceUri()) {
                        FragmentNavigator.openHorizon(getSupportFragmentManager(), false);
                    } else {
                        returnLandscapeResult();
                    }
                } else {
                    FragmentNavigator.openEditor(getSupportFragmentManager(), true, false);
                }
            }
        }
    }

    @Override
    public void goBack(int sourceId) {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void returnResult() {
        returnLandscapeResult();
    }

    @Override
    public void setFlag(String key, boolean value) {
        this.resultExtras.putBoolean(key, value);
    }

    // Values passed in the launching intent take precedence over locally stored flags.
    @Override
    public boolean getFlag(String key, boolean defValue) {
        // Example: if the intent carries "param_remove_source"=true, this returns true even after
        // setFlag("param_remove_source", false).
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(key)) {
            return getIntent().getExtras().getBoolean(key);
        }
        return this.resultExtras.getBoolean(key, defValue);
    }

    private void returnLandscapeResult() {
        Intent intent = new Intent();
        // An empty local path yields RESULT_CANCELED with no data.
        String path = this.photoData.landscapeInfo.getLocalPath();
        if (TextUtils.isEmpty(path)) {
            finishWithResult(intent, RESULT_CANCELED);
            return;
        }
        Uri uri = Uri.parse("file://" + path);
        intent.setData(uri);
        BaseSkyEraserFragment fragment = findEditorFragment();
        // "extra_has_changes" is set only when an editor fragment is on the back stack.
        if (fragment != null) {
            intent.putExtra("extra_has_changes", fragment.isLandscapeUpdated());
        }
        // For photos with a source URI, any cached entry under the file URI is replaced by a new
        // LandscapeInfo carrying the current manifest.
        if (this.photoData.hasSourceUri()) {
            LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
            if (infoCollection.get(uri.toString()) != null) {
                infoCollection.remove(uri.toString());
            }
            LandscapeInfo info = new LandscapeInfo(uri);
            info.setManifest(this.photoData.landscapeInfo.getManifest());
            LandscapeInfoCollection.geti().put(info);
        }
        finishWithResult(intent, RESULT_OK);
    }

    private void finishWithResult(Intent intent, int resultCode) {
        EraserLog.debug("SkyEraserActivity", "finishWithResult");
        // Flags are copied in before setResult so the caller receives them with either result
        // code.
        putResultExtras(intent);
        setResult(resultCode, intent);
        finish();
    }

    private void putResultExtras(Intent intent) {
        intent.putExtras(this.resultExtras);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker results are processed only when canFinish() is true. A valid result sets
        // photoData and photoResult and leaves navigation to onPostResume; anything else, such as
        // a cancelled pick, finishes.
        if (canFinish()) {
            PhotoResult photoResult = this.photoPicker.parseResult(requestCode, resultCode, data);
            if (photoResult.isValid()) {
                this.photoData = new PhotoData(photoResult.getLandscapeInfo(), photoResult.getSourceUri());
                updatePendingSave();
                this.photoResult = photoResult;
                return;
            }
            finish();
        }
    }

    @Override
    public LandscapeFileHelper getFileHelper() {
        return this.photoPicker;
    }

    @Override
    public void requestPhotoData(final int rotation, final boolean requiresMask, PhotoDataCallback listener) {
        EraserLog.debug("SkyEraserActivity", "requestPhotoData: loading=%b, rotation=%b, requiresMask=%b", this.loading, rotation, requiresMask);
        if (this.pendingListeners.indexOf(listener) != -1) {
            EraserLog.debug("SkyEraserActivity", "requestPhotoData: already listening");
            return;
        }
        this.pendingListeners.add(listener);
        if (this.loading) {
            EraserLog.debug("SkyEraserActivity", "requestPhotoData: already loading");
            return;
        }
        EraserLog.debug("SkyEraserActivity", "requestPhotoData: loading ...");
        this.loading = true;
        getSupportLoaderManager().restartLoader(1, null, new LoaderManager.LoaderCallbacks<PhotoData>() {
            @Override
            public Loader<PhotoData> onCreateLoader(int id, Bundle args) {
                PhotoDataLoader loader = new PhotoDataLoader(SkyEraserActivity.this.getApplicationContext());
                // The loader starts from the current photoData, which may be null on the very
                // first load.
                loader.setPhotoData(SkyEraserActivity.this.photoData);
                loader.setRotation(rotation);
                loader.setRequiresMask(requiresMask);
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<PhotoData> loader, PhotoData data) {
                EraserLog.debug("SkyEraserActivity", "onLoadFinished: %s", data);
                SkyEraserActivity.this.onPhotoDataLoaded(data);
            }

            @Override
            public void onLoaderReset(Loader<PhotoData> loader) {
            }
        });
    }

    private void onPhotoDataLoaded(PhotoData data) {
        // Destroying loader 1 lets the next restartLoader build a fresh loader with new options
        // and stops redelivery of this result.
        getSupportLoaderManager().destroyLoader(1);
        this.loading = false;
        // On failure the queued callbacks are not invoked and stay in the list before the activity
        // finishes.
        if (data == null) {
            Logger.analyticsAssertLabeled("loadPhotoOrLandscapeError", "action=" + getIntent().getAction() + ",data=" + getIntent().getData());
            Toast.makeText(this, RsLocale.localize("Error"), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The loaded data is merged into photoData first, but callbacks receive the loaded object
        // itself.
        mergePhotoData(data);
        for (PhotoDataCallback eachListener : this.pendingListeners) {
            eachListener.onRequestFinished(data);
        }
        this.pendingListeners.clear();
    }

    @Override
    public void saveLandscape(LandscapeUpdateListener listener) {
        EraserLog.debug("SkyEraserActivity", "saveLandscape");
        // The callback is replaced before the running check, so only the newest caller is notified
        // when a running save ends.
        this.saveCallback = listener;
        if (this.saveTask != null) {
            EraserLog.debug("SkyEraserActivity", "saveLandscape: already running");
            return;
        }
        this.saveTask = new SaveLandscapeTask(this, this.photoData, new LandscapeUpdateListener() {
            @Override
            public void onLandscapeUpdated() {
                // saveTask is cleared before notifying, so the callback may start another save.
                SkyEraserActivity.this.saveTask = null;
                if (SkyEraserActivity.this.saveCallback != null) {
                    SkyEraserActivity.this.saveCallback.onLandscapeUpdated();
                }
            }
        });
        // The flag follows getFlag, so a value in the launching intent overrides one set locally.
        this.saveTask.setDeleteSource(getFlag("param_remove_source", false));
        this.saveTask.execute(new String[0]);
    }

    @Override
    public PhotoData getPhotoData() {
        return this.photoData;
    }

    public void mergePhotoData(PhotoData photoData) {
        // The first load adopts the object; later loads merge into the existing one, so holders of
        // photoData keep seeing the same instance.
        if (this.photoData == null) {
            this.photoData = photoData;
        } else {
            this.photoData.mergeFrom(photoData);
        }
    }

    private void openFromUri() {
        // pendingUri is wrapped in an intent and parsed as a successful pick result.
        Intent fakeIntent = new Intent();
        fakeIntent.setData(pendingUri);
        final PhotoResult result = this.photoPicker.parseResult(LandscapeFileHelper.REQUEST_PICK, RESULT_OK, fakeIntent);
        if (result.isValid()) {
            this.photoData = new PhotoData(result.getLandscapeInfo(), result.getSourceUri());
            // Navigation is posted so it runs after initContent returns, and is skipped if the
            // activity is already finishing.
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    if (!SkyEraserActivity.this.isFinishing()) {
                        if (!SkyEraserActivity.skipPicker) {
                            if (result.isLandscape()) {
                                throw new Error("NOT implemented");
                            }
                            FragmentNavigator.openCrop(SkyEraserActivity.this.getSupportFragmentManager(), true, true, false);
                        } else {
                            FragmentNavigator.openEditor(SkyEraserActivity.this.getSupportFragmentManager(), true, true);
                        }
                    }
                }
            });
            return;
        }
        finish();
    }

    @Override
    public void onBackStackChanged() {
        // An empty back stack means the user left the first screen, so the activity closes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (this.photoResult != null) {
            handlePendingResult();
        }
    }

    private void handlePendingResult() {
        StringBuilder b = new StringBuilder();
        b.append("handlePendingResult: ");
        Intent intent = getIntent();
        if (intent != null) {
            b.append("");
            b.append("action=");
            b.append(intent.getAction());
            b.append(", ");
            b.append("url=");
            b.append(intent.getData());
        }
        b.append(", photoData ");
        if (this.photoData != null) {
            b.append(this.photoData.toString());
        }
        Logger.logTagged("SkyEraserActivity", b.toString());
        // photoData must be non-null here; a photo with a source URI always opens the rotate
        // step.
        if (this.photoData.hasSourceUri()) {
            FragmentNavigator.openRotate(getSupportFragmentManager(), true, true, false);
        } else if (getIntent().getAction() != null) {
            String action = getIntent().getAction();
            boolean skipped = false;
            if ("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES".equals(action)) {
                showPropertiesScreen();
                skipped = true;
            }
            if (!skipped) {
                // Gallery insertion happens only for photos without a source URI that are not
                // opened for properties.
                if (StorageHelper.isStorageAccessible(this) && this.shouldAddToGallery) {
                    StorageHelper.addToGallery(this, this.photoData.landscapeInfo.getLocalPath());
                }
                // Landscapes that want sky open the root screen, or the full editor when
                // "extra_select_action" is false (default true); others open the crop step.
                if (this.photoData.landscapeInfo.getManifest().wantSky()) {
                    if (getIntent().getBooleanExtra("extra_select_action", true)) {
                        FragmentNavigator.openRoot(getSupportFragmentManager(), true, true);
                    } else {
                        FragmentNavigator.openEditorFull(getSupportFragmentManager(), true, true, true);
                    }
                } else {
                    FragmentNavigator.openCrop(getSupportFragmentManager(), true, true, true, true);
                }
            }
        }
        // Clearing the result keeps a later onPostResume from opening the screens again.
        this.photoResult = null;
    }

    public ProgressView getProgressView() {
        return this.progressView;
    }

    private void showPropertiesScreen() {
        FragmentNavigator.openProperties(getSupportFragmentManager(), true, true);
    }
}
