package yo.widget;

import android.support.annotation.IdRes;
import android.widget.RemoteViews;

/**
 * Base class for widget renderers.
 * Transfers data to the widget via RemoteViews instance
 *
 */
public abstract class WidgetRenderer {
    /**
     * Set by dispose.
     */
    protected boolean disposed;
    protected WeatherWidgetController2 controller;

    public WidgetRenderer(WeatherWidgetController2 controller) {

        this.controller = controller;
    }

    public void start() {
        onStart();
    }

    /**
     * Marks this renderer disposed before the subclass hook, so the hook sees the flag set.
     */
    public void dispose() {
        this.disposed = true;
        onDispose();
    }

    public void applyViews(RemoteViews views) {

        populateViews(views);
    }

    protected abstract void onStart();

    protected abstract void populateViews(RemoteViews views);

    protected abstract void onDispose();

    protected void setText(RemoteViews views, @IdRes int viewId, String text) {
        views.setTextViewText(viewId, text);
        setTextColor(views, viewId);
    }

    protected void setTextColor(RemoteViews views, @IdRes int viewId) {
        // Alpha is forced to full, so a translucent style text colour is drawn opaque.
        views.setTextColor(viewId, controller.getStyle().textColor | 0xff000000);
    }
}
