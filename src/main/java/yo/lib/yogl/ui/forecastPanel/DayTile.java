/*
 * Shows one day in the forecast panel: for today, a "Today" title with a localized date, and for
 * other days, the day name, a weather icon and a temperature that is interpolated between forecast
 * points. A tile counts as active only while it has a parent and is visible; only then does it
 * listen to location changes and touch input. Location weather changes and activation set
 * myIsContentInvalid, and the next doLayout rebuilds the text before it lays out. A tap moves the
 * host's moment to this day, or back to live time, and then notifies the host.
 */
package yo.lib.yogl.ui.forecastPanel;

import rs.lib.ScreenInfo;
import rs.lib.color.ColorTransforms;
import rs.lib.color.ColorUtil;
import rs.lib.display.ColoredQuad;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.display.TouchInputEvent;
import rs.lib.text.cache.FontManager;
import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.ContentControl;
import rs.lib.ui.button.LayoutControl;
import rs.lib.ui.button.UiManager;
import rs.lib.flow.HorizontalFlowLayout;
import rs.lib.flow.VerticalFlowLayout;
import rs.lib.unit.UnitManager;

import yo.lib.YoSession;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.yogl.ui.weather.WeatherIcon;

public class DayTile extends ContentControl {

	public static int HOLIDAY_RED_DARK = 0xa71b00;

	/**
	 * Both styles must be set before doInit, which picks the title and temperature fonts from
	 * them.
	 */
	public FontStyle smallFontStyle;
	public FontStyle mediumFontStyle;

