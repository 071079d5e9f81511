/*
 * Lays out weather icons across a 24-hour band of the time bar. Each layout first hides every
 * child. If the moment is on today, it places a large live icon at the current hour. It then
 * places small icons for the forecast points that cover the day. Overlapping icons are resolved by
 * importance, runs of equal weather are merged, and gaps are filled by sampling the forecast at
 * evenly spaced x positions. Icons are reused by name through requestLiveIcon and
 * requestForecastIcon, with myIconIndex counting forecast icons for the current pass. In
 * right-to-left locales every visible icon is mirrored at the end.
 */
package yo.lib.yogl.ui.timeBar;

import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.Logger;
import rs.lib.display.FrameAnimation;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtils;
import rs.lib.ui.button.Control;

import yo.lib.YoSession;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.ui.weather.WeatherIcon;

public class WeatherLayer extends Control {
	private TimeBar myHost;
	private int myIconIndex = 0;
	private boolean myDebugShowAllIcons = false;
	private FrameAnimation mySmallWeatherIconMc;
	private FrameAnimation myLargeWeatherIconMc;
	
	private EventListener onLocationChange = new EventListener() { @Override public void onEvent(Event event) {
		LocationDelta delta = (LocationDelta)((ObjectEvent)event).payload;
		// Relayout happens only for changes that touch everything, the weather, or the location
		// info.
		if (delta.all || delta.weather != null || delta.info) WeatherLayer.this.invalidateAll();		
	}};
	
	public WeatherLayer(TimeBar host) {
		myHost = host;
		name = "weatherLayer";
		mySmallWeatherIconMc = new FrameAnimation(YoSession.getCurrent().uiAtlas.getRegions("weather_icons"));
		myLargeWeatherIconMc = new FrameAnimation(YoSession.getCurrent().uiAtlas.getRegions("weather_icons_large"));
	}
	
	@Override
	protected void doDispose() {
		mySmallWeatherIconMc.dispose();
		mySmallWeatherIconMc = null;
		
		myLargeWeatherIconMc.dispose();
		myLargeWeatherIconMc = null;
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		myHost.getLocation().onChange.add(onLocationChange);
		
		invalidateAll();
	}
	
	@Override
	protected void doStageRemoved() {
		myHost.getLocation().onChange.remove(onLocationChange);
		super.doStageRemoved();
	}
	
