/*
 * Drives the widget setup screen. setupViews binds the activity's views, loads the host model's
 * WidgetConfig as defaultState and clones it into themeState, a working copy that the control
 * listeners edit before redrawing the preview. The preview is a widget controller whose
 * RemoteViews are applied into a holder view sized from the widget's options. setWidgetId,
 * setWidgetType, setReadOnly, setFlags and setCreating must run before setupViews, which reads
 * them all. buildResultIntent copies the choices into the host model's config and hands a result
 * intent to the widget manager, while the activity forwards picker and color dialog results
 * through onActivityResult and onColorPicked.
 */
package yo.widget;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.LocationPickerActivity;
import yo.lib.android.view.YoSwitch;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUtil;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.view.ColorBoxTextView;

public class WidgetConfigurator {
    private final Activity activity;
    private TextView locationNameView;
    private RadioButton shapeRadio;
    private RadioButton colorRadio;
    private RadioButton colorBrightRadio;
    private YoSwitch showControlsSwitch;
    private YoSwitch showLocationSwitch;
    private YoSwitch roundedCornersSwitch;
    private YoSwitch boldFontSwitch;
    private SeekBar alphaSeekBar;
    /**
     * The host model's config as read in setupViews; it supplies the starting control values and
     * is the source of the themeState clone.
     */
    private WidgetConfig defaultState;
    /**
     * Working copy that every control listener writes to; the preview receives it through
     * setStyle, and buildResultIntent copies colors, theme and corners from it.
     */
    private WidgetConfig themeState;
    private RadioButton lightRadio;
    private RadioButton darkRadio;
    private RadioButton darkColorRadio;
    private RadioButton customRadio;
    private ColorBoxTextView backgroundColorBox;
    private ColorBoxTextView textColorBox;
    private int widgetId;
    private int widgetType;
    /**
     * In read-only mode the location controls and the show-controls switch are hidden, the
     * location title is not updated and buildResultIntent returns null.
     */
    private boolean readOnly;
    /**
     * Null until setupPreview runs and again after onDestroy; applyTheme and setLocation check it,
     * refreshPreview does not.
     */
    private WeatherWidgetController2 preview;
    /**
     * Starts as Location.ID_HOME in initControls and is replaced by the stored widget location
     * when editing, or by the picker result.
     */
    private String locationId;
    /**
     * Defaults to a flags object with every field false, which hides the font section, location
     * switch and controls switch until setFlags supplies others.
     */
    private WidgetFlags flags = new WidgetFlags();
    private View iconsSection;
    private View customThemeSection;
    private boolean creating; // true while a new widget is being set up

    public WidgetConfigurator (Activity activity) {
        this.activity = activity;
    }

    public void setCreating (boolean creating) {
        this.creating = creating;
    }

