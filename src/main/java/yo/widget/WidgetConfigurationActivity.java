/*
 * Configures the widget whose id arrives in the launching intent, and finishes at once when the id
 * is missing or invalid. A WidgetConfigurator presenter receives the creating flag, id, flags and
 * type before setupViews builds the screen. Settings are saved on every stop. Color picks and most
 * activity results are forwarded to the presenter, while request code 1 is handled here as a
 * location pick. The presenter is dropped in onPreDestroy, and the null checks keep later
 * callbacks from reaching it.
 */
package yo.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import rs.lib.Logger;
import yo.app.R;
import yo.host.Host;
import yo.lib.android.BaseYoActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * The configuration screen for the android widget.
 */
public class WidgetConfigurationActivity extends BaseYoActivity implements ColorPickerDialogListener {

    private WidgetConfigurator presenter;
    private int widgetId;
    private boolean newWidget;
    private WidgetFlags settings = new WidgetFlags();
    private int widgetType;

    /**
     * Android creates activities through a no-argument constructor, so this class is reached
     * through subclasses that pass a fixed widget type.
     */
    public WidgetConfigurationActivity(int widgetType) {
        super(Host.getInstance().loaderCallback);
        this.widgetType = widgetType;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        if (Logger.traceWidgets) Logger.log("WidgetConfigurationActivity.onCreate()");
        // After a startup error nothing is built and presenter stays null, so the null-guarded
        // callbacks do nothing.
        if (Host.getInstance().startupError != null) return;

        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        setContentView(R.layout.widget_configuration_layout);

        applyIntent(this.getIntent());

        this.presenter = new WidgetConfigurator(this);
        // Without the extra, the widget is treated as new.
        newWidget = this.getIntent().getBooleanExtra("extra_new_widget", true);
        this.presenter.setCreating(newWidget);
        this.presenter.setWidgetId(this.widgetId);
        // The presenter keeps this flags object. A later setSettings call replaces only this
        // field, not the object already handed over.
        this.presenter.setFlags(this.settings);
        this.presenter.setWidgetType(this.widgetType);
        this.presenter.setupViews();

    }

    @Override
    protected void onPreDestroy() {
        if (Logger.traceWidgets) Logger.log("WidgetConfigurationActivity.onDestroy()");
        if (this.presenter != null) {
            this.presenter.onDestroy();
            this.presenter = null;
        }
    }

    @Override
    protected void onStop() {
        // Saving on every stop keeps changes when the user leaves without finishing the screen.
        if (this.presenter != null) this.presenter.saveSettings();
        super.onStop();
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        if (this.presenter != null) this.presenter.onColorPicked(dialogId, color);
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(View parent, String id, Context context, AttributeSet attrs) {
        // Returning null below API 11 lets the inflater fall back to its normal view creation.
        if (Build.VERSION.SDK_INT >= 11) return super.onCreateView(parent, id, context, attrs);
        else return null;
    }

    private void applyIntent(Intent intent) {
        this.setIntent(intent);
        Logger.log("WidgetConfigurationActivity.onNewIntent()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        this.setIntent(intent);
        this.applyIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("onActivityResult, requestCode=" + requestCode);
        if (!canFinish()) return;
        if (requestCode != 1) {
            this.presenter.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // A cancelled pick brings no data and is ignored.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        // Assumes the location entry is present; a null here throws.
        String locationId = data.getStringExtra("extraLocationId");
        LocationInfo lc = LocationInfoCollection.geti().get(locationId);
        this.presenter.onSuggestionSelected(locationId, lc.formatTitle());
    }

    public void setSettings(WidgetFlags settings) {
        this.settings = settings;
    }
}
