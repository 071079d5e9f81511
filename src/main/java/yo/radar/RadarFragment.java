/*
 * Shows a weather radar screen: a Google map with a radar tile overlay run by
 * TileOverlayController, and a timeline bar of radar moments with weather icons under it.
 * createView reads settings from the launching intent, looks up views, routes touches to the
 * timeline and enters the first scene; onStart then asks for the map. setupMap creates the
 * controller and wires its events to scene switches, the time badge and the seek bar. When
 * overlays are ready with more than one moment, loadWeather fetches weather, prepareWeatherCells
 * spreads forecast points over evenly sized cells, and setupTimeline and showBottomSection reveal
 * the controls. Delayed and asynchronous callbacks check isDestroyed, which onDestroyView sets, so
 * they stop touching views after teardown.
 */
package yo.radar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import android.support.transition.Scene;

import java.util.ArrayList;
import java.util.List;

import rs.lib.App;
import rs.lib.ScreenInfo;
import rs.lib.util.CollectionUtils;
import rs.lib.util.CollectionUtils.IndexPredicate;
import rs.lib.util.CollectionUtils.IndexedAction;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;
import rs.lib.util.DisplayUtil;
import rs.lib.util.KeyValueFormatter;
import rs.lib.util.NavBarUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.build.PurchaseState;
import yo.host.ui.StoreNavigator;
import yo.lib.android.BaseYoFragment;
import yo.lib.android.util.ViewUtils;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.skyeraser.ui.navigation.ViewAnimator;
import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.radar.tile.RadarServerConfig;
import yo.radar.tile.RadarSource;
import yo.radar.tile.TileOverlayController;
import yo.radar.tile.TileOverlayListener;
import yo.radar.tile.TimeMoment;
import yo.radar.tile.coord.MapUrls;
import yo.radar.tile.view.MapTouchInterceptView;
import yo.radar.tile.view.RadarPlayButton;
import yo.radar.tile.view.RadarTimeControlBar;
import yo.radar.tile.view.SeekBarWithLabel;
import yo.radar.tile.view.TimeCell;
import yo.radar.tile.view.TimeLineSeekBar;
import yo.radar.tile.view.WeatherCell;
import yo.radar.tile.view.WeatherCellsBar;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;
import yo.widget.WidgetIconHelper;

public class RadarFragment extends BaseYoFragment {
	private static final String LOG_TAG = AppConfig.LOG_TAG + "::RadarFragment";
	/**
	 * Root the scenes are entered into. setScene replaces its content with the scene layout.
	 */
	private ViewGroup contentView;
	/**
	 * Touch catcher over the time controls. showBottomSection sizes it to the control wrapper when
	 * the bar appears.
	 */
	private View touchInterceptor;
	/**
	 * google map fragment
	 */
	private SupportMapFragment mapFragment;

	/**
	 * google map instance
	 */
	private GoogleMap map;

	/**
	 * True once setupMap has received a map and got past the intent check. onStart requests a map
	 * only while this is false, and onDestroyView resets it so a later start asks again.
	 */
	private boolean mapReady;

	/**
	 * Created in setupMap and disposed in onDestroyView, so it is null before the map is ready and
	 * after teardown. Callbacks that run in between read it without a null check.
	 */
	private TileOverlayController tileLoader;

	/**
	 * weather cells shown along the timeline
	 */
	private List<WeatherCell> weatherCells;
	/**
	 * bottom section containing radar control bar
	 */
	private View bottomSection;
	/**
	 * legend with rain and snow titles
	 */
	private View legendView;
	/**
	 * The inner SeekBar of the timeline. isInTouchZone measures the touch areas from its position
	 * and padding.
	 */
	private SeekBar seekBar;
	/**
	 * main control of radar timeline
	 */
	@Nullable
	private RadarTimeControlBar timeControlBar;
	/**
	 * badge displaying current tile moment time (local time)
	 */
	private TextView timeBadge;
	/**
	 * Button whose play and pause drive tileLoader. It starts as topButton; setupTimeline switches
	 * it to the control bar's own button when that button is shown.
	 */
	private RadarPlayButton playButton;
	/**
	 * Play button at the top of the screen. It is hidden in landscape and when the user can't
	 * control playback.
	 */
	private RadarPlayButton topButton;
	/**
	 * debug view showing memory stats
	 */
	private TextView memInfoView;
	/**
	 * debug view showing tile stats
	 */
	private TextView tileInfoView;
	/**
	 * Receives map touches and passes them to the listener that tileLoader supplies. onDestroyView
	 * detaches it.
	 */
	private MapTouchInterceptView mapTouchInterceptView;
	/**
	 * location whose weather is loaded for the weather cells
	 */
	private Location location;

	/**
	 * id of the location to load weather for
	 */
	private String locationId;

	/**
	 * task loading weather cell data
	 */
	private CompositeTask weatherLoadTask;

	/**
	 * weather cell data is prepared
	 */
	private boolean weatherLoaded;

	private WeatherIconPicker iconPicker = new WeatherIconPicker();

	private String baseUrl = null;

	private String networkId = null;

	private String contentProviderId = null;

	private int apiVersion = 1;
	/**
	 * Most cells the timeline may hold. computeCellMetrics splits the width by it on portrait
	 * phones and caps the cell count against it elsewhere.
	 */
	private final int cellCountLimit = 10;
	/**
	 * Id of the scene shown now. It starts at -1, which matches no scene, so the first setScene
	 * call always enters.
	 */
	private int sceneId = -1;
	private Handler handler = new Handler();
	private int baseProgress = 0;
	private int progressOffset = baseProgress;
	private int maxProgress = 9;
	/**
	 * Scene entered from createView. getSceneLayout maps 1 to the main map layout.
	 */
	private int initialScene = 1;
	private Button buyButton;
	private boolean userSeeking = false;
	private boolean isLandscape;
	private MapUrls.RadarRegion locationCategory = MapUrls.RadarRegion.UNITED_STATES;
	/**
	 * Set first thing in onDestroyView. The repeating debug updaters, tile updates, seek handlers
	 * and weather tasks check it before touching views.
	 */
	private boolean isDestroyed;

	public RadarFragment() {
		setRetainInstance(false);
	}

