/*
 * Lays out a row of temperature labels along the time bar, placing each label by its hour across
 * the slider width between the side margins. Listeners registered while on stage invalidate the
 * layout when the location's weather or info, the unit system or the locale changes. Each layout
 * first picks the forecast minimum and maximum, either for the shown day or for the rest of today.
 * It then fills the free space around those two with interpolated forecast temperatures. The
 * resulting hour-ordered list is drawn by reusing named text children and hiding any that are left
 * over.
 */
package yo.lib.yogl.ui.timeBar;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.unit.UnitManager;
import rs.lib.ui.button.Control;

import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;

public class TemperatureLayer extends Control {

	/**
	 * Style applied to labels when layoutItems first creates them; changing it later does not
	 * restyle labels that already exist.
	 */
	public FontStyle fontStyle;
    private EventListener onLocationChange = new EventListener() {
        @Override
        public void onEvent (Event e) {
            LocationDelta delta = (LocationDelta)((ObjectEvent)e).payload;
            // Only full deltas, weather deltas or info deltas affect the labels; any other delta
            // is ignored.
            if (delta.all || delta.weather != null || delta.info) {
                invalidateAll();
            }
        }
    };

    private EventListener onUnitSystemChange = new EventListener() {
        @Override
        public void onEvent (Event e) {
            // Unlike the location listener, this one posts the invalidation through the thread
            // controller instead of running it inline.
            getThreadController().post(new Runnable(){
                @Override
                public void run() {
                    invalidateAll();
                }});
        }
    };

    private EventListener onLocaleChange = new EventListener() {
        @Override
        public void onEvent (Event e) {
            getThreadController().post(new Runnable(){
                @Override
                public void run() {
                    invalidateAll();
                }});
        }
    };


	/**
	 * Applied to each label as it is shown, and compared in setColor to skip redundant updates.
	 */
	private int myColor = 0xffffff;

    /**
     * Scratch number reused for every interpolated label, so its state is overwritten for each
     * one.
     */
    private YoNumber myTempYoNumber = new YoNumber();

    private TimeBar myHost;

    public TemperatureLayer (TimeBar host) {
        myHost = host;
		name = "temperatureLayer";
	}
    
    @Override
    protected void doStageAdded () {
    	super.doStageAdded();
        long time = System.currentTimeMillis();
    	myHost.getLocation().onChange.addListener(onLocationChange);
        UnitManager.getInstance().onChange.addListener(onUnitSystemChange);
        RsLocale.observer.addListener(onLocaleChange);

        if (Logger.profilingEnabled) Logger.log("TemperatureLayer, enabled, ms=" + (System.currentTimeMillis() - time));
    }

	@Override
	protected void doStageRemoved () {
        // Removes exactly the three listeners added in doStageAdded; the two methods must stay in
        // step, or a removed layer keeps reacting to changes.
        myHost.getLocation().onChange.removeListener(onLocationChange);
        UnitManager.getInstance().onChange.removeListener(onUnitSystemChange);
        RsLocale.observer.removeListener(onLocaleChange);
		super.doStageRemoved();
	}

    @Override
    protected void doLayout () {
        float time = System.currentTimeMillis();
        updateAndLayoutTemperatureLabels();
        if (Logger.profilingEnabled) Logger.log("TemperatureLayer.doLayout() ms=" + (System.currentTimeMillis() - time));
    }

