/*
 * Receives the platform's app-widget callbacks and routes each one to the controller that the
 * host's widget manager holds for that widget id. Every callback is deferred with runWhenLoaded,
 * so the handle methods run only after the host has loaded its model and widget manager. Updates
 * create and start controllers for unknown ids, option changes go to existing controllers, and
 * deletions remove, dispose and unregister them, then report the widget config. Subclasses choose
 * the widget kind by passing a provider id to the protected constructor.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import rs.lib.App;
import rs.lib.Logger;

import yo.host.Host;
import yo.host.build.settings.Options;
import yo.lib.model.location.LocationInfoCollection;

public class WidgetProvider extends AppWidgetProvider {
	/**
	 * Passed to createWidget for ids that have no controller yet, so each subclass decides which
	 * widget kind gets built.
	 */
	protected int providerId;
	/**
	 * Indexed by provider id: ClockWidgetProvider passes 5 ("clock") and ClockSmallWidgetProvider
	 * passes 6 ("clock_small").
	 */
	public static String[] providerNames = new String[]{"empty", "mini", "nano", "forecast", "inspector", "clock", "clock_small"};

	protected WidgetProvider(int widgetId) {
		if (Logger.traceWidgets) Logger.log("WidgetProvider(), providerId=" + widgetId);
		providerId = widgetId;
	}

	@Override
	public void onDeleted(final Context context, final int[] widgetIds) {
		// The platform can call this before the host is loaded, so runWhenLoaded defers
		// handleDeleted until then. The final parameters are captured by the Runnable.
		Host.getInstance().runWhenLoaded(new Runnable() {
			@Override
			public void run() {
				handleDeleted(context, widgetIds);
			}
		});
	}

	public void handleDeleted(Context context, int[] widgetIds) {
		if (Logger.traceWidgets) Logger.log("WidgetProvider.onDeleted()");
		WidgetConfig widgetConfig = Host.getInstance().getModel().getWidgetConfig();
		for (int appWidgetId: widgetIds) {

			if (Logger.traceWidgets) Logger.log("widget deleted, id=" + appWidgetId);
			WidgetHost widgetHost = Host.getInstance().getWidgetManager();
			WeatherWidgetController2 widgetController = widgetHost.getController(appWidgetId);
			// An id without a controller is skipped; the ids after it are still removed.
			if (widgetController == null) {
				Logger.logSevere("WidgetProvider.onDeleted(), widgetController not found for id=" + appWidgetId + ", skipped");
				continue;
			}
			// The controller is taken out of the host before it is disposed, and then the widget's
			// entry is dropped from the stored config.
			widgetHost.removeController(appWidgetId);
			widgetController.dispose();

			widgetConfig.removeWidget(appWidgetId);

			// Controllers that listen for orientation changes are also unregistered, so the host
			// no longer holds a disposed controller.
			if (widgetController instanceof Host.OrientationListener) {
				Host.getInstance().removeOrientationListener((Host.OrientationListener) widgetController);
			}
		}

		// This runs once after the loop, so all removals are reported together. The options are
		// invalidated only after the config has changed.
		widgetConfig.notifyIfDirty();
		Options.getOnMainThread().invalidate();
	}

	@Override
	public void onEnabled(Context context) {
	}


	@Override
	public void onDisabled(Context context) {
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// super.onReceive runs at once and dispatches the standard widget actions to onUpdate,
		// onDeleted and the others, which defer themselves. handleReceive also runs for the same
		// intent after loading.
		super.onReceive(context, intent);
		Host.getInstance().runWhenLoaded(new Runnable() {
			@Override
			public void run() {
				handleReceive(context, intent);
			}
		});
	}

	private void handleReceive(Context context, Intent intent) {
		WidgetHost widgetHost = Host.getInstance().getWidgetManager();
		// Intents without extras carry no widget id and are ignored.
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		// getInt yields 0 when the extra is absent, so such an intent looks up id 0.
		int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		// The custom remove action takes the same path as a platform deletion for a single id. The
		// action name is compared case-insensitively.
		if ("yo.widget.ACTION_REMOVE_WIDGET".equalsIgnoreCase(intent.getAction())) {
			onDeleted(context, new int[]{appWidgetId});
			return;
		}
		WeatherWidgetController2 widgetController = widgetHost.getController(appWidgetId);
		Logger.log("WidgetProvider.onReceiveAfterHostReady(), widgetId=" + appWidgetId + ", widgetController=" + widgetController);
		if (widgetController != null) {
			String locationId = widgetController.getLocationController().getLocation().getResolvedId();
			// If the widget's location has no LocationInfo yet, the intent is dropped, the missing
			// id is reported to Crashlytics and a download is started. The dropped intent is not
			// handled later by this method.
			if (LocationInfoCollection.geti().get(locationId) == null) {
                com.crashlytics.android.Crashlytics.setString("resolvedId", locationId);
                com.crashlytics.android.Crashlytics.logException(new IllegalStateException("WidgetProvider, locationInfo missing, skipped, download LoctaionInfo"));
                Host.getInstance().downloadLocationInfo(locationId, "WidgetProvider");
                return;
            }
			widgetController.handleIntent(intent);
		}
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		Host.getInstance().runWhenLoaded(new Runnable() {
			@Override
			public void run() {
				handleUpdate(context, appWidgetManager, appWidgetIds);
			}
		});
	}

	public void handleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		WidgetHost widgetHost = Host.getInstance().getWidgetManager();
		// Updates that arrive before the widget manager has started are ignored rather than
		// creating controllers.
		if (!widgetHost.isStarted()) {
			return;
		}

		if (Logger.traceWidgets) {
			Logger.log("WidgetProvider.onUpdateAfterHostReady(), Host=" + Host.getInstance() + ", appWidgetIds.length=" + appWidgetIds.length);
		}
		for (int appWidgetId : appWidgetIds) {
			WeatherWidgetController2 widgetController = widgetHost.getController(appWidgetId);
			if (widgetController == null) {
				// Controllers are created with the application context, not the context passed to
				// this callback.
				Context androidContext = App.getInstance().getContext();
				widgetController = widgetHost.createWidget(androidContext, providerId, appWidgetId);
				// createWidget may return null; that id is skipped and the remaining ids are still
				// processed.
				if (widgetController == null) {
					Logger.log("widgetController is null, skipped");
					continue;
				}
			}
			// A started controller only refreshes its views when idle, and one that isn't started
			// is started instead, so repeated update broadcasts don't restart it.
			if (widgetController.isStarted()) {
				widgetController.updateViewsIfIdle();
			}
			else {
				widgetController.start();
				if (Logger.traceWidgets) {
					Logger.log("WidgetProvider.onUpdate(), widgetId=" + appWidgetId);
				}
			}
		}
		// Config changes from newly created widgets are reported once, after the loop.
		Host.getInstance().getModel().getWidgetConfig().notifyIfDirty();
	}

	/**
	 * onAppWidgetOptionsChanged exists from API 16, hence TargetApi(16). It fires when a widget's
	 * options change, such as its size.
	 */
	@TargetApi(16)
	@Override
	public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle newOptions) {
		Host.getInstance().runWhenLoaded(new Runnable() {
			@Override
			public void run() {
				handleOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
			}
		});
	}

	public void handleOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		WidgetHost widgetHost = Host.getInstance().getWidgetManager();
		// As with updates, option changes that arrive before the manager has started are dropped.
		// Ids without a controller are ignored.
		if (!widgetHost.isStarted()) {
			return;
		}
		WeatherWidgetController2 widgetController = widgetHost.getController(appWidgetId);
		if (widgetController != null) {
			widgetController.onOptionsChanged(newOptions);
		}
	}


}
