/*
 * Keeps one WeatherWidgetController2 per app widget id and ties those controllers to the saved
 * WidgetConfig of the host model. start rebuilds controllers for saved widgets. finishWidgetConfig
 * records a newly configured widget and creates or resets controllers, and createController maps a
 * provider id to a controller class. Every addition goes through addController, which below
 * Android 5.0 starts or stops WidgetUpdateService to match whether any controllers exist,
 * registers a refresh receiver once, and announces the widget id on dispatcher. Refresh broadcasts
 * carry a widget id and reach that controller's refreshWeather.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.CoreUtil;
import rs.lib.util.ServiceUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.build.HostConfig;
import yo.host.build.settings.Options;
import yo.lib.android.util.ViewUtils;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.widget.clock.ClockWidgetController2;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.inspector.InspectorWidgetController;
import yo.widget.small.MiniWidgetController;
import yo.widget.small.NanoWidgetController;

public class WidgetHost {
	/**
	 * Created on the first addController or removeController call and reused afterwards.
	 */
	private RefreshReceiver receiver;

	private class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Logger.debugEnabled)
				Logger.logFormatted("WidgetHost", "onReceive: intent=%s", intent);
			onRefreshIntent(intent);
		}
	}

	/**
	 * After each controller is added, dispatches an "added" event whose extras carry
	 * "extra_widget_id".
	 */
	public Signal dispatcher = new Signal();

	/**
	 * Runs the restore again once location info arrives, for the widgets it skipped.
	 */
	private EventListener infoListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Removes itself first so it fires once per restore round; restoreWidgets adds it
			// again if some info is still missing.
			LocationInfoCollection.geti().onChange.remove(this);
			restoreWidgets();
		}
	};

	/**
	 * Keyed by app widget id; entries are added only by addController and removed only by
	 * removeController.
	 */
	private SparseArray<WeatherWidgetController2> controllers = new SparseArray<WeatherWidgetController2>();
	private Context context;
	private boolean started;

	public WidgetHost(Context context) {
		this.context = context;
	}

	/**
	 * Marked started only after the restore returns, so an exception thrown by restoreWidgets
	 * leaves started false.
	 */
	public void start() {
		restoreWidgets();
		started = true;
	}

	public boolean isStarted() {
		return started;
	}

	private void restoreWidgets() {

		// Both checks throw rather than wait, so callers must already be on the main thread with
		// the host model loaded.
		if (App.getInstance().mainThread.getThread() != Thread.currentThread()) throw new IllegalStateException("Not main thread");
		HostConfig host = Host.getInstance().getModel();

		if (!Host.getInstance().isLoaded()) throw new IllegalStateException("HostModel is not loaded yet");

		WidgetConfig widgetState = host.getWidgetConfig();
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		Tracker t = Host.getInstance().getTracker();
		// This is the config's live list. Entries are removed only after the loop, through purge,
		// so the indexes stay valid while iterating.
		ArrayList<WidgetInfo> widgets = widgetState.getWidgets();
		if (Logger.debugEnabled) Logger.log("Restoring widets, size=" + widgets.size());
		boolean haveWidgets = widgets.size() != 0;
		// Reports whether any widgets are saved and, if there are, which icon set is in use.
		t.send(new HitBuilders.EventBuilder().setCategory("widget").setAction("have_widgets").setLabel(haveWidgets ? "yes" : "no").build());
		if (haveWidgets) {
			String iconId = widgetState.getIconSet();
			t.send(new HitBuilders.EventBuilder().setCategory("widget").setAction("icon_set2").setLabel(iconId).build());
		}
		ArrayList<Integer> purge = new ArrayList<>();
		boolean infoMissing = false;
		int n = widgets.size();
		for (int i = 0; i < n; i++) {
			WidgetInfo widgetInfo = widgets.get(i);
			// The stored location id is resolved first, and location info is looked up under the
			// resolved id.
			String id = locationManager.resolveId(widgetInfo.locationId);
			// Entries without location info stay in the config and are restored again once the
			// download finishes.
			if (LocationInfoCollection.geti().get(id) == null) {
				// report the missing info and request its download
				Crashlytics.setString("locationId", widgetInfo.locationId);
				Crashlytics.setString("resolvedId", id);
				Crashlytics.logException(new IllegalStateException("location info missing, skipped, loading info..."));
				Host.getInstance().downloadLocationInfo(id, "WidgetHost");
				infoMissing = true;
				continue;
			}
			int providerId = widgetInfo.providerId;
			// Entries without a provider cannot get a controller, because createController throws
			// for -1.
			if (providerId == -1) continue;
			String providerName = "?";
			// Ids past the end of providerNames are reported as "?" instead of indexing out of
			// range.
			if (providerId < WidgetProvider.providerNames.length) providerName = WidgetProvider.providerNames[providerId];
			t.send(new HitBuilders.EventBuilder().setCategory("widget").setAction("provider").setLabel(providerName).build());

			// A null provider info means the system no longer has a widget with this id, so the
			// entry is queued for removal.
			AppWidgetProviderInfo providerInfo = AppWidgetManager.getInstance(this.context).getAppWidgetInfo(widgetInfo.widgetId);
			boolean bound = (providerInfo != null);
			if (Logger.debugEnabled) Logger.log("restore widget, id=" + widgetInfo.widgetId + ", bound=" + bound + ", providerId=" + widgetInfo.providerId);
			if (!bound) {
				purge.add(widgetInfo.widgetId);
				continue;
			}
			// Skipping widgets that already have a controller keeps a second restore, run from
			// infoListener, from creating duplicates.
			WeatherWidgetController2 controller = this.getController(widgetInfo.widgetId);
			if (controller != null) {
                continue;
            }
			// createWidget may return null (provider -1, an existing controller or missing info).
			// It does not start the controller, so it is started here.
			controller = this.createWidget(App.getInstance().getContext(), widgetInfo.providerId, widgetInfo.widgetId);
			if (controller == null) {
                continue;
            }
			controller.start();
		}
		// Registered once per round, after the loop, and only if at least one entry was skipped
		// for missing info.
		if (infoMissing) LocationInfoCollection.geti().onChange.add(infoListener);
		n = purge.size();
		for (int i = 0; i < n; i++) {
			int widgetId = purge.get(i);
			widgetState.removeWidget(widgetId);
			Logger.log("widget purged, id=" + widgetId);
		}
		// removeWidget marks the config dirty, so listeners are notified only when something was
		// purged.
		if (purge.isEmpty()) return;
		// widgets were purged, notify listeners
        host.getWidgetConfig().notifyIfDirty();
	}

	public void finishWidgetConfig(Context context, int providerId, int widgetId, Intent data) {
		if (Logger.debugEnabled) Logger.log("onWidgetConfigFinish(), widgetId=" + widgetId + ", providerId=" + providerId);
		// The intent extras are "selectedId" for the chosen location, "showControls" (default
		// false) and "showLocation" (default true).
		String id = data.getStringExtra("selectedId");
		HostConfig logHostState = Host.getInstance().getModel();
		
		WidgetConfig widgetState = logHostState.getWidgetConfig();
		WidgetInfo widgetInfo = widgetState.getWidget(widgetId);
		// A widget not yet in the config is added with the chosen location; an existing entry gets
		// the new location on the next line.
		if (widgetInfo == null) {
			widgetInfo = new WidgetInfo(widgetId, providerId, id);
			widgetState.addWidget(widgetInfo);
		}
		widgetInfo.locationId = id;
		widgetInfo.setShowControls(data.getBooleanExtra("showControls", false));
		widgetInfo.showLocation = data.getBooleanExtra("showLocation", true);
		
		Options.getOnMainThread().invalidate();

		// Marked dirty explicitly because updating an existing entry does not set the flag, so
		// listeners are always notified here.
		widgetState.markDirty();
		widgetState.notifyIfDirty();
		
		// Every other live controller resets its location and disposed ones are skipped; the
		// configured widget is handled below.
		int n = controllers.size();
		for (int i = 0; i < n; i++) {
			int controllerWidgetId = controllers.keyAt(i);
			if (controllerWidgetId == widgetId) {
				continue;
			}
			WeatherWidgetController2 controller = controllers.get(controllerWidgetId);
			if (controller.isDisposed()) {
                continue;
            }
			controller.resetLocation();
		}

		WeatherWidgetController2 controller = controllers.get(widgetId);
		if (controller != null) {
			controller.resetLocation();
		} else {
			LocationManager locationManager = logHostState.getLocationManager();
			String resolvedId = locationManager.resolveId(id);
			// When the info is missing, this path reports it and returns without creating a
			// controller or requesting a download.
			if (LocationInfoCollection.geti().get(resolvedId) == null) {
                Crashlytics.setString("locationId", id);
                Crashlytics.setString("resolvedId", resolvedId);
                Crashlytics.logException(new IllegalStateException("locationInfo missing"));
                return;
			}
			// providerId must be one that createController accepts, since -1 is not filtered on
			// this path.
			controller = this.createController(App.getInstance().getContext(), providerId, widgetInfo);
			this.addController(widgetId, controller);
			controller.start();
		}
	}

	/**
	 * Asks every live controller to reset its location; disposed controllers are skipped.
	 */
	public void refreshWidgets() {
		int n = controllers.size();
		for (int i = 0; i < n; i++) {
			int widgetId = controllers.keyAt(i);
			WeatherWidgetController2 controller = controllers.get(widgetId);
			if (controller.isDisposed()) {
				continue;
			}
			controller.resetLocation();
		}
	}

	private void registerReceiver() {
		// Registers at most once per host; later calls return early.
		if (this.receiver != null) return;
		this.receiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter("yo.widget.ACTION_REFRESH");
		context.registerReceiver(receiver, filter);
		if (Logger.debugEnabled) Logger.logTagged("WidgetHost", "registerReceiver: receiver registered");
	}

	/**
	 * Returns null without side effects when providerId is -1 or a controller already exists, and
	 * also queues the download when location info is missing. Otherwise the controller is
	 * registered through addController but left unstarted for the caller to start.
	 */
	public WeatherWidgetController2 createWidget(Context context, int providerId, int widgetId) {

		if (Logger.debugEnabled) Logger.log("widgetCreated(), widgetId=" + widgetId);
		if (providerId == -1) {
			Logger.logSevere("WidgetHost.widgetCreated(), providerId is -1, skipped");
			return null;
		}
		WeatherWidgetController2 widgetController = controllers.get(widgetId);
		if (widgetController != null) {
			Logger.logSevere("WidgetHost.widgetCreated(), widgetController already exists, widgetId=" + widgetId + ", skipped");
			return null;
		}
		HostConfig logHostState = Host.getInstance().getModel();
		
		WidgetConfig widgetState = logHostState.getWidgetConfig();
		WidgetInfo widgetInfo = widgetState.getWidget(widgetId);
		if (widgetInfo == null) {
			// New entries default to the home location until configuration sets another.
			widgetInfo = new WidgetInfo(widgetId, providerId, Location.ID_HOME);
			widgetState.addWidget(widgetInfo);
		}
		LocationManager locationManager = logHostState.getLocationManager();
		String resolvedId = locationManager.resolveId(widgetInfo.locationId);
		if (LocationInfoCollection.geti().get(resolvedId) == null) {
            Crashlytics.setString("resolvedId", resolvedId);
            Crashlytics.logException(new IllegalStateException("WidgetHost.widgetCreated(), locationInfo missing, skipped, download LoctaionInfo"));
			Host.getInstance().downloadLocationInfo(resolvedId, "WidgetHost");
			return null;
		}
		
		widgetController = createController(context, providerId, widgetInfo);
		addController(widgetId, widgetController);
		return widgetController;
	}
	

	/**
	 * Provider ids 1 to 6 map to controller classes, with 5 and 6 sharing the clock controller;
	 * any other id, including -1, throws.
	 */
	public WeatherWidgetController2 createController(Context context, int providerId, WidgetInfo widgetInfo) {
		if (providerId == 1) {
			return new MiniWidgetController(context, widgetInfo);
		} else if (providerId == 2) {
			return new NanoWidgetController(context, widgetInfo);
		} else if (providerId == 3) {
			return new ForecastWidgetController(context, widgetInfo);
		} else if (providerId == 4) {
			return new InspectorWidgetController(context, widgetInfo);
		} else	if ((providerId == 5) || (providerId == 6)) {
			return new ClockWidgetController2(context, widgetInfo);
		}
		throw new RuntimeException("Unexpected widget provider id: " + providerId);
	}
	
	/**
	 * Each returned size has min equal to max. For providers 1, 4, 5 and 6 the width comes from a
	 * dimension resource; for example, provider 2 gives 58 wide by 4 * 17 = 68 high, and provider
	 * 3 gives 304 by 153.
	 */
	public WidgetSize getWidgetSize(Context context, int providerId) {
		if (providerId == 1) {
			int x = ViewUtils.getDimension(this.context, R.dimen.mini_widget_min_width);
			return new WidgetSize(x, 4 * 17, x, 4 * 17);
		} else if (providerId == 2) {
			return new WidgetSize(58, 4 * 17, 58, 4 * 17);
		} else if (providerId == 3) {
			return new WidgetSize(304, 153, 304, 153);
		} else if (providerId == 4) {
			int x = ViewUtils.getDimension(this.context, R.dimen.inspector_widget_min_width);
			return new WidgetSize(x, 145, x, 145);
		} else if (providerId == 5) {
			int x = ViewUtils.getDimension(this.context, R.dimen.clock_widget_min_width);
			return new WidgetSize(x, 145, x, 145);
		} else if (providerId == 6) {
            int x = ViewUtils.getDimension(this.context, R.dimen.small_clock_widget_min_width);
            return new WidgetSize(x, 58, x, 58);
        }
		
		throw new RuntimeException("Unexpected widget provider id: " + providerId);
	}

    public void validateUpdateService() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// service is not needed for Android >= 5.0
			return;
		}
        boolean isServiceRunning = ServiceUtil.isServiceRunning(this.context, WidgetUpdateService.class);
        boolean sizeNotZero = (controllers.size() != 0);
        Logger.log("WidgetHost.validateWidgetUpdateService(), size=" + controllers.size() + ", isServiceRunning=" + isServiceRunning);

        // Nothing to do when the service state already matches, meaning it is running with
        // controllers or stopped with none. For example, 0 controllers and a running service
        // differ, so the service is stopped below.
        if (isServiceRunning == sizeNotZero) {
            return;
        }
		
		// if we have a widget registered, we must run the update service
		Intent intent = new Intent(context, WidgetUpdateService.class);
		if (!sizeNotZero) {
            context.stopService(intent);
            return;
		}
		context.startService(intent);
	}
	
	
	/**
	 * put replaces any controller already held under this id; the service check and the receiver
	 * registration run on every addition.
	 */
	private void addController(int widgetId, WeatherWidgetController2 controller) {
		controllers.put(widgetId, controller);
		validateUpdateService();
		registerReceiver();
		Event e = new Event("added");
		Bundle bundle = new Bundle();
		bundle.putInt("extra_widget_id", widgetId);
		e.setExtras(bundle);
		dispatcher.dispatch(e);
	}
	/**
	 * Also registers the receiver, so it exists even if a removal comes before any addition.
	 */
	public void removeController(int widgetId) {
		controllers.remove(widgetId);
		validateUpdateService();
		registerReceiver();
    }
	
	public WeatherWidgetController2 getController(int widgetId) {
		return controllers.get(widgetId);
	}


	/**
	 * Only controllers whose isStarted is false are started; disposed controllers are not filtered
	 * out here.
	 */
	public void resumeControllers () {
		int n = this.controllers.size();
		for(int i = 0; i < n; i++) {
			int widgetId = this.controllers.keyAt(i);
			WeatherWidgetController2 controller = this.controllers.get(widgetId);
			if (controller.isStarted()) {
				continue;
			}
			controller.start();
		}
	}


	private void onRefreshIntent (Intent intent) {
		// -1 is the default when the extra is absent, and such intents are ignored.
		int widgetId = intent.getIntExtra("extra_widget_id", -1);
		if (widgetId == -1) return;
		WeatherWidgetController2 controller = controllers.get(widgetId);
        // An id with no controller is asserted and reported to analytics, then ignored.
        CoreUtil.assertNotNull(controller, String.format("WidgetController NOT found for widgetId=%d", widgetId));
		if (controller == null) {
            Logger.analyticsAssertLabeled("WidgetController NOT found", String.format("widgets total=%d,widgetId=%d,onIntent=%s", controllers.size(), widgetId, intent));
            return;
        }
		controller.refreshWeather();
	}

	/**
	 * Builds a new list on each call, so callers can change it without touching the map; null
	 * values are left out.
	 */
	public List<WeatherWidgetController2> getControllers () {
		List<WeatherWidgetController2> result = new ArrayList<>();
		for(int i = 0; i < controllers.size(); i++) {
            WeatherWidgetController2 item = controllers.get(controllers.keyAt(i));
            if (item == null) continue;
            result.add(item);
        }
		return result;
	}


	
}