    private void updateAndLayoutTemperatureLabels () {
        float density = stage.getDisplayMetrics().density;
        Moment material = myHost.getMoment();
        float tz = material.getTimeZone();
        long now = TimeUtils.getNowInZone(tz);
        long startDate = material.getLocalDate();

        float sliderW = getWidth() - myHost.sideMargin * 2;
        // Slot width for one label, wider on non-phones; it sets both the spacing of filler labels
        // and the separation needed to show a separate maximum.
        float labelW = 57.5f * density;
        if (!ScreenInfo.isPhone){
            labelW = 90 * density;
        }
        float sliderX = myHost.sideMargin;

        float nowH;
        // On the cached day, filler labels start after the current hour plus the current-weather
        // radius; otherwise nowH stays 0 and filling starts at the left margin.
        if (material.isOnCachedDay()) {
            nowH = TimeUtils.getRealHour(now) + MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS;
        } else {
            nowH = 0;
        }

        TemperaturePointRange tempRange = findForecastTemperatureRange();

        ArrayList<TemperatureItem> dList = new ArrayList<>();
        
        if (tempRange != null) {
            float startH = TimeUtils.getRealHour(tempRange.min.time);
            float maxH = TimeUtils.getRealHour(tempRange.max.time);
            TemperatureItem d1 = new TemperatureItem(startH, tempRange.min.number);
            TemperatureItem d2;

            // The maximum gets its own label only if it differs from the minimum and the two
            // centers are more than 70% of a label width apart; with sliderW 1000 and labelW 57.5,
            // the hours must differ by more than about 0.97.
            if (tempRange.max.number != tempRange.min.number && Math.abs(maxH / 24 * sliderW - startH / 24 * sliderW) > labelW * (1 - 0.3f)) {
                d2 = new TemperatureItem(maxH, tempRange.max.number);
                // Swapping keeps dList ordered by hour, which the gap filling below relies on.
                if (maxH < startH) {
                    TemperatureItem tmp = d1;
                    d1 = d2;
                    d2 = tmp;
                }
            } else {
                d2 = null;
            }
                    
            dList.add(d1);
            if (d2 != null) dList.add(d2);
        }
        
        float x2 = myHost.sideMargin;
        float startX = 0;
        // startX is the left edge of the free space, and x2 carries the right edge of the last
        // range label placed.
        if (nowH != 0) {
            startX = myHost.sideMargin + nowH / 24 * sliderW;
        }

        float tempC = 25;
        YoNumber yt = myTempYoNumber;
        ForecastWeather forecast = myHost.getLocation().weather.forecast;
        int n = dList.size();
        int k = 0;
        // Fill the free space between range labels with forecast temperatures
        for (int i = 0; i <= n; i++) {
            // The loop makes n+1 passes: each pass fills the gap before range label k, and the
            // last pass fills up to the full width. Because filler items are inserted before label
            // k, k must advance past each one.
            if (x2 > startX) startX = x2;

            float x1;
            if (i == n) {
                x1 = getWidth();
            } else {
                TemperatureItem d = dList.get(k);
                float x = d.realHour / 24 * sliderW + sliderX;
                
                x1 = x - labelW / 2;
                x2 = x + labelW / 2;
            }

            // A range label that starts before the free space leaves no gap to fill, but k still
            // moves past it.
            if (x1 < startX) {
                k++;
                continue;
            }

            float gapW = x1 - startX;
            // The gap is split into whole slots centered at (j+0.5)/num of its width; with
            // sideMargin 20, sliderW 1000 and a range label at hour 6, x1 is 241.25, the gap is
            // 221.25, num is 3 and rh starts near 0.885.
            int num = (int) Math.floor(gapW / labelW);
            for (int j = 0; j < num; j++) {
                float rh = ((j + 0.5f) / num * gapW + startX - myHost.sideMargin) / sliderW * 24;
                if (rh < 0) Logger.logSevere("TemperatureLayer, rhour < 0");
                // The local hour becomes a timestamp on the moment's date, which is then shifted
                // by the zone offset in hours to GMT for the forecast lookup.
                startDate = TimeUtils.getDateAt(startDate, rh);
                
                long gmt = startDate - (long) (tz * 3600000);
                int fpIndex = forecast.findForecastPointIndexForGmt(gmt);

                if (fpIndex != -1) {
                    WeatherPoint wp = forecast.forecastPoints.get(fpIndex);
                    if (wp != null) {
                        yt.setNumber(wp.getWeather().temperature);
                        if (wp.getNext() != null){
                            // Blends linearly toward the next point by how far gmt lies into this
                            // point's interval; the last point uses its own value.
                            float fraction = (gmt - wp.getStart()) / (float) (wp.getEnd() - wp.getStart());
                            yt.interpolate(wp.getNext().getWeather().temperature, fraction);
                            tempC = yt.getValue();
                        }
                        else{
                            tempC = wp.getWeather().temperature.getValue();
                        }
                    }
                    // Inserted before range label k so the list stays in hour order; hours with no
                    // forecast point get no label.
                    dList.add(k, new TemperatureItem(rh, tempC));
                    k++;
                }
            }
            k++;
        }

        layoutItems(dList);
    }
    
