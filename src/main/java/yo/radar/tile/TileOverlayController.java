/*
 * Drives a radar tile overlay on a Google map: it builds one hidden TileOverlay per time moment,
 * feeds them from a TileRepository, and animates playback by showing one overlay at a time.
 * Moments come from the layer's capabilities for animated layers, or from a fixed evenly spaced
 * series otherwise. Tile results from the repository are posted back to the handler's thread,
 * where each overlay wrapper's set of pending tiles and its loaded flag are updated. Playback
 * preloads moments one after another and switches the visible overlay every 350 ms. showOverlays
 * must run before playback, and dispose ends all work.
 */
package yo.radar.tile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.App;
import rs.lib.util.CollectionUtils;
import rs.lib.event.Signal;
import rs.lib.util.CoreUtil;
import rs.lib.util.KeyValueFormatter;

import yo.app.R;
import yo.radar.foreca.model.ForecaCapabilities;
import yo.radar.foreca.model.ForecaImage;
import yo.radar.tile.coord.MapUrls;
import yo.radar.tile.coord.TileCoord;
import yo.radar.tile.coord.TileMath;
import yo.radar.tile.coord.TileRange;
import yo.radar.tile.debug.CoordinateTileProvider;
import yo.radar.tile.repository.TileCacheImpl;
import yo.radar.tile.repository.TileData;
import yo.radar.tile.repository.TileDownloaderImpl;
import yo.radar.tile.repository.TileRepository;
import yo.radar.tile.repository.TileUpdateListener;
import yo.radar.tile.repository.ZoomTileGenerator;
import yo.radar.tile.request.RequestManager;
import yo.radar.tile.request.TileLoader;
import yo.radar.tile.request.TileLoaderFactory;
import yo.radar.tile.view.TouchTileProvider;
import yo.radar.util.AppConfig;
import yo.radar.util.CheckerboardDrawable;
import yo.radar.util.Logger;

