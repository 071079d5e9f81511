/*
 * Widget settings screen that embeds a read-only widget configurator for shared widget settings.
 * It offers a pin-widget button on supported launchers and passes colour picker results to the
 * configurator. Settings are saved and all widgets refreshed from onStop.
 */
package yo.host.ui.options;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import rs.lib.util.CollectionUtils;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.feedback.FeedbackController;
import yo.lib.android.BaseYoActivity;
import yo.widget.WeatherWidgetController2;
import yo.widget.WidgetConfigurator;
import yo.widget.WidgetFlags;

public class WidgetSettingsActivity extends BaseYoActivity implements ColorPickerDialogListener {

    /**
     * Null until initContent runs, which is why onStop and onColorSelected check it first.
     */
    private WidgetConfigurator widgetConfigurator;

    private FeedbackController feedbackController;

    public WidgetSettingsActivity() {
        super(Host.getInstance().loaderCallback);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(RsLocale.localize("Widgets"));
        setContentView(R.layout.widget_settings_layout);
        ViewGroup configSection = (ViewGroup) findViewById(R.id.config_section);
        Button createWidgetButton = (Button) findViewById(R.id.create_widget_button);
        createWidgetButton.setText(RsLocale.localize("Create Widget"));
        createWidgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // feedbackController is assigned at the end of initContent, before any click can
                // reach this listener.
                feedbackController.requestPinWidget();
            }
        });
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // isRequestPinAppWidgetSupported exists only from API 26 (O). On older versions, or on
        // launchers without pin support, the button keeps whatever visibility the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
             if (manager.isRequestPinAppWidgetSupported()) {
                createWidgetButton.setVisibility(View.VISIBLE);
            }
        }

        // The configuration layout is inflated into the config section before the configurator is
        // created, so its views exist when setupViews looks them up.
        LayoutInflater.from(this).inflate(R.layout.widget_configuration_layout, configSection, true);
        widgetConfigurator = new WidgetConfigurator(this);
        widgetConfigurator.setReadOnly(true);
        widgetConfigurator.setWidgetType(6);
        widgetConfigurator.setWidgetId(-100);
        WidgetFlags widgetFlags = new WidgetFlags();

        // true when at least one widget is not of type 3
        widgetFlags.showFontSection = CollectionUtils.find(Host.getInstance().getWidgetManager().getControllers(), new CollectionUtils.IndexPredicate<WeatherWidgetController2>() {
            @Override
            protected boolean matches() {
                // find returns null when no controller matches, including when there are no
                // widgets, so the font section then stays hidden.
                return item.getLocationController().getWidgetInfo().providerId != 3;
            }
        }) != null;
        // The font section also needs an API level above Jelly Bean (16).
        widgetFlags.showFontSection = widgetFlags.showFontSection && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN;
        // Flags are set before setupViews so the views are built with them.
        widgetConfigurator.setFlags(widgetFlags);
        widgetConfigurator.setupViews();
        feedbackController = new FeedbackController(this);
    }

    @Override
    protected void onStop() {
        // Settings are saved (once the configurator exists) and widgets redrawn on every stop,
        // so changes reach placed widgets even if the activity is never destroyed.
        if (widgetConfigurator != null) {
            widgetConfigurator.saveSettings();
        }
        Host host = Host.getInstance();
        // The refresh runs even when the configurator was never created.
        host.getWidgetManager().refreshWidgets();
        super.onStop();
    }

    @Override
    public void onColorSelected(int id, int color) {
        if (widgetConfigurator != null) {
            widgetConfigurator.onColorPicked(id, color);
        }
    }

    @Override
    public void onDialogDismissed(int id) {
    }
}