	@Override
	protected void doLayout() {
		float qualityScale = stage.getUiManager().qualityScale;
		long t0 = System.currentTimeMillis();

		// Everything starts hidden, so icons that this pass does not request again stay invisible.
		for (int i = 0, n = children.size(); i < n; ++i) {
			WeatherIcon child = (WeatherIcon)children.get(i);
			child.setVisible(false);
		}
		
		setHeight(25 * qualityScale); 
		float timeZone = myHost.getMoment().getTimeZone(); 		
		long time = myHost.getMoment().getCurrentTime();
		
		long nowInZone = TimeUtils.getNowInZone(timeZone);				
		// The live icon and the forecast window's start depend on whether the moment's time is on
		// the same day as now in its zone.
		boolean hasLiveTime = TimeUtils.daysBetween(nowInZone, time) == 0;
		
		// place live weather
		float xLiveIcon = Float.NaN;
		if (hasLiveTime) {
			WeatherIcon icon = requestLiveIcon();
			long nowGmt = TimeUtils.getNowGmt();
			boolean isNight = myHost.getLocation().isNightAtGmt(nowGmt);
			icon.selectWeather(myHost.getLocation().weather.current.weather, isNight);
			// The x position is the fraction of the day times the width. For example, 18.0 hours
			// on a 480-wide layer gives 360.
			float x = TimeUtils.getRealHour(nowInZone) / 24 * getWidth();
			icon.setX((float)Math.floor(x - 2 * qualityScale - icon.getWidth() / 2));
			icon.setY(0);
			xLiveIcon = x;
		}
		// find forecast points
		
		ForecastWeather forecast = myHost.getLocation().weather.forecast; 		
		List<WeatherPoint> forecastPoints = forecast.forecastPoints;
		long localTime = myHost.getMoment().getTime();
		
		int iFirst = 0, iLast = 0;	
		
		long nextDayLocalTime = localTime + 86400000L;
		long gmtStart;
		
		if (hasLiveTime) {
			gmtStart = TimeUtils.getNowGmt();
			int fpi = forecast.findForecastPointIndexForGmt(gmtStart);
			// Starts at the forecast point after the one containing now, since the live icon
			// already shows current weather. A -1 result stays -1.
			iFirst = fpi != -1 ? fpi + 1 : fpi;
			iLast = forecast.findForecastPointIndexForGmt(TimeUtils.toGmt(nextDayLocalTime, timeZone));			
		} else {
			gmtStart = TimeUtils.toGmt(localTime, timeZone);
			long gmtEnd = TimeUtils.toGmt(nextDayLocalTime, timeZone);
			iFirst = forecast.findForecastPointIndexForGmt(gmtStart);
			iLast = forecast.findForecastPointIndexForGmt(gmtEnd);
		}
		
		// When only one end of the window matches a forecast point, the missing end is clamped to
		// the list's first or last point. When the start is still unmatched, no forecast icons are
		// placed.
		if (iFirst == -1 && iLast != -1) iFirst = 0;
		else if (iFirst != -1 && iLast == -1) iLast = forecastPoints.size() - 1;	
		
		if (iFirst == -1) return;

		myIconIndex = 0;
		WeatherIcon startIcon = null;
		WeatherIcon endIcon = null;
		boolean fillUp = false;
		
		for (int i = iFirst; i <= iLast; ++i) {
			WeatherPoint fp = forecastPoints.get(i);
			
			// Adding the zone offset in hours converts the point's GMT start to local time. The
			// offset from the window start becomes a fraction of the day times the width. For
			// example, 6 hours after localTime on a 480-wide layer gives 120.
			float x1 = fp.getStart() + timeZone * 3.6E06F - localTime; 	
			x1 = x1 / 3.6E06F / 24 * getWidth();
			
			float x2 = fp.getEnd() + timeZone * 3.6E06F - localTime; 	
			x2 = x2 / 3.6E06F / 24 * getWidth();
			
			boolean isNight = myHost.getLocation().isNightAtGmt(fp.getStart());
			
			// Points that began before the window are clamped to the left edge.
			if (x1 < 0) x1 = 0;			
			
			WeatherIcon newIcon = requestForecastIcon();
			
			newIcon.selectWeather(fp.getWeather(), isNight);
			
			boolean weatherEqual = startIcon != null && newIcon.frameIndex == startIcon.frameIndex;
			
			// Keeps forecast icons out of the live icon's radius, converted from hours to pixels.
			if (!Float.isNaN(xLiveIcon)) {
				float overdraw = MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS / 24f * getWidth();
				if (x1 - xLiveIcon < overdraw) x1 = xLiveIcon + overdraw;
			}
			
			newIcon.setX((int)(x1 - newIcon.getWidth() / 2));
			newIcon.setY((int)(2 * qualityScale));
			
			float minDist = 4 * qualityScale;
			
			// the first icon may start before the range, shift it left when it overlaps the second one
			if (myIconIndex == 2) {
				name = "icon_" + (myIconIndex - 2);
				boolean startsEarlier = forecastPoints.get(iFirst).getStart() < gmtStart;
				if (startsEarlier) {
					float endEarlier = endIcon.getX() + endIcon.getWidth() - minDist;
					float startLater = newIcon.getX() + minDist;
					if (endEarlier > startLater) {
						endIcon.setX((int)(newIcon.getX() + minDist - (endIcon.getWidth() - minDist)));
					}
				}
			}

			// find overlap
			
			WeatherIcon prevIcon = endIcon != null ? endIcon : startIcon;
			// Each icon is inset by minDist before comparing. For example, a previous icon at x
			// 100 with width 40, a new icon at x 120 and minDist 4 give (136) - (124) = 12, so
			// they overlap.
			float overlap = prevIcon != null ? (prevIcon.getX() + prevIcon.getWidth() - minDist) - (newIcon.getX() + minDist) : 0;
			
			boolean isOverlapping = overlap > 0 && !myDebugShowAllIcons;
			
			if (isOverlapping) {
				int importance0 = WeatherIcon.getImportanceIndex(newIcon.frameIndex);
				int importance1 = WeatherIcon.getImportanceIndex(prevIcon.frameIndex);
				// When the previous icon's importance index is lower than the new one's, the
				// previous icon is hidden and the new one stays.
				boolean startImportanceIsHigher = importance1 < importance0;
				
				if (startImportanceIsHigher) {
					// hide the previous icon
					prevIcon.setVisible(false);
					fillUp = false;
				} else {
					// The new icon is butted against the previous one unless three things hold:
					// the overlap exceeds half its inner width, a fill-up placement is already in
					// progress, and the previous index is not greater.
					boolean dontOverdrawEnd = !(overlap > (newIcon.getWidth() - 2 * minDist) / 2) || !fillUp || importance1 > importance0;  
					if (dontOverdrawEnd) {
						newIcon.setX(prevIcon.getX() + prevIcon.getWidth() - 2 * minDist);
						fillUp = true;
					} else if (weatherEqual) {
						newIcon.setVisible(false);
						if (endIcon != null) {
							newIcon = endIcon;
							endIcon = null;
						} else {
							newIcon = null;
							fillUp = false;
						}
					} else {
						if (endIcon != null) {
							endIcon.setVisible(false);
							if (newIcon.getX() + minDist < prevIcon.getX() + minDist) newIcon.setX(prevIcon.getX() - minDist);
							else fillUp = false; 
						} else fillUp = false;
					}
				}
			} else fillUp = false;

			// Once a pending icon survives, the gap between the start icon and it is filled, and
			// it becomes the new start icon.
			if (endIcon != null && endIcon.isVisible()) {
				fillForecastIcons(startIcon, endIcon.getX() + minDist);
				startIcon = endIcon;
			}
			
			if (startIcon != null && newIcon != null && newIcon.isVisible()) {
				boolean weatherIsEqual = startIcon.frameIndex == newIcon.frameIndex;
				
				// Consecutive icons with the same frame are merged into the start icon, which
				// keeps the higher precipitation chance when both chances are numbers.
				if (weatherIsEqual && !myDebugShowAllIcons) {
					float p1 = startIcon.getPrecipitationChance();
					float p2 = newIcon.getPrecipitationChance();

					if (!Float.isNaN(p2) && (!Float.isNaN(p1) && p2 > p1)) {
						startIcon.setPrecipitationChance(p2);
					}
					newIcon.setVisible(false);
					newIcon = null;					
					fillUp = false;
				}
			}
			
			// On the last point, the gap runs to the point's end, capped at the width plus half an
			// icon.
			if (i == iLast && startIcon != null) {
				float fillEndX = x2; 
				float maxEndX = getWidth() + startIcon.getWidth() / 2; 
				
				if (fillEndX > maxEndX) fillEndX = maxEndX;
				
				boolean fillWithSelf = newIcon != null && newIcon.isVisible();
				
				if (fillWithSelf) {
					fillForecastIcons(startIcon, newIcon.getX() + minDist);
					fillForecastIcons(newIcon, fillEndX, true);
				} else {
					fillForecastIcons(startIcon, fillEndX, true);
				}
			}
			
			endIcon = newIcon;
		}	
		
		boolean isRtl = myHost.supportsRtl && RsLocale.isRtl;
		
		// Mirrors each visible icon around the layer's width.
		if (isRtl) {
			for (int i = 0, n = children.size(); i < n; ++i) {
				WeatherIcon child = (WeatherIcon)children.get(i);
				if (!child.isVisible()) continue;
				child.setX(getWidth() - child.getX() - child.getWidth());
			}	
		}
		
		if (Logger.profilingEnabled) Logger.log("WeatherLayer.doLayout() ms=" + (System.currentTimeMillis() - t0));
	}
	