    private void layoutItems (ArrayList<TemperatureItem> dList) {
        boolean doRtl = myHost.supportsRtl && RsLocale.isRtl;

        int n = children.size();

        float sliderX = myHost.sideMargin;
        float sliderW = getWidth() - myHost.sideMargin * 2;

        // Every child is hidden first, so labels left over from a longer earlier list stay hidden;
        // all children are treated as TextFields.
        for (int i = 0; i < n; i++) {
            TextField tf = (TextField)getChildAt(i);
            tf.setVisible(false);
        }
        

        int m = dList.size();
        for (int i = 0; i < m; i++) {
            TemperatureItem d = dList.get(i);

            String tfName = "txt_" + i;
            // Labels are reused by list position through the name txt_i and are created only when
            // missing.
            TextField tf = (TextField)getChildByName(tfName);

            float temperatureC = d.temperature;
            if (Float.isNaN(temperatureC)) {
                if (tf != null) tf.setVisible(false);
            }
            else {
                String s = UnitManager.getInstance().formatValue("temperature", temperatureC, false);
                // Non-metric values get a degree sign appended.
                if (!UnitManager.getInstance().getUnitSystem().isMetric()) s += "°";
                
                if (tf == null) {
                    tf = new TextField(fontStyle);
                	tf.name = tfName;
                	tf.setText(s);
                	addChild(tf);
                }
				else {
					tf.setText(s);
					tf.setVisible(true);
                }
                tf.setColor(myColor);

                float xa = d.realHour / 24;
                // Centers the text on the hour's x and floors it to a whole pixel; the RTL branch
                // mirrors the same center from the right edge.
                float x = (float) (sliderX + Math.floor(xa * sliderW - tf.getTextWidth() / 2));

                if (doRtl) x = (float) (getWidth() - sliderX + Math.floor(-xa * sliderW - tf.getTextWidth() / 2));
                
                tf.setX(x);
            }
        }
    }
    
    /**
     * On the cached day the range covers only the rest of today; on any other day it is the whole
     * day's range, taken after applying the day model.
     */
    public TemperaturePointRange findForecastTemperatureRange () {
        MomentModel md = myHost.getMomentModel();
        TemperaturePointRange r;
        if (myHost.getMoment().isOnCachedDay()) {
            r = findTodayForecastTemperatureRange();
        } else {
            md.day.apply();
            r = md.day.getTemperatureRange();
        }
        
        return r;
    }

    private TemperaturePointRange findTodayForecastTemperatureRange () {
        MomentModel model = myHost.getMomentModel();
        Moment material = myHost.getMoment();
        float tz = material.getTimeZone();
        long now = TimeUtils.getNowInZone(tz);
        long startDate = material.getLocalDate();
        // The window runs from now plus the current-weather radius to 23:00 local on the moment's
        // date, with both ends in GMT.
        long gmtStart = (long)(TimeUtils.toGmt(now, tz) + MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS * 3600000);
        long gmtEnd = TimeUtils.toGmt(TimeUtils.getDateAt(startDate, 23), tz);

        TemperaturePointRange r = null;
        // Late in the day the window can be empty; null is then returned and no range labels are
        // drawn.
        if (gmtStart < gmtEnd) {
            model.day.apply();
            r = model.day.findForecastTemperatureRangeGmtForGmtRange(gmtStart, gmtEnd);
            // Converted to local time because the caller reads the hours with getRealHour.
            if (r != null) r.toLocalTime(tz);
        }
        
        return r;
    }

    @Override
    public void setColor(int color) {
        // Skips recoloring when the color is unchanged; new labels still get myColor in
        // layoutItems.
        if (myColor == color) return;
        myColor = color;
        
        int n = children.size();
        for (int i = 0; i < n; i++) {
            TextField tf = (TextField)getChildAt(i);
            tf.setColor(color);
        }
    }

}