	@Override
	public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// All settings come from the activity's intent. Only the API version has a default, 1.
		this.apiVersion = getActivityIntent().getIntExtra("extra_api", 1);
		this.locationId = getActivityIntent().getStringExtra("extra_resolved_location_id");
		this.baseUrl = getActivityIntent().getStringExtra("extra_base_url");
		this.networkId = getActivityIntent().getStringExtra("extra_network_id");
		this.contentProviderId = getActivityIntent().getStringExtra("extra_content_provider_id");

		boolean debugEnabled = rs.lib.Logger.debugEnabled;
		// Server URLs are stored before setupMap builds the TileOverlayController, which is
		// created only after the map arrives.
		RadarServerConfig.getInstance().setUrls(this.baseUrl, this.networkId, this.contentProviderId);

		// With no region extra the United States code is used, so fromCode always receives a code
		// string.
		String locationCat;
		if (getActivityIntent().hasExtra("extra_loc_cat")) {
			locationCat = getActivityIntent().getStringExtra("extra_loc_cat");
		}
		else {
			locationCat = MapUrls.RadarRegion.UNITED_STATES.getCode();
		}
		this.locationCategory = MapUrls.RadarRegion.fromCode(locationCat);

		rs.lib.Logger.logCrashOnly(KeyValueFormatter.formatPairs(
				"radarApi=", Integer.toString(this.apiVersion),
				"locationCat=", locationCat,
				"locationId=", locationId));