	private WeatherIcon requestLiveIcon() {
		name = "icon_live";
		WeatherIcon icon = (WeatherIcon)getChildByName(name);
		
		if (icon == null) {
			icon = new WeatherIcon(myLargeWeatherIconMc.getTextures());
			icon.name = name;
			addChild(icon);
		}
		
		icon.setVisible(true);
		icon.setAlpha(1);
		
		return icon;
	}
	
	private WeatherIcon requestForecastIcon() {
		// Forecast icons are named by their order within the pass, so the same names come back on
		// every layout.
		name = "icon_" + myIconIndex;
		++myIconIndex;
		
		WeatherIcon icon = (WeatherIcon)getChildByName(name);
		
		if (icon == null) {
			icon = new WeatherIcon(mySmallWeatherIconMc.getTextures());
			icon.name = name;
			addChild(icon);
		}
		
		icon.setVisible(true);
		icon.setAlpha(0.9f);
		
		return icon;
	}
	
	private void fillForecastIcons(WeatherIcon startIcon, float endX) {
		fillForecastIcons(startIcon, endX, false);
	}
	
	private void fillForecastIcons(WeatherIcon startIcon, float endX, boolean stretch) {
		if (startIcon == null) return;
		if (Float.isNaN(endX)) {
			Logger.logSevere("endX is Float.NaN");
			return;
		}
		
		float offset = 4 * stage.getUiManager().qualityScale;
		
		// Filler slots start just inside the start icon's right edge. Each slot is the icon's
		// width minus the inset on both sides.
		float x0 = startIcon.getX() + startIcon.getWidth() - offset;
		float w = startIcon.getWidth() - offset * 2;
		
		float width = endX - x0;
		float iconWidthWithSpace = w * 1.5f + w;
		// A slot plus its spacing takes 2.5 inner widths, and at most 4 fillers are added. For
		// example, start x 100, width 40, inset 4 and endX 336 give x0 136, w 32 and a width of
		// 200. That yields n 2 and dx about 45.3, so icons land near 181.3 and 258.7. With
		// stretch, dx is 68 and icons land at 204 and 304. A gap shorter than one slot gives n 0
		// and adds nothing.
		int n = (int)Math.floor(width / iconWidthWithSpace);		
		if (n > 4) n = 4;
		
		float dx = (width - w * n) / (n + 1); 
		
		if (stretch) {
			dx = (width - w * n) / n;
		}
		
		float x1 = x0 + dx;
		ForecastWeather forecast = myHost.getLocation().weather.forecast; 
		for (int i = 0; i < n; ++i) {
			float x = x1 + i * (w + dx);
			// Each filler shows the forecast at the time under its x position.
			long gmt = createGmtForX(x); 
			WeatherPoint f = forecast.findForecastPointForGmt(gmt);
			boolean isNight = myHost.getLocation().isNightAtGmt(gmt);
			
			WeatherIcon icon = requestForecastIcon();
			
			// If no forecast point covers that time, test mode throws with diagnostic values;
			// otherwise the slot is skipped.
			if (f == null) {
				if (Logger.testMode) {
					throw new RuntimeException("fp is null, gmt=" + gmt + ", x=" + x + ", i=" + i + ", n=" + n + ", availableWidth=" + width +
							", startIcon.getWidth()=" + startIcon.getWidth() + ", endX=" + endX
					);
				}
				
				continue;
			}
			
			icon.selectWeather(f.getWeather(), isNight);
			icon.setX(x);
			icon.setY(startIcon.getY());
		}
	}
	
	private long createGmtForX(float x) {
		float msInDay = 24 * 3600000f;
		// Maps x to a fraction of a day in milliseconds from the moment's time. For example, x 240
		// on a 480-wide layer is 12 hours later, and the result is converted to GMT.
		float msOffset = x * msInDay / getWidth();	
		return TimeUtils.toGmt(myHost.getMoment().getTime() + (long)msOffset, myHost.getMoment().getTimeZone());
	}
	
	/**
	 * When set, overlapping icons are no longer hidden and equal weather is no longer merged. The
	 * layout reruns only when the value actually changes.
	 */
	public void setDebugShowAllIcons(boolean value) {
		if (myDebugShowAllIcons == value) return;
		myDebugShowAllIcons = value;
		
		invalidate();
	}
	
	public boolean isDebugShowAllIcons() {
		return myDebugShowAllIcons;
	}
}
