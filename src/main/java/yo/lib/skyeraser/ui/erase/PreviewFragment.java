/*
 * Shows the edited photo over a live rendered sky in one of three modes, chosen by the
 * "preview_mode" argument: a time-of-day preview driven by swipes, horizon-level setting, and
 * pan-and-crop. initViews starts a composite task that holds a preload task and a bitmap task. The
 * preload task completes once the render surface exists and the location, moment model and stage
 * have been built; that step also adds the stage's texture loading to the group. The bitmap task
 * completes in onPreviewReady. When the whole group finishes, the stage is attached on the
 * surface's thread and the splash is hidden on the UI thread. Horizon edits from the photo view
 * are stored in the landscape manifest and pushed to the stage's own landscape. After a save,
 * onSaveFinished decides whether to return a result or step back through the dialog host.
 */
package yo.lib.skyeraser.ui.erase;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.App;
import rs.lib.bitmap.BitmapManager;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.time.TimeUtils;

import yo.lib.R2;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.skyeraser.loader.horizon.HorizonLoader;
import yo.lib.skyeraser.colorkill.ColorKillTransform;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.skyeraser.SkyEraserView;
import yo.lib.skyeraser.ui.navigation.ViewAnimator;
import yo.lib.skyeraser.ui.view.PreviewPhotoView;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;

/**
 * Serves as the loader callback for automatic horizon detection and as the photo view's listener
 * for horizon drags and resizes.
 */
public class PreviewFragment extends BaseSkyEraserFragment implements LoaderManager.LoaderCallbacks<Object>, PreviewPhotoView.HorizonLevelListener, PreviewPhotoView.ResizeListener {

    /**
     * Mode constants are read from the "preview_mode" argument in initViews; preview is the
     * default when the argument is absent.
     */
    private static final int MODE_PREVIEW = 1;
    private static final int MODE_HORIZON = 2;
    private static final int MODE_CROP = 3;

    /**
     * Set first in onDestroy and checked by the surface-created and task-finish callbacks, which
     * can arrive after teardown and must not touch disposed objects.
     */
    private boolean destroyed;
    /**
     * Set only when a back press starts a save, so that onSaveFinished goes back two steps instead
     * of returning the result.
     */
    private boolean pendingBack;
    private int previewMode = MODE_PREVIEW;
    private SkyEraserView previewSurface;
    private PreviewPhotoView photoView;
    private ViewGroup guideSection;
    private ViewGroup cropContainer;
    private Button actionButton;
    private PanAndCropController cropController;
    private Bitmap previewBitmap;
    private Location location;
    private MomentModel momentModel;
    private YoStage stage;
    private LocationManager locationManager;
    private CallbackTask preloadTask;
    private CompositeTask mainTaskGroup;
    private CallbackTask bitmapLoadTask;
    /**
     * Becomes true in initStage; hiding the progress and splash in onPreviewReady and
     * onLoadFinished waits on it so the splash stays up until the stage is attached.
     */
    private boolean surfaceReady = false;
    /**
     * Horizontal pixels that correspond to one hour of swipe, the width divided by 24; for
     * example, a 1200 px wide preview gives 50 px per hour.
     */
    private float hourWidth;
    private GestureDetector gestureDetector;
    /**
     * -1 means the user never swiped, which onDestroy reports as "no". The first swipe wraps from
     * -1, so a shift of +0.5 gives ((-0.5 % 24) + 24) % 24 = 23.5.
     */
    private float hourOfDay = -1;
    private View container;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * is used to move work that starts on the render thread back to that looper.
     */
    private Handler uiHandler = new Handler();
    /**
     * Scratch point reused by computeHorizonY for Matrix.mapPoints, so no array is allocated per
     * call.
     */
    private float[] tempPoint = new float[2];
    private boolean cropAccepted;
    /**
     * Menu chosen in onPhotoDataLoaded for horizon mode; while it is still 0, onCreateOptionsMenu
     * inflates nothing for that mode.
     */
    private int menuResId;
    /**
     * True while the HorizonLoader runs. During that time onPreloadFinished leaves the splash up
     * in horizon mode, and onLoadFinished hides it instead.
     */
    private boolean loadingHorizon;
    private View splashView;