    public void setupViews () {

        TextView locationTitleLabel = (TextView) activity.findViewById(R.id.location_title);
        locationTitleLabel.setText(rs.lib.locale.RsLocale.localize("Location"));
        locationTitleLabel.setVisibility(readOnly ? View.GONE : View.VISIBLE);

        locationNameView = (TextView) activity.findViewById(R.id.location_name);
        locationNameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View view) {
                openLocationPicker();
            }
        });
        // The whole location row is hidden in read-only mode, not just its title.
        activity.findViewById(R.id.location_property).setVisibility(readOnly ? View.GONE : View.VISIBLE);

        activity.findViewById(R.id.font_section).setVisibility(flags.showFontSection ? View.VISIBLE : View.GONE);
        boldFontSwitch = (YoSwitch) activity.findViewById(R.id.bold_font);
        boldFontSwitch.setText(rs.lib.locale.RsLocale.localize("Bold font"));

        showLocationSwitch = (YoSwitch) activity.findViewById(R.id.show_location);
        showLocationSwitch.setVisibility(flags.showLocation ? View.VISIBLE : View.GONE);
        // In read-only mode the switch keeps its layout text; its checked state is still set below
        // from the widget info in every mode.
        if (!readOnly) {
            showLocationSwitch.setText(rs.lib.locale.RsLocale.localize("Show Location"));
            showLocationSwitch.setChecked(true);
        }

        showControlsSwitch = (YoSwitch) activity.findViewById(R.id.show_controls_switch);
        showControlsSwitch.setText(rs.lib.locale.RsLocale.localize("Show controls"));
        showControlsSwitch.setVisibility(flags.showControls ? View.VISIBLE : View.GONE);
        // Read-only mode hides the switch even when the flags ask for it.
        if (readOnly) {
            showControlsSwitch.setVisibility(View.GONE);
        }


        TextView iconsLabel = (TextView) activity.findViewById(R.id.weather_icons_label);
        iconsLabel.setText(rs.lib.locale.RsLocale.localize("Weather icons"));

        TextView themeLabel = (TextView) activity.findViewById(R.id.theme_label);
        themeLabel.setText(rs.lib.locale.RsLocale.localize("Theme"));

        customThemeSection = activity.findViewById(R.id.custom_theme_section);

        shapeRadio = (RadioButton) activity.findViewById(R.id.rb_shape);

        // Before Lollipop the icon layers of the two background-shape drawables are wrapped with
        // DrawableCompat and tinted, and each wrapped layer is put back into its LayerDrawable so
        // the tint applies there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            LayerDrawable weatherIconBlueBackgroundShape = (LayerDrawable) ContextCompat.getDrawable(activity, R.drawable.weather_icon_blue_background_shape);
            Drawable icon = weatherIconBlueBackgroundShape.findDrawableByLayerId(R.id.weather_icon_layer);
            icon = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(icon, ContextCompat.getColor(activity, R.color.weather_icon_shape_tint));
            weatherIconBlueBackgroundShape.setDrawableByLayerId(R.id.weather_icon_layer, icon);

            LayerDrawable weatherIconsBlueBackgroundShape = (LayerDrawable) ContextCompat.getDrawable(activity, R.drawable.weather_icons_blue_background_shape);

            icon = weatherIconsBlueBackgroundShape.findDrawableByLayerId(R.id.weather_icon_layer_1);
            icon = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(icon, ContextCompat.getColor(activity, R.color.weather_icon_shape_tint));
            weatherIconsBlueBackgroundShape.setDrawableByLayerId(R.id.weather_icon_layer_1, icon);


            icon = weatherIconsBlueBackgroundShape.findDrawableByLayerId(R.id.weather_icon_layer_2);
            icon = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(icon, ContextCompat.getColor(activity, R.color.weather_icon_shape_tint));
            weatherIconsBlueBackgroundShape.setDrawableByLayerId(R.id.weather_icon_layer_2, icon);
        }

        colorRadio = (RadioButton) activity.findViewById(R.id.rb_color);
        colorBrightRadio = (RadioButton) activity.findViewById(R.id.rb_color_bright);

        defaultState = Host.getInstance().getModel().getWidgetConfig();
        // An existing widget's info is reused; otherwise a fresh info for the home location is
        // built from the id and type set before this call.
        WidgetInfo existingWidget = defaultState.getWidget(widgetId);
        WidgetInfo state = existingWidget;
        if (defaultState.getWidget(widgetId) == null) {
            state = new WidgetInfo(widgetId, widgetType, Location.ID_HOME);
        }
        // Initial values are set before each listener is attached, so they do not fire the
        // listeners; themeState is assigned below before any user change can reach them.
        boldFontSwitch.setChecked(defaultState.boldFont);
        boldFontSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                themeState.boldFont = isChecked;
                refreshPreview();
            }
        });

        showLocationSwitch.setChecked(state.showLocation);
        showLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                themeState.getWidget(widgetId).showLocation = isChecked;
                refreshPreview();
            }
        });

        // Clone first, then put the widget, so a new widget's state lives only in the working copy
        // and not in defaultState; an existing widget's state is the working copy's own.
        themeState = (WidgetConfig) defaultState.clone();
        if (existingWidget == null) themeState.addWidget(state);
        else state = themeState.getWidget(widgetId);

        // A new widget takes showControls from the global config, except type 3, which starts off;
        // for example a default of true with type 3 leaves the switch and the state unchecked. An
        // edited widget keeps its own stored value.
        if (creating) {
            boolean showControls = defaultState.showControls;
            // this widget type starts without controls
            if (widgetType == 3) {
                showControls = false;
            }

            showControlsSwitch.setChecked(showControls);
            state.setShowControls(showControls);
        }
        else {
            showControlsSwitch.setChecked(state.isShowControls());
        }
        showControlsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                themeState.getWidget(widgetId).setShowControls(isChecked);
                refreshPreview();
            }
        });

        alphaSeekBar = (SeekBar) activity.findViewById(R.id.background_alpha_seekBar);

        // With no stored icon set, either branch ends with the shape radio checked, because
        // selectBackgroundType falls back to shape for null as well as for "shape".
        String themeStateBgIconSet = null;
        if (defaultState.hasIconSet()) {
            themeStateBgIconSet = defaultState.getIconSet();
        }
        boolean candidateTypedSingle = defaultState.getWidgets().size() > 1;
        String signBgIconSet = candidateTypedSingle && (themeStateBgIconSet == null) ? "shape" : themeStateBgIconSet;
        // The radio listeners are attached after this, so this selection changes only the UI, not
        // themeState.
        selectBackgroundType(signBgIconSet);

        // Each icon radio acts only when it becomes checked; the radio being unchecked in the same
        // change also fires with false and is ignored.
        shapeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    themeState.setIconSet("shape");
                    refreshPreview();
                }
            }
        });
        colorRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    themeState.setIconSet("color");
                    refreshPreview();
                }
            }
        });

        colorBrightRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    themeState.setIconSet("colorBright");
                    refreshPreview();
                }
            }
        });

        iconsSection = activity.findViewById(R.id.icons_section);

        backgroundColorBox = (ColorBoxTextView) activity.findViewById(R.id.background_color);
        textColorBox = (ColorBoxTextView) activity.findViewById(R.id.text_color);

        backgroundColorBox.setText(rs.lib.locale.RsLocale.localize("Background color") + "...");
        textColorBox.setText(rs.lib.locale.RsLocale.localize("Text color") + "...");

        // One listener serves both boxes; the view id becomes the dialog id, which onColorPicked
        // uses to tell background from text.
        View.OnClickListener colorBoxOnClick = new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                openColorPicker(view.getId());
            }
        };
        backgroundColorBox.setOnClickListener(colorBoxOnClick);
        textColorBox.setOnClickListener(colorBoxOnClick);

        lightRadio = (RadioButton) activity.findViewById(R.id.rb_theme_light);
        darkRadio = (RadioButton) activity.findViewById(R.id.rb_theme_dark);
        darkColorRadio = (RadioButton) activity.findViewById(R.id.rb_theme_dark_and_color);
        customRadio = (RadioButton) activity.findViewById(R.id.rb_theme_custom);

        // The theme radio is checked before its listener exists, so applyTheme is called
        // explicitly below. A value outside the four constants checks the dark radio, while
        // applyTheme still receives the stored value unchanged.
        switch (defaultState.theme) {
            case WidgetConfig.THEME_LIGHT:
                lightRadio.setChecked(true);
                break;

            case WidgetConfig.THEME_DARK:
                darkRadio.setChecked(true);
                break;

            case WidgetConfig.THEME_DARK_AND_COLOR:
                darkColorRadio.setChecked(true);
                break;

            case WidgetConfig.THEME_CUSTOM:
                customRadio.setChecked(true);
                break;

            default:
                darkRadio.setChecked(true);
                break;
        }
        // At this point the preview is null and the seek bar listener is not attached, so this
        // only fills themeState, the seek bar and the section visibility; initControls then
        // replaces the alpha with the stored one.
        applyTheme(defaultState.theme);

        // The preset radios show a sample temperature of 10 in each theme's text color, dark gray
        // for light and white for the two dark themes.
        lightRadio.setText(WeatherUtil.formatTemperature(10, true, true));
        lightRadio.setTextColor(0xFF303030);
        darkRadio.setText(WeatherUtil.formatTemperature(10, true, true));
        darkRadio.setTextColor(0xFFffffff);
        darkColorRadio.setText(WeatherUtil.formatTemperature(10, true, true));
        darkColorRadio.setTextColor(0xFFffffff);

        customRadio.setText(rs.lib.locale.RsLocale.localize("Custom") + "...");

        // Preset and custom theme radios sit in separate RadioGroups, so each listener clears the
        // other group to keep a single theme checked.
        final RadioGroup group = (RadioGroup) activity.findViewById(R.id.rg_predefined_themes);
        final RadioGroup customGroup = (RadioGroup) activity.findViewById(R.id.rg_custom_theme);

        darkRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    applyTheme(WidgetConfig.THEME_DARK);
                    customGroup.clearCheck();
                }
            }
        });
        lightRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    applyTheme(WidgetConfig.THEME_LIGHT);
                    customGroup.clearCheck();
                }
            }
        });
        darkColorRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    applyTheme(WidgetConfig.THEME_DARK_AND_COLOR);
                    customGroup.clearCheck();
                }
            }
        });
        // Switching to custom preselects the icon radio matching the previous preset, shape after
        // dark and color after light, which fires that radio's listener. applyTheme then keeps the
        // preset's colors in themeState and shows them in the color boxes.
        customRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (themeState.theme == WidgetConfig.THEME_DARK) {
                        selectBackgroundType("shape");
                    }
                    else if (themeState.theme == WidgetConfig.THEME_LIGHT) {
                        selectBackgroundType("color");
                    }
                    applyTheme(WidgetConfig.THEME_CUSTOM);
                    group.clearCheck();
                }
            }
        });


        TextView alphaLabel = (TextView) activity.findViewById(R.id.background_alpha_label);
        alphaLabel.setText(rs.lib.locale.RsLocale.localize("Transparency"));

        roundedCornersSwitch = (YoSwitch) activity.findViewById(R.id.rounded_corners);
        roundedCornersSwitch.setChecked(defaultState.roundedCorners);
        roundedCornersSwitch.setText(rs.lib.locale.RsLocale.localize("Rounded corners"));
        roundedCornersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                themeState.roundedCorners = isChecked;
                // Forecast remote views are pushed before the preview is rebuilt, the same order
                // used by the other alpha and color changes.
                refreshForecast();
                refreshPreview();
            }
        });

        // The create button appears only while creating; editing an existing widget saves through
        // saveSettings instead.
        activity.findViewById(R.id.create_widget_button).setVisibility(creating ? View.VISIBLE : View.GONE);
        // setupPreview runs last because refreshPreview dereferences preview without a check, so
        // it must exist before any listener that calls it fires.
        initControls();
        setupPreview();
    }

    /**
     * When editing, writes the settings and notifies the widget manager; the intent is not used
     * here. When creating, the create button does this through createWidget.
     */
    public void saveSettings () {
        if (!creating) {
            buildResultIntent();
        }
    }

    /**
     * Matching is case-insensitive, and anything other than "color" or "colorBright", including
     * null, checks the shape radio. Once listeners are attached, checking fires that radio's
     * listener.
     */
    private void selectBackgroundType (String type) {
        RadioButton button = shapeRadio;
        boolean isColor = "color".equalsIgnoreCase(type);
        if (isColor) button = colorRadio;
        boolean isColorBright = "colorBright".equalsIgnoreCase(type);
        if (isColorBright) button = colorBrightRadio;
        button.setChecked(true);
    }

    private void openColorPicker (int id) {
        // The starting color comes from the working copy. OR-ing with 0xFF000000 forces full
        // opacity, e.g. 0x0002192e becomes 0xFF02192e, matching the picker's hidden alpha slider.
        int startingColor = id == R.id.background_color ? themeState.backgroundColor : themeState.textColor;
        ColorPickerDialog.newBuilder()
                .setDialogType(0)
                .setShowAlphaSlider(false)
                .setDialogId(id)
                .setColor(0xFF000000 | startingColor)
                .show(activity);
    }

    /**
     * The dialog id is the color box's view id set in openColorPicker. The background id sets the
     * background, and every other id sets the text color.
     */
    public void onColorPicked (int dialogId, int selectedColor) {
        refreshForecast();

        if (dialogId == R.id.background_color) {
            setBackgroundColor(selectedColor);
        }
        else {
            setTextColor(selectedColor);
        }

    }

    /**
     * Stores the color in the working copy, shows it in the box swatch and redraws;
     * setBackgroundColor below does the same for the background.
     */
    private void setTextColor (int textColor) {
        themeState.textColor = textColor;
        textColorBox.setBoxColor(textColor);
        refreshPreview();
    }

    private void setBackgroundColor (int backgroundColor) {
        themeState.backgroundColor = backgroundColor;
        backgroundColorBox.setBoxColor(backgroundColor);
        refreshPreview();
    }

    /**
     * Seek bar progress holds transparency in percent, as 1 minus alpha rounded: alpha 0.6 gives
     * (1 - 0.6) * 100 = 40. Setting the progress fires the seek bar listener once initControls has
     * attached it.
     */
    private void applyTheme (int theme) {
        // Preset branches overwrite alpha, colors and icon set in themeState, discarding earlier
        // custom values. The custom branch keeps whatever themeState holds and only shows it in
        // the color boxes.
        switch (theme) {
            case WidgetConfig.THEME_LIGHT:
                themeState.setBackgroundAlpha(0.6f);
                alphaSeekBar.setProgress(Math.round((1 - themeState.getBackgroundAlpha()) * 100));
                themeState.backgroundColor = 0xFFffffff;
                themeState.textColor = 0xFF303030;
                themeState.setIconSet("color");

                customThemeSection.setVisibility(View.GONE);
                break;
            case WidgetConfig.THEME_DARK:
                themeState.setBackgroundAlpha(0.40f);
                alphaSeekBar.setProgress(Math.round((1 - themeState.getBackgroundAlpha()) * 100));
                themeState.backgroundColor = 0xff02192e;
                themeState.textColor = 0xffffffff;
                themeState.setIconSet("shape");

                customThemeSection.setVisibility(View.GONE);
                break;

            case WidgetConfig.THEME_DARK_AND_COLOR:
                themeState.setBackgroundAlpha(0.40f);
                alphaSeekBar.setProgress(Math.round((1 - themeState.getBackgroundAlpha()) * 100));
                themeState.backgroundColor = 0xff02192e;
                themeState.textColor = 0xffffffff;
                themeState.setIconSet("colorBright");

                customThemeSection.setVisibility(View.GONE);
                break;


            case WidgetConfig.THEME_CUSTOM:
                backgroundColorBox.setBoxColor(themeState.backgroundColor);
                textColorBox.setBoxColor(themeState.textColor);
                customThemeSection.setVisibility(View.VISIBLE);
                break;
        }
        // Stored for any value, including one that matches no case above.
        themeState.theme = theme;

        if(preview == null){
            // preview is not set up yet
            return;
        }

        refreshForecast();
        refreshPreview();
    }

    /**
     * Request code 2 is the one onActivityResult routes to onDatalistResult; the zero transition
     * arguments turn off the open animation.
     */
    private void openLocationPicker () {
        Intent intent = new Intent(activity, LocationPickerActivity.class);
        activity.startActivityForResult(intent, 2);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Preset theme radios take precedence over the icon radios, e.g. with dark checked the result
     * is "shape" whatever icon radio is set. Under the custom theme the icon radios decide, and
     * with none checked the result is "shape".
     */
    private String getSelectedBackground () {
        if (lightRadio.isChecked()) {
            return "color";
        }
        if (darkRadio.isChecked()) {
            return "shape";
        }
        if (darkColorRadio.isChecked()) {
            return "colorBright";
        }
        if (colorRadio.isChecked()) return "color";
        if (colorBrightRadio.isChecked()) return "colorBright";
        return "shape";
    }


    /**
     * Shows the wallpaper behind the preview when one can be read and builds a controller for the
     * working copy's widget info, styled by themeState, with updates disabled and marked not
     * configured. Each event from the controller triggers refreshPreview, and one refresh runs
     * right after start.
     */
    private void setupPreview () {
        ImageView wallpaperPreview = (ImageView) activity.findViewById(R.id.preview_background);
        Drawable wallpaperDrawable = getWallpaperDrawable();
        if (wallpaperDrawable != null) {
            wallpaperPreview.setImageDrawable(wallpaperDrawable);
        }

        WidgetInfo widget = themeState.getWidget(widgetId);

        preview = Host.getInstance().getWidgetManager().createController(activity, widgetType, widget);
        preview.setStyle(this.themeState);
        preview.setUpdatesEnabled(false);
        preview.setConfigured(false);
        preview.eventDispatcher.add(new EventListener() {
            @Override
            public void onEvent (Event e) {
                refreshPreview();
            }
        });
        preview.start();
        refreshPreview();
    }

    /**
     * Any exception from the wallpaper manager gives null, and the caller then keeps the layout's
     * own image.
     */
    private Drawable getWallpaperDrawable () {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);

        Drawable wallpaperDrawable = null;
        try {
            wallpaperDrawable = wallpaperManager.getDrawable();
        }
        catch (Exception e) {
            // ignore e
        }
        return wallpaperDrawable;
    }

    /**
     * Rebuilds the preview from the controller's current RemoteViews and throws
     * IllegalStateException when there are none. The size comes from the widget's app widget
     * options on Jelly Bean and later, falling back to the host's default size for the widget type
     * when options are missing or have no minimum width.
     */
    private void refreshPreview () {
        ViewGroup preview_control_row = (ViewGroup) activity.findViewById(R.id.preview);
        ViewGroup holder = (ViewGroup) activity.findViewById(R.id.preview_holder);

        RemoteViews remoteViews = preview.createRemoteViews();
        if (remoteViews == null) throw new IllegalStateException("remoteViews is null");

        WidgetHost widgetHost = Host.getInstance().getWidgetManager();

        WidgetSize size = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle options = AppWidgetManager.getInstance(activity).getAppWidgetOptions(widgetId);
            if (options != null) {
                size = new WidgetSize(options);
            }
        }
        if (size == null || !size.hasMinWidth()) {
            size = widgetHost.getWidgetSize(activity, widgetType);
        }
        // The size is given to the controller before the views are applied and measured.
        preview.setConfig(size);

        View root = remoteViews.apply(activity.getApplicationContext(), holder);

        boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Portrait uses the minimum width and maximum height and landscape the opposite, e.g. min
        // width 250 dp and max height 110 dp give a 250 × 110 dp holder in portrait, converted to
        // pixels.
        int width = yo.lib.android.util.ViewUtils.dpToPx(activity, isPortrait ? size.minWidth : size.maxWidth);
        int height = yo.lib.android.util.ViewUtils.dpToPx(activity, isPortrait ? size.maxHeight : size.minHeight);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.getLayoutParams();
        params.width = width;
        params.height = height;
        holder.setLayoutParams(params);

        RelativeLayout.LayoutParams controlRowParams = (RelativeLayout.LayoutParams) preview_control_row.getLayoutParams();
        // The control row is the holder height plus the content margin above and below.
        controlRowParams.height = height + 2 * activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        preview_control_row.setLayoutParams(controlRowParams);

        // Old views are removed first so only the newly applied root stays in the holder.
        holder.removeAllViews();
        holder.addView(root);
    }

    public void setWidgetType (int widgetType) {
        this.widgetType = widgetType;

    }

    /**
     * Disposes the preview controller and clears the reference, then has the wallpaper manager
     * forget the wallpaper loaded for the preview background.
     */
    protected void onDestroy () {
        if (rs.lib.Logger.traceWidgets) {
            rs.lib.Logger.log("WidgetConfigurationActivity.onDestroy()");
        }

        if (preview != null) {
            preview.dispose();
            preview = null;
        }

        WallpaperManager.getInstance(activity).forgetLoadedWallpaper();

    }

    private void initControls () {
        // A new widget starts at the home location and an edited one at its stored location.
        locationId = Location.ID_HOME;
        if (!creating) {
            locationId = themeState.getWidget(widgetId).locationId;
        }
        updateLocationTitle();

        WidgetConfig defaultConfig = Host.getInstance().getModel().getWidgetConfig();

        alphaSeekBar.setVisibility(View.VISIBLE);
        // The stored alpha replaces the one applyTheme set, e.g. a stored alpha of 0.75 gives
        // progress 25. The listener is attached afterwards, so this does not fire it while the
        // preview is still null.
        alphaSeekBar.setProgress(Math.round((1 - defaultConfig.getBackgroundAlpha()) * 100));
        themeState.setBackgroundAlpha(defaultConfig.getBackgroundAlpha());

        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch (SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch (SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                // The inverse of the progress formula: progress 60 gives alpha 0.4. It also runs
                // for programmatic changes such as applyTheme's setProgress, since fromUser is not
                // checked.
                themeState.setBackgroundAlpha(1 - (((float) seekBar.getProgress()) / 100));
                refreshForecast();
                refreshPreview();
            }
        });

        Button createWidgetButton = (Button) activity.findViewById(R.id.create_widget_button);
        createWidgetButton.setText(rs.lib.locale.RsLocale.localize("Create Widget"));
        createWidgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                createWidget();
            }
        });
    }

    /**
     * Returns RESULT_OK with the built intent and closes the activity; in read-only mode that
     * intent is null.
     */
    private void createWidget () {
        if (rs.lib.Logger.traceWidgets) {
            rs.lib.Logger.log("createWidgetAndFinish(), widgetId=" + widgetId);
        }
        Intent result = buildResultIntent();

        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();

    }

    /**
     * Writes into the host model's config rather than the working copy: alpha from the seek bar,
     * icon set from getSelectedBackground, showControls and bold font from the switches, and
     * colors, theme and corners from themeState. Then it pushes forecast views for the preview and
     * for the live widget. Only outside read-only mode does it build an intent with the widget id,
     * location and show flags and pass it to finishWidgetConfig.
     */
    private Intent buildResultIntent () {
        WidgetHost widgetHost;
        Intent result;

        WidgetConfig state = Host.getInstance().getModel().getWidgetConfig();
        state.setBackgroundAlpha(1 - (((float) alphaSeekBar.getProgress()) / 100));
        state.setIconSet(getSelectedBackground());
        state.showControls = showControlsSwitch.isChecked();
        state.backgroundColor = themeState.backgroundColor;
        state.textColor = themeState.textColor;
        state.theme = themeState.theme;
        state.roundedCorners = themeState.roundedCorners;
        state.boldFont = boldFontSwitch.isChecked();

        widgetHost = Host.getInstance().getWidgetManager();

        refreshForecast();
        refreshHostForecast();

        result = null;
        if (!readOnly) {
            result = new Intent();
            result.setClass(activity, WidgetConfigurationActivity.class);
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            result.putExtra("selectedId", locationId);
            result.putExtra("showControls", showControlsSwitch.isChecked());
            result.putExtra("showLocation", showLocationSwitch.isChecked());
            widgetHost.finishWidgetConfig(activity, widgetType, widgetId, result);
        }

        return result;
    }

    /**
     * Only forecast controllers have remote views pushed; any other preview type is left as is.
     */
    private void refreshForecast () {
        if (preview instanceof ForecastWidgetController) {
            ((ForecastWidgetController) preview).pushRemoteViews();
        }
    }

    /**
     * Pushes views for the controller the widget manager holds for this widget id, not for the
     * preview.
     */
    private void refreshHostForecast () {
        WeatherWidgetController2 controller = Host.getInstance().getWidgetManager().getController(widgetId);
        if (controller instanceof ForecastWidgetController) {
            ((ForecastWidgetController) controller).pushRemoteViews();
        }
    }

    /**
     * Cancelled or failed results are ignored, and only request code 2 from openLocationPicker is
     * handled.
     */
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case 2:
                onDatalistResult(data);
                break;
        }
    }

    /**
     * The picker must return a locationId extra; it is checked with assertNotNull before being
     * applied.
     */
    private void onDatalistResult (Intent data) {
        String locationId = data.getStringExtra("locationId");
        rs.lib.util.CoreUtil.assertNotNull(locationId, "locationId null");
        setLocation(locationId);
    }

    /**
     * Updates the field and the working copy's widget info. If the preview exists, its location is
     * reset and current and forecast weather reloaded for the new place, then the title is
     * refreshed.
     */
    private void setLocation (String id) {
        rs.lib.Logger.log(id + " tapped");
        locationId = id;
        themeState.getWidget(widgetId).locationId = locationId;
        if (preview != null) {
            preview.resetLocation();
            LocationWeather weather = preview.getLocationController().getLocation().weather;
            weather.current.reload(false);
            weather.forecast.reload(false);
        }
        updateLocationTitle();
    }


    /**
     * The title is the location's formatted name, or empty when unknown. For the home id it
     * becomes the localized "Home" plus the resolved home location's name in parentheses, e.g.
     * "Home (Oslo)", or just "Home" when it cannot be resolved.
     */
    private void updateLocationTitle () {
        if (readOnly) return;
        LocationManager lmc = Host.getInstance().getModel().getLocationManager();
        String title = "";
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        if (info != null) {
            title = info.formatTitle();
        }
        if (locationId.equalsIgnoreCase(Location.ID_HOME)) {
            title = rs.lib.locale.RsLocale.localize("Home");
            String homeLocationTitle = null;
            String homeLocationId = lmc.resolveHomeId();
            if (homeLocationId != null) {
                info = LocationInfoCollection.geti().get(homeLocationId);
                if (info != null) {
                    homeLocationTitle = info.formatTitle();
                }
            }
            if (homeLocationTitle != null) {
                title += " (" + homeLocationTitle + ")";
            }
        }

        locationNameView.setText(title);
    }

    /**
     * An id missing from the location collection is logged and the selection ignored.
     */
    public void onSuggestionSelected(String id, String label) {
        LocationInfoCollection collection = LocationInfoCollection.geti();

        LocationInfo info = collection.get(id);
        if (info == null) {
            rs.lib.Logger.logSevere("onSuggestionSelected(), info is null, skipped");
            return;
        }
        setLocationInfo(info);

    }

    /**
     * Called by {@link #onSuggestionSelected(String, String)}
     */
    private void setLocationInfo (LocationInfo info) {

        locationId = info.getId();

        throw new RuntimeException("NOT implemented");

    }

    public void setWidgetId (int widgetId) {
        this.widgetId = widgetId;
    }

    public void setReadOnly (boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Replaces the all-false default flags and must come before setupViews, which reads them.
     */
    public void setFlags (WidgetFlags flags) {
        this.flags = flags;
    }
}
