/*
 * Drives a home-screen clock widget by building RemoteViews from the location's moment model,
 * weather and alarm data, then pushing them through AppWidgetManager. Widgets whose provider id is
 * 6 hand layout, sizing and item intents to a ClockSmallWidgetController. Other widgets use one of
 * four clock layouts chosen by font weight and height, and on API levels below 17 a legacy layout
 * pair fills those views. onStartUpdates attaches model listeners, a screen-on receiver and an
 * alarm-instance content observer, each of which triggers a redraw, and onDispose detaches them.
 * applySize supplies the pixel size and big-view flag that createRemoteViews reads when it chooses
 * and fills a layout.
 */
package yo.widget.clock;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.IntentUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.host.task.LocationTimeUpdater;
import yo.lib.android.util.ViewUtils;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.notification.OngoingNotificationController;
import yo.widget.ClockWidgetController;
import yo.widget.LegacyClockLayout;
import yo.widget.PendingIntentProvider;
import yo.widget.WeatherWidgetController2;
import yo.widget.WidgetConfig;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSize;
import yo.widget.clock.data.ClockDataBuilder;
import yo.widget.clock.data.ClockLayoutValues;
import yo.widget.forecast.ActivityPendingIntentFactory;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.forecast.cell.CellModel;
import yo.widget.remoteviews.RemoteViewsHelper;

/**
 * Controller for one widget id. Its forecast delegate is non-null only when the controller is
 * constructed for provider id 6.
 */
