/*
 * Builds seven DayTile children and one DayOutline on init and lays the tiles out from a
 * SwipeScroller, whose position changes re-run the tile layout. The panel's own Moment is the
 * shared state: its change events recompute which tile is selected, while updateDays stamps each
 * tile's moment with consecutive local days from the moment's real today. The font styles must be
 * assigned before init, because doInit copies them into the tiles.
 */
package yo.lib.yogl.ui.forecastPanel;

import java.util.ArrayList;

import rs.lib.color.Hsl;
import rs.lib.display.FrameAnimation;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.cache.FontStyle;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.SwipeScroller;

import yo.lib.YoSession;
import yo.lib.model.location.Location;

/**
 * A row of day tiles, today first and then the forecast days, for a location. The panel has its
 * own moment: tapping a tile selects its day (today goes live), and the tile of the moment's day
 * is shown selected. Days past the limited day count show the lock stub instead of weather.
 * A tile is no narrower than its smallest touch area, so on a narrow panel the row is wider than
 * the panel: it is swiped sideways, the tiles swiped out are hidden, and a focused tile, or with
 * auto swipe the selected one, is swiped into view. The creator sets the font styles before init.
 */
public class ForecastPanel extends Control {
	public static final int DAY_COUNT = 7;
	/**
	 * Steps the tile days one day apart in local time.
	 */
	private static final long DAY_MS = 24L * 3600 * 1000;

	public int topMargin = 0;
	public int sideMargin = 0;
	public FontStyle smallFontStyle;
	public FontStyle mediumFontStyle;
	public FrameAnimation smallWeatherIconMc;
	public Hsl tempHsl = new Hsl();