	private TextField myTitleTxt;
	private TextField myTemperatureTxt;
	private MomentWeather myWeather;
	/**
	 * When true, a forecast tile hides its temperature and icon and shows the lock stub instead.
	 */
	public boolean limitedDay = false;
	private DisplayObject myLimitedWeatherStub;
	public boolean isTomorrow = false;
	/**
	 * Read in doInit and updateContent, so it must be set before init; it chooses the date layout
	 * over the forecast layout and decides whether the lock stub is created.
	 */
	public boolean isToday = false;
	private Moment myMoment;
	private WeatherIcon myWeatherIcon;
	public boolean firstTile = false;
	public boolean lastTile = false;
	/**
	 * The horizontal row that holds the icon, the temperature text and, for forecast days, the
	 * lock stub; doLayout sets its item spacing.
	 */
	private HorizontalFlowLayout myHackContentLayout;
	private DisplayObject mySelectedSkin;
	private DisplayObjectContainer mySelectedSkinRoundTop;
	private Point2 myDragStartPoint;
	/**
	 * Records whether the location and touch listeners are registered, so they are added and
	 * removed only once each.
	 */
	private boolean myIsActive = false;
	private boolean myIsSelected = false;
	private ColoredQuad mySelectionUnderline;
	/**
	 * Deferred-rebuild flag; doLayout consumes it and calls updateContent before it measures
	 * anything.
	 */
	private boolean myIsContentInvalid = false;
	/**
	 * A reused scratch number for temperature interpolation, so each layout allocates nothing.
	 */
	private YoNumber myTempYoNumber = new YoNumber();
	
	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent (rs.lib.event.Event event) {
			LocationDelta delta = (LocationDelta)((ObjectEvent)event).payload;
			// Only full changes or weather changes trigger a rebuild; other deltas are ignored.
			if (delta.all || delta.weather != null) {
				myIsContentInvalid = true;
				invalidateAll();
			}
		}
	};
	
	private ForecastPanel myHost;
	
	private EventListener onMotionSignal = new EventListener() {
		@Override
		public void onEvent (rs.lib.event.Event event) {
			TouchInputEvent e = (TouchInputEvent) event;
			// The event is marked consumed before the interactivity check, so touches are consumed
			// even when the host ignores them.
			e.consumed = true;
			if(!myHost.isInteractive()) return;
			if(e.isDown()) {
				onTouchBegan(e);
			}
			else if(e.isMove()) {
				onTouchMove(e);
			}
			else if(e.isUp()) {
				onTouchEnd(e);
			}
		}
	};

	private EventListener onSchemeChange = new EventListener() {
		@Override
		public void onEvent (rs.lib.event.Event event) {
			updateColor();
		}
	};
	

	public DayTile(ForecastPanel host)
	{
		// The content is a LayoutControl that uses the vertical flow from createLayout; doInit
		// casts back to both types.
		super(new LayoutControl(createLayout()));
		myHost = host;
		myMoment = new Moment();
		name = "dayTile";
		setInteractive(true);
		
		buttonMode = true;
	}
	
	@Override
	protected void doInit () {
		float uiScale = stage.getUiManager().qualityScale;
		
		LayoutControl content = (LayoutControl)getContent();
		VerticalFlowLayout layout = (VerticalFlowLayout)content.getLayoutAlgorithm();
		layout.setStartOffset((float)myHost.topMargin);
		
		FontStyle titleStyle = isToday || ScreenInfo.isTv ? mediumFontStyle: smallFontStyle;

		FontManager fm = stage.getFontManager(); 
		TextField title = new TextField(fm, titleStyle);
		title.name = "title";
		myTitleTxt = title;
		getContent().addChild(title);
		
		HorizontalFlowLayout hackContentLayout = new HorizontalFlowLayout();
		LayoutControl hContent = new LayoutControl(hackContentLayout);
		hContent.name = "hc";
		hackContentLayout.setPaddingTop(0);
		hackContentLayout.setPaddingBottom(0);
		hackContentLayout.setCrossAlignment(2);
		myHackContentLayout = hackContentLayout;
		getContent().addChild(hContent);
		
		myWeatherIcon = new WeatherIcon(myHost.smallWeatherIconMc.getTextures());
		myWeatherIcon.name = "sky_icon";
		hContent.addChild(myWeatherIcon);

		// Font choice is the reverse of the title's: a forecast tile gets the medium temperature
		// font and today gets the small one, except on TV, where both are medium.
		FontStyle temperatureStyle = (!isToday || ScreenInfo.isTv) ? mediumFontStyle: smallFontStyle;
		TextField temperatureTxt = new TextField(fm, temperatureStyle);
		temperatureTxt.name = "temperature";
		myTemperatureTxt = temperatureTxt;
		// The offset is floored, for example floor(-5 × 1.5) = -8.
		if(isToday && !ScreenInfo.isPhone) temperatureTxt.setPivotY((float)Math.floor(-5 * uiScale));
		hContent.addChild(temperatureTxt);
		
		mySelectionUnderline = new ColoredQuad();
		mySelectionUnderline.setColor(0xffffff);
		mySelectionUnderline.setAlpha(0.5f);
		mySelectionUnderline.setHeight(3 * uiScale);

		// Today tiles never get the stub; updateForecastTile, which uses it, runs only for other
		// days.
		if (!isToday) {
			myLimitedWeatherStub = createLimitedWeatherStub();
			hContent.addChild(myLimitedWeatherStub);
		}
		
		// Forces the first content build on the first layout.
		myIsContentInvalid = true;
		invalidateAll();
	}
	
	@Override
	protected void doDispose () {
		// The listener was added only while the tile was active, so it is removed only in that
		// case.
		if (myIsActive) {
			myHost.getLocation().onChange.remove(onLocationChange);
		}
		stopTouchListening();
		myWeather = null;
		myHost = null;
		myMoment = null;
	}
	
	private static VerticalFlowLayout createLayout () {
		VerticalFlowLayout layout = new VerticalFlowLayout();
		layout.setCrossAlignment(5);
		layout.setMainAlignment(2);
		return layout;
	}

	@Override
	protected void doStageAdded () {
		super.doStageAdded();
		// Having a parent may now make the tile active.
		validateActivity();
		stage.getUiManager().onInvalidated.add(onSchemeChange);
	}
	
	@Override
	protected void doStageRemoved () {
		stage.getUiManager().onInvalidated.remove(onSchemeChange);
		validateActivity();
		super.doStageRemoved();
	}
	
	@Override
	public void setVisible (boolean value) {
		// A repeated value is a no-op; otherwise activity is re-checked, so hiding a tile stops
		// its listeners.
		if (isVisible() == value) return;
		super.setVisible(value);
		validateActivity();
	}
	
	private void validateActivity () {
		boolean isActive = parent != null && isVisible();
		if (myIsActive == isActive) return;
		myIsActive = isActive;
		if (isActive) {
			myHost.getLocation().onChange.add(onLocationChange);
			startTouchListening();
			// Changes made while the tile was inactive were missed, so content is rebuilt on
			// reactivation.
			myIsContentInvalid = true;
			invalidateAll();
		} else {
			myHost.getLocation().onChange.remove(onLocationChange);
			stopTouchListening();
		}
	}
	
	public void startTouchListening() {
		onMotion.add(onMotionSignal);
	}
	
	public void stopTouchListening() {
		onMotion.remove(onMotionSignal);
	}
	
	private void onTouchBegan(TouchInputEvent e) {
		myDragStartPoint = new Point2(e.getX(), e.getY());
		setPressed(true);
	}
	
	private void onTouchMove(TouchInputEvent e) {
		if(myDragStartPoint == null) return;
	}

	private void onTouchEnd(TouchInputEvent e) {

		// Only the release of a press that started on this tile, and was not cancelled by
		// dragged(), can act; updateTileVisibility runs on every such release, even off the tile.
		if(!myIsPressed) return;
		setPressed(false);
		myHost.updateTileVisibility(this);
		if(!isHit()) return;
		
		action();
	}
	
	@Override
	public void dragged() {
		super.dragged();
		setPressed(false);
	}
	
	@Override
	public void validate() {
		// Invisible tiles skip validation entirely, so their layout waits until they are shown.
		if(!isVisible()) return;
		super.validate();
		
	}
	
	@Override
	protected void doLayout () {
		if (myIsContentInvalid) {
			myIsContentInvalid = false;
			updateContent();
		}
		float uiScale = stage.getUiManager().qualityScale;
		
		float itemSpacing;
		
		// a stage narrower than 600 dp counts as a small screen
		if (ScreenInfo.isPhone || Math.min(stage.getWidth(), stage.getHeight()) < 600 * stage.getDisplayMetrics().density) {
			itemSpacing = 4 * uiScale;
		} else {
			itemSpacing = 7 * uiScale;
		}

		
		myHackContentLayout.setItemSpacing(itemSpacing);
		
		// The underline sits flush with the tile's bottom and spans its full width.
		mySelectionUnderline.setY(getHeight() - mySelectionUnderline.getHeight());
		mySelectionUnderline.setWidth(getWidth());
		updateColor();
		
		// Runs after the spacing is set, so the flow layout uses the new value.
		super.doLayout();
	}
	
	private void updateColor () {
		// Returns early without a stage, because the scheme listener can fire at any time.
		if (stage == null) return;
		UiManager um = stage.getUiManager();
		long moment = myMoment.getCurrentLocalTime();
		
		TextField title = myTitleTxt;
		int titleColor = um.getInt("minorColor");
		int skyIconColor = um.getInt("backgroundColor");
		float alpha = um.getFloat("alpha");
		
		boolean isHoliday = myHost.getLocation().getInfo().isWeekend(moment);
		if (isHoliday) {
			ColorUtil.toHsl(skyIconColor, myHost.tempHsl);
			float skyIconLightness = myHost.tempHsl.getLightness();
			
			ColorUtil.toHsl(titleColor, myHost.tempHsl);
			myHost.tempHsl.setHue(0.02f);
			float skyIconNewLightness = (skyIconLightness > 0.4f) ? 0.8f : 0.9f;
			myHost.tempHsl.setSaturation(0.6f);
			myHost.tempHsl.setLightness(skyIconNewLightness);
			ColorUtil.toRgb(myHost.tempHsl);
			
			// Days that the location's info reports as weekends get this fixed title colour.
			titleColor = 0xffcc95;
		}

		// Focus overrides the weekend colour with focusedColor at full alpha.
		if (myIsFocused) {
			titleColor = focusedColor;
			alpha = 1;
		}
		title.setColor(titleColor);
		title.setAlpha(alpha);
		
		TextField temperatureTxt = myTemperatureTxt;
		int temperatureColor = um.getInt("minorColor");
		float temperatureAlpha = um.getFloat("alpha");
		if(myIsFocused) {
			temperatureColor = focusedColor;
			temperatureAlpha = 1;
		}
		temperatureTxt.setColor(temperatureColor);
		temperatureTxt.setAlpha(temperatureAlpha);
		
		myWeatherIcon.setColor(0xffffff);
		// For example, a theme alpha of 0.8 gives the icon 0.72.
		myWeatherIcon.setAlpha(um.getFloat("alpha") * 0.9f);
	}
	
	@Override
	protected DisplayObject doPickSkin() {
		// Pressed counts as selected. Priority runs: focused skin, then the round-top selected
		// skin when the host is round-top, then the selected skin, then the default skin.
		boolean isSelected = myIsPressed || myIsSelected;
		if(myIsFocused && myFocusedSkin != null) return myFocusedSkin;
		else if(isSelected && mySelectedSkinRoundTop != null && myHost.isRoundTop()) return mySelectedSkinRoundTop;
		else if(isSelected && mySelectedSkin != null) return mySelectedSkin;
		else return myDefaultSkin;
	}

	private void action () {
		// Today sends the host moment to live time; any other tile sets the host moment to this
		// tile's local day. Both dispatch the change before the host hears of the tap.
		if (isToday) {
			myHost.getMoment().goLive();
			myHost.getMoment().dispatchChange();
		} else {
			myHost.getMoment().setLocalDay(getMoment().getCurrentLocalTime());
			myHost.getMoment().dispatchChange();
		}
		
		myHost.onTileTap(this);
	}
	
	private void updateContent () {
		if (isToday) {
			updateTodayTile();
		} else {
			updateForecastTile();
		}
	}
	
	private void updateTodayTile () {
		float uiScale = stage.getUiManager().qualityScale;
		
		String title = RsLocale.localize("Today");
		myTitleTxt.setText(title);
		long moment = myMoment.getCurrentLocalTime();
		TextField temperatureTxt = myTemperatureTxt; 

		int month = TimeUtils.getMonth(moment);
		// The day of week is read as 1-based: day 1 maps to index 0 of the two-letter names.
		String wd = DateNames.getTwoLetterDayNames().get(TimeUtils.getDayOfWeek(moment) - 1);
		String mday = "" + TimeUtils.getDayOfMonth(moment);
		// month is used directly as the list index below, so an empty name list would otherwise
		// fail there with a less useful error.
		if (DateNames.getShortMonthNames().size() == 0) {
			throw new RuntimeException("TimeLocale.getShortMonthNames is 0, locale=" + RsLocale.getLocale());
		}
		String smname = DateNames.getShortMonthNames().get(month);
		String language = RsLocale.toLanguageCode(RsLocale.getLocale());
		String today = TimeUtils.formatLocalizedDate(wd, smname, mday, language);
		// For these two languages the formatted date is replaced by the weekday and the day number
		// alone.
		if ("fa".equals(language) || "ar".equals(language)) {
			today = wd + " " + mday;
		}

		myHackContentLayout.setPaddingTop(uiScale * 2.5f);
		
		temperatureTxt.setX(0);
		// On today's tile the temperature field shows the date text.
		temperatureTxt.setText(today);

		myWeatherIcon.setVisible(false);
		Control temperatureTxtParent = (Control)temperatureTxt.parent;
		temperatureTxtParent.invalidate();
		
		getContent().invalidate();
	}
	
	private void updateForecastTile () {
		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		myWeather = null;
		// A null point leaves myWeather null, which hides both the icon and the temperature.
		WeatherPoint point = forecast.findForecastPointForGmt(myMoment.getGmt());
		if (point != null) {
			myWeather = point.getWeather();
		}

		long moment = myMoment.getCurrentLocalTime();
		myTitleTxt.setText(formatTitle(moment));
		updateTemperatureLabel(point);
		updateSkyImage();
		myLimitedWeatherStub.setVisible(limitedDay);
		
		getContent().invalidate();
		
		// Assumes the stub's parent is the horizontal LayoutControl it was added to in doInit.
		LayoutControl limitedDayParent = (LayoutControl)myLimitedWeatherStub.parent;
		limitedDayParent.invalidate();
	}
	
	private void updateTemperatureLabel (WeatherPoint point) {
		TextField temperatureTxt = myTemperatureTxt;
		
		float temperature = findForecastTemperature(point);
		// The label is hidden when no temperature can be found (NaN) or when the day is limited.
		boolean visible = !Float.isNaN(temperature) && !limitedDay;
		temperatureTxt.setVisible(visible);
		if (!visible) return;
		
		String value = UnitManager.getInstance().formatValue("temperature", temperature, false);
		
		// For example, 21 becomes "21°" unless the unit system drops the degree sign.
		if (!UnitManager.getInstance().getUnitSystem().isNoDegreeSign()) value += "°";
		
		temperatureTxt.setText(value);
		Control temperatureTxtParent = (Control)temperatureTxt.parent;
		temperatureTxtParent.invalidate();
	}
	
	private float findForecastTemperature (WeatherPoint point) {
		if (limitedDay) return Float.NaN;
		if (point == null || point.getWeather() == null) return Float.NaN;
		
		YoNumber temperature = myTempYoNumber;
		temperature.setNumber(point.getWeather().temperature);
		if (point.getNext() != null) {
			// dt is the fraction of the point's span reached at the tile's moment: start 0, end 6
			// h and moment 3 h give 0.5, and that is passed to interpolate with the next point's
			// temperature.
			float dt = (myMoment.getGmt() - point.getStart()) / (float)(point.getEnd() - point.getStart());
			temperature.interpolate(point.getNext().getWeather().temperature, dt);
		}
		return temperature.getValue();
	}
	
	private void updateSkyImage () {
		// The icon is hidden for limited days and for days without forecast weather.
		boolean iconVisible = !limitedDay && myWeather != null;
		if (!iconVisible) {
			myWeatherIcon.setVisible(false);
			return;
		}
		myWeatherIcon.selectWeather(myWeather, false);
		myWeatherIcon.setPrecipitationChance(1);
		
		Control weatherIconParent = (Control)myWeatherIcon.parent;
		weatherIconParent.invalidate();
	}

	private DisplayObject createLimitedWeatherStub () {
		YoSession session = YoSession.getCurrent();

		DisplayObject2 mc = new DisplayObject2(session.uiAtlas.createTextureRegion("lock"));
		// Fills the stage's shared scratch colour transform with an alpha of 0.2 and applies it to
		// the lock image.
		float[] ct = Stage.getInstance().tempColorTransform;
		ColorTransforms.applyAlpha(ct, 0.2f);
		mc.setColorTransform(ct);
		return mc;
	}
	
	private String formatTitle (long moment) {
		String language = RsLocale.toLanguageCode(RsLocale.getLocale());
		return TimeUtils.formatDayName(moment, language);
	}
	
	public Moment getMoment () {
		return myMoment;
	}

	public void setSelected (boolean value) {
		if (myIsSelected == value) return;
		myIsSelected = value;
		// The underline shows only while the tile is not selected; invalidateAll lets doPickSkin
		// switch skins.
		mySelectionUnderline.setVisible(!value);
		invalidateAll();
	}
	
	public boolean getSelected() {
		return myIsSelected;
	}
	
	public void setSelectedSkin (DisplayObject value) {
		if (mySelectedSkin == value) return;
		mySelectedSkin = value;
		invalidateSkin();
	}

	public void setSelectedSkinRoundTop (DisplayObjectContainer value) {
		if (mySelectedSkinRoundTop == value) return;
		mySelectedSkinRoundTop = value;
		invalidateSkin();
	}
	
	public TextField getTitleLabel () {
		return myTitleTxt;
	}

	public TextField getTemperatureLabel () {
		return myTemperatureTxt;
	}

	/**
	 * Lets the host force updateContent on the next layout without waiting for a location change.
	 */
	public void invalidateContent () {
		myIsContentInvalid = true;
		invalidate();
	}
	
	@Override
	public void setFocused (boolean value) {
		super.setFocused(value);
		// The host is told after the base focus state changes.
		myHost.afterTileFocused(value);
	}
}
