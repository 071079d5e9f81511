/*
 * Renders a small weather widget into RemoteViews and publishes it through AppWidgetManager, while
 * subclasses supply the layout resource and the view ids via setLayoutIds. Widget options set
 * widgetWidth in pixels, and createRemoteViews passes that width to TemperatureFontSizer.
 * onStartUpdates subscribes two listeners and onDispose removes them. updateRemoteViews wraps
 * createRemoteViews, adds the click intent and pushes the result for this widget's id.
 */
package yo.widget.small;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.Host;
import yo.lib.android.util.ViewUtils;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WeatherWidgetController2;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSize;
import yo.widget.remoteviews.RemoteViewsHelper;
import yo.widget.small.sizing.TemperatureFontSizer;

public abstract class BaseWidgetController extends WeatherWidgetController2 {

    /**
     * Both listeners call updateViewsIfIdle: this one on moment-model changes, the next one on the
     * host's location time updater signal.
     */
    private EventListener weatherListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            updateViewsIfIdle();
        }
    };

    private EventListener locationListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            updateViewsIfIdle();
        }
    };

    /**
     * Widget width in pixels, read from the options; while it is 0, TemperatureFontSizer falls
     * back to its maximum size.
     */
    private int widgetWidth;
    /**
     * Must be set by the subclass before createRemoteViews or updateRemoteViews runs, because both
     * dereference it directly.
     */
    private WidgetLayoutIds layoutIds;

    protected class WidgetLayoutIds{
        @IdRes
        public int widgetBackgroundId;
        @IdRes
        public int locationNameId;
        @IdRes
        public int temperatureId;
        @IdRes
        public int weatherIconId;
        /**
         * Read only by NanoWidgetController.getLayoutId to pick the taller layout;
         * MiniWidgetController leaves it false.
         */
        public boolean useLargeLayout;
    }

    public BaseWidgetController(Context context, WidgetInfo info, String tag) {
        super(context, info, tag);
        // Widget options are read here only from API level 16 on; on older devices widgetWidth
        // stays 0 until onOptionsChanged supplies options.
        if(Build.VERSION.SDK_INT >= 16){
            loadOptions(createAppWidgetOptions());
        }
    }

    @Override
    protected void onStartUpdates() {
        // Renders once right away, so the widget shows current data before any change event
        // arrives.
        updateViewsIfIdle();
        locationController.getMomentModel().onChange.add(weatherListener);
        Host.getInstance().getLocationTimeUpdater().changedSignal.add(locationListener);
    }

    @Override
    protected void onDispose() {
        // Removes exactly the two listeners added in onStartUpdates.
        locationController.getMomentModel().onChange.remove(weatherListener);
        Host.getInstance().getLocationTimeUpdater().changedSignal.remove(locationListener);
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // The intent is ignored unless a location controller exists, the widget is configured and
        // the extras carry a locationId.
        if(locationController == null)return;

        if(!isConfigured()) return;
        Bundle extras = intent.getExtras();
        String locationId = extras.getString("locationId");
        if(locationId==null) return;

        if(!updateLocationIfChanged(locationId)){
            resetLocation();
        }
    }

    @Override
    public void onResume() {
        updateViewsIfIdle();
    }

    @Override
    public void onOptionsChanged(Bundle options){
        super.onOptionsChanged(options);
        loadOptions(options);
        updateViewsIfIdle();
    }

    /**
     * Uses the width matching the orientation and stores it in pixels: portrait takes minWidth,
     * landscape maxWidth, so with 110 and 180 a portrait screen sizes text for 110 dp.
     */
    private void loadOptions(Bundle options) {
        WidgetSize config = new WidgetSize(options);
        Configuration configuration = context.getResources().getConfiguration();
        boolean portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        int widgetSize = portrait ? config.minWidth : config.maxWidth;
        widgetWidth = ViewUtils.dpToPx(context, widgetSize);
    }

    @LayoutRes
    protected abstract int getLayoutId();

    @Override
    @Nullable
    public RemoteViews createRemoteViews() {
        String locationId = locationController.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        // Without info for the resolved location id nothing can be titled, so null is returned and
        // updateRemoteViews publishes nothing.
        if(info ==null){
            Logger.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }

        MomentWeather weather = locationController.getMomentModel().weather;
        if(Logger.debugEnabled)Logger.log("WidgetController.updateRemoteViews(), location name=" + info.formatTitleWithSubtitle());

        @LayoutRes int layoutId = getLayoutId();
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        updateBackground(views, layoutIds.widgetBackgroundId);

        views.setTextViewText(layoutIds.locationNameId, info.formatTitle());
        setViewTextColor(views, layoutIds.locationNameId);

        String temperatureString = WeatherUtil.formatTemperature(weather, false);
        views.setTextViewText(layoutIds.temperatureId, temperatureString);
        // Font fitting runs only when providerId is 1, the number MiniWidgetProvider passes to its
        // superclass; other widgets keep the layout's text size.
        if(getLocationController().getWidgetInfo().providerId == 1) {
            TemperatureFontSizer textSizer = new TemperatureFontSizer();
            textSizer.text = temperatureString;
            textSizer.availableWidth = widgetWidth;
            textSizer.measure();
            int textSize = textSizer.getTextSize();
            RemoteViewsHelper.setTextSize(views, layoutIds.temperatureId, textSize);
        }
        setViewTextColor(views, layoutIds.temperatureId);

        updateWeatherIcon(views, layoutIds.weatherIconId);

        return views;
    }

    @Override
    protected void updateRemoteViews() {
        // Without a location time updater no render is attempted.
        if(Host.getInstance().getLocationTimeUpdater() == null){
            return;
        }

        RemoteViews views = createRemoteViews();
        if(views == null)return;

        PendingIntent pendingIntent = createOpenAppIntent();
        views.setOnClickPendingIntent(layoutIds.widgetBackgroundId, pendingIntent);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        widgetManager.updateAppWidget(getWidgetId(), views);
    }

    /**
     * Subclasses call this in their constructor and again before super.onOptionsChanged, so the
     * ids are current for the redraw that follows.
     */
    public void setLayoutIds(WidgetLayoutIds layoutIds){
        this.layoutIds = layoutIds;
    }

    public WidgetLayoutIds getLayoutIds(){
        return layoutIds;
    }
}