	private final Location myLocation;
	private final Moment myMoment = new Moment();
	private final ArrayList<DayTile> myTiles = new ArrayList<DayTile>();
	private DayOutline myOutline;
	private boolean myAutoSwipeToSelection = false;
	/**
	 * A count n locks every tile with an index above n, e.g. with 2 the tiles 3..6 show the lock
	 * stub.
	 */
	private int myLimitedDayCount = -1;
	/**
	 * Remembered so auto swipe runs only when the selection moves to another tile.
	 */
	private DayTile mySelectedTile;
	private final SwipeScroller myScroller = new SwipeScroller();

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateSelection();
		}
	};

	private EventListener onScroll = new EventListener() {
		@Override
		public void onEvent(Event e) {
			layoutTiles();
		}
	};

	public ForecastPanel(Location location) {
		myLocation = location;
		name = "forecastPanel";
		setInteractive(true);
		myMoment.onChange.addListener(onMomentChange);
		myScroller.setDecay(0);
		myScroller.onPositionChanged.addListener(onScroll);
		myScroller.attach(this);
	}

	@Override
	protected void doInit() {
		// Built from the session's UI atlas at init and released in doDispose.
		smallWeatherIconMc = new FrameAnimation(YoSession.getCurrent().uiAtlas.getRegions("weather_icons"));
		for (int i = 0; i < DAY_COUNT; i++) {
			DayTile tile = new DayTile(this);
			// Only the first tile is today and the second tomorrow; the day each tile shows is set
			// afterwards by updateDays.
			tile.isToday = i == 0;
			tile.isTomorrow = i == 1;
			tile.firstTile = i == 0;
			tile.lastTile = i == DAY_COUNT - 1;
			tile.smallFontStyle = smallFontStyle;
			tile.mediumFontStyle = mediumFontStyle;
			myTiles.add(tile);
			addChild(tile);
		}
		myOutline = new DayOutline(this);
		addChild(myOutline);
		// Runs after all tiles and the outline exist, since updateSelection also updates the
		// outline.
		updateDays();
	}

	@Override
	protected void doDispose() {
		// Both listeners are removed so the moment and the scroller no longer call into a disposed
		// panel.
		myMoment.onChange.removeListener(onMomentChange);
		myScroller.onPositionChanged.removeListener(onScroll);
		myScroller.stop();
		if (smallWeatherIconMc != null) {
			smallWeatherIconMc.dispose();
			smallWeatherIconMc = null;
		}
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		int n = myTiles.size();
		// Before init the tile list is empty, and reading the first tile's minimum touch width
		// would fail.
		if (n == 0) return;
		float viewport = getWidth() - 2 * sideMargin;
		myScroller.setItemCount(n);
		// Tiles share the viewport evenly but never drop below the touch width; e.g. a 280 px
		// viewport and 7 tiles give 40 px, and a 60 px touch width makes the row 420 px, wider
		// than the panel and so swipeable.
		myScroller.setItemSize(Math.max(viewport / n, myTiles.get(0).minTouchWidth));
		myScroller.setViewportSize(viewport);
		layoutTiles();
		myOutline.update();
	}

	private void layoutTiles() {
		float tileWidth = myScroller.getItemSize();
		for (int i = 0; i < myTiles.size(); i++) {
			DayTile tile = myTiles.get(i);
			// The scroller position shifts the whole row: tile i starts at sideMargin plus the
			// position plus i tile widths.
			tile.setX(sideMargin + myScroller.getPosition() + i * tileWidth);
			tile.setY(0);
			tile.setSize(tileWidth, getHeight());
			// Visibility is rechecked on every layout, since swiping moves tiles in and out of the
			// band.
			updateTileVisibility(tile);
		}
	}

	private void swipeTo(DayTile tile) {
		myScroller.scrollToIndex(myTiles.indexOf(tile));
	}

	/**
	 * Each tile shows one local day, starting with the moment's today.
	 */
	private void updateDays() {
		// Days come from the moment's live now, not its chosen time, so the row always starts at
		// the real today.
		long today = TimeUtils.floorToDay(myMoment.getLocalNow());
		for (int i = 0; i < myTiles.size(); i++) {
			DayTile tile = myTiles.get(i);
			// The time zone is set before the local day, so that day is read in the panel's zone.
			tile.getMoment().setTimeZone(myMoment.getTimeZone());
			tile.getMoment().setLocalDay(today + i * DAY_MS);
			tile.limitedDay = myLimitedDayCount != -1 && i > myLimitedDayCount;
			// Marked stale so the tile redraws for its new day or lock state.
			tile.invalidateContent();
		}
		updateSelection();
	}

	private void updateSelection() {
		DayTile selected = null;
		long day = TimeUtils.floorToDay(myMoment.getLocalTime());
		for (DayTile tile : myTiles) {
			// While the moment is live the today tile is selected; otherwise the tile with the
			// same local day is, so a chosen time beyond the last tile selects none.
			boolean isSelected = !myMoment.isLive() ? TimeUtils.floorToDay(tile.getMoment().getLocalTime()) == day : tile.isToday;
			tile.setSelected(isSelected);
			if (isSelected) selected = tile;
		}
		// Swipes only when the selected tile changes, so repeated moment changes within one day
		// don't keep pulling the row back.
		if (myAutoSwipeToSelection && selected != null && selected != mySelectedTile) swipeTo(selected);
		mySelectedTile = selected;
		// The outline is still null when a moment change reaches this method before init.
		if (myOutline != null) myOutline.update();
	}

	public Location getLocation() {
		return myLocation;
	}

	public Moment getMoment() {
		return myMoment;
	}

	public DayTile getSelectedTile() {
		return mySelectedTile;
	}

	public void setAutoSwipeToSelection(boolean value) {
		myAutoSwipeToSelection = value;
	}

	/**
	 * -1 means no limit.
	 */
	public void setLimitedDayCount(int value) {
		if (myLimitedDayCount == value) return;
		myLimitedDayCount = value;
		// Before init there are no tiles; doInit calls updateDays itself, which applies the stored
		// count.
		if (isInitialized()) updateDays();
	}

	public boolean isRoundTop() {
		return false;
	}

	/**
	 * Only recomputes the selection from the panel moment; the tile does not choose which tile is
	 * selected.
	 */
	void onTileTap(DayTile tile) {
		updateSelection();
	}

	void afterTileFocused(boolean value) {
		for (DayTile tile : myTiles) {
			// Only a gain of focus moves the row; with value false nothing is swiped.
			if (value && tile.isFocused()) swipeTo(tile);
		}
	}

	/**
	 * A tile swiped out of the panel is hidden.
	 */
	void updateTileVisibility(DayTile tile) {
		// A tile is visible if any part of it lies between the side margins; e.g. with sideMargin
		// 10 and width 300, a 40 px tile at x -30 ends at exactly 10 and is hidden.
		tile.setVisible(tile.getX() + tile.getWidth() > sideMargin && tile.getX() < getWidth() - sideMargin);
		tile.invalidate();
	}
}
