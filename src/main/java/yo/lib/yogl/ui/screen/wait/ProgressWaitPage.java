/*
 * Shows a wait page with a location title, the current temperature and weather icon, a logo, a
 * task label and a progress bar for the screen's current task. A private Location and MomentModel
 * follow the id given to setLocationId; their change events refresh the weather and the title.
 * doAttach enables the moment model, subscribes to model, location and task signals, and then
 * reflects the current state. doDetach undoes all of that, and doTaskChange moves the task
 * listeners from one task to the next. doLayout stacks the title, temperature and icon from the
 * top, pins the progress bar near the bottom with the task label above it, and centres the logo in
 * the gap between them.
 */
package yo.lib.yogl.ui.screen.wait;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TextureRegion;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.BaseTask;
import rs.lib.util.CoreUtil;
import rs.lib.view.button.ProgressIndicator;
import rs.lib.texture.TextureAtlas;

import yo.lib.YoSession;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.yogl.ui.weather.WeatherIcon;

public class ProgressWaitPage extends WaitScreenPage {
    /**
     * Null means no location has been chosen: the title falls back to the default message, the
     * temperature is cleared and doLayout keeps the weather icon hidden.
     */
    private String myLocationId;
    private MomentModel myMomentModel;
    private TextField myTitleTxt;
    private TextField myTemperatureTxt;
    private WeatherIcon myWeatherIcon;
    private DisplayObject2 myLogoSprite;
    private DisplayObjectContainer myWeatherContainer;
    private ProgressIndicator myProgressIndicator;
    private TextField myTaskLabelTxt;
    /**
     * Localized each time it is shown, so a new value appears on the next updateTitle.
     */
    public String defaultMessage = "Enjoy the weather";
    private Location myLocation;
    private DisplayObject2 myProviderLogoSprite;
    private EventListener onMomentModelChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            ProgressWaitPage.this.reflectWeather();
        }
    };
    private EventListener onLocationChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            ProgressWaitPage.this.updateTitle();
        }
    };

    public ProgressWaitPage(WaitScreen screen, LocationManager lm) {
        super(screen);
        // The moment model is built from this location, and doDispose disposes the model before
        // the location.
        myLocation = new Location(lm, "progressWaitPage");
        myMomentModel = new MomentModel(myLocation, "WaitScreen");
        TextField txt = new TextField(screen.mediumFontStyle);
        txt.setText(RsLocale.localize(defaultMessage));
        // The width limit is 250 units, scaled by ScreenInfo.density.
        txt.setMaxWidth(ScreenInfo.density * 250);
        myTitleTxt = txt;
        addChild(myTitleTxt);
        myWeatherContainer = new DisplayObjectContainer();
        addChild(myWeatherContainer);
        txt = new TextField(screen.temperatureFontStyle);
        // The placeholder stays until reflectWeather sets real text.
        txt.setText("?");
        myTemperatureTxt = txt;
        myWeatherContainer.addChild(myTemperatureTxt);
        TextureAtlas atlas = YoSession.getCurrent().uiAtlas;
        myLogoSprite = new DisplayObject2(atlas.createTextureRegion("wait_logo"));
        addChild(myLogoSprite);
        // The logo starts hidden, but doLayout still positions it.
        myLogoSprite.setVisible(false);
        myTaskLabelTxt = new TextField(screen.mediumFontStyle);
        addChild(myTaskLabelTxt);

        myProgressIndicator = new ProgressIndicator();
        myProgressIndicator.setBarColor(0x498cc9);
        myProgressIndicator.setTrackColor(0x1f5d94);
        // Progress runs from 0 to 100, because reflectTaskProgress passes a percentage.
        myProgressIndicator.setProgress(0);
        addChild(myProgressIndicator);

        setInteractive(true);
    }

    @Override
    protected void doDispose ()
    {
        myMomentModel.dispose();
        myMomentModel = null;
        myLocation.dispose();
        myLocation = null;
    }

    @Override
    protected void doAttach() {
        // Listeners are added first and the current state is reflected right away, so the page is
        // correct without waiting for the next event.
        invalidate();
        myMomentModel.setEnabled(true);
        myMomentModel.onChange.addListener(onMomentModelChange);
        myLocation.onChange.addListener(onLocationChange);
        // The task may be absent at attach time; later tasks reach the page through doTaskChange.
        if(myScreen.getTask() != null) {
            myScreen.getTask().onProgressSignal.addListener(onTaskProgress);
            myScreen.getTask().onLabelChangeSignal.addListener(onTaskLabelChange);
        }
        reflectTaskProgress();
        updateTitle();
        reflectWeather();
    }

    @Override
    protected void doDetach() {
        myMomentModel.onChange.removeListener(onMomentModelChange);
        myLocation.onChange.removeListener(onLocationChange);
        // The model is disabled only after its listener has been removed.
        myMomentModel.setEnabled(false);
        if(myScreen.getTask() != null) {
            myScreen.getTask().onProgressSignal.removeListener(onTaskProgress);
            myScreen.getTask().onLabelChangeSignal.removeListener(onTaskLabelChange);
        }
    }

    /**
     * Both the progress listener and the label listener move from the old task to the new task.
     */
    @Override
    protected void doTaskChange(BaseTask newTask, BaseTask oldTask) {
        if(oldTask != null) {
            oldTask.onProgressSignal.removeListener(onTaskProgress);
            oldTask.onLabelChangeSignal.removeListener(onTaskLabelChange);
        }
        if(newTask != null) {
            newTask.onProgressSignal.addListener(onTaskProgress);
            newTask.onLabelChangeSignal.addListener(onTaskLabelChange);
        }
        reflectTaskProgress();
        invalidate();
    }

    private void reflectTaskProgress() {
        BaseTask task = myScreen.getTask();
        // The bar is hidden when there is no task or the total is zero, which also keeps the
        // division below from dividing by zero.
        boolean doShow = task != null && task.getTotalUnits() != 0;
        myProgressIndicator.setVisible(doShow);
        if(!doShow)
            return;
        float units = task.getUnits();
        // Overshoot is logged and clamped, for example units 12 with total 10 is treated as 10,
        // which gives 100 percent.
        if(units > task.getTotalUnits()) {
            Logger.logSevere("units > totalUnits, units=" + units + ", totalUnits=" + task.getTotalUnits() + ", task=" + task);
            units = task.getTotalUnits();
        }
        // For example, 3 of 12 units gives 0.25, which is passed as 25.
        float progress = units / (float)task.getTotalUnits();
        myProgressIndicator.setProgress(progress * 100);
    }

    private EventListener onTaskProgress = new EventListener() {
        @Override
        public void onEvent(Event e) {
            reflectTaskProgress();
        }
    };

    private EventListener onTaskLabelChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // A label change re-centres only the label instead of invalidating the whole layout.
            reflectTaskLabel();
            layoutTaskLabel();
        }
    };

    @Override
    protected void doLayout() {
        // Layout uses the stage's display density, while the constructor used ScreenInfo.density.
        float density = stage.getDisplayMetrics().density;
        TextField txt = myTitleTxt;
        txt.setX((float) Math.floor(myWidth / 2 - txt.getTextWidth()/2));
        // y is a running cursor that moves down from a top margin of 15 density units past each
        // visible element.
        float y = 15 * density;
        txt.setY((float) Math.floor(y));
        y += txt.getTextHeight();

        // The weather block is hidden only on a phone in portrait orientation.
        boolean con = !(ScreenInfo.isPhone && !stage.isLandscape());
        myWeatherContainer.setVisible(con);
        if(myWeatherContainer.isVisible()) {
            txt = myTemperatureTxt;
            // Empty temperature text takes no vertical space; reflectWeather sets it empty when
            // there is no location or the weather has expired.
            if (txt.getText() != null && !txt.getText().equals("")) {
                txt.setX((float) Math.floor(myWidth / 2 - txt.getTextWidth() / 2));
                y += 5 * density;
                txt.setY((float) Math.floor(y));
                y += txt.getTextHeight();
            }
            if(myWeatherIcon != null) {
                // Icon visibility is recomputed here, so the icon shows only with a location set
                // and weather that has not expired.
                myWeatherIcon.setVisible(con && myLocationId != null && !myMomentModel.weather.isExpired());
            }
            if(myWeatherIcon != null && myWeatherIcon.isVisible()) {
                y += 5 * density;
                myWeatherIcon.setX((float) Math.floor(myWidth / 2 - myWeatherIcon.getWidth() / 2));
                myWeatherIcon.setY((float) Math.floor(y));
                y += myWeatherIcon.getHeight();
            }
        }
        // The bar height of 8 density units is reused as the gap between the bar and the label.
        float progressPercentY = 8 * density;
        ProgressIndicator pi = myProgressIndicator;
        // The bar fills the middle half of the width: a width of 800 gives x 200 and a bar width
        // of 400.
        pi.setX(getWidth()/4);
        float piY = myHeight - 15 * density;
        pi.setY(piY);
        pi.setSize(getWidth()/2, progressPercentY);

        TextField tl = myTaskLabelTxt;
        // The label's bottom sits one bar height above the bar's top.
        float tlY = piY - tl.getTextHeight() - progressPercentY;
        tl.setX((float) Math.floor(myWidth / 2 - tl.getTextWidth() / 2));
        tl.setY((float) Math.floor(tlY));

        DisplayObject2 logo = myLogoSprite;
        logo.isVisible();
        logo.setX((float) Math.floor(myWidth / 2 - logo.getWidth() / 2));
        // The logo is centred vertically between the end of the weather block (y) and the label
        // top (tlY): with y 100, tlY 500 and a logo height of 80, the logo's y is 300 - 40 = 260.
        logo.setY((float) Math.floor(((y + tlY) / 2 - logo.getHeight() / 2)));
    }

    private void layoutTaskLabel() {
        float density = stage.getDisplayMetrics().density;
        TextField tl = myTaskLabelTxt;
        // Repeats the label placement from doLayout, measured from the bar's current y, so a label
        // change needs no full layout.
        float x = (float) Math.floor(getWidth() / 2 - tl.getTextWidth() / 2);
        float y = (float) Math.floor(myProgressIndicator.getY() - 8 * density - tl.getTextHeight());
        tl.setX(x);
        tl.setY(y);
    }

    private void updateTitle() {
        // The lookup uses the location's resolved id, not myLocationId directly.
        LocationInfo info = LocationInfoCollection.geti().get(myLocation.getResolvedId());
        String s = null;
        if(myLocationId == null || info == null) {
            s = RsLocale.localize(defaultMessage);
        }
        else {
            s = info.formatTitleWithSubtitle();
            // When the manager has no fixed home id, the title is emptied even though location
            // info was found.
            if(myLocation.getManager().getFixedHomeId() == null) {
                s = "";
            }
        }
        myTitleTxt.setText(s);
    }

    private void reflectWeather() {
        if(myLocationId == null) {
            myTemperatureTxt.setText("");
            if(myWeatherIcon != null) {
                myWeatherIcon.setVisible(false);
            }
            invalidate();
            return;
        }

        String tempString = "";

        // A temperature shows only when the value is not NaN and the weather has not expired, and
        // it is prefixed with a space.
        if(!Float.isNaN(myMomentModel.weather.temperature.getValue()) && !myMomentModel.weather.isExpired()) {
            tempString = " " + WeatherUtil.formatTemperature(myMomentModel.weather, false);
        }

        // The icon is created on the first refresh that has a location and goes into the weather
        // container, so hiding the container hides it too.
        if(myWeatherIcon == null) {
            TextureAtlas atlas = YoSession.getCurrent().uiAtlas;
            TextureRegion[] regions = atlas.getRegions("weather_icons_large");
            myWeatherIcon = new WeatherIcon(regions);
            myWeatherContainer.addChild(myWeatherIcon);
        }

        myWeatherIcon.selectWeather(myMomentModel.weather, myMomentModel.isNight());
        // Expired weather hides the icon here; doLayout applies the same test.
        if(myMomentModel.weather.isExpired()) {
            myWeatherIcon.setVisible(false);
        }

        myTemperatureTxt.setText(tempString);

        invalidate();
    }

    public void setLocationId(String locationId) {
        // A repeated id, including null after null, changes nothing.
        if(CoreUtil.equalsNullSafe(myLocationId, locationId))
            return;
        myLocationId = locationId;
        // A null id leaves the Location's id as it was; only myLocationId is cleared, which is
        // enough to make the title and weather fall back.
        if(myLocation != null && locationId != null) {
            myLocation.setId(locationId);
        }
        updateTitle();
        reflectWeather();
    }

    private void reflectTaskLabel() {
        TextField txt = myTaskLabelTxt;
        // The localized "Loading..." text is used unless the task supplies its own label.
        String text = RsLocale.localize("Loading") + "...";
        BaseTask task = myScreen.getTask();
        // Called only from onTaskLabelChange, and the task is read without a null check.
        if(task.getLabel() != null) {
            text = task.getLabel();
        }
        txt.setText(text);
    }
}
