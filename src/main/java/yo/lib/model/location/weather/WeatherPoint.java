/*
 * Describes one time span, from start to end, with its MomentWeather and an optional start label,
 * and links to the following span through next, forming a singly linked chain. toString prints
 * this point and only the shallow form of the next one, so a long chain is not walked in full.
 */
package yo.lib.model.location.weather;

import rs.lib.time.TimeUtils;
import rs.lib.util.TextUtil;

import yo.lib.model.weather.model.MomentWeather;

public class WeatherPoint {

    private WeatherPoint myNext;
    private long myStart;
    private long myEnd;

    public MomentWeather getWeather() {
        return myWeather;
    }

    /**
     * Created with the point, so getWeather() never returns null.
     */
    private MomentWeather myWeather = new MomentWeather();
    private String myStartText;

    @Override
    public String toString() {
        String s = toStringShallow();

        if (myNext != null) {
            s += "\nnext...\n" + TextUtil.indent(myNext.toStringShallow());
        }
        return s;
    }

    public String toStringShallow() {
        return "start=" + TimeUtils.toDisplayString(myStart) + "\nend=" + TimeUtils.toDisplayString(myEnd)
                + "\nweather...\n" + TextUtil.indent(getWeather().toString());
    }

    public void dispose() {

    }

    public long getStart() {
        return myStart;
    }

    public void setStart(long start) {
        myStart = start;
    }

    public void setStartText(String startText) {
        myStartText = startText;
    }

    public String getStartText() {
        return myStartText;
    }

    public long getEnd() {
        return myEnd;
    }

    public void setEnd(long end) {
        myEnd = end;
    }

    public WeatherPoint getNext() {
        return myNext;
    }

    public void setNext(WeatherPoint next) {
        myNext = next;
    }

}
