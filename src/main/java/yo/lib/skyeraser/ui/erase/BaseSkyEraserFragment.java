/*
 * Base fragment for the sky eraser screens, handling their shared lifecycle, progress display,
 * photo data, saving, permissions and hints. When its view is created it either asks the host
 * activity for photo data or posts delivery of the data the host already holds; both paths end in
 * onPhotoDataLoaded, which hides progress. Progress uses the activity's shared progress view when
 * there is one, otherwise a modal dialog. Saving goes from a storage permission request to an
 * optional overwrite confirmation, then to the host's save and onLandscapeUpdated. Hints fade in
 * on a given container, and a delayed runnable hides one only if it is still the latest.
 */
package yo.lib.skyeraser.ui.erase;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.host.EraserHost;
import yo.lib.skyeraser.core.LandscapeFileHelper;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.skyeraser.util.SystemUiUtils;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.skyeraser.ui.view.TransientNotification;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

public abstract class BaseSkyEraserFragment extends Fragment implements FragmentManager.OnBackStackChangedListener, LandscapeFileHelper.LandscapeUpdateListener {

	public static boolean debugEnabled = false;
	/**
	 * Tag supplied by the subclass constructor; every log line here uses it, so messages show
	 * which screen produced them.
	 */
	protected final String logTag;
	private OnAcceptListener host;
	/**
	 * Time the latest hint was shown, or 0 after hideHint; HintTimeoutRunnable compares it with
	 * the time it captured.
	 */
	private long hintStartTime;
	/**
	 * Hint currently shown, or null; showHint hides it before showing another.
	 */
	private View hintView;
	/**
	 * Created in onCreate, so it is bound to that thread's Looper and posted runnables run on the
	 * UI thread.
	 */
	private Handler handler;
	/**
	 * True when the fragment is recreated from saved state, because onSaveInstanceState always
	 * writes the marker read in onCreate.
	 */
	private boolean restored;
	/**
	 * Both exit flags come from the fragment arguments and stay false when no arguments bundle was
	 * set.
	 */
	private boolean saveOnExit;
	private boolean finishOnExit;
	private boolean landscapeUpdated;
	/**
	 * Shared progress view taken from the activity in onAttach; when it is null, showProgress
	 * falls back to the dialog.
	 */
	private ProgressView progressView;
	/**
	 * Non-null only while a dialog is showing, which lets showProgressDialog avoid stacking a
	 * second one.
	 */
	private ProgressDialog progressDialog;
	private static final String LOG_TAG = BaseSkyEraserFragment.class.getCanonicalName();
	/**
	 * At most one request waits for a result; a new requestPermission replaces it, and the
	 * replaced callback is never called.
	 */
	private PendingPermissionRequest pendingPermissionRequest;

	/**
	 * Passed to the host with each photo data request, telling it whether the mask must be loaded
	 * too.
	 */
	public abstract boolean requiresMask();

	public BaseSkyEraserFragment (String logTag) {
		this.logTag = logTag;
	}

	/**
	 * Supplies the action bar text set by updateTitle.
	 */
	protected abstract String getTitle ();

    @Override
	public void onCreate (@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EraserLog.info(logTag, "onCreate: state=%s", savedInstanceState);

		handler = new Handler();

		Bundle arguments = getArguments();
		if (arguments != null) {
			saveOnExit = arguments.getBoolean("arg_save_on_exit", false);
			finishOnExit = arguments.getBoolean("arg_finish_on_exit", false);
		}

		// The marker is present only if onSaveInstanceState ran for an earlier instance of this
		// fragment.
		restored = savedInstanceState != null && savedInstanceState.getBoolean("extra_restored", false);
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		EraserLog.info(logTag, "onSaveInstanceState");

		super.onSaveInstanceState(outState);

		// Read back in onCreate to set restored after recreation.
		outState.putBoolean("extra_restored", true);
	}