public class ClockWidgetController2 extends WeatherWidgetController2 {
    /**
     * Wires the forecast delegate and its intent factories first, then creates layoutModel. On API
     * 16 and above it sizes the widget at once from its app widget options, so bigView and the
     * layout dimensions hold measured values from the start.
     */
    public ClockWidgetController2(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "ClockWidgetController");
        // Provider id 6 widgets get their views from ClockSmallWidgetController instead of from
        // the clock layouts that createRemoteViews builds.
        if (widgetInfo.providerId == 6) {
            this.forecast = new ClockSmallWidgetController(this.locationController.getMomentModel());
            this.forecast.setSettings(CellModel.fromWidgetConfig(getStyle(), widgetInfo));
            // The right button resolves to the refresh intent and the left button to this
            // controller's configuration activity, both built on demand through a provider.
            this.forecast.getWidgetController().setRightButton(new PendingIntentProvider() {
                @Override
                public PendingIntent getPendingIntent() {
                    return ClockWidgetController2.this.createRefreshIntent();
                }
            });
            this.forecast.getWidgetController().setLeftButton(new PendingIntentProvider() {
                @Override
                public PendingIntent getPendingIntent() {
                    return ClockWidgetController2.this.createConfigurationPendingIntent();
                }
            });
            // These item intents carry the item id plus widget, location and date extras. Each
            // call asks nextRequestCode for its code, so items with different codes keep separate
            // extras under FLAG_UPDATE_CURRENT.
            ActivityPendingIntentFactory activityPendingIntentFactory = new ActivityPendingIntentFactory() {
                @Override
                public PendingIntent createPendingIntent(int itemId, boolean isActivity, LocationInfo locationInfo, long moment) {
                    Intent intent = ClockWidgetController2.this.createIntent(isActivity, itemId);
                    ClockWidgetController2.this.putDateExtras(intent, moment);
                    return ClockWidgetController2.this.createPendingIntent(intent, isActivity, ClockWidgetController2.this.nextRequestCode());
                }
            };
            // Unlike the factory above, this one fixes the item id at -1, and its extras name the
            // widget's location and, when the moment is nonzero, its time.
            PendingIntentFactory pendingIntentFactory = new PendingIntentFactory() {
                @Override
                public PendingIntent createPendingIntent(int itemId, boolean isActivity, LocationInfo locationInfo, long moment) {
                    Intent intent = ClockWidgetController2.this.createIntent(isActivity, -1);
                    ClockWidgetController2.this.putLocationExtras(intent, locationInfo, moment);
                    return ClockWidgetController2.this.createPendingIntent(intent, isActivity, ClockWidgetController2.this.nextRequestCode());
                }
            };
            this.forecast.setForecastViewport(pendingIntentFactory);
            this.forecast.setForecastUpdater(activityPendingIntentFactory);
        }
        // Every provider needs this builder. For providers other than 6, applySize writes the
        // widget dimensions into it.
        this.layoutModel = new ClockDataBuilder(this.context);
        // Below API 16 no sizing happens here, so widgetWidth, widgetHeight and bigView keep their
        // defaults of 0, 0 and false.
        if (Build.VERSION.SDK_INT >= 16) {
            applySize(createAppWidgetOptions());
        }
    }

    /**
     * With FLAG_UPDATE_CURRENT a pending intent with the same request code has its extras
     * replaced, not reused.
     */
    private PendingIntent createPendingIntent(Intent intent, boolean isActivity, int requestCode) {
        if (isActivity) {
            return PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The locationId extra comes from this controller's current location, not from info. info must
     * still be non-null, because getId is called on it.
     */
    protected void putLocationExtras(Intent intent, LocationInfo info, long moment) {
        info.getId();
        intent.putExtra("locationId", this.locationController.getLocation().getId());
        // A moment of 0 adds no time extra. For example, moment 0 yields only the locationId and
        // appWidgetId extras.
        if (moment != 0) {
            intent.putExtra("time", TimeUtils.formatDateTime(moment));
        }
        intent.putExtra("appWidgetId", this.locationController.getWidgetInfo().widgetId);
    }

    /**
     * Always writes all three extras, and formats the date from moment with no zero check, unlike
     * putLocationExtras.
     */
    private void putDateExtras(Intent intent, long moment) {
        intent.putExtra("appWidgetId", this.locationController.getWidgetInfo().widgetId);
        intent.putExtra("locationId", this.locationController.getLocation().getId());
        intent.putExtra("date", TimeUtils.formatDate(moment));
    }

    /**
     * Activity intents open the app's launch intent with action open. Otherwise the intent is an
     * update broadcast to ClockWidgetProvider tagged with target id 3, the value handleIntent
     * checks before passing an intent to the forecast delegate.
     */
    private Intent createIntent(boolean isActivity, int itemId) {
        Intent intent;
        if (isActivity) {
            intent = OngoingNotificationController.createLaunchIntent(this.context);
            intent.setAction("open");
        } else {
            intent = new Intent(getContext(), ClockWidgetProvider.class);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            intent.putExtra("extra_target_id", 3);
            intent.putExtra("extra_item_id", itemId);
        }
        return intent;
    }

    /**
     * Draws once, then subscribes to each redraw source. Every registration here has a matching
     * removal in onDispose, so the two methods must change together.
     */
    @Override
    protected void onStartUpdates() {
        updateViewsIfIdle();
        this.locationController.getMomentModel().onChange.addListener(this.modelChangeListener);
        Host.getInstance().getLocationTimeUpdater().changedSignal.addListener(this.widgetMomentChangeListener);
        // Below API 17 the legacy layout and its helper are created and started as a pair, and
        // onDispose uses a non-null legacyLayout to dispose both.
        if (Build.VERSION.SDK_INT < 17) {
            this.legacyLayout = new LegacyClockLayout(this);
            this.legacyLayoutHelper = new ClockWidgetController(this);
            this.legacyLayout.start();
            this.legacyLayoutHelper.start();
            this.legacyLayoutHelper.setBigView(this.bigView);
            this.legacyLayoutHelper.setWidgetWidth(this.widgetHeight);
        }
        this.context.registerReceiver(this.screenReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
        // The cursor is held in alarmCursor rather than read. Its content observer redraws the
        // widget when alarm instances change, and the cursor stays open until onDispose.
        this.alarmCursor = this.context.getContentResolver().query(com.android.deskclock.provider.ClockContract.InstancesColumns.contentUri, null, null, null, null);
        this.alarmObserver = new ContentObserver(App.getInstance().getHandler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Logger.logFormattedIfDebug("ClockWidgetController", "onAlarmsUpdated");
                ClockWidgetController2.this.updateRemoteViews();
            }
        };
        // ContentResolver.query may return null. In that case no observer is registered, and alarm
        // changes trigger no redraw.
        Cursor cursor = this.alarmCursor;
        if (cursor != null) {
            cursor.registerContentObserver(this.alarmObserver);
        }
    }

    /**
     * Reverses onStartUpdates. unregisterReceiver requires the screen receiver to have been
     * registered, so onStartUpdates must have run first.
     */
    @Override
    protected void onDispose() {
        this.context.unregisterReceiver(this.screenReceiver);
        this.locationController.getMomentModel().onChange.removeListener(this.modelChangeListener);
        Host.getInstance().getLocationTimeUpdater().changedSignal.removeListener(this.widgetMomentChangeListener);
        LegacyClockLayout legacyLayout = this.legacyLayout;
        if (legacyLayout != null) {
            legacyLayout.dispose();
            this.legacyLayout = null;
            // The helper is nulled together with the layout because onStartUpdates creates both
            // together.
            this.legacyLayoutHelper.dispose();
            this.legacyLayoutHelper = null;
        }
        // Unregisters the observer before closing the cursor, then nulls the field, so a second
        // dispose skips this block.
        Cursor cursor = this.alarmCursor;
        if (cursor != null) {
            cursor.unregisterContentObserver(this.alarmObserver);
            this.alarmCursor.close();
            this.alarmCursor = null;
        }
        this.alarmObserver = null;
    }

    /**
     * Nothing is pushed when createRemoteViews returns null, so a missing LocationInfo leaves the
     * widget as it was.
     */
    @Override
    @SuppressLint({"NewApi", "InlinedApi"})
    protected void updateRemoteViews() {
        Intent intent;
        if (Logger.traceWidgets) {
            Logger.log("ClockWidgetController.doUpdateRemoteViews(), id=" + getWidgetId());
        }
        RemoteViews view = createRemoteViews();
        if (view != null) {
            // Provider id 6 views get their buttons from the delegate's providers set in the
            // constructor, so they are pushed without the click bindings below.
            if (getStyle().getWidget(getWidgetId()).providerId == 6) {
                AppWidgetManager.getInstance(this.context).updateAppWidget(getWidgetId(), view);
                return;
            }
            view.setOnClickPendingIntent(R.id.root, createOpenAppIntent());
            // SHOW_ALARMS exists from API 19, so older devices open the set-alarm screen instead.
            if (Build.VERSION.SDK_INT >= 19) {
                intent = new Intent("android.intent.action.SHOW_ALARMS");
            } else {
                intent = new Intent("android.intent.action.SET_ALARM");
            }
            // A new task is needed because the activity is started from outside an activity
            // context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with no flags means every widget binding this same intent shares one
            // alarms PendingIntent.
            view.setOnClickPendingIntent(R.id.time, PendingIntent.getActivity(this.context, 0, intent, 0));
            // The date opens the Google Calendar launcher activity only when that intent resolves.
            // Otherwise this method sets no click handler on the date view.
            Intent calendarIntent = new Intent("android.intent.action.VIEW");
            calendarIntent.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
            if (IntentUtil.canResolve(this.context, calendarIntent)) {
                view.setOnClickPendingIntent(R.id.date, PendingIntent.getActivity(this.context, 0, calendarIntent, 0));
            }
            view.setOnClickPendingIntent(R.id.btn_configuration, createConfigurationPendingIntent());
            bindRefreshButton(view);
            AppWidgetManager.getInstance(this.context).updateAppWidget(getWidgetId(), view);
        }
    }

    /**
     * Provider id 6 opens ClockSmallWidgetConfigurationActivity and other providers open
     * ClockWidgetConfigurationActivity. FLAG_UPDATE_CURRENT with a new code keeps each intent's
     * extras current.
     */
    private PendingIntent createConfigurationPendingIntent() {
        Intent intent;
        // Shared counter keeps request codes distinct between pending intents
        ClockWidgetController2.requestCodeCounter++;
        int code = ClockWidgetController2.requestCodeCounter;
        if (this.locationController.getWidgetInfo().providerId == 6) {
            intent = createIntentFor(ClockSmallWidgetConfigurationActivity.class);
        } else {
            intent = createIntentFor(ClockWidgetConfigurationActivity.class);
        }
        return PendingIntent.getActivity(this.context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns null when the resolved location id has no LocationInfo. Otherwise it returns either
     * the forecast delegate's views for provider id 6 or a fully bound clock layout.
     */
    @Override
    @Nullable
    public RemoteViews createRemoteViews() {
        String windText;
        String locationId = this.locationController.getLocation().getResolvedId();
        LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
        if (locationInfo == null) {
            Logger.logSevere("WidgetController.createView(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }
        String title = locationInfo.formatTitle();
        WidgetInfo config = this.locationController.getWidgetInfo();
        // Config and moment model are refreshed on the builder before the branch, but buildData is
        // called only on the API 17+ clock path below.
        this.layoutModel.setConfig(config);
        this.layoutModel.setMoment(getLocationController().getMomentModel());
        if (config.providerId == 6) {
            int counter = 0;
            LocationTimeUpdater locationTimeUpdater = Host.getInstance().getLocationTimeUpdater();
            if (locationTimeUpdater != null) {
                // With no location time updater the forecast count stays 0.
                counter = locationTimeUpdater.getCounter(config.widgetId);
            }
            this.forecast.setForecastCount(counter);
            this.forecast.setSettings(CellModel.fromWidgetConfig(getStyle(), this.widgetLocationConfig));
            // Cell settings are rebuilt from widgetLocationConfig on every pass. The delegate is
            // dimmed while isRefreshing is true and shows the calendar only once the widget is
            // configured.
            this.forecast.setDimmed(this.isRefreshing);
            this.forecast.setShowCalendar(isConfigured());
            return this.forecast.buildRemoteViews();
        }
        // Two flags pick one of four layouts. For example, bigView true and boldFont true end at
        // clock_widget_layout_145_bold, while both false keep clock_widget_layout.
        int layoutResId = R.layout.clock_widget_layout;
        WidgetConfig style = getStyle();
        if (style.boldFont) {
            layoutResId = R.layout.clock_widget_layout_bold;
        }
        if (this.bigView) {
            layoutResId = R.layout.clock_widget_layout_145;
            if (style.boldFont) {
                layoutResId = R.layout.clock_widget_layout_145_bold;
            }
        }
        RemoteViews views = new RemoteViews(this.context.getPackageName(), layoutResId);
        updateBackground(views, R.id.widget_background);
        MomentModel model = getLocationController().getMomentModel();
        int location = R.id.location_name;
        // Below API 17 the legacy pair fills the views, but only when onStartUpdates has already
        // created it. The location view then stays location_name.
        if (Build.VERSION.SDK_INT < 17) {
            LegacyClockLayout legacyLayout = this.legacyLayout;
            if (legacyLayout != null) {
                legacyLayout.applyViews(views);
                this.legacyLayoutHelper.applyViews(views);
            }
        } else {
            // The location title is set as the builder's date text before buildData, which
            // produces the time zone, text sizes, date pattern and alarm values used below.
            this.layoutModel.setDateText(title);
            ClockLayoutValues clockLayoutModel = this.layoutModel.buildData();
            RemoteViewsHelper.setVisible(views, R.id.ampm, clockLayoutModel.ampmVisible);
            // setTimeZone is called by name through RemoteViews, so the clock, am/pm and date
            // views all render in clockLayoutModel.timeZone.
            views.setString(R.id.ampm, "setTimeZone", clockLayoutModel.timeZone);
            setViewTextColor(views, R.id.ampm);
            views.setString(R.id.clock, "setTimeZone", clockLayoutModel.timeZone);
            setViewTextColor(views, R.id.clock);
            int clockSize = clockLayoutModel.timeTextSize;
            // Text sizes are applied in dip units, so they scale with screen density.
            views.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_DIP, clockSize);
            views.setTextViewTextSize(R.id.ampm, TypedValue.COMPLEX_UNIT_DIP, clockLayoutModel.amPmTextSize);
            Logger.logFormattedIfDebug("ClockWidgetController", "createView: bigView=%b, clockTextSize=%d, amPmSize=%d", this.bigView, clockSize, clockLayoutModel.amPmTextSize);
            // Setting the same pattern for both 24-hour and 12-hour modes makes the date format
            // independent of the device's clock setting.
            views.setCharSequence(R.id.date, "setFormat24Hour", clockLayoutModel.datePattern);
            views.setCharSequence(R.id.date, "setFormat12Hour", clockLayoutModel.datePattern);
            views.setString(R.id.date, "setTimeZone", clockLayoutModel.timeZone);
            setViewTextColor(views, R.id.date);
            // The unused one of the two location views is hidden here, and the chosen one is shown
            // after the branch. For example, locationBelow true hides location_name and later
            // shows location_name_below.
            boolean showOnTheRight = clockLayoutModel.locationBelow;
            location = showOnTheRight ? R.id.location_name_below : R.id.location_name;
            RemoteViewsHelper.setVisible(views, !showOnTheRight ? R.id.location_name_below : R.id.location_name, false);
            RemoteViewsHelper.setVisible(views, R.id.alarm_container, clockLayoutModel.showAlarm);
            // The two gap views are visible exactly when the alarm row is hidden.
            RemoteViewsHelper.setVisible(views, R.id.underline_box_top_empty_gap, !clockLayoutModel.showAlarm);
            RemoteViewsHelper.setVisible(views, R.id.underline_box_bottom_empty_gap, !clockLayoutModel.showAlarm);
            if (clockLayoutModel.showAlarm) {
                setViewText(views, R.id.alarm_time, clockLayoutModel.alarmText);
                RemoteViewsHelper.setColorFilter(views, R.id.alarm_icon, getStyle().textColor);
                // Tapping the alarm row opens the alarms intent from IntentUtil, with request code
                // 0 and no flags.
                views.setOnClickPendingIntent(R.id.alarm_container, PendingIntent.getActivity(this.context, 0, IntentUtil.createAlarmsIntent(), 0));
            }
        }
        // Runs on both API branches. Below API 17 it shows location_name.
        RemoteViewsHelper.setVisible(views, location, true);
        setViewText(views, location, title);
        MomentWeather weather = model.weather;
        String temperature = WeatherUtil.formatTemperature(weather, false);
        // A temperature of ? counts as unknown. In that case the weather icon is hidden and the
        // wind text is replaced by ? as well.
        boolean temperatureIsText = !"?".equals(temperature);
        setViewText(views, R.id.temperature, temperature);
        updateWeatherIcon(views, R.id.weather_icon);
        RemoteViewsHelper.setVisible(views, R.id.weather_icon, temperatureIsText);
        String windSpeed = WeatherUtil.formatWindSpeed(weather);
        String windDir = WeatherUtil.formatShorterWindDirection(weather);
        // The wind text is the speed followed by the short direction, so speed 5 and direction NW
        // give "5 NW". An empty direction leaves the speed alone.
        if (!TextUtils.isEmpty(windDir)) {
            windText = windSpeed + " " + windDir;
        } else {
            windText = windSpeed;
        }
        setViewText(views, R.id.wind, !temperatureIsText ? "?" : windText);
        if (config != null) {
            // GONE rather than INVISIBLE, so hidden controls give up their layout space.
            views.setViewVisibility(R.id.buttons_container, !config.isShowControls() ? View.GONE : View.VISIBLE);
        }
        applyStyle(views);
        return views;
    }

    /**
     * Resizes from the new options, rebuilds the provider id 6 cell settings from the stored
     * widget entry, then calls updateViewsIfIdle.
     */
    @Override
    public void onOptionsChanged(Bundle newOptions) {
        super.onOptionsChanged(newOptions);
        applySize(newOptions);
        if (this.locationController.getWidgetInfo().providerId == 6) {
            this.forecast.setSettings(CellModel.fromWidgetConfig(getStyle(), getStyle().getWidget(getWidgetId())));
        }
        updateViewsIfIdle();
    }

    /**
     * Converts the chosen dp size to pixels. Provider id 6 passes the size to the delegate; other
     * providers store it, derive bigView, and pass it to the legacy pair and layoutModel.
     */
    private void applySize(Bundle newOptions) {
        int width;
        int height;
        WidgetSize size = new WidgetSize(newOptions);
        // When getConfig returns a size, it replaces the size read from the options bundle.
        if (getConfig() != null) {
            size = getConfig();
        }
        // Portrait uses min width with max height and landscape the reverse, matching how
        // launchers report a widget's real cell size in each orientation.
        boolean portraitMode = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portraitMode) {
            width = size.minWidth;
        } else {
            width = size.maxWidth;
        }
        int widthPx = ViewUtils.dpToPx(this.context, width);
        if (portraitMode) {
            height = size.maxHeight;
        } else {
            height = size.minHeight;
        }
        int heightPx = ViewUtils.dpToPx(this.context, height);
        getStyle().getWidget(getWidgetId());
        if (this.widgetLocationConfig.providerId == 6) {
            this.forecast.setSize(widthPx, heightPx, portraitMode);
            return;
        }
        this.widgetHeight = heightPx;
        this.widgetWidth = widthPx;
        // bigView requires a height of at least 145dp, measured in pixels. For example, at density
        // 2 a 150dp height gives 300px against a 290px threshold, so the 145 layouts are chosen.
        this.bigView = this.widgetHeight >= ViewUtils.dpToPx(this.context, 145);
        // The legacy pair exists only below API 17 and only after onStartUpdates, so these null
        // checks skip it in every other case.
        ClockWidgetController helper = this.legacyLayoutHelper;
        if (helper != null) {
            helper.setBigView(this.bigView);
            this.legacyLayoutHelper.setWidgetWidth(this.widgetHeight);
            this.legacyLayoutHelper.setTargetWidth(this.widgetWidth);
        }
        LegacyClockLayout legacyLayout = this.legacyLayout;
        if (legacyLayout != null) {
            legacyLayout.setLargeView(this.bigView);
            this.legacyLayout.setContentHeight(this.widgetHeight);
            this.legacyLayout.setContentWidth(this.widgetWidth);
        }
        this.layoutModel.setDimensions(this.widgetWidth, this.widgetHeight);
    }

    /**
     * Resuming only requests a redraw. The listeners stay attached from onStartUpdates.
     */
    @Override
    public void onResume() {
        updateViewsIfIdle();
    }

    /**
     * Ignored until a location controller exists and the widget is configured. Intents without
     * target id 3 must carry a locationId; intents with target id 3, as built by createIntent, go
     * to the forecast delegate.
     */
    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (this.locationController != null && isConfigured()) {
            if (!intent.hasExtra("extra_target_id") || intent.getIntExtra("extra_target_id", -1) != 3) {
                String locationId = intent.getExtras().getString("locationId");
                if (locationId == null) {
                    return;
                }
                // If the location did not change the app is opened at this location; a real change
                // is handled by updateLocationIfChanged.
                if (!updateLocationIfChanged(locationId)) {
                    openWeatherPage();
                    return;
                }
                return;
            }
            // Target id 3 broadcasts come from this controller's own item intents, so they are
            // handed back to the forecast delegate.
            this.forecast.handleIntent(intent);
        }
    }

    /**
     * Moment model changes trigger a redraw only while isRefreshing is false.
     */
    private EventListener modelChangeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (Logger.traceWidgets) {
                Logger.log("ClockWidgetController.onMomentModelChange()");
            }
            if (!ClockWidgetController2.this.isRefreshing) {
                ClockWidgetController2.this.updateViewsIfIdle();
            }
        }
    };
    /**
     * The event matches when either the location id or the resolved id equals its locationId. On a
     * match the event's moment is copied into the model, which is then invalidated and applied.
     * The redraw request runs even when nothing matches.
     */
    private EventListener widgetMomentChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // The cast assumes changedSignal dispatches only WidgetMomentChangeEvent instances.
            WidgetMomentChangeEvent e = (WidgetMomentChangeEvent) event;
            if (CoreUtil.equalsNullSafe(ClockWidgetController2.this.locationController.getLocation().getId(), e.locationId) || CoreUtil.equalsNullSafe(ClockWidgetController2.this.locationController.getLocation().getResolvedId(), e.locationId)) {
                MomentModel model = ClockWidgetController2.this.locationController.getMomentModel();
                model.moment.assign(e.moment);
                model.invalidateAll();
                model.apply();
            }
            ClockWidgetController2.this.updateViewsIfIdle();
        }
    };
    /**
     * Widget size in pixels, as last set by applySize. It stays zero until applySize runs.
     */
    private int widgetHeight;
    private int widgetWidth;
    /**
     * True when the height reaches 145dp; it selects the 145 layouts and is passed on to the
     * legacy pair.
     */
    private boolean bigView;
    /**
     * Redraws when the screen turns on. It is registered in onStartUpdates and unregistered in
     * onDispose.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                ClockWidgetController2.this.updateViewsIfIdle();
            }
        }
    };
    private LegacyClockLayout legacyLayout;
    /**
     * Kept only so alarmObserver stays registered. It is null when the query returned null and
     * after onDispose.
     */
    private Cursor alarmCursor;
    private ContentObserver alarmObserver;
    /**
     * Assigned only in the constructor, and only for provider id 6; otherwise it stays null.
     */
    private ClockSmallWidgetController forecast;
    private ClockWidgetController legacyLayoutHelper;
    /**
     * Created once in the constructor and reused by every applySize and createRemoteViews call.
     */
    private final ClockDataBuilder layoutModel;
}