		buyButton = (Button)findView(R.id.buy_button);
		// The upgrade button appears only when the purchase state is not unlocked; otherwise it
		// keeps its layout visibility.
		if (!Host.getInstance().getModel().getPurchaseState().isUnlocked()) {
			buyButton.setText(RsLocale.localize("Get Full Version"));
			buyButton.setVisibility(View.VISIBLE);
			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StoreNavigator.openUpgrade(getActivity(), 2);
				}
			});
		}

		this.mapFragment = ((SupportMapFragment)getFragmentManager().findFragmentById(R.id.map));
		this.contentView = ((ViewGroup)findView(R.id.content));
		this.mapTouchInterceptView = ((MapTouchInterceptView)findView(R.id.map_toch_intercept_view));

		Logger.enabled = true;
		Logger.logVerbose(LOG_TAG, "onCreate: base url: %s", this.baseUrl);

		// The debug panels exist only when debug logging is on. Each updater then reposts itself
		// every second until isDestroyed is set.
		if (rs.lib.Logger.debugEnabled) {
			findView(R.id.debug_info).setVisibility(View.VISIBLE);
			this.memInfoView = ((TextView)findView(R.id.tv_meminfo));
			updateMemoryInfo();
			this.tileInfoView = ((TextView)findView(R.id.tv_tile_info));
			updateTileInfo();
		}
		// setScene runs before the lookups below, so they can find views the scene layout adds to
		// contentView.
		setScene(this.initialScene);
		this.topButton = ((RadarPlayButton)findView(R.id.top_button));

		// These listeners start and stop tile playback from the top button. setupTimeline adds
		// another pair to whatever playButton refers to then.
		this.topButton.playAction.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				tileLoader.play();
			}
		});
		this.topButton.pauseAction.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				tileLoader.stop();
			}
		});

		this.playButton = this.topButton;

		this.legendView = findView(R.id.control_bar_legend);
		this.isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// In landscape the legend comes from a different view and the top button is hidden.
		// isLandscape is read again later by setupTimeline and the cell metrics.
		if (this.isLandscape) {
			this.legendView = findView(R.id.landscape_mode_legend);
			this.topButton.setVisibility(View.GONE);
		}
		((TextView)this.legendView.findViewById(R.id.left_legend_title)).setText(RsLocale.localize("Rain"));
		((TextView)this.legendView.findViewById(R.id.right_legend_title)).setText(RsLocale.localize("Snow"));

		this.timeControlBar = ((RadarTimeControlBar)findView(R.id.control_bar));
		this.bottomSection = findView(R.id.bottom_section);

		// The timeline nests three levels: TimeLineSeekBar, then SeekBarWithLabel, then the
		// platform SeekBar.
		this.seekBar = this.timeControlBar.getSeekBar().getSeekBar().getSeekBar();
		this.timeBadge = (TextView)findView(R.id.time_badge);
		// The rounded-rect drawable is copied and recoloured by tintBackground before it becomes
		// the badge background.
		tintBackground(this.timeBadge, ContextCompat.getDrawable(getActivity(), R.drawable.ic_round_rect), ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent));

		final TimeLineSeekBar timeLine = this.timeControlBar.getSeekBar();
		View view = findView(R.id.touch_interceptor);

		// Only a down event inside isInTouchZone starts a gesture. While one is tracked, every
		// event is consumed and moves the timeline; any other event returns false and goes to the
		// views beneath, such as the map.
		view.setOnTouchListener(new View.OnTouchListener() {
			private boolean tracking;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Action codes are the MotionEvent constants: 0 down, 1 up, 2 move. Other actions
				// during tracking are consumed without effect.
				if ((event.getAction() == 0) || (this.tracking)) {
					switch (event.getAction()) {
						case 0:
							if (!isInTouchZone(event)) {
								return false;
							}
							// tracking has to be set here so that later move and up events, which
							// don't start in the zone, are still routed to the timeline.
							this.tracking = true;
							timeLine.beginTracking();
							timeLine.seekToTouch(event);
							break;
						case 2:
							timeLine.seekToTouch(event);
							break;
						case 1:
							this.tracking = false;
							timeLine.endTracking();
							break;
					}
					return true;
				}
				return false;
			}
		});
		this.touchInterceptor = view;


		return null;
	}

	@Override
	public void onDestroyView() {
		Logger.logDebug(LOG_TAG, "onDestroyView");
		// isDestroyed is set before anything is released, so callbacks that fire during teardown
		// already see it.
		isDestroyed = true;
		Crashlytics.setBool("myIsDestroyed", true);
		// Cancelling the weather load and then dropping the tile controller stops their events
		// from reaching views that are about to go. The map is cleared and mapReady reset so that
		// a new view gets a fresh map setup.
		if (this.weatherLoadTask != null) {
			this.weatherLoadTask.cancel();
			this.weatherLoadTask = null;
		}
		if (this.tileLoader != null) {
			this.tileLoader.dispose();
			this.tileLoader = null;
		}
		this.mapTouchInterceptView.setMapTouchInterceptionListener(null);
		if (this.map != null) {
			this.map.clear();
		}
		this.map = null;
		this.mapReady = false;
		if (this.location != null) {
			this.location.dispose();
			this.location = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		boolean isPlayServices = checkPlayServices();
		// checkPlayServices returns true on both of its paths, so the map is requested whenever
		// none is ready yet. The callback runs setupMap once the map is available.
		if ((!this.mapReady) && (isPlayServices)) {
			this.mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					setupMap(googleMap);
				}
			});
		}
	}

	@Override
	public void onStop() {
		if (this.tileLoader != null) {
			this.tileLoader.stop();
		}
		// The check is on timeControlBar, but the call is on playButton, which createView has
		// already assigned.
		if (this.timeControlBar != null) {
			this.playButton.setActionState(0);
		}
		super.onStop();
	}

	private static void tintBackground(View target, Drawable drawable, int color) {
		// mutate() on a fresh copy from the constant state gives this view its own drawable, so
		// setting the colour doesn't tint other users of the same resource. Drawables that are not
		// a GradientDrawable leave the background as it was.
		Drawable wrapDrawable = drawable.getConstantState().newDrawable().mutate();

		if ((wrapDrawable instanceof GradientDrawable)) {
			GradientDrawable gradientDrawable = (GradientDrawable)wrapDrawable;
			gradientDrawable.setColor(color);
			target.setBackground(gradientDrawable);
		}
	}

	/**
	 * Accepts a touch in one of four areas around the seek bar: above the bar, between the bottom
	 * section's top and the bar's top; below the bar, within the bottom section's height; and the
	 * left and right strips of the seek bar section beside the axis. The first two use the
	 * view-relative getX horizontally, the strips use screen getRawX.
	 */
	private boolean isInTouchZone(MotionEvent event) {
		SeekBar seekBar = this.seekBar;
		SeekBarWithLabel seekBarWithLabel = this.timeControlBar.getSeekBar().getSeekBar();

		int[] paddingLoc = new int[2];
		this.bottomSection.getLocationOnScreen(paddingLoc);

		int[] location = new int[2];
		seekBar.getLocationOnScreen(location);

		// controlBarTop holds the seek bar's left edge on screen plus its left padding, and
		// seekBarTop its top edge plus top padding. Both are screen coordinates.
		float controlBarTop = location[0] + seekBar.getPaddingLeft();
		float seekBarTop = location[1] + seekBar.getPaddingTop();

		boolean topControlBarProgress = (event.getRawY() < seekBarTop) && (event.getRawY() > paddingLoc[1]);
		// When the top button is visible, the area above the bar starts at its right edge, so
		// touches on the button go to the button itself.
		float controlBarLeft = this.topButton.getVisibility() == 0 ? this.topButton.getRight() :  controlBarTop;

		boolean topControlBarX = (event.getX() > controlBarLeft) && (event.getX() < controlBarTop + seekBarWithLabel.getAxisWidth());
		boolean bottomControlBarTopBarY = (event.getRawY() > seekBarTop + seekBar.getHeight()) && (event.getRawY() < seekBarTop + this.bottomSection.getHeight());
		boolean bottomControlBarX = (event.getX() > controlBarTop) && (event.getX() < controlBarTop + seekBarWithLabel.getAxisWidth());

		int[] seekBarLocation = new int[2];
		ViewGroup seekBarSection = this.timeControlBar.getSeekBarSection();
		seekBarSection.getLocationOnScreen(seekBarLocation);

		// Example: seek bar left at x 100 plus 10 padding, with the section starting at x 20. A
		// raw x from 20 to 110 falls in the left strip, if y lies within the section.
		boolean inSeekBarX1 = (event.getRawX() <= controlBarTop) && (event.getRawX() >= seekBarLocation[0]);
		boolean inSeekBarX2 = (event.getRawX() >= controlBarTop + seekBarWithLabel.getAxisWidth()) && (event.getRawX() <= seekBarLocation[0] + seekBarSection.getWidth());
		boolean inSeekBarY = (event.getRawY() >= seekBarLocation[1]) && (event.getRawY() <= seekBarLocation[1] + seekBarSection.getHeight());

		return ((topControlBarProgress) && (topControlBarX)) || ((bottomControlBarTopBarY) && (bottomControlBarX)) || (inSeekBarX1 && inSeekBarY) || (inSeekBarX2 && inSeekBarY);
	}

	private void setScene(int id) {
		// Asking for the scene already shown does nothing. The loading-finished and
		// weather-finished handlers can both request scene 1 without entering it twice.
		if (id == this.sceneId) {
			return;
		}
		this.sceneId = id;
		int layout = getSceneLayout(id);
		// getSceneLayout returns 0 for ids it doesn't know, and that 0 is passed on as the layout.
		runSceneTransition(id, Scene.getSceneForLayout(this.contentView, layout, getActivity()));
	}

	private void runSceneTransition(final int id, Scene scene) {
		// The exit and enter actions are bound to this scene object. Scene.enter runs the enter
		// action after the layout is in place, so showSceneContent can find the scene's views.
		scene.setExitAction(new Runnable() {
			public void run() {
				onSceneExit(id);
			}
		});
		scene.setEnterAction(new Runnable() {
			public void run() {
				showSceneContent(id);
			}
		});
		scene.enter();
	}

	private void showSceneContent(int id) {
		// Scene 1 is the main map layout, 3 the loading layout with the progress bar, 4 the demo
		// layout.
		switch (id) {
			case 1:
				onMainSceneEnter();
				break;
			case 3:
				tintProgressBar();
				break;
			case 4:
				showDemoScene();
				break;
		}
	}

	private void showDemoScene() {
		throw new Error("NOT implemented");
	}

	private void tintProgressBar() {
		// The indeterminate and progress drawables are both tinted, so the bar takes the same
		// colour in either mode.
		ProgressBar progressBar = ((ProgressBar)findView(R.id.progress_bar));
		int color = ContextCompat.getColor(getActivity(), R.color.radar_progress_color);
		progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updateMemoryInfo() {
		StringBuilder meminfo = new StringBuilder();

		meminfo.append("Memmory stats.\n");

		meminfo.append("Total");
		meminfo.append(": ");
		// maxMemory and totalMemory are in bytes; dividing by 1048576 gives whole mebibytes,
		// rounded down.
		meminfo.append(Long.toString(Runtime.getRuntime().maxMemory() / 1048576L));
		meminfo.append("MB");
		meminfo.append("\n");

		meminfo.append("Consumed");
		meminfo.append(": ");
		meminfo.append(Long.toString(Runtime.getRuntime().totalMemory() / 1048576L));
		meminfo.append("MB");
		meminfo.append("\n");

		meminfo.append("Acme support team.");

		this.memInfoView.setText(meminfo.toString());
		// Reposting from the handler keeps the text updating every second. The isDestroyed check
		// ends the loop after the view is destroyed.
		this.handler.postDelayed(new Runnable() {
			public void run() {
				if (isDestroyed) {
					return;
				}
				updateMemoryInfo();
			}
		}, 1000L);
	}

	private void updateTileInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("Tiles stats.\n");

		sb.append("total count");
		sb.append(": ");
		// Before setupMap creates the tile controller, both counts show 0.
		sb.append(this.tileLoader == null ? 0 : this.tileLoader.getLoadedTileCount());
		sb.append("\n");

		sb.append("request count");
		sb.append(": ");
		sb.append(this.tileLoader == null ? 0 : this.tileLoader.getActiveRequestCount());

		this.tileInfoView.setText(sb.toString());
		this.handler.postDelayed(new Runnable() {
			public void run() {
				if (isDestroyed) {
					return;
				}
				updateTileInfo();
			}
		}, 1000L);
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}
		// When services are missing, the platform error dialog is shown. The cancel listener does
		// nothing, and the method still returns true.
		apiAvailability.showErrorDialogFragment(getActivity(), resultCode, 11,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						return;
					}
				});
		return true;
	}

	public void setupMap(GoogleMap map) {
		this.map = map;

		this.map.getUiSettings().setZoomControlsEnabled(false);

		// Without an intent, the map has only its zoom controls turned off. mapReady stays false,
		// so onStart will request the map again.
		if (getActivityIntent() == null) {
			return;
		}

		// Missing extras fall back to fixed coordinates. The camera jumps there at zoom 6 with no
		// animation, and a marker is placed at the same point.
		double latitude = getActivityIntent().getDoubleExtra("extra_lat", 40.705311);
		double longitude = getActivityIntent().getDoubleExtra("extra_long", -74.2581954);
		LatLng latLng = new LatLng(latitude, longitude);
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(latLng)
				.zoom(6.0F)
				.build();
		this.map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

		Logger.logDebug(LOG_TAG, "onMapReady: locationCat=%s", this.locationCategory);

		this.mapReady = true;
		BitmapDescriptor markerImage = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_blue);
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.alpha(0.9F);
		markerOptions.position(new LatLng(latLng.latitude, latLng.longitude));
		markerOptions.icon(markerImage);
		this.map.addMarker(markerOptions);
		// onChanged calls checkActivityReady, which has an empty body. Tile updates go to
		// onTileUpdated, which moves the seek bar during playback.
		TileOverlayListener listener = new TileOverlayListener() {
			@Override
			public void onChanged() {
				checkActivityReady();
			}

			@Override
			public void onTileUpdate(TimeMoment moment, int momentCount, int momentIndex) {
				RadarFragment.this.onTileUpdated(moment, momentCount, momentIndex);
			}
		};
		// The controller gets the region and API version read in createView, together with the
		// server URLs stored earlier in RadarServerConfig.
		this.tileLoader = new TileOverlayController(getActivity(), this.map, listener, this.locationCategory, this.apiVersion);
		// When playback stops, the badge fades out and the play button's state is reset.
		this.tileLoader.stoppedEvent.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				hideTimeBadge();
				if (timeControlBar != null) {
					playButton.setActionState(0);
				}
			}
		});
		this.tileLoader.playStartedEvent.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				// The badge opens on the moment the seek bar shows when playback starts.
				int progress = timeControlBar.getSeekBar().getSeekBar().getProgress();
				showTimeBadge(progress);
			}
		});
		this.mapTouchInterceptView.setMapTouchInterceptionListener(this.tileLoader.getTouchInterceptor());
		this.tileLoader.capabilitiesErrorEvent.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				setScene(1);
				Toast.makeText(getActivity(), RsLocale.localize("Error"), 1).show();
			}
		});
		// Despite its name, this event switches to scene 3, the loading layout, as its log line
		// says.
		this.tileLoader.tilesLoadedEvent.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				Logger.logVerbose(LOG_TAG, "onLoadingStarted");
				setScene(3);
			}
		});
		this.tileLoader.loadingFinishedEvent.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				Logger.logVerbose(LOG_TAG, "onLoadingFinished");
				// Leaving the loading scene waits for a running weather load too. The weather
				// finish handler switches the scene itself when it completes.
				if (weatherLoadTask != null) {
					return;
				}
				setScene(1);
			}
		});
		// Runs once. Weather is loaded only when there are at least two moments. buildTimeRanges
		// and setupTimeline divide by the moment count minus one, which would be zero for a single
		// moment.
		this.tileLoader.overlaysReadyEvent.addOnce(new EventListener() {
			@Override
			public void onEvent(Event event) {
				if (tileLoader.getTimeMoments().size() > 1) {
					loadWeather();
				}
			}
		});

		findView(R.id.reset_tiles).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tileLoader.reloadCurrentMoment();
			}
		});
		findView(R.id.show_debug_tiles).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tileLoader.toggleOverlayVisibility();
			}
		});
		findView(R.id.zoom_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tileLoader.zoomIn();
			}
		});
		findView(R.id.zoom_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tileLoader.zoomOut();
			}
		});

		// Every event listener is registered before the overlays are shown, so no event from the
		// first load is missed.
		this.tileLoader.showOverlays();
	}

	private void loadWeather() {
		Logger.logVerbose(LOG_TAG, "loadWeather: %s", this.locationId);

		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		// A fresh Location is created for each load and kept in the field, because setupTimeline
		// and showTimeBadge read its time zone later. onDestroyView disposes of it.
		this.location = new Location(locationManager, "radar");
		this.location.setId(this.locationId);

		CurrentWeather cw = this.location.weather.current;
		ForecastWeather fw = this.location.weather.forecast;
		// Current and forecast weather each get their own provider id. The two resulting requests
		// are loaded by separate tasks.
		cw.setProviderId("foreca-nowcasting");
		fw.setProviderId("foreca");

		this.weatherLoadTask = new CompositeTask();

		WeatherLoadTask cwTask = new WeatherLoadTask(cw.createRequest());
		// Both weather loads are added with the "parallel" mode. The cell preparation task is
		// added with "successive", after them. The moment list is captured now for use when it
		// runs.
		this.weatherLoadTask.add(cwTask, false, "parallel");

		WeatherLoadTask fwTask = new WeatherLoadTask(fw.createRequest());
		this.weatherLoadTask.add(fwTask, false, "parallel");

		final List<TimeMoment> moments = this.tileLoader.getTimeMoments();
		Task<Object> prepareWeatherTask = new Task<Object>() {
			@Override
			protected void doRun() {
				Logger.logVerbose("Task", "prepareWeatherCellsData: doRun");
				if (isDestroyed) {
					return;
				}
				prepareWeatherCells(moments);
			}
		};
		this.weatherLoadTask.add(prepareWeatherTask, false, "successive");

		this.weatherLoadTask.onFinishSignal.add(new EventListener() {
			public void onEvent(Event event) {
				// A cancelled task counts as a failure. The field is cleared first so the tile
				// loader's finish handler no longer waits on weather.
				boolean isSuccess = (!weatherLoadTask.isCancelled()) && (weatherLoadTask.isSuccess());
				weatherLoadTask = null;
				Logger.logDebug(LOG_TAG, "preparing data finished: success=%b", isSuccess);

				// On failure the loading scene is left for the main scene, unless the view is
				// already gone. The timeline and bottom bar stay hidden.
				if (!isSuccess) {
					if (!isDestroyed) {
						setScene(1);
					}
					return;
				}
				if (isDestroyed) {
					return;
				}
				weatherLoaded = true;
				setScene(1);

				// A second success check is made on the task carried by the event. Only if it
				// passes are the cells applied, the timeline set up and the bar shown.
				if (!((TaskEvent)event).getTask().isSuccess()) {
					Logger.logError(LOG_TAG, "error loading weather");
					return;
				}
				applyWeatherCells();
				setupTimeline();
				showBottomSection();
			}
		});

		this.weatherLoadTask.start();
	}

	private void showBottomSection() {
		// Landscape is recognised here by which legend view createView picked.
		boolean isLandscape = this.legendView.getId() == R.id.landscape_mode_legend;
		// In portrait the legend shows at once. In landscape it waits until the slide-up animation
		// ends.
		if (!isLandscape) {
			this.legendView.setVisibility(View.VISIBLE);
		}
		this.bottomSection.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.radar_botton_up_animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				View timeControls = findView(R.id.control_wrapper);
				// Sizing the touch catcher when the animation starts makes its height match the
				// control wrapper as it is then.
				ViewGroup.LayoutParams params = touchInterceptor.getLayoutParams();
				params.height = timeControls.getHeight();
				touchInterceptor.setLayoutParams(params);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (isLandscape) {
					legendView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		this.bottomSection.startAnimation(animation);
	}

	private void setupTimeline() {
		PurchaseState userProfile = Host.getInstance().getModel().getPurchaseState();
		// Playback controls are offered when debug logging is on or the purchase is unlocked.
		// Landscape uses the control bar's button and portrait the top button, so at most one is
		// visible.
		boolean userInput = rs.lib.Logger.debugEnabled || userProfile.isUnlocked();
		boolean isPlayVisible = this.isLandscape && userInput;
		this.timeControlBar.setPlayVisible(isPlayVisible);
		if (isPlayVisible) {
			this.playButton = this.timeControlBar.getPlayButton();
		}
		this.topButton.setVisibility(!this.isLandscape && userInput ? View.VISIBLE : View.GONE);



		TimeLineSeekBar seekBar = this.timeControlBar.getSeekBar();
		// These four Foreca layer types set rounding mode 0 on the timeline. Other layer types
		// keep whatever the seek bar already had.
		switch (this.tileLoader.getLayerType()) {
			case FORECA_AUSTRALIA_RADAR:
			case FORECA_NA_RADAR:
			case FORECA_JAPAN_RADAR:
			case FORECA_EU_RADAR:
				seekBar.setRoundingMode(0);
		}

		float timeZone = this.location.getInfo().getTimeZone();
		seekBar.setTimeZone(timeZone);
		List<TimeMoment> moments = this.tileLoader.getTimeMoments();
		if (moments.isEmpty()) {
			return;
		}
		final String liveLabelText = RsLocale.localize("LIVE");

		// currentIndex is the position of the first moment flagged isNow. The seek bar starts
		// there.
		int currentIndex = CollectionUtils.findIndex(moments, new IndexPredicate<TimeMoment>() {
			protected final boolean matches() {
				return getItem().isNow;
			}
		});
		seekBar.setMax(moments.size() - 1);
		final List<TimeMoment> finalMoments = moments;
		final List<TimeCell> values = new ArrayList<>();
		CollectionUtils.forEachIndexed(finalMoments, new IndexedAction<TimeMoment>() {
			public final void run() {
				// Labels show LIVE for the now moment, and for every other moment its start time
				// in the location's zone. Positions are spread evenly: with 5 moments, index 2
				// sits at 2/4 = 0.5.
				String m = this.item.isNow ? liveLabelText : TimeLineSeekBar.formatTime(TimeUtils.toLocal(this.item.getStartTime(), location.getInfo().getTimeZone()));
				float position = (float)this.index / (finalMoments.size() - 1);
				values.add(new TimeCell(m, this.item.isNow, this.item.getStartTime(), position));
			}
		});
		seekBar.setValues(values);
		seekBar.setProgress(currentIndex);

		// These listeners attach to whichever button playButton refers to after the landscape
		// choice above.
		this.playButton.playAction.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				tileLoader.play();
			}
		});
		this.playButton.pauseAction.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				tileLoader.stop();
			}
		});

		seekBar.setProgressChangeListener(new TimeLineSeekBar.ProgressChangeListener() {
			@Override
			public void onTrackingStart(SeekBar seekBar)
			{
				onSeekStart(seekBar);
			}

			@Override
			public void onValueChanged(SeekBar seekBar, int value, boolean fromUser)
			{
				onSeekProgress(seekBar, value, fromUser);
			}

			@Override
			public void onTrackingStop(SeekBar seekBar)
			{
				onSeekStop(seekBar);
			}
		});
	}

	private void prepareWeatherCells(List<TimeMoment> timeMoments) {
		// Cells split the 0..1 timeline into equal widths. With 10 cells each spans 0.1, and cell
		// i covers i*0.1 to i*0.1 + 0.1.
		int cellCount = cellCount();
		List<WeatherCell> cells = new ArrayList<>(cellCount);

		float cellSize = 1.0F / cellCount;

		// currentMoment is used without a null check in the loop below, so the moments must
		// include one flagged isNow.
		final TimeMoment currentMoment = CollectionUtils.findFirst(timeMoments, new IndexPredicate<TimeMoment>() {
			protected final boolean matches() {
				return this.item.isNow;
			}
		});
		LocationWeather weather = this.location.weather;
		CurrentWeather current = weather.current;
		List<WeatherPoint> forecast = weather.forecast.forecastPoints;
		final List<RadarFragment.TimeRange> timeRanges = buildTimeRanges(timeMoments);

		String s = KeyValueFormatter.formatPairs(
				"cellCount=", Integer.toString(cellCount),
				"iconWidth=", Float.toString(cellSize),
				"timeRanges=", Integer.toString(timeRanges.size()));
		Logger.logDebug(LOG_TAG, "prepareWeatherCellsData: %s", s);

		float cellStart;
		float cellEnd;
		for (int i = 0; i < cellCount; i++) {
			cellStart = cellSize * i;
			cellEnd = cellStart + cellSize;
			// Adding float steps can leave the last cell ending just off 1.0, for example at
			// 1.0000001. Clamping keeps it inside the last time range.
			if ((i == cellCount - 1) && (cellEnd != 1.0F)) {
				Logger.logDebug(LOG_TAG, "prepareWeatherCellsData: setting cellEnd to 1.0 instead of %f", cellEnd);
				cellEnd = 1.0F;
			}

			// A cell with no overlapping range, or an end that no range contains, stops
			// preparation. Test mode throws; otherwise the exception is logged to Crashlytics and
			// weatherCells keeps any earlier value.
			RadarFragment.RangeSequence range = findRangeSequence(cellStart, cellEnd, timeRanges);
			if (range == null) {
				s = KeyValueFormatter.formatPairs(
						"cellStart=", Float.toString(cellStart),
						"cellEnd=", Float.toString(cellEnd),
						"i=", Integer.toString(i),
						"timeRanges=", TextUtils.join(",", timeRanges));
				Logger.logDebug(LOG_TAG, "prepareWeatherCellsData: %s", s);
				if (rs.lib.Logger.testMode) {
					throw new IllegalStateException("range sequence null");
				}
				Crashlytics.logException(new IllegalStateException("range sequence null"));
				return;
			}
			// Cell edges become absolute times by interpolating inside the ranges that overlap the
			// cell.
			long start = range.timeAt(cellStart);
			long end = range.timeAt(cellEnd);
			if ((start == -1L) || (end == -1L)) {
				s = KeyValueFormatter.formatPairs(
						"cellStart=", Float.toString(cellStart),
						"cellEnd=", Float.toString(cellEnd),
						"i=", Integer.toString(i),
						"timeRanges=", TextUtils.join(",", timeRanges));
				Logger.logDebug(LOG_TAG, "prepareWeatherCellsData: %s", s);
				if (rs.lib.Logger.testMode) {
					throw new IllegalStateException("Range sequences does NOT contain value");
				}
				Crashlytics.logException(new IllegalStateException("Range sequences does NOT contain value"));
				return;
			}

			WeatherCell cell = new WeatherCell();
			// The cell that holds the now moment is highlighted. Its start is inclusive and its
			// end exclusive.
			boolean inCurrentRange = (currentMoment.getStartTime() >= start) && (currentMoment.getStartTime() < end);

			WeatherPoint strongest = null;
			List<WeatherPoint> pointList = filterPointsInRange(start, end, forecast);
			// Each cell takes its icon from the forecast point in its span with the highest
			// precipitation priority, if any point overlaps.
			strongest = findStrongestPoint(pointList);

			if (strongest != null) {
				cell.iconRes = getWeatherIcon(strongest.getWeather());
			}
			cell.highlighted = inCurrentRange;
			// In the now cell the current weather icon is used, unless the strongest forecast
			// point has a strictly higher precipitation priority than the current weather. A cell
			// with no forecast points uses the current icon.
			if (inCurrentRange) {
				MomentWeather currentMw = current.weather;
				boolean selectForecast;
				if (strongest == null) {
					selectForecast = true;
				}
				else {
					int forecastPriority = Cwf.getPrecipPriority(strongest.getWeather().sky.precipitation.mode);
					int nowcastPriority = Cwf.getPrecipPriority(currentMw.sky.precipitation.mode);
					if (forecastPriority > nowcastPriority) {
						selectForecast = false;
					}
					else {
						selectForecast = true;
					}
				}

				if (selectForecast) {
					cell.iconRes = getWeatherIcon(currentMw);
				}
			}
			cells.add(cell);
		}
		// The list is replaced only after every cell is built, so an early return leaves the
		// previous list in place.
		this.weatherCells = cells;
	}

	@Nullable
	private RangeSequence findRangeSequence(float cellStart, float cellEnd, List<RadarFragment.TimeRange> timeRanges) {
		RadarFragment.RangeSequence sequence = null;
		for (int i = 0; i < timeRanges.size(); i++) {
			RadarFragment.TimeRange range = timeRanges.get(i);
			if (range.overlaps(cellStart, cellEnd)) {
				if (sequence == null) {
					sequence = new RadarFragment.RangeSequence();
				}
				sequence.addRange(range);
			}
		}
		return sequence;
	}

	@NonNull
	private List<RadarFragment.TimeRange> buildTimeRanges(List<TimeMoment> moments) {
		List<RadarFragment.TimeRange> timeRanges = new ArrayList<>();
		// With 5 moments the step is 0.25, so there are 4 ranges: [0,0.25], [0.25,0.5], [0.5,0.75]
		// and [0.75,1]. Each pair of neighbouring moments forms one range.
		float offset = 1.0F / (moments.size() - 1);
		for (int i = 0; i <= moments.size() - 2; i++) {
			RadarFragment.TimeRange timeRange = new RadarFragment.TimeRange();
			timeRange.startTile = moments.get(i);
			timeRange.endTile = moments.get(i + 1);
			timeRange.start = (i * offset);
			timeRange.end = (timeRange.start + offset);
			timeRanges.add(timeRange);
		}
		return timeRanges;
	}

	/**
	 * Divides the available width by the stride and rounds. On a portrait phone the stride is a
	 * tenth of that same width, so the result is 10.
	 */
	private int cellCount() {
		RadarFragment.CellMetrics metrics = computeCellMetrics();
		float width = computeAvailableWidth(false);

		return Math.round(width / metrics.getCellStride());
	}

	private void applyWeatherCells() {
		RadarFragment.CellMetrics cellMetrics = computeCellMetrics();
		WeatherCellsBar weatheCellsBar = this.timeControlBar.getSeekBar().getWeatheCellsBar();
		// Width and padding are truncated to whole pixels for the cells bar.
		weatheCellsBar.setCellWidth((int)cellMetrics.cellWidth);
		weatheCellsBar.setCellHorizontalPadding((int)cellMetrics.cellPadding);
		weatheCellsBar.setWeatherCells(this.weatherCells);
	}

	/**
	 * On a portrait phone the width is split into cellCountLimit cells with no padding. Otherwise
	 * cells are 48dp wide and the padding is derived from the leftover space. Example at 96 px per
	 * cell: a width of 1000 gives round(10.4) = 10 cells and 1000 % 96 / 10 = 4 px padding.
	 */
	private RadarFragment.CellMetrics computeCellMetrics() {
		float width = computeAvailableWidth(false);
		int cellCount = this.cellCountLimit;
		float cellPadding = 0.0F;
		float cellWidth = width / cellCount;

		RadarFragment.CellMetrics metrics = new RadarFragment.CellMetrics(cellWidth, cellPadding);
		if ((ScreenInfo.isPhone) && (!this.isLandscape)) {
			return metrics;
		}
		cellWidth = ViewUtils.dpToPx(getActivity(), 48);
		int possibleCellCount = Math.round(width / cellWidth);
		cellPadding = width % cellWidth / possibleCellCount;
		if (possibleCellCount <= cellCountLimit) {
			return new RadarFragment.CellMetrics(cellWidth, cellPadding);
		}
		// Example: a width of 1500 gives 16 cells, which is over the limit. Padding at the limit
		// is (1500-960)/10 = 54, and 54/96 is above 0.3. So the padding becomes 19.2, the stride
		// 115.2, the count 13, and 2.4/13 is added to each padding.
		float paddingAtLimit = (width - cellWidth * cellCountLimit) / cellCountLimit;
		if (paddingAtLimit / cellWidth <= 0.3F) {
			return new RadarFragment.CellMetrics(cellWidth, paddingAtLimit);
		}
		cellPadding = cellWidth * 0.2F;
		float baseStride = cellWidth + cellPadding;
		possibleCellCount = Math.round(width / baseStride);
		float extra = width % baseStride / possibleCellCount;
		return new RadarFragment.CellMetrics(cellWidth, cellPadding + extra);
	}

	private float computeAvailableWidth(boolean addPadding) {
		App app = App.getInstance();
		Context context = app.getContext();
		int[] metrics = DisplayUtil.getScreenSize(context);
		float width = 0.0F;
		// With addPadding false the full screen width is used, minus the nav bar width when
		// landscape is rotated 180 degrees. With true, the shorter screen side is used.
		if (!addPadding) {
			width = metrics[0];
			if ((context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (NavBarUtils.getRotation(context) == Surface.ROTATION_180)) {
				width -= NavBarUtils.getNavBarWidth(context);
			}
		}
		else {
			width = Math.min(metrics[0], metrics[1]);
		}
		float playerButtonSpacing = getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
		float playButtomWidth = ViewUtils.dpToPx(context, 48.0F);
		float cellPadding = ViewUtils.dpToPx(context, 9.5F);
		float statusBarPadding = ViewUtils.dpToPx(context, 16.0F);
		// The cell and status bar paddings are subtracted here and again in the return. At 2 px
		// per dp that is 51 px twice, so a 1080 px portrait width becomes 978.
		width -= cellPadding + statusBarPadding;

		// In landscape the play button and its margin sit beside the timeline, so their width is
		// also taken off.
		if (this.isLandscape) {
			width -= playerButtonSpacing + playButtomWidth;
		}
		return width - (cellPadding + statusBarPadding);
	}

	@DrawableRes
	private int getWeatherIcon(MomentWeather weather) {
		int base = WidgetIconHelper.getIconResource("shape");
		int id = this.iconPicker.pickForDayTime(weather, false);
		// The icon id is an offset added to the base resource id. One resulting resource is then
		// swapped for another drawable.
		int iconRes = base + id;
		if (iconRes == R.drawable.weather_icons_color_large_15) {
			iconRes = R.drawable.weather_icons_large_15;
		}
		return iconRes;
	}

	@Nullable
	private static WeatherPoint findStrongestPoint(List<WeatherPoint> forecastPoints) {
		// Starts from the first point and replaces it only when a later point's precipitation
		// priority is strictly higher, so on a tie the earliest point wins. An empty list returns
		// null.
		WeatherPoint forcastPoint = forecastPoints.isEmpty() ? null : (WeatherPoint)forecastPoints.get(0);
		if (forecastPoints.size() == 0) {
			return forcastPoint;
		}
		for (int i = 0; i < forecastPoints.size(); i++) {
			WeatherPoint point = (WeatherPoint)forecastPoints.get(i);
			if (Cwf.getPrecipPriority(point.getWeather().sky.precipitation.mode) > Cwf.getPrecipPriority(forcastPoint.getWeather().sky.precipitation.mode)) {
				forcastPoint = point;
			}
		}
		return forcastPoint;
	}

	@NonNull
	private static List<WeatherPoint> filterPointsInRange(final long start, final long end, List<WeatherPoint> points) {
		return CollectionUtils.filter(points, new IndexPredicate<WeatherPoint>() {
			protected final boolean matches() {
				// Both bounds are inclusive. A point that ends exactly at start, or begins exactly
				// at end, still counts as inside.
				return (this.item.getEnd() >= start) && (this.item.getStart() <= end);
			}
		});
	}


	public void onTileUpdated(TimeMoment currentMoment, int momentCount, int momentIndex) {
		if (isDestroyed)
		{
			return;
		}
		// During playback each tile update moves the seek bar to the shown moment. The time
		// control bar is checked first because it is nullable.
		if (this.timeControlBar != null) {
			this.timeControlBar.getSeekBar().setProgress(momentIndex);
		}
	}

	public void onSeekStart(SeekBar seekBar) {
		Logger.logVerbose(LOG_TAG, "onStartTackingTouch");
	}

	public void onSeekProgress(SeekBar seekBar, int progress, boolean fromUser) {
		Logger.logVerbose(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
		if (isDestroyed) {
			return;
		}
		// When the user moves the seek bar, playback stops, the overlay jumps to the chosen moment
		// and the play button is reset. The tile controller is used here before the null check
		// below.
		if (fromUser) {
			this.userSeeking = false;
			this.tileLoader.stop();
			TimeMoment moment = this.tileLoader.getTimeMoments().get(progress);

			this.tileLoader.showOverlayForTimeMoment(moment);

			this.playButton.setActionState(0);
		}
		if (this.tileLoader == null) {
			return;
		}
		// The badge follows changes while the tile controller is playing, and follows user changes
		// while it is stopped. Other changes leave it alone.
		boolean dynamic = this.tileLoader.isPlaying();
		if (dynamic) {
			showTimeBadge(progress);
		}
		else if (fromUser) {
			showTimeBadge(progress);
		}
	}

	public void onSeekStop(SeekBar seekBar) {
		Logger.logVerbose(LOG_TAG, "onStopTrackingTouch");
		hideTimeBadge();
	}

	public void checkActivityReady() {

	}

	private void hideTimeBadge() {
		// The badge fades only when it is visible, so stopping twice doesn't restart the fade.
		if (this.timeBadge.getVisibility() == View.VISIBLE) {
			ViewAnimator.fadeOutAndHide(this.timeBadge);
		}
	}

	private void showTimeBadge(int progress) {
		String badgeCaption;
		TimeMoment moment = this.tileLoader.getTimeMoments().get(progress);
		float timezone = this.location.getInfo().getTimeZone();
		String localTime = TimeLineSeekBar.formatTime(TimeUtils.toLocal(moment.getStartTime(), timezone));
		// The NWS layer always shows a clock time. Other layers show LIVE for the moment flagged
		// isNow.
		badgeCaption = (this.tileLoader.getLayerType() == RadarSource.NWS_RADAR) || (!moment.isNow) ? localTime : RsLocale.localize("LIVE");

		this.timeBadge.setText(badgeCaption);
		this.timeBadge.setVisibility(View.VISIBLE);
	}

	private void onSceneExit(int id) {
		switch (id) {
			default:
		}
	}

	private int getSceneLayout(int id) {
		switch (id) {
			case 1:
				return R.layout.scene_map_main;
			case 3:
				return R.layout.scene_map_loading;
			case 4:
				return R.layout.scene_demo;
		}
		return 0;
	}
	private void onMainSceneEnter() {

	}

	/**
	 * A span of the 0..1 timeline between two neighbouring radar moments. startTile and endTile
	 * give the absolute times at its two ends.
	 */
	private static class TimeRange {
		public float start;
		public float end;
		public TimeMoment startTile;
		public TimeMoment endTile;



		/**
		 * Rounds to hundredths of the span. For the range [0.25,0.5] and a fraction of 0.3, t =
		 * round(0.05/0.25*100) = 20, giving the start time plus 20% of the duration. The product
		 * duration*t uses long arithmetic.
		 */
		public long interpolateTime(float fraction) {
			float a = 100.0F;
			int t = Math.round((fraction - this.start) / (this.end - this.start) * a);
			long duration = this.endTile.getStartTime() - this.startTile.getStartTime();
			long interpolatedTime = duration * t / 100L;
			return this.startTile.getStartTime() + interpolatedTime;
		}

		/**
		 * True when either given edge lies inside this range, ends included. A cell that starts
		 * and ends outside the range doesn't count.
		 */
		public boolean overlaps(float start, float end) {
			return (isInRange(start, this.start, this.end)) || (isInRange(end, this.start, this.end));
		}

		public String toString() {
			return String.format("[%s,%s,%s,%s]", Float.toString(this.start), Float.toString(this.end), this.startTile.getTimeString(), this.endTile.getTimeString());
		}


		public static final boolean isInRange(float value, float min, float max) {
			return (value >= min) && (value <= max);
		}
	}

	private static class RangeSequence {
		private List<RadarFragment.TimeRange> ranges = new ArrayList<>();

		public void addRange(RadarFragment.TimeRange range) {
			this.ranges.add(range);
		}

		/**
		 * Returns -1 when no collected range contains the position. prepareWeatherCells checks for
		 * that value.
		 */
		public long timeAt(float position) {
			RadarFragment.TimeRange range = findRange(position, this.ranges);
			if (range == null) {
				return -1L;
			}
			return range.interpolateTime(position);
		}

		@Nullable
		public static RadarFragment.TimeRange findRange(float offset, List<RadarFragment.TimeRange> ranges) {
			for (int i = 0; i < ranges.size(); i++) {
				RadarFragment.TimeRange range = ranges.get(i);
				if (RadarFragment.TimeRange.isInRange(offset, range.start, range.end)) {
					return range;
				}
			}
			return null;
		}
	}

	private class CellMetrics {
		private final float cellWidth;
		private final float cellPadding;

		public CellMetrics(float cellWidth, float cellPadding) {
			this.cellWidth = cellWidth;
			this.cellPadding = cellPadding;
		}

		/**
		 * Horizontal space one cell takes up, its width plus padding. cellCount divides the
		 * available width by this.
		 */
		public float getCellStride() {
			return this.cellWidth + this.cellPadding;
		}
	}



}