	/**
	 * The activity must implement OnAcceptListener and be a SkyEraserActivity, or attaching
	 * fails with a ClassCastException.
	 */
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);

		try {
			// The activity is also registered for back stack changes, so visible fragments can
			// refresh the title.
			host = (OnAcceptListener)activity;
			getFragmentManager().addOnBackStackChangedListener(this);
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnAcceptListener");
		}

		// Casts to SkyEraserActivity as well, so an activity that is not one fails here.
		progressView = ((SkyEraserActivity)getActivity()).getProgressView();
	}

	protected OnAcceptListener getOnAcceptListener () {
		return host;
	}

	/**
	 * Does nothing for screens whose isSystemUiVisible returns false.
	 */
	public void updateSystemUi (boolean visible) {
		if (!isSystemUiVisible()) {
			return;
		}

		SystemUiUtils.applySystemUi(getActivity(), (ViewGroup)getActivity().getWindow().getDecorView(), visible, false);
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Adds the forward action shared by every eraser screen.
		inflater.inflate(R.menu.sky_eraser_forward, menu);
	}

	@Override
	public void onResume () {
		super.onResume();

		EraserLog.debug(logTag, "onResume");
	}

	@Override
	public void onStart () {
		super.onStart();

		EraserLog.info(logTag, "onStart");
	}

	@Override
	public void onStop () {
		EraserLog.info(logTag, "onStop");

		super.onStop();
	}

	@Override
	public void onDestroy () {
		EraserLog.info(logTag, "onDestroy");

		super.onDestroy();
	}

	@Override
	public void onDestroyView () {
		EraserLog.info(logTag, "onDestroyView");

		// Runs the recycle hook before super.onDestroyView; the base version only logs.
		recycle();

		super.onDestroyView();
	}

	protected void recycle () {
		EraserLog.info(logTag, "recycle");
	}

	protected void updateTitle () {
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		// Skips the update when detached or when the activity has no support action bar.
		if (activity == null || activity.getSupportActionBar() == null) {
			return;
		}

		activity.getSupportActionBar().setTitle(getTitle());
	}

	protected void showProgressDialog () {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// One dialog at a time; it is removed only through dismissProgressDialog.
		if (progressDialog != null) {
			return;
		}

		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(RsLocale.localize("Please wait..."));
		// Not cancelable, so the user cannot dismiss it while work runs.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	protected boolean isProgressViewVisible () {
		return progressView != null && progressView.getVisibility() == View.VISIBLE;
	}

	protected void showProgressView () {
		if (progressView == null) {
			return;
		}

		// The bar and text are reset on every show, so earlier progress state does not carry over.
		progressView.setVisibility(View.VISIBLE);
		((ProgressBar)progressView.findViewById(R.id.progress_bar)).setIndeterminate(true);
		((TextView)progressView.findViewById(R.id.progress_text)).setText(RsLocale.localize("Please wait..."));
	}

	protected void hideProgressView () {
		if (progressView == null) {
			return;
		}

		progressView.setVisibility(View.GONE);
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		boolean requiresPhotoData = requiresPhotoData();
		EraserLog.debug(logTag, "onViewCreated: requiresPhotoData=%b", requiresPhotoData);

		// Missing or unusable data goes through the host request, which shows progress first.
		if (requiresPhotoData) {
			loadPhotoData();
		}
		else {
			// Delivery is posted rather than called, so a subclass that calls super.onViewCreated
			// first finishes its own setup before onPhotoDataLoaded runs.
			handler.post(new Runnable() {
				@Override
				public void run () {
					deliverPhotoData();
				}
			});
		}

		// Applies the screen's system UI visibility as soon as the view exists.
		SystemUiUtils.applySystemUi(getActivity(), (ViewGroup)getActivity().getWindow().getDecorView(), isSystemUiVisible(), false);
	}

	private void deliverPhotoData () {
		PhotoData photoData = getPhotoData();
		// With no data, nothing is delivered and progress is left unchanged.
		if (photoData != null) {
			onPhotoDataLoaded(photoData);
		}
	}

	/**
	 * Shows progress, then asks the host for data; the callback routes the result to
	 * onPhotoDataLoaded, which hides progress. loadPhotoData passes request code 0.
	 */
	public void requestPhotoData (int requestCode) {
		EraserLog.debug(logTag, "requestPhotoData");

		showProgress();

		getDataHolder().requestPhotoData(requestCode, requiresMask(), new EraserHost.PhotoDataCallback() {
			@Override
			public void onRequestFinished (PhotoData result) {
				EraserLog.debug(logTag, "onRequestFinished");

				onPhotoDataLoaded(result);
			}
		});
	}

	protected void showProgress () {
		EraserLog.debug(logTag, "showProgress");

		// The shared view is preferred; the dialog is used only when the activity supplied none.
		if (progressView != null) {
			showProgressView();
		}
		else {
			showProgressDialog();
		}
	}

	protected void hideProgress () {
		EraserLog.debug(logTag, "hideProgress");

		if (progressView != null) {
			hideProgressView();
		}

		// Always called, because dismissProgressDialog does nothing when no dialog is showing.
		dismissProgressDialog();
	}

	public void onPhotoDataLoaded (PhotoData photoData) {
		EraserLog.debug(logTag, "onPhotoDataLoaded");

		hideProgress();
	}

	public final void loadPhotoData () {
		requestPhotoData(0);
	}

	protected boolean requiresPhotoData () {
		PhotoData photoData = getPhotoData();
		// Trace: null data gives true (short-circuit avoids dereferencing); recycled bitmaps give
		// true; live bitmaps with a preview give false; live bitmaps without a preview give true.
		return !(photoData != null && !photoData.areBitmapsRecycled()) || photoData.previewBitmap == null;
	}

	protected PhotoData getPhotoData () {
		Activity activity = getActivity();
		// Returns null when detached or when the activity is not an EraserHost.
		if (activity == null || !(activity instanceof EraserHost)) {
			return null;
		}

		return ((EraserHost)activity).getPhotoData();
	}

	protected void dismissProgressDialog () {
		if (progressDialog == null) {
			return;
		}

		// Cleared after cancelling, so the next showProgressDialog builds a new dialog.
		progressDialog.cancel();
		progressDialog = null;
	}

	/**
	 * Casts the current activity; a detached fragment gets null, and a non-EraserHost activity
	 * raises ClassCastException naming its class.
	 */
	public synchronized EraserHost getDataHolder () {
		Activity host = getActivity();
		try {
			return (EraserHost)host;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(host.getClass().getName() + " must implement SkyEraserDataHolder");
		}
	}

	@Override
	public void onBackStackChanged () {
		// Only the visible fragment sets the title, so fragments hidden in the back stack do not
		// overwrite it.
		if (isVisible()) {
			updateTitle();
		}
	}

	/**
	 * Called when the user leaves the screen by back or up; true consumes it. Here only a visible
	 * progress view does; a showing progress dialog does not.
	 */
	public boolean onBackPressed () {
		// Consuming back while the view shows keeps the user on the screen until the work
		// finishes.
		if (isProgressViewVisible()) {
			return true;
		}

		return false;
	}

	@Nullable
    public EraseListener getDialogHost () {
        // Returns null when the activity does not implement EraseListener.
        if (getActivity() instanceof EraseListener) return (EraseListener) getActivity();
        return null;
    }

    public BooleanSettings getBooleanSettings () {
		// Returns null when the activity does not implement BooleanSettings.
		if (getActivity() instanceof BooleanSettings) return (BooleanSettings) getActivity();
		return null;
    }

	public boolean isLandscapeUpdated () {
		return landscapeUpdated;
	}

	protected void setLandscapeUpdated (boolean value) {
		landscapeUpdated = value;
	}

	/**
	 * When overwrite is false and the landscape already exists, the user confirms first: Yes
	 * saves, Cancel does nothing. Otherwise it saves at once. Both save paths report completion to
	 * this fragment's onLandscapeUpdated.
	 */
	protected void trySaveLandscape (final boolean overwrite, boolean doNotExport) {
		final PhotoData photoData = getDataHolder().getPhotoData();
		if (!overwrite && getDataHolder().getFileHelper().landscapeExists(photoData, 1)) {
			Activity activity = getActivity();
			if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(RsLocale.localize("Landscape"));
                builder.setMessage(RsLocale.format("The landscape \"{0}\" already exists. Overwrite it?",
                        new String[]{photoData.landscapeInfo.getManifest().getName()}));
                builder.setPositiveButton(RsLocale.localize("Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        showProgress();

                        getDataHolder().saveLandscape(new LandscapeFileHelper.LandscapeUpdateListener() {
                            @Override
                            public void onLandscapeUpdated () {
                                BaseSkyEraserFragment.this.onLandscapeUpdated();
                            }
                        });
                    }
                });

                builder.setNegativeButton(RsLocale.localize("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                    }
                });

                builder.setCancelable(true);
				builder.show();
			}
			// Returns even when detached and no dialog was shown, so no save starts in that case.
			return;
		}

		showProgress();

		// Progress is shown first; onLandscapeUpdated later hides it through onSaveFinished.
		getDataHolder().saveLandscape(new LandscapeFileHelper.LandscapeUpdateListener() {
			@Override
			public void onLandscapeUpdated () {
				BaseSkyEraserFragment.this.onLandscapeUpdated();
			}
		});
	}

	protected void saveLandscape (boolean overwrite) {
		// Goes through the same existence check as trySaveLandscape.
		trySaveLandscape(overwrite, false);
	}

	protected void requestStoragePermissionAndSave (final boolean overwrite) {
		// Uses request code 11. A denial shows the rationale, whose Retry calls this method again,
		// so the user can loop until granting or cancelling.
		requestPermission(new BaseSkyEraserFragment.PermissionResultCallback() {
			@Override
			public void onResult (boolean granted) {
				if (!granted) {
					showStoragePermissionRationale(overwrite);
					return;
				}

				saveLandscape(overwrite);
			}
		}, Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
	}

	@Override
	public void onLandscapeUpdated () {
		// Stores the flag in the activity's settings, then sets the in-memory flag, then finishes
		// the save so progress is hidden.
		getBooleanSettings().setFlag("param_landscape_updated", true);
		setLandscapeUpdated(true);
		onSaveFinished();
	}

	public void showStoragePermissionRationale (final boolean overwrite) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        String title = RsLocale.localize(RsLocale.localize("New landscape"));
        builder.setMessage(RsLocale.localize("YoWindow requires a permission to store the landscape before using it."))
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(RsLocale.localize("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(RsLocale.localize("Retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (final DialogInterface dialog, int id) {
                        requestStoragePermissionAndSave(overwrite);
                    }
                });
        builder.create().show();
	}

	/**
	 * Overrides must call super, or the progress shown for the save stays up.
	 */
	@CallSuper
	protected void onSaveFinished () {
		hideProgress();
	}

	/**
	 * Uses the grey background; the hint hides itself after duration milliseconds.
	 */
	protected void showHint (ViewGroup root, String message, long duration) {
		showHint(root, message, false, duration);
	}

	/**
	 * Duration -1 schedules no timeout, so the hint stays until hideHint or the next hint.
	 */
	protected void showHint (ViewGroup root, String message) {
		showHint(root, message, false, -1);
	}

	protected void showHint (ViewGroup root, final String message, final boolean accent, long duration) {
		EraserLog.info(logTag, "showHint: message=%s", message);

		// The previous hint fades out before the new one takes over.
		if (hintView != null) {
			hideHint();
		}

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		final TransientNotification target;
		// An empty root gets a newly inflated notification; otherwise its first child is reused as
		// the notification.
		if (root.getChildCount() == 0) {
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			target = (TransientNotification) inflater.inflate(R.layout.view_transient_notification, root, false);
			root.addView(target);
		}
		else {
			target = (TransientNotification) root.getChildAt(0);
		}

		TextView text = ((TextView)target.findViewById(R.id.message));
		text.setText(message);
        hintView = target;

		final View view = hintView;
		// 500 ms linear fade-in; the background is chosen when it starts and the view is made
		// visible when it ends.
		Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
		anim.setDuration(500L);
		anim.setInterpolator(new LinearInterpolator());
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart (Animation animation) {
                if (accent) {
                    target.showAccentBackground();
                } else {
                    target.showGreyBackground();
                }
			}

			@Override
			public void onAnimationEnd (Animation animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat (Animation animation) {
			}
		});
		view.startAnimation(anim);

		// Example: hint A at t=1000 with 3000 ms, hint B at t=2000; at t=4000 A's runnable sees
		// 2000, not 1000, and leaves B showing.
		hintStartTime = System.currentTimeMillis();
		if (duration > 0) {
			handler.postDelayed(new HintTimeoutRunnable(hintStartTime), duration);
		}
	}

	protected void hideHint () {
		// Reset first so any pending timeout no longer matches, even when no hint is showing.
		hintStartTime = 0;
		if (hintView == null) {
			return;
		}

		EraserLog.info(logTag, "hideToast");

		// The animation works on a captured reference because hintView is cleared before the
		// fade-out ends.
		final View view = hintView;
		Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
		anim.setDuration(500L);
		anim.setInterpolator(new LinearInterpolator());
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart (Animation animation) {
			}

			@Override
			public void onAnimationEnd (Animation animation) {
				view.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat (Animation animation) {
			}
		});
		view.startAnimation(anim);
		hintView = null;
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// Results arriving with no pending request are ignored.
		if (pendingPermissionRequest == null) {
			return;
		}

		// Permission and request code must both match; otherwise the pending request is kept.
		if (CoreUtil.contains(permissions, pendingPermissionRequest.permission)) {
			if (pendingPermissionRequest.requestCode == requestCode) {
				// An interrupted request delivers empty result arrays
				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				// The callback runs before the request is cleared, so a new request made inside it
				// is cleared too.
				pendingPermissionRequest.callback.onResult(granted);
				pendingPermissionRequest = null;
			}
		}
	}

	protected SkyEraserActivity getEraserActivity () {
		return (SkyEraserActivity)getActivity();
	}

	@TargetApi(23)
	public void requestPermission (BaseSkyEraserFragment.PermissionResultCallback callback, String permission, int requestCode) {
		// Before API 23, permissions are granted at install, so the callback runs at once with
		// true.
		if (Build.VERSION.SDK_INT < 23) {
			callback.onResult(true);
			return;
		}

		// When the permission is already held, the result is given at once and nothing is stored
		// as pending.
		if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			callback.onResult(true);
			return;
		}

		pendingPermissionRequest = new BaseSkyEraserFragment.PendingPermissionRequest(requestCode, callback, permission);
		// The answer arrives later in onRequestPermissionsResult, which matches it against the
		// pending request.
		requestPermissions(new String[]{permission}, requestCode);
	}

	public Handler getHandler () {
		return handler;
	}

	public boolean isRestored () {
		return restored;
	}

	protected boolean isSaveOnExit () {
		return saveOnExit;
	}

	protected boolean isSystemUiVisible () {
		// The base screen shows system UI; subclasses can override this to hide it.
		return true;
	}

	protected boolean isFinishOnExit () {
		return finishOnExit;
	}

	public interface PermissionResultCallback {
		void onResult (boolean granted);
	}

	/**
	 * Holds what onRequestPermissionsResult needs to match a result and route it to the right
	 * callback.
	 */
	private class PendingPermissionRequest {
		private BaseSkyEraserFragment.PermissionResultCallback callback;
		private final String permission;
		private int requestCode;

		public PendingPermissionRequest (int requestCode, BaseSkyEraserFragment.PermissionResultCallback callback, String permission) {
			this.callback = callback;
			this.requestCode = requestCode;
			this.permission = permission;
		}
	}

	// Hides the hint only if no newer hint has been shown since it was scheduled
	private class HintTimeoutRunnable implements Runnable {
		/**
		 * Time of the hint this runnable was scheduled for.
		 */
		private long shownAt;

		private HintTimeoutRunnable (long shownAt) {
			this.shownAt = shownAt;
		}

		@Override
		public void run () {
			if (hintStartTime == shownAt && hintView != null) {
				hideHint();
			}
		}
	}
}