    public PreviewFragment() {
        super("PreviewFragment");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews must run before the mode branches, because it is what reads previewMode from
        // the arguments.
        View v = inflater.inflate(R2.layout.preview_layout, container, false);
        initViews(v);
        // Horizon mode logs its analytics screen and uses the horizon-specific guide section for
        // hints and layout.
        if (previewMode == MODE_HORIZON) {
            if (getEraserActivity().discoveryMode) {
                App.getInstance().firebaseAnalytics.logEvent("dse_horizon_level", new Bundle());
            }
            Tracker tracker =  App.getInstance().getTracker();
            tracker.setScreenName("SeHorizonLevel");
            tracker.send(new HitBuilders.AppViewBuilder().build());
            guideSection = (ViewGroup)v.findViewById(R2.id.guide_section);
        }
        else if (previewMode == MODE_PREVIEW) {
            if (getEraserActivity().discoveryMode) {
                App.getInstance().firebaseAnalytics.logEvent("dse_preview", new Bundle());
            }
            Tracker tracker =  App.getInstance().getTracker();
            tracker.setScreenName("SePreview");
            tracker.send(new HitBuilders.AppViewBuilder().build());
            guideSection = (ViewGroup)v.findViewById(R2.id.preview_guide_section);
            
        }
        else if (previewMode == MODE_CROP) {
            if (getEraserActivity().discoveryMode) {
                App.getInstance().firebaseAnalytics.logEvent("dse_crop", new Bundle());
            }
            // In crop mode the tracker screen view is skipped in debug builds, while the
            // discovery-mode Firebase event is still logged.
            if (!debugEnabled) {
                Tracker tracker = App.getInstance().getTracker();
                tracker.setScreenName("SeCrop");
                tracker.send(new HitBuilders.AppViewBuilder().build());
            }
            // The crop frame is inflated into its own container and bound to a new controller.
            // actionButton is reassigned here to the crop frame's button, replacing the reference
            // that initViews had set.
            cropContainer = (ViewGroup)v.findViewById(R2.id.crop_view_container);
            inflater.inflate(R2.layout.cut_frame_fragment, cropContainer, true);
            cropController = new PanAndCropController(this);
            cropController.setRotateLeftEnabled(false);
            cropController.bindView(cropContainer);
            guideSection = (ViewGroup)v.findViewById(R2.id.preview_guide_section);
            actionButton = (Button)cropContainer.findViewById(R2.id.button);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("crop_fragment_result").setLabel("button").build());

                    if (getPhotoData() == null) return;

                    // A photo without a source Uri, or a landscape that does not want sky, needs
                    // no further steps, so the button saves and finishes; otherwise it moves on to
                    // the next editing step.
                    boolean isWeb = !getPhotoData().hasSourceUri() || !getPhotoData().landscapeInfo.getManifest().wantSky();

                    if (isWeb) {
                        acceptCrop();
                    }
                    else {
                        goForward();
                    }
                }
            });

        }

        // The progress stays visible until onPreloadFinished or the horizon loader hides it.
        showProgress();

        return v;
    }

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The controller is tied to the destroyed view hierarchy; onCreateView creates a new one
        // each time.
        if (cropController != null) cropController.release();
    }

    @Override
    public void onDestroy() {
        // Marked before anything is disposed, so that callbacks still queued on other threads
        // return early.
        destroyed = true;
        previewSurface.getThreadController().setDisposed(true);
        if (stage != null) {
            if (surfaceReady) {
                stage.onResize.remove(resizeListener);
            }
            stage.dispose();
            stage = null;
        }
        if (momentModel != null) {
            momentModel.dispose();
            momentModel = null;
        }
        if (location != null) {
            location.dispose();
            location = null;
        }
        if (previewSurface != null) {
            ((ViewGroup)previewSurface.getParent()).removeView(previewSurface);
            previewSurface.dispose();
            previewSurface = null;
        }

        // Reports whether the user ever swiped the preview, using the -1 sentinel of hourOfDay.
        App.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("preview_scrolled").setLabel(hourOfDay == -1 ? "no" : "yes").build());

        super.onDestroy();
    }

    @Override
    protected String getTitle() {
        String title = RsLocale.localize("Preview");
        if (previewMode == MODE_HORIZON) {
            title = RsLocale.localize("Horizon Level");
        }
        else if (previewMode == MODE_CROP) {
            title = RsLocale.localize("Pan and Crop");
        }
        return title;
    }

    @Override
    public boolean requiresMask() {
        // With no photo data yet the mask is assumed to be needed.
        if (getPhotoData() != null) {
            // The mask is needed only when the landscape wants sky.
            return getPhotoData().landscapeInfo.getManifest().wantSky();
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left by other fragments. Horizon mode inflates its menu only
        // after menuResId is chosen, crop mode asks the controller, and preview mode shows an
        // empty menu.
        menu.clear();
        if (previewMode == MODE_HORIZON && menuResId > 0) inflater.inflate(menuResId, menu);
        else if (previewMode == MODE_CROP) {
            int resId = cropController.getMenuResId();
            if (resId > 0) inflater.inflate(resId, menu);
        }
        else inflater.inflate(R2.menu.sky_eraser_empty_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forward returns before the analytics code, so only the accept item is tracked as a
        // "forward_button" result.
        if (item.getItemId() == R2.id.forward) {
            goForward();
            return true;
        }
        boolean handled = false;
        if (item.getItemId() == R2.id.accept) {
            acceptCrop();
            handled = true;
        }

        if (handled) {
            App.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("crop_fragment_result").setLabel("forward_button").build());
        }

        return handled;
    }

    /**
     * Orientation is stored before saving so the save includes the crop rotation. cropAccepted
     * makes onSaveFinished return the result rather than going back one step.
     */
    private void acceptCrop() {
        if (cropController != null) cropController.storeOrientation();
        requestStoragePermissionAndSave(true);
        cropAccepted = true;
    }

    private void initViews(View v) {
        Bundle args = getArguments();
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        previewMode = args.getInt("preview_mode", MODE_PREVIEW);
        splashView = v.findViewById(R2.id.splash);
        // Reset so that updateSkyHorizon only logs until initStage attaches the stage again.
        stageLoaded = false;

        EraserLog.debug("PreviewFragment", "init: mode=%d", previewMode);
        Context context = getContext().getApplicationContext();
        // The App and BitmapManager singletons are created on demand from the application context
        // when they do not exist yet.
        if (App.getInstance() == null) {
            App.init(context);
        }

        if (BitmapManager.getInstance() == null) {
            BitmapManager.init(context);
        }

        // Local group holding preloadTask and bitmapLoadTask; the surface-created listener later
        // adds the stage texture task, and loadFinishListener runs when all of them finish.
        CompositeTask taskGroup = new CompositeTask();
        locationManager = new LocationManager();
        previewSurface = new SkyEraserView(context);
        previewSurface.eventDispatcher.add(onSurfaceCreatedListener);
        ViewGroup content = (ViewGroup)v.findViewById(R2.id.main_content);
        // Crop mode insets the surface by 5 mm on the left, right and top. The bottom margin is
        // the button height plus two content margins, keeping the surface clear of the button.
        if (previewMode == MODE_CROP) {
            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5, v.getContext().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)content.getLayoutParams();
            lp.leftMargin = padding;
            lp.rightMargin = padding;
            lp.topMargin = padding;
            lp.bottomMargin = getResources().getDimensionPixelSize(R2.dimen.blue_button_heght) + 2 * getResources().getDimensionPixelSize(R2.dimen.base_content_margin);
            content.setLayoutParams(lp);
        }
        // The surface is only attached when the layout provides a main_content group.
        if (content != null) content.addView(previewSurface);

        preloadTask = new CallbackTask();
        taskGroup.add(preloadTask);

        container = v.findViewById(R2.id.container);

        photoView = (PreviewPhotoView)v.findViewById(R2.id.preview_view);


        bitmapLoadTask = new CallbackTask();
        bitmapLoadTask.setName("bitmapLoadTask");
        taskGroup.add(bitmapLoadTask);

        // Started at once and completed by bitmapLoadTask.done() in onPreviewReady, so the group
        // cannot finish before a preview has been delivered.
        bitmapLoadTask.start();
        
        // A bitmap handed over through setPreviewBitmap before the view existed is shown now,
        // which also completes bitmapLoadTask.
        if (previewMode == MODE_PREVIEW && previewBitmap != null) {
            onPreviewReady(previewBitmap);
        }

        // Preview mode sends touches on the container to the gesture detector for hour swiping,
        // and sets the card's bottom margin to 0 while keeping its other margins.
        if (previewMode == MODE_PREVIEW) {
            gestureDetector = new GestureDetector(context, gestureListener);
            container.setOnTouchListener(touchListener);
            ViewGroup card = (ViewGroup)v.findViewById(R2.id.card_view);
            ViewGroup.LayoutParams params = card.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)params;
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, 0);
                card.setLayoutParams(lp);
            }
        }

        mainTaskGroup = taskGroup;
        // The finish callback is set before start(), so completion is never missed.
        mainTaskGroup.onFinishCallback = loadFinishListener;
        mainTaskGroup.start();


        // This shared button is shown only in horizon mode. In crop mode, onCreateView replaces
        // the reference afterwards with the crop frame's own button.
        actionButton = (Button)v.findViewById(R2.id.button);
        actionButton.setVisibility(previewMode == MODE_HORIZON ? View.VISIBLE : View.GONE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getPhotoData() == null) return;

                boolean isWeb = !getPhotoData().hasSourceUri() || !getPhotoData().landscapeInfo.getManifest().wantSky();

                if (isWeb) {
                    acceptCrop();
                }
                else {
                    goForward();
                }
            }
        });
    }

    @Override
    public void onResize() {
        // Called by the photo view when its size changes. The horizon's screen position, the guide
        // placement and the drag limit all depend on the photo rectangle, so all three are
        // recomputed.
        updateSkyHorizon();
        updateGuidePosition();
        updateMaxHorizon();
    }

    /**
     * Passes 2 to the accept listener from horizon mode and 1 from crop mode, the latter after
     * storing the orientation; preview mode does nothing.
     */
    private void goForward() {
        if (previewMode == MODE_HORIZON) {
            getOnAcceptListener().onAccept(2);
        }
        else if (previewMode == MODE_CROP) {
            cropController.storeOrientation();
            getOnAcceptListener().onAccept(1);
        }
    }

    @Override
    public void recycle() {
        // Frees the preview bitmap and clears the photo view, then resets the crop and drops the
        // controller.
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (photoView != null) photoView.clearPhoto();
        if (cropController != null) {
            cropController.resetCrop();
            cropController = null;
        }
    }

    /**
     * Computes horizon position on preview photo
     * @return int y coordinate or -1 if horizon is not set
     */
    private int computeHorizonY() {
        // Stays -1 in crop mode, and in preview mode when there is no bitmap, which tells
        // applyHorizonToStage to skip.
        int result = -1;

        if (previewMode == MODE_PREVIEW && previewBitmap != null) {
            // in preview mode horizon is returned in bitmap coordinates
            // we need to convert it to photo view
            tempPoint[0] = 0;
            // The "horizonLevel" argument defaults to the bitmap height, the bottom edge. The
            // photo matrix maps it into view pixels: with scale 0.5 and y offset 100, a level of
            // 800 becomes 500.
            tempPoint[1] = getArguments().getInt("horizonLevel", previewBitmap.getHeight());
            photoView.getPhotoMatrix().mapPoints(tempPoint);
            result = (int)tempPoint[1];
        }
        else if (previewMode == MODE_HORIZON) {
            // The thumb position is already in view coordinates, so no mapping is needed.
            result = (int)photoView.getThumbVerticalPosition();
        }

        return result;
    }

    @Override
    public void onPhotoDataLoaded(PhotoData data) {
        EraserLog.debug("PreviewFragment", "onPhotoDataLoaded");
        // Horizon mode builds the masked preview, shows the hint, places the guide and its drag
        // limit, then picks Done/accept or Next/forward using the same test as the action button.
        if (previewMode == MODE_HORIZON && data != null) {
            this.onPreviewReady(createPreviewBitmap(data));
            showHint(guideSection, RsLocale.localize("Set horizon level"));
            updateGuidePosition();
            updateMaxHorizon();
            boolean isWeb = !getPhotoData().hasSourceUri() || !getPhotoData().landscapeInfo.getManifest().wantSky();
            if (isWeb) {
                actionButton.setText(RsLocale.getDoneText());
                menuResId = R2.menu.sky_eraser_accept;
            }
            else {
                actionButton.setText(RsLocale.localize("Next"));
                menuResId = R2.menu.sky_eraser_forward;
            }
        }
        else if (previewMode == MODE_PREVIEW && isRestored()) {
            // Preview mode rebuilds the preview only after a restore, and only when none exists
            // and both bitmaps are loaded.
            if (previewBitmap == null && data.previewBitmap != null && data.fullBitmap != null) {
                this.onPreviewReady(createPreviewBitmap(data));
            }
        }
        else if (previewMode == MODE_CROP && data != null) {
            // A preview is built when none exists and both bitmaps are present, or whenever the
            // landscape wants no sky and a preview bitmap exists, even without fullBitmap.
            boolean needPreview = previewBitmap == null && data.previewBitmap != null && data.fullBitmap != null;
            boolean wantSky = data.landscapeInfo.getManifest().wantSky();
            needPreview = needPreview | (!wantSky && data.previewBitmap != null);
            if (needPreview) {
                // The rendered sky is hidden when the landscape wants none. onPreviewReady(null)
                // keeps the current bitmap and only completes the bitmap task. Accept mode uses
                // the same condition as the action button's finish path.
                previewSurface.setVisibility(wantSky ? View.VISIBLE : View.INVISIBLE);
                hourWidth = cropContainer.getWidth() / 24f;
                this.onPreviewReady((Bitmap)null);
                boolean prevEnabled = !wantSky || !data.hasSourceUri();
                Bitmap preview = createPreviewBitmap(data);
                cropController.setPhoto(data, preview);
                cropController.setSkyColorBackground(true);
                cropController.setAcceptMode(prevEnabled);
            }
        }
        // Rebuilds the options menu, since menuResId or the crop controller's menu may have just
        // changed.
        getActivity().invalidateOptionsMenu();
    }

    private void updateGuidePosition() {
        RectF photoRect = photoView.getPhotoRect();

        // position guide section
        guideSection.measure(0, 0);
        float guideHeight = guideSection.getMeasuredHeight();
        if (guideHeight < photoRect.top) {
            int margin = getResources().getDimensionPixelSize(R2.dimen.base_content_margin);
            ViewCompat.setTranslationY(guideSection, photoRect.top - guideHeight - 2 * margin);
        }
        else {
            ViewCompat.setTranslationY(guideSection, 0);
        }
    }

    private void updateMaxHorizon() {
        // setting max horizon
        int height = guideSection.getMeasuredHeight();
        int margin = getResources().getDimensionPixelSize(R2.dimen.base_content_margin);
        photoView.setMaxHorizonThreshold((int)(margin + height + ViewCompat.getTranslationY(guideSection)));
    }


    private Bitmap createPreviewBitmap(PhotoData data) {
        EraserLog.debug("PreviewFragment", "createPreviewBitmap");
        // Odd multiples of 90 degrees swap width and height. For example, 90 and 270 give (1 or 3)
        // % 2 = 1, so an 800x600 preview becomes 600x800, while 180 gives 0 and keeps 800x600.
        int rot = data.landscapeInfo.getManifest().getRotation();
        int w = data.previewBitmap.getWidth();
        int h = data.previewBitmap.getHeight();
        int rotationSteps = (rot / 90) % 2;
        if (rotationSteps != 0) {
            // dimensions differ
            int t = w;
            w = h;
            h = t;
        }
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Starts fully transparent, so the areas that are not drawn stay clear.
        b.eraseColor(0);
        Canvas c = new Canvas(b);
        Matrix m = new Matrix();
        // The same matrix is applied to both draws, which keeps fullBitmap aligned with the
        // rotated preview.
        ColorKillTransform.rotate(m, rot, data.previewBitmap.getWidth(), data.previewBitmap.getHeight());
        c.concat(m);
        c.drawBitmap(data.previewBitmap, 0, 0, null);
        if (data.fullBitmap == null) return b; // sky data is not loaded yet
        Paint p = new Paint();
        // DST_OUT removes the already-drawn photo pixels wherever fullBitmap has alpha, leaving
        // those areas transparent in the result.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        c.drawBitmap(data.fullBitmap, 0, 0, p);
        return b;
    }

    @Override
    protected boolean requiresPhotoData() {
        // Preview mode needs photo data only after a restore; otherwise it works from the bitmap
        // passed to setPreviewBitmap.
        if (previewMode == MODE_HORIZON || previewMode == MODE_CROP) {
            return super.requiresPhotoData();
        }
        return isRestored();
    }

    @Override
    public void onHorizonLevelChanged(float level) {
        saveHorizonLevel();
        updateSkyHorizon();
    }

    private void updateSkyHorizon() {
        if (stageLoaded) applyHorizonToStage();
        else EraserLog.debug("PreviewFragment", "updateSkyHorizon: stage NOT loaded yet");

    }

    private void saveHorizonLevel() {
        if (getPhotoData() != null) {
            PhotoData data = getPhotoData();
            // The photo view works in preview pixels, so multiplying by sampleSize gives
            // full-image pixels; for example, 250.6 × 4 gives 1002.4, truncated to 1002.
            data.landscapeInfo.getManifest().setHorizonLevel((int)(photoView.getHorizonLevel() * data.sampleSize));
        }
    }

    @Override
    public void onStop() {
        // The horizon level is saved again on stop, so a drag in progress is kept even without a
        // save.
        if (previewMode == MODE_HORIZON && getPhotoData() != null) {
            saveHorizonLevel();
            EraserLog.debug("PreviewFragment", "onStop: level=%d", getPhotoData().landscapeInfo.getManifest().getHorizonLevel());
        }
        super.onStop();
    }

    //region Horizon loading
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Started with id 10 from onPreviewReady when the manifest has no horizon level yet; the
        // loader receives the current photo data to fill in.
        showProgressView();
        HorizonLoader loader = new HorizonLoader(getActivity());
        loader.setPhotoData(getDataHolder().getPhotoData());
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        EraserLog.log("PreviewFragment", "onLoadFinished: ");
        PhotoData holder = getPhotoData();
        // Reads the detected level back from the manifest, scaled down to preview pixels.
        // Destroying the loader afterwards stops it from delivering again.
        photoView.setHorizonLevel(((float)holder.landscapeInfo.getManifest().getHorizonLevel()) / holder.sampleSize);
        this.updateSkyHorizon();
        getLoaderManager().destroyLoader(loader.getId());
        loadingHorizon = false;
        // The splash is hidden only once the stage is attached; otherwise onPreloadFinished hides
        // it, now that loadingHorizon is false.
        if (surfaceReady) {
            this.hideProgress();
            ViewAnimator.fadeOutAndHide(splashView);
        }

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }
    //endregion

    public void onPreviewReady(Bitmap previewBitmap) {
        EraserLog.debug("PreviewFragment", "onPreviewReady");
        // The old bitmap is recycled only after the new one is installed in the photo view, and
        // only when it is a different object. A null argument keeps the current bitmap.
        Bitmap oldBitmap = null;
        if (this.previewBitmap != null && this.previewBitmap != previewBitmap) {
            oldBitmap = this.previewBitmap;
        }
        if (previewBitmap != null) {
            this.previewBitmap = previewBitmap;
            photoView.setPhoto(previewBitmap);
        }
        if (this.previewBitmap != null) {
            hourWidth = this.previewBitmap.getWidth() / 24f;
        }
        // Completes the bitmap part of the main task group; hourWidth is refreshed first from
        // whichever bitmap is current.
        bitmapLoadTask.done();
        if (oldBitmap != null) {
            oldBitmap.recycle();
        }

        if (previewMode == MODE_HORIZON) {
            photoView.setHorizonLevelListener(this);
            PhotoData holder = getPhotoData();
            // The manifest stores full-image pixels, so the level is divided by sampleSize; for
            // example, 1002 / 4 = 250.5.
            float level = ((float)holder.landscapeInfo.getManifest().getHorizonLevel()) / holder.sampleSize;
            photoView.setHorizonLevel(level);
            photoView.setResizeListener(this);
            // When no level has been set, the detection loader runs, and loadingHorizon keeps the
            // splash up until it finishes.
            if (!getPhotoData().landscapeInfo.getManifest().isHorizonLevelSet()) {
                loadingHorizon = true;
                getLoaderManager().restartLoader(10, null, this);
            }
            if (surfaceReady) {
                this.hideProgress();
                ViewAnimator.fadeOutAndHide(splashView);
            }
        }
    }

    private void onPreloadFinished() {
        EraserLog.debug("PreviewFragment", "glOnPreloadFinish");
        initStage();
        // Runs on the surface thread. Preview and crop modes always finish up, while horizon mode
        // waits for a bitmap and no running loader. The view work is posted to the UI handler.
        if (previewMode == MODE_PREVIEW || previewMode == MODE_CROP || (previewBitmap != null && !loadingHorizon)) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    // In preview mode a missing bitmap leaves nothing to show, so the result goes
                    // straight back to the dialog host.
                    if (previewBitmap == null && previewMode != MODE_CROP) {
                        EraseListener host = getDialogHost();
                        if (host == null) return;
                        host.returnResult();
                    }
                    else {
                        ViewAnimator.fadeOutAndHide(splashView);
                    }
                }
            });
        }
    }

    private void initStage() {
        // Runs on the surface thread after every task is done, using the stage built in the
        // surface-created listener. It attaches the stage to the renderer's 2D stage and sizes it.
        // stageLoaded is set last, so earlier horizon updates are only logged.
        surfaceReady = true;
        Stage stage2d = previewSurface.renderer.stage;
        stage.init();
        stage.selectStubLandscape();
        applyHorizonToStage();
        stage2d.addChild(stage);
        updateStageBounds();
        stage2d.onResize.add(resizeListener);
        stageLoaded = true;
        if (previewMode == MODE_PREVIEW) {
            showSwipeHint();
        }

    }

    /**
     * Guards applyHorizonToStage against running before initStage.
     */
    private boolean stageLoaded;

    private void showSwipeHint() {
        // initStage runs off the UI thread, so the hint is posted to the UI handler.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                showHint(guideSection, RsLocale.localize("Swipe the screen to see weather changes over time"));
            }
        });
    }

    private EventListener resizeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            updateStageBounds();
        }
    };

    private void updateStageBounds() {
        Stage stage2d = previewSurface.renderer.stage;
        // A width of 0 means the surface has not been sized yet; the resize listener sets the
        // bounds later.
        if (stage2d.getWidth() != 0) {
            stage.setBounds(0, 0, stage2d.getWidth(), stage2d.getHeight());
        }
    }

    private void applyHorizonToStage() {
        // Callers may be on the UI thread, so the update is posted to the stage's own thread
        // unless the caller is already on it.
        int horizonY = computeHorizonY();
        if (horizonY == -1) {
            return;
        }
        final Landscape landscape = stage.getLandscape();
        if (Thread.currentThread() != stage.getThreadController().getThread()) {
            stage.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    applyHorizon(landscape, horizonY);
                }
            });
        }
        else {
            applyHorizon(landscape, horizonY);
        }
    }

    private void applyHorizon(Landscape landscape, int horizonY) {
        // The manifest change is dispatched before apply() so listeners see the new level when the
        // landscape is rebuilt.
        landscape.info.getManifest().setHorizonLevel(horizonY);
        landscape.info.dispatchChange();
        landscape.apply();
    }

    private BaseTask.FinishListener loadFinishListener = new BaseTask.FinishListener() {
        @Override
        public void onFinish(TaskEvent e) {
            // Runs when every task in the group is done. The work is posted to the surface thread,
            // where the stage lives.
            if (destroyed) return;
            previewSurface.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    onPreloadFinished();
                    updateSkyHorizon();
                }
            });
        }

    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector go on to report the scroll events.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            hideHint();
            // distanceX is the previous x minus the current x, so dragging right advances time;
            // for example, -25 px at 50 px per hour gives +0.5 h. Java's % keeps the sign, hence
            // the +24: ((0.2 - 0.5) % 24 + 24) % 24 = 23.7.
            float hourShift = -distanceX / hourWidth;
            hourOfDay = ((hourOfDay + hourShift) % 24 + 24) % 24;
            // The moment and stage models change on the stage thread. The resulting ambient light
            // color is then applied to the photo on the UI thread, and only while the fragment is
            // attached to an activity.
            stage.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    MomentModel m = stage.getStageModel().momentModel;
                    stage.getStageModel().moment.setLocalRealHour(hourOfDay);
                    m.apply();
                    stage.getStageModel().apply();
                    final int ambientColor = stage.getStageModel().light.getAmbientLightColor();
                    final Activity a = getActivity();
                    if (a != null) {
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With an add value of 0, the filter multiplies each RGB channel
                                // of the photo by the ambient color, tinting it to match the sky.
                                LightingColorFilter lightingColorFilter = new LightingColorFilter(ambientColor, 0);
                                photoView.setColorFilter(lightingColorFilter);
                            }
                        });
                    }
                }
            });
            return true;

        }
    };

    private EventListener onSurfaceCreatedListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Builds the location, moment model and stage once the GL surface exists. The texture
            // load task is added to the main group before preloadTask.done(), so the group cannot
            // finish before the textures load.
            EraserLog.debug("PreviewFragment", "onEvent: onSurfaceCreated");
            if (destroyed) return;
            location = new Location(locationManager, "skyEraserPreview");
            location.setId("2640729");
            momentModel = new MomentModel(location, "Main moment model");
            if (previewMode == MODE_HORIZON) {
                long riseTime = momentModel.day.getSunRiseSetTime().getSunrise();
                // Horizon mode sets the moment to the start of the current local day plus the
                // sunrise value.
                long time = TimeUtils.trimToDay(TimeUtils.localNow(momentModel.moment.getTimeZone())) + riseTime;
                momentModel.moment.setLocalTime(time);
                momentModel.moment.apply();
            }
            stage = new YoStage(momentModel, previewSurface.renderer, null);
            CompositeTask stageTask = stage.getTextureController().requestLoadTask();
            mainTaskGroup.add(new ThreadSwitchTask(stageTask, "PreviewFragment.onSurfaceCreated(), threadSwitch"));
            preloadTask.done();
        }
    };

    /**
     * Only stores the reference; initViews shows it in preview mode when the view is created.
     */
    public void setPreviewBitmap(Bitmap preview) {
        previewBitmap = preview;
    }

    @Override
    public boolean onBackPressed() {
        // In crop mode, a changed orientation with save-on-exit set starts a save and consumes the
        // back press; otherwise back proceeds normally.
        if (super.onBackPressed()) return true;
        if (previewMode == MODE_CROP) {
            App.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("crop_fragment_result").setLabel("back").build());
            if (isSaveOnExit()) {
                cropController.storeOrientation();
                if (isLandscapeUpdated()) {
                    requestStoragePermissionAndSave(true);
                    return true;
                }
            }
            return false;
        }
        if (getPhotoData() == null) return false;
        // A photo without a source Uri whose horizon was touched is saved before leaving;
        // pendingBack makes onSaveFinished step back two screens.
        if (!getPhotoData().hasSourceUri() && photoView.hasTouchedHorizon() && isSaveOnExit()) {
            pendingBack = true;
            requestStoragePermissionAndSave(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean isLandscapeUpdated() {
        if (previewMode == MODE_CROP) {
            return cropController.hasUnsavedOrientation();
        }
        return super.isLandscapeUpdated();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The crop controller handles configuration changes itself, because it keeps its own view
        // state.
        if (previewMode == MODE_CROP) {
            cropController.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onSaveFinished() {
        // Crop mode returns the result when finishing on exit or after an accept, and otherwise
        // goes back one step. The other modes go back two steps after a save started by back, and
        // otherwise return the result.
        if (previewMode == MODE_CROP) {
            if (isFinishOnExit() || cropAccepted) {
                getDialogHost().returnResult();
            }
            else {
                getDialogHost().goBack(1);
            }
        }
        else {
            if (pendingBack) {
                getDialogHost().goBack(2);
            }
            else {
                getDialogHost().returnResult();
            }
        }
        super.onSaveFinished();
    }
}