/** Controls the management of tile overlay data: loads data, shows tiles, etc. */
public class TileOverlayController implements GoogleMap.OnCameraChangeListener {
	/**
	 * One hour in milliseconds; the step spanned by the fallback moments for the UNITED_STATES and
	 * OTHER regions.
	 */
	public static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);
	private static final String TAG = AppConfig.LOG_TAG + "::TileOverlayController";

	/** Triggered when the overlays for the time moments are ready */
	public Signal overlaysReadyEvent = new Signal();
	/**
	 * Dispatched when tile loading starts; loadingInProgress keeps onTileRequestReady from
	 * dispatching it again until loading finishes.
	 */
	public Signal tilesLoadedEvent = new Signal();
	public Signal loadingFinishedEvent = new Signal();
	public Signal capabilitiesErrorEvent = new Signal();
	/** Triggered when user start playing */
    public Signal playStartedEvent = new Signal();
    
    /** Triggered when user press stop */
    public Signal stoppedEvent = new Signal();
    
    /**
     * Debug-only coordinate overlay, created by ensureBlankOverlay only when rs.lib debug logging
     * is on.
     */
    private CoordinateTileProvider blankProvider;
	private TileOverlay blankOverlay;
	/**
	 * Loading-tile image, rendered once by getIconBytes and reused by every RadarTileProvider.
	 */
	private byte[] iconBytes;
	private Handler handler;
	/**
	 * Moments in ascending start time; addOverlay re-sorts after each insert, and playback indices
	 * refer to this order.
	 */
	private List<TimeMoment> timeMoments;
	/**
	 * Overlay wrappers keyed by momentKey, that is by TimeMoment.toString().
	 */
	private Map<String, TileOverlayWrapper> overlayWrappers;
	/** Stores the last loaded tiles */
	private Map<String, TileData> loadedTiles = new HashMap<>();
	/**
	 * True while requestTimeMomentTiles is still issuing requests; isLoadingTiles combines it with
	 * the downloader's pending state.
	 */
	private boolean requestingTiles;
	/** Latest meaningful time with data */
	private TimeMoment latestMoment;
	/**
	 * Set by dispose; tile callbacks check it so that no work runs after teardown.
	 */
	private boolean disposed;
	private final TileRepository tileLoader;
	private final TileCacheImpl tileCache;
	/** Is playback started */
	private boolean playing;
	/** Regional configuration for the radar */
	private final MapUrls.RadarRegion regionType;
	/** Source id variant - used for NWS varieties */
	private final int variant;
	/** Current zoom level for tile loads */
	private int zoom;
	/**
	 * Maps a touch to the tile key under it for the current moment; the touched key is then handed
	 * to reloadTile.
	 */
	private final TileTouchInterceptor touchInterceptor;
	private GoogleMap map;
	/**
	 * Held weakly so the controller does not keep the activity alive; renderIconBytes returns an
	 * empty array once it is gone.
	 */
	private WeakReference<Activity> activityRef;
	/** Listener to many of the radar events */
	private TileOverlayListener listener;
	/** Currently showing point in time */
	private TimeMoment currentMoment;
	/**
	 * Single reusable runnable, so stop can cancel any scheduled switch with one removeCallbacks
	 * call.
	 */
	private final MomentSwitchTask switchTask;
	/** Tells if loading is in progress, i.e. tilesLoadedEvent was dispatched */
	private boolean loadingInProgress;
	/**
	 * Kept so isLoadingTiles can query pending downloads and dispose can shut the downloader down.
	 */
	private final TileDownloaderImpl tileDownloader;

	/**
	 * The activity and map must be set before zoom is read and the icon bytes are rendered, so the
	 * setters run first.
	 */
	public TileOverlayController(Activity activity, GoogleMap map, TileOverlayListener listener, MapUrls.RadarRegion regionType, int variant) {
		AppConfig.init(activity.getApplicationContext());
		setListener(listener);
		setActivity(activity);
		setMap(map);
		this.regionType = regionType;
		this.variant = variant;
		// Resets the shared static request counter that getActiveRequestCount reports.
		TileLoader.counter.set(0);
		timeMoments = new ArrayList<>();
		overlayWrappers = new ConcurrentHashMap<>();
		// The initial load zoom is the camera zoom converted by TileMath.floatToInt; later changes
		// come from onCameraChange and zoomIn/zoomOut.
		zoom = TileMath.floatToInt(this.map.getCameraPosition().zoom);
		tileLoader = new TileRepository();
		tileLoader.setLoadingTileBytes(getIconBytes());
		tileLoader.setErrorTileBytes(getPlaceholderBytes());
		
		tileCache = TileCacheImpl.getInstance();
		// Cancels any pending clear of the shared cache so tiles from an earlier controller can be
		// reused.
		tileCache.cancelClear();
		tileLoader.setCache(tileCache);
        
		TileDownloaderImpl downloader = new TileDownloaderImpl();
		RequestManager requestManager = new RequestManager();
		requestManager.setPaused(false);
		downloader.setQueue(requestManager);
		TileLoaderFactory loaderFactory = new TileLoaderFactory();
		loaderFactory.setHandler(new Handler());
		loaderFactory.setRequestManager(requestManager);
		downloader.setSource(getLayerType());
        downloader.setFactory(loaderFactory);
        this.tileDownloader = downloader;
        tileLoader.setDownloader(downloader);
        
        tileLoader.setGenerator(new ZoomTileGenerator());
		// Repository callbacks may arrive on another thread; each one is posted through the
		// handler so onTileDataLoaded and onTileRequestReady run on the handler's thread, where
		// they assert the main thread.
		tileLoader.setListener(new TileUpdateListener() {
			
			@Override
			public void onTileReady(final TileData data) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						onTileDataLoaded(data);
					}
				});
			}
			
			@Override
			public void onTileMissing(final TileKey params) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						onTileRequestReady(params);
					}
				});
			}
		});
		
		// Created in the constructor, so the handler is bound to the constructing (UI) thread's
		// looper. The listeners above read this field only when they fire.
		handler = new Handler();
		// Rotation is switched off on the map, which keeps the camera heading fixed.
		this.map.getUiSettings().setRotateGesturesEnabled(false);
		touchInterceptor = new TileTouchInterceptor(this.map,
				new TileTouchInterceptor.TileResolver() {

					@Override
					public StatefulTileKey resolveTile(LatLng latLng,
							TimeMoment moment, VisibleRegion visibleRegion) {
						// Turns the touched point into a tile at the current load zoom; a null
						// result means no tile there and no reload.
						TileCoord tile = TileMath.findTile(latLng, visibleRegion, zoom);
                        if (tile == null) return null;
						TileKey key = new TileKey(tile, moment, getLayerType());
						TileData tileData = tileLoader.getCached(key);
						StatefulTileKey result = null;
						// A key is returned only for tiles the repository already holds in cache,
						// paired with that tile's state.
						if (tileData != null)
							result = new StatefulTileKey(key, tileData.state);
						return result;
					}

				});
		touchInterceptor.setTouchListener(new TileTouchInterceptor.TileTouchListener() {

			@Override
			public void onTileTouched(StatefulTileKey key) {
				reloadTile(key);
			}
		});
		// Cached tiles are kept for one refresh interval. The init time also seeds the first
		// moment, so the list is never empty before showOverlays.
		tileCache.setKeepTime(TileConstants.REFRESH_INTERVAL_MS);
		tileCache.setInitTime(System.currentTimeMillis());
		TimeMoment moment = new TimeMoment(tileCache.getInitTime());
		timeMoments.add(moment);
		setCurrentMoment(moment);
		latestMoment = moment;
		switchTask = new MomentSwitchTask();
		Logger.logVerbose(TAG, "init: %s", getLayerType());
		// Sets the region on MapUrls, which it holds statically, for this controller's region.
		MapUrls.setRegion(regionType);
	}
	
	/**
	 * One playback step: hides the current overlay, shows the next loaded moment, reports the
	 * index and reschedules itself. It does nothing once playing is false.
	 */
	private class MomentSwitchTask implements Runnable {
		@Override
		public void run() {
			if (!playing) {
				Logger.logVerbose(TAG, "scheduleTimeMomentSwitch: run: playback stopped");
				return;
			}
			int currentIndex = timeMoments.indexOf(currentMoment);
			// When no other moment is loaded, findNextAvailableIndex returns the current index, so
			// the same overlay is shown again.
			int indexToShow = findNextAvailableIndex();
			Logger.logVerbose(TAG, "scheduleTimeMomentSwitch: switching: currentIndex=%d, indexToShow=%d",
					currentIndex, indexToShow);
			hideOverlay(currentMoment);
			setCurrentMoment(timeMoments.get(indexToShow));
			showOverlay(currentMoment);
			if (listener != null)
				listener.onTileUpdate(currentMoment, timeMoments.size(), indexToShow);
			scheduleNextSwitch();
		}
	};
	
	/**
	 * A tile the repository lacks: the first such tile starts a loading phase, and the key is then
	 * recorded as pending on its moment's wrapper.
	 */
	private void onTileRequestReady(TileKey params) {
		CoreUtil.assertMainThread();
		if (!loadingInProgress) {
			tilesLoadedEvent.dispatch(null);
			loadingInProgress = true;
		}
		TileOverlayWrapper wrapper = overlayWrappers.get(momentKey(params.getMoment()));
		if (wrapper == null) return;
		wrapper.addTile(params);
	}

	private boolean isLoadingTiles() {
		// Loading counts as active while the downloader has queued work, or while
		// requestTimeMomentTiles has not yet issued its last request.
		return tileDownloader.hasPending() || requestingTiles;
	}

	private void setCurrentMoment(TimeMoment moment) {
		// Every change of moment goes through here so the touch interceptor always resolves
		// touches against the visible moment.
		CoreUtil.assertNotNull(moment, "Current moment can't be null");
		currentMoment = moment;
		touchInterceptor.setMoment(moment);
	}
	
	public TouchTileProvider getTouchInterceptor() {
		return touchInterceptor;
	}
	
	private byte[] getIconBytes() {
		// Rendered once and cached; placeholder bytes are rendered anew on each call.
		if (iconBytes != null) return iconBytes;
		iconBytes = renderIconBytes(true);
		return iconBytes;
	}

	private byte[] getPlaceholderBytes() {
		return renderIconBytes(false);
	}

	/**
	 * Draws a checkerboard at AppConfig.TILE_SIZE and, if asked, a tinted refresh icon inset by
	 * iconPadding on each side. It then encodes the bitmap as PNG.
	 */
	private byte[] renderIconBytes(boolean withAtWorkIcon) {
		Activity activity = activityRef.get();
		if (activity == null) return new byte[0];
		CheckerboardDrawable blankDrawable = new CheckerboardDrawable(32);
		Bitmap bitmapICon = Bitmap.createBitmap(AppConfig.TILE_SIZE, AppConfig.TILE_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapICon);
		blankDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		blankDrawable.draw(canvas);
		if (withAtWorkIcon) {
			Drawable atWorkIcon = VectorDrawableCompat.create(
					activity.getResources(), R.drawable.ic_autorenew_v,
					activity.getTheme());
			// The tint is applied before the null check, so the check only guards the drawing.
			DrawableCompat.setTint(atWorkIcon, 0x70FFFFFF);
			if (atWorkIcon != null) {
				atWorkIcon.setBounds(AppConfig.iconPadding, AppConfig.iconPadding,
						canvas.getWidth() - AppConfig.iconPadding, canvas.getHeight()
								- AppConfig.iconPadding);
				atWorkIcon.draw(canvas);
			}
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality argument of 70 here.
		bitmapICon.compress(Bitmap.CompressFormat.PNG, 70, stream);
		return stream.toByteArray();
	}
	
	public void setListener(TileOverlayListener listener) {
		this.listener = listener;
	}
	
	public void setMap(GoogleMap map) {
		this.map = map;
	}
	
	public void setActivity(Activity activity) {
		activityRef = new WeakReference<>(activity);
	}
	
	/**
	 * Creates a provider and a map overlay for one moment, inserts the moment into timeMoments and
	 * re-sorts it. The wrapper's initial loaded flag comes from whether every visible tile is
	 * already ready.
	 */
	private void addOverlay(TimeMoment moment, boolean visible) {
		Logger.logVerbose(TAG, "addOverlay: time=%s, visible=%b, myZoom=%d",
				moment.getTimeString(), visible, zoom);
		TileOverlayOptions options = new TileOverlayOptions();
		RadarTileProvider tileProvider = new RadarTileProvider(tileLoader,
				moment, getLayerType());
		tileProvider.setImageBytes(iconBytes);
		if (rs.lib.Logger.debugEnabled)
			tileProvider.setHandler(handler);
		timeMoments.add(moment);
		Collections.sort(timeMoments, new Comparator<TimeMoment>() {

			@Override
			public int compare(TimeMoment lhs, TimeMoment rhs) {
				// Compares through the sign of the difference rather than casting the long
				// difference to int, which could overflow.
				long diff = lhs.getStartTime() - rhs.getStartTime();
				if (diff < 0)
					return -1;
				if (diff > 0)
					return 1;
				return 0;
			}
		});
		options.tileProvider(tileProvider);
		// Precipitation layers draw at 40% transparency; other layers are opaque.
		options.transparency(getLayerType().isPrecipitation() ? 0.4f : 0);
		options.visible(visible);
		TileOverlay overlay = map.addTileOverlay(options);
		TileOverlayWrapper wrapper = new TileOverlayWrapper(overlay);
		// Despite its name, the tilesEmpty flag works as the moment's "loaded" flag:
		// isMomentLoaded returns it, and findNextLoadedMoment looks for moments where it is false.
		wrapper.setTilesEmpty(areAllTilesAvailable(moment));
		overlayWrappers.put(momentKey(moment), wrapper);
	}

	/** If a new moment has been chosen - hides previously showing overlay and shows the current one */
	public void showOverlayForTimeMoment(TimeMoment moment) {
		Logger.logVerbose(TAG, "showOverlayForTimeMoment: moment=%s, currentMoment=%s",
				moment, currentMoment);
		// Relies on TimeMoment.equals; picking the moment already shown leaves the overlays
		// untouched.
		if (moment.equals(currentMoment))
			return;
		hideOverlay(currentMoment);
		setCurrentMoment(moment);
		showOverlay(moment);
	}
	
	private void showOverlay(TimeMoment moment) {
		Logger.logVerbose(TAG, "showOverlay: moment=%s", moment);
		TileOverlayWrapper wrapper = overlayWrappers.get(momentKey(moment));
		if (wrapper == null) {
			Logger.logVerbose(TAG, "showOverlay: overlay NOT found!!!");
			return;
		}
		// Loaded state is only raised here; markAllOverlaysUnloaded is what lowers it.
		if (!wrapper.isTilesEmpty() && areAllTilesAvailable(moment))
			wrapper.setTilesEmpty(true);
		wrapper.show();
	}

	/**
	 * True only when the map has a visible region and the repository reports every visible tile of
	 * the moment as ready. With a region but no visible tiles, the loop is skipped and the result
	 * is true.
	 */
	private boolean areAllTilesAvailable(TimeMoment moment) {
		if (getVisibleRegion() == null)
			return false;
		List<TileCoord> tiles = getVisibleTiles();
		boolean result = false;
		for (int i = 0; i < tiles.size(); i++) {
			TileKey key = new TileKey(tiles.get(i), moment, getLayerType());
			if (!tileLoader.isReady(key))
				return result;
		}
		return true;
	}

	/** Reads the capabilities for the current time and creates tile overlay providers
	 * to feed the data with map tiles.  */
	@UiThread
	public void showOverlays() {
		// Chooses one of three paths: load capabilities first, reuse cached capabilities, or build
		// fallback moments for layers that are not animated.
		Logger.logVerbose(TAG, "showOverlays");
		CoreUtil.assertMainThread();
		if (getLayerType().isAnimated() && tileLoader.getCapabilities() == null) {
			// Marks the start of loading before the capabilities request; loadingFinishedEvent
			// closes it when the response arrives.
			tilesLoadedEvent.dispatch(null);
			tileLoader.loadCapabilities(new TileRepository.CapabilitiesListener() {

				@Override
				public void onCapabilities(ForecaCapabilities caps) {
					loadingFinishedEvent.dispatch(null);
					// The placeholder moment from the constructor is dropped, so only moments
					// picked from the capabilities remain.
					timeMoments.clear();
					if (!applyLatestTime(caps)) {
						capabilitiesErrorEvent.dispatch(null);
						return;
					}
					boolean ok = applyZoomAndOverlays(caps);
					Logger.logVerbose(TAG, "onCapabilitiesLoaded: ok=%b", ok);
					if (ok)
						overlaysReadyEvent.dispatch(null);
				}
			});
		} else if (getLayerType().isAnimated()) {
			ForecaCapabilities caps = tileLoader.getCapabilities();
			timeMoments.clear();
			if (!applyLatestTime(caps)) {
				capabilitiesErrorEvent.dispatch(null);
				return;
			}
			boolean ok = applyZoomAndOverlays(caps);
			if (ok)
				overlaysReadyEvent.dispatch(null);
		} else {
			createFallbackMoments();
		}
	}
	
	/**
	 * Checks that the capabilities hold image data and a current time for this layer. It then
	 * makes the moment at the current position the latest and current moment, flagged as now. On
	 * any failure it returns false without touching the moments.
	 */
	private boolean applyLatestTime(ForecaCapabilities caps) {
		if (caps == null) {
			Logger.logError(TAG, "onCapabilitiesLoaded: caps null");
			capabilitiesErrorEvent.dispatch(null);
			return false;
		}
		RadarSource layerType = getLayerType();
		ForecaImage imageData = caps.getImageById(layerType.getType());
		if (imageData == null) {
			Logger.logError(TAG, "onCapabilitiesLoaded: no image data for layer %d", layerType.getType());
			capabilitiesErrorEvent.dispatch(null);
			return false;
		}
		if (imageData.times.getCurrent() == null) {
			Logger.logError(TAG, "onCapabilitiesLoaded: current time null");
			capabilitiesErrorEvent.dispatch(null);
			return false;
		}
		int latestPosition = imageData.times.current;
		Date latestDate = imageData.times.getTimeAt(latestPosition);
		CoreUtil.assertNotNull(latestDate, "date null for " + imageData.times.available.get(latestPosition));
		if (latestDate == null) {
			Logger.logError(TAG, "onCapabilitiesLoaded: imageData date null for current time position");
			return false;
		}
		// A current position beyond the last available time is rejected.
		if (latestPosition > imageData.times.available.size() - 1) {
			Logger.logError(TAG, "onCapabilitiesLoaded: imageData date null for future positions");
			return false;
		}
		TimeMoment moment = new TimeMoment(latestDate.getTime());
		moment.isNow = true;
		latestMoment = moment;
		setCurrentMoment(latestMoment);
		return true;
	}
	
	/**
	 * Applies the layer's zoom extent to the map and adds one hidden overlay per picked moment. It
	 * then shows the current moment and starts listening to camera changes. It returns true only
	 * if at least one moment was picked.
	 */
	private boolean applyZoomAndOverlays(ForecaCapabilities caps) {
		if (caps == null) {
			Logger.logError(TAG, "onCapabilitiesLoaded: caps null");
			capabilitiesErrorEvent.dispatch(null);
			return false;
		}
		RadarSource layerType = getLayerType();
		ForecaImage imageData = caps.getImageById(layerType.getType());
		if (imageData == null) {
			Logger.logError(TAG, "onCapabilitiesLoaded: no image data");
			capabilitiesErrorEvent.dispatch(null);
			return false;
		}
		if (imageData.times.getCurrent() == null) {
			Logger.logError(TAG, "onCapabilitiesLoaded: current time null");
			capabilitiesErrorEvent.dispatch(null);
			return false;
		}
		int maxZoomLevel = imageData.extent.maxZoom;
		int minZoomLevel = imageData.extent.minZoom;
		Logger.logVerbose(TAG,
				"onCapabilitiesLoaded: setting maxZoom=%d, minZoom=%d",
				maxZoomLevel, minZoomLevel);
		map.setMaxZoomPreference(maxZoomLevel);
		map.setMinZoomPreference(minZoomLevel);
		List<TimeMoment> moments = TimeMomentPicker.pickMoments(layerType, imageData.times);
		for (TimeMoment moment : moments) {
			addOverlay(moment, false);
		}
		String msg = KeyValueFormatter.formatPairs(
				"timeMoments=", Integer.toString(timeMoments.size()), 
				"times=", Integer.toString(imageData.times.available.size()),
				"current=", Integer.toString(imageData.times.current));
		Logger.logDebug(TAG, "onCapabilitiesLoaded: %s", msg);
		// currentMoment was set by applyLatestTime; if the picker did not return that moment,
		// showOverlay finds no wrapper and only logs.
		showOverlay(currentMoment);
		map.setOnCameraChangeListener(this);
		ensureBlankOverlay();
		return !moments.isEmpty();
	}
	
	/**
	 * Builds getDefaultStepCount moments evenly spread over one moment step, ending at
	 * latestMoment. For the UNITED_STATES region the step is one hour and the count is 7, so diff
	 * is 3,600,000 / 6 = 600,000 ms: moments fall at -60, -50, …, -10 and 0 minutes, and the last
	 * one becomes the current "now" moment.
	 */
	private void createFallbackMoments() {
		int count = getDefaultStepCount();
		long momentStep = getMomentStep();
		long diff = momentStep / (count - 1);
		// The start time is read from the old latestMoment before the loop replaces it.
		long startTime = latestMoment.getStartTime() - getMomentStep();
		timeMoments.clear();
		for (int i = 0; i < count; i++) {
			long time = startTime + diff * i;
			TimeMoment moment = new TimeMoment(time);
			if (i == count - 1) {
				moment.isNow = true;
				latestMoment = moment;
				setCurrentMoment(latestMoment);
			}
			addOverlay(moment, false);
		}
		showOverlay(currentMoment);
		map.setOnCameraChangeListener(this);
		ensureBlankOverlay();
		overlaysReadyEvent.dispatch(null);
	}
	
	/**
	 * Adds the coordinate debug overlay only once, hidden, and only when debug logging is enabled;
	 * toggleOverlayVisibility flips it.
	 */
	private void ensureBlankOverlay() {
		if (!rs.lib.Logger.debugEnabled) return;
		if (blankProvider == null) {
			blankProvider = new CoordinateTileProvider();
			TileOverlayOptions options = new TileOverlayOptions();
			options.tileProvider(blankProvider);
			options.visible(false);
			blankOverlay = map.addTileOverlay(options);
		}
	}
	
    /**
     * UNITED_STATES and OTHER span one hour; every other region spans getDefaultStepCount hours,
     * that is 7.
     */
    private long getMomentStep() {
		switch (regionType) {
		case UNITED_STATES:
		case OTHER:
			return ONE_HOUR_MILLIS;
		}
		return TimeUnit.HOURS.toMillis(getDefaultStepCount());
	}

    /**
     * Handles a touched tile. It signals that loading has started, evicts from the repository
     * cache the recorded tiles in state 3 or 1, and resets the touched moment's overlay so the map
     * asks its provider for tiles again.
     */
    private void reloadTile(StatefulTileKey tileParams) {
    	Logger.logVerbose(TAG, "reloadTile: tileParams=%s", tileParams);
    	if (listener != null)
    		handler.post(new Runnable() {
				
				@Override
				public void run() {
					tilesLoadedEvent.dispatch(null);
				}
			});
    	for (String key : loadedTiles.keySet()) {
    		TileData data = loadedTiles.get(key);
    		if (data.state == 3 || data.state == 1)
    			tileLoader.removeFromCache(data.tile);
    	}
		resetTileOverlay(tileParams.getMoment());
	}
	
	/**
	 * Only hides the overlay; the wrapper and its tiles stay, so showing it again needs no reload.
	 */
	private void hideOverlay(TimeMoment moment) {
		Logger.logVerbose(TAG, "hideOverlay: moment=%s", moment);
		TileOverlayWrapper wrapper = overlayWrappers.get(momentKey(moment));
		if (wrapper == null) {
			Logger.logVerbose(TAG, "hideOverlay: overlay NOT found!!!");
			return;
		}
		wrapper.setVisible(false);
	}
	
	public void zoomIn() {
		// Steps the load zoom up by one, capped at the map's rounded maximum, and moves the camera
		// to it; onCameraChange then sees no zoom change.
		zoom = Math.min(zoom + 1, Math.round(map.getMaxZoomLevel()));
		Logger.logVerbose(TAG, "zoomIn: zoom to %d", zoom);
		CameraPosition p = map.getCameraPosition();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(p.target, zoom));
	}
	
	public void zoomOut() {
		zoom = Math.max(zoom - 1, Math.round(map.getMinZoomLevel()));
		Logger.logVerbose(TAG, "zoomOut: zoom to %d", zoom);
		CameraPosition p = map.getCameraPosition();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(p.target, zoom));
	}
	
	@Override
	public void onCameraChange(CameraPosition position) {
		int newZoom = TileMath.floatToInt(position.zoom);
		boolean zoomChanged = newZoom != zoom;
		Logger.logVerbose(TAG, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b",
				zoom, newZoom, position.zoom, zoomChanged);
		if (zoomChanged) {
			rs.lib.Logger.logCrashOnly(String.format("zoomChanged: %d", newZoom));
			zoom = newZoom;
			stop();
			if (listener != null) {
				int currentIndex = timeMoments.indexOf(currentMoment);
				// The current moment must be in timeMoments; a missing one is treated as a fatal
				// inconsistency and throws.
				if (currentIndex == -1) {
					String msg = KeyValueFormatter.formatPairs("Current moment index -1", "",
							"currentMoment=", String.valueOf(currentMoment),
							"momentCount=", Integer.toString(timeMoments.size()));
					throw new RuntimeException(msg);
				}
				listener.onTileUpdate(currentMoment, timeMoments.size(), currentIndex);
			}
		} else if (playing) {
			markAllOverlaysUnloaded();
		}
	}
	
	/**
	 * Lowers every wrapper's loaded flag; showOverlay raises it again once all visible tiles are
	 * ready.
	 */
	private void markAllOverlaysUnloaded() {
		CollectionUtils.forEach(overlayWrappers.keySet(), new CollectionUtils.ItemAction<String>() {
			@Override
			public void run() {
				overlayWrappers.get(item()).setTilesEmpty(false);
			}
		});
	}
	
	/**
	 * Removes each map overlay and its map entry through the iterator, then empties the moment
	 * list.
	 */
	private void removeOverlays() {
		Logger.logVerbose(TAG, "removeOverlays");
		Set<Entry<String, TileOverlayWrapper>> set = overlayWrappers.entrySet();
		for (Iterator<Entry<String, TileOverlayWrapper>> i = set.iterator(); i.hasNext();) {
			Entry<String, TileOverlayWrapper> entry = i.next();
			entry.getValue().remove();
			i.remove();
		}
		timeMoments.clear();
	}

	/**
	 * Hides the visible overlay and falls back to latestMoment before dropping all wrappers, so
	 * currentMoment stays non-null.
	 */
	private void removeOverlayData() {
		Logger.logVerbose(TAG, "removeOverlayData");
		hideOverlay(currentMoment);
		setCurrentMoment(latestMoment);
		overlayWrappers.clear();
		timeMoments.clear();
	}

	private int getDefaultStepCount() {
		return 7;
	}
	
	/**
	 * Reschedules the same runnable 350 ms later; stop cancels it through removeCallbacks.
	 */
	private void scheduleNextSwitch() {
		handler.postDelayed(switchTask, 350L);
	}
	
	/**
	 * Walks forward from the moment after the current one, wrapping at the end, until it finds a
	 * loaded moment or comes back to the current index. For example, with 7 moments and the
	 * current index 6, the search starts at 0.
	 */
	private int findNextAvailableIndex() {
		int currentIndex = timeMoments.indexOf(currentMoment);
		int indexToShow = currentIndex + 1;
		if (indexToShow > timeMoments.size() - 1)
			indexToShow = 0;
		for (;;) {
			if (isMomentLoaded(timeMoments.get(indexToShow)))
				return indexToShow;
			else
				if (indexToShow == currentIndex)
					return currentIndex;
			if (indexToShow >= timeMoments.size() - 1)
				indexToShow = 0;
			else
				indexToShow++;
		}
	}

	/**
	 * Reads the wrapper's tilesEmpty flag, which serves as the loaded flag; the moment must have a
	 * wrapper.
	 */
	private boolean isMomentLoaded(TimeMoment timeMoment) {
		TileOverlayWrapper wrapper = overlayWrappers.get(momentKey(timeMoment));
		return wrapper.isTilesEmpty();
	}
	
	/**
	 * Stops playback before shutting down loading, then drops the overlays. It evicts cached tiles
	 * whose state is not 2 and leaves the rest of the cache to expire. The disposed flag makes
	 * late tile callbacks return early.
	 */
	public void dispose() {
		playStartedEvent.removeAllListeners();
		stoppedEvent.removeAllListeners();
		stop();
		tileLoader.shutdown();
		tileDownloader.dispose();
		removeOverlayData();
		removeOverlays();
		tileCache.removeMatching(new TileCacheImpl.TileEntryFilter() {

			@Override
			public boolean matches(TileData tileData) {
				return tileData.state != 2;
			}
		});
		tileCache.clearWhenExpired();
		map.setOnCameraChangeListener(null);
		map.clear();
		capabilitiesErrorEvent.removeAllListeners();
		overlaysReadyEvent.removeAllListeners();
		tilesLoadedEvent.removeAllListeners();
		loadingFinishedEvent.removeAllListeners();
		loadedTiles.clear();
		if (blankProvider != null)
			blankProvider.clear();
		disposed = true;
	}
	
	/** Returns null while the map has no valid visible region yet */
	@Nullable
	private VisibleRegion getVisibleRegion() {
		VisibleRegion original = map.getProjection().getVisibleRegion();
		LatLng dummy = new LatLng(0, 0);
		if (original.farLeft.equals(dummy) && original.nearLeft.equals(dummy) &&
				original.nearRight.equals(dummy) && original.farRight.equals(dummy))
			return null;
		return original;
	}
	
	/**
	 * A second call while playing does nothing. Otherwise it finds a moment whose loaded flag is
	 * false, starting at the current one, and requests its tiles. It then schedules the first
	 * switch and reports the position.
	 */
	public void play() {
		Logger.logDebug(TAG, "play");
		if (playing) return;
		trackEvent("play");
		playing = true;
		playStartedEvent.dispatch(null);
		if (listener != null)
			listener.onChanged();
		TimeMoment moment = findNextLoadedMoment();
		if (moment != null)
			requestTimeMomentTiles(moment);
		notifyMomentChanged(currentMoment);
    }
    
	public boolean isPlaying() {
		return playing;
	}
	
	private void trackEvent(String action) {
		Tracker t = App.getInstance().getTracker();
		if (t == null)
			return;
		String category = getLayerType().getLayerName();
		t.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.build());
	}
	
	/**
	 * Registers every visible tile as pending on the moment's wrapper before requesting any of
	 * them, so an early reply cannot leave the pending set empty while other tiles are still to be
	 * requested.
	 */
	private void requestTimeMomentTiles(TimeMoment moment) {
		CoreUtil.assertMainThread();
		Logger.logVerbose(TAG, "requestTimeMomentTiles: %s", moment);
		List<TileCoord> tiles = getVisibleTiles();
		Logger.logVerbose(TAG, "requestTimeMomentTiles: visibleTiles=%d", tiles.size());
		requestingTiles = true;
		// Unlike the repository listener set in the constructor, these callbacks call straight
		// into the handlers, which assert the main thread.
		final TileUpdateListener listener = new TileUpdateListener() {
			
			@Override
			public void onTileReady(TileData tileData) {
				if (disposed) return; 
				onTileDataLoaded(tileData);
			}

			@Override
			public void onTileMissing(TileKey data) {
				if (disposed) return;
				onTileRequestReady(data);
			}
		};
		Logger.logVerbose(TAG, "requestTimeMomentTiles: requesting tile load %s", moment);
		final TileOverlayWrapper wrapper = overlayWrappers.get(momentKey(moment));
		CoreUtil.assertNotNull(wrapper, "wrapper null for " + moment);
		if (wrapper == null) {
			rs.lib.Logger.logSevere("overlay wrapper null for " + moment);
			return;
		}
		CollectionUtils.forEach(tiles, new CollectionUtils.ItemAction<TileCoord>() {
			@Override
			public void run() {
				TileKey key = new TileKey(item(), moment, getLayerType());
				wrapper.addTile(key);
			}
		});
		for (int i = 0; i < tiles.size(); i++) {
			TileKey key = new TileKey(tiles.get(i), moment, getLayerType());
			// requestingTiles drops just before the last request, so once that request is issued
			// the downloader's pending state alone decides isLoadingTiles.
			if (i == tiles.size() - 1)
				requestingTiles = false;
			tileLoader.requestTile(key, listener);
		}
	}
	
	/**
	 * Records the result and removes the tile from its wrapper's pending set. While requests
	 * remain, nothing more happens. After the last one, a loaded overlay is reset so the map
	 * fetches the tiles again. During playback the next moment that needs tiles is loaded;
	 * otherwise loading finishes.
	 */
	private void onTileDataLoaded(TileData data) {
		CoreUtil.assertMainThread();
		if (disposed) return;
		boolean hasRequests = isLoadingTiles();
		Logger.logVerbose(TAG, "onTileDataLoaded: hasRequests=%b, state=%d, params=%s",
				hasRequests, data.state, data.tile);
		loadedTiles.put(TileCacheImpl.keyOf(data.tile), data);
		TileOverlayWrapper wrapper = overlayWrappers.get(momentKey(data.tile.getMoment()));
		if (wrapper == null) return;
		wrapper.removeTile(data.tile);
		if (hasRequests) return;
		// The overlay is reset only when its wrapper reports the loaded flag.
		if (wrapper.isTilesEmpty())
			resetTileOverlay(data.tile.getMoment());
		if (playing) {
			final TimeMoment next = findNextLoadedMoment();
			if (next == null) {
				Logger.logVerbose(TAG, "onTileDataUpdated: loading finished");
				loadingFinishedEvent.dispatch(null);
				loadingInProgress = false;
			} else
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						requestTimeMomentTiles(next);
					}
				});
		} else {
			Logger.logVerbose(TAG, "onTileDataUpdated: loading finished");
			loadingFinishedEvent.dispatch(null);
			loadingInProgress = false;
		}
	}
	
	/**
	 * Returns the current moment when its loaded flag is false. Otherwise it searches from the
	 * current index to the end, then from the start up to the current index, for a moment whose
	 * flag is false. It returns null when every moment is flagged.
	 */
	private TimeMoment findNextLoadedMoment() {
		TileOverlayWrapper wrapper = overlayWrappers.get(momentKey(currentMoment));
		if (wrapper == null) {
			String msg = KeyValueFormatter.formatPairs("Current overlay can't be null", "",
					"overlayCount=", Integer.toString(overlayWrappers.size()),
					"currentMoment=", String.valueOf(currentMoment),
					"momentCount=", Integer.toString(timeMoments.size()));
			throw new RuntimeException(msg);
		}
		if (!wrapper.isTilesEmpty())
			return currentMoment;
		int index = timeMoments.indexOf(currentMoment);
		TimeMoment next = null;
		// The first sublist starts at the current index; the current moment is already known to be
		// flagged, so it never matches.
		if (index < timeMoments.size() - 1)
			next = CollectionUtils.findFirst(timeMoments.subList(index, timeMoments.size()),
					new CollectionUtils.IndexPredicate<TimeMoment>() {
						@Override
						protected boolean matches() {
							TimeMoment momentB = item();
							return !overlayWrappers.get(momentKey(momentB)).isTilesEmpty();
						}
					});
		if (next == null && index > 0) {
			next = CollectionUtils.findFirst(timeMoments.subList(0, index),
					new CollectionUtils.IndexPredicate<TimeMoment>() {
						@Override
						protected boolean matches() {
							TimeMoment momentB = item();
							return !overlayWrappers.get(momentKey(momentB)).isTilesEmpty();
						}
					});
		}
		return next;
	}
	
	/**
	 * Builds every tile coordinate of the visible range at the load zoom, taking x from the
	 * range's max corner to its min corner and y from its min corner to its max corner.
	 */
	private List<TileCoord> getVisibleTiles() {
		VisibleRegion visibleRegion = getVisibleRegion();
		TileRange tileRange = TileMath.toTileRange(visibleRegion, zoom);
		TileCoord northEastTileNumber = tileRange.getMin();
		TileCoord southWestTileNumber = tileRange.getMax();
		Logger.logVerbose(TAG, "getVisibleTiles: visible region tile "
				+ "northEastTileNumber x=%d,y=%d southWestTileNumber x=%d,y=%d",
				northEastTileNumber.x, northEastTileNumber.y,
				southWestTileNumber.x, southWestTileNumber.y);
		List<TileCoord> result = new ArrayList<>();
		for (int x = southWestTileNumber.x; x <= northEastTileNumber.x; x++) {
			for (int y = northEastTileNumber.y; y <= southWestTileNumber.y; y++) {
				TileCoord coord = new TileCoord(x, y, zoom);
				result.add(coord);
			}
		}
		return result;
	}
	
	/** Stops playback and the scheduled moment switching */
	public void stop() {
		Logger.logDebug(TAG, "stop");
    	if (playing)
    		stoppedEvent.dispatch(null);
    	playing = false;
    	handler.removeCallbacks(switchTask);
		requestingTiles = false;
    }
	

	/** Clears the tile cache of the overlay for the given moment */
	private void resetTileOverlay(TimeMoment moment) {
		Logger.logVerbose(TAG, "resetTileOverlay: moment=%s", moment);
		TileOverlayWrapper wrapper = overlayWrappers.get(momentKey(moment));
		if (wrapper == null) {
			Logger.logVerbose(TAG, "resetTileOverlay: overlay NOT found!");
			return;
		}
		wrapper.reset();
	}

	/**
	 * Two moments whose toString values match share one wrapper entry.
	 */
	private static final String momentKey(TimeMoment moment) {
		return moment.toString();
	}
	
    private void notifyMomentChanged(TimeMoment moment) {
    	// Schedules the first playback switch and reports the moment's index to the listener; the
    	// index is -1 if the moment is not in the list.
    	scheduleNextSwitch();
    	int index = timeMoments.indexOf(moment);
    	if (listener != null)
			listener.onTileUpdate(moment, timeMoments.size(), index);
	}

	/**
	 * Returns the live list, which showOverlays clears and refills.
	 */
	public List<TimeMoment> getTimeMoments() {
		return timeMoments;
	}
	
	public int getLoadedTileCount() {
		return tileCache.size();
	}

    /**
     * Picks the source from the region's ordinal: ordinal 1 gives NWS_RADAR when variant is 0 and
     * FORECA_NA_RADAR otherwise, ordinals 3, 4 and 5 give their own sources, and any other ordinal
     * falls back to FORECA_PRECIP_FORECAST_15MIN.
     */
    public RadarSource getLayerType() {
		switch (regionType.ordinal()) {
		case 1:
			if (variant == 0)
				return RadarSource.NWS_RADAR;
			return RadarSource.FORECA_NA_RADAR;
		case 3:
			return RadarSource.FORECA_EU_RADAR;
		case 4:
			return RadarSource.FORECA_JAPAN_RADAR;
		case 5:
			return RadarSource.FORECA_AUSTRALIA_RADAR;
		}
		return RadarSource.FORECA_PRECIP_FORECAST_15MIN;
	}
    
    public int getActiveRequestCount() {
    	return TileLoader.counter.get();
    }

	/**
	 * Resets the visible overlay so the map asks its provider for the current moment's tiles
	 * again.
	 */
	public void reloadCurrentMoment() {
		resetTileOverlay(currentMoment);
	}

	public void toggleOverlayVisibility() {
		if (blankOverlay != null)
			blankOverlay.setVisible(!blankOverlay.isVisible());
	}
}
