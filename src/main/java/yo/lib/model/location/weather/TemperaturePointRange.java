package yo.lib.model.location.weather;

import rs.lib.time.TimeUtils;
import rs.lib.time.TimeValue;

/**
 * Tracks the time and value of the lowest and highest temperature. Either end stays null until the
 * first non-NaN sample.
 */
public class TemperaturePointRange {
	public TimeValue min;
	public TimeValue max;
	
	public TemperaturePointRange(TimeValue min, TimeValue max) {
		super();
		this.min = min;
		this.max = max;
	}
	
	/**
	 * NaN samples are ignored. A tie does not replace the existing point, so the earliest extreme
	 * is kept.
	 */
	public void expand(long time, float value) {
		if (Float.isNaN(value)) return;
		
		if (min == null) min = new TimeValue(time, value); else if (value < min.number) {
			min.time = time;
			min.number = value;
		}
		
		if (max == null) max = new TimeValue(time, value); else if (value > max.number) {
			max.time = time;
			max.number = value;
		}
	}
	
	public void toLocalTime(float timezone) {
		min.time = TimeUtils.toLocal(min.time, timezone);
		// min and max can be the same TimeValue object, created from one sample. Converting it
		// twice would shift its time twice, so the second conversion is skipped when both ends are
		// the same object.
		if (min != max) {
		    max.time = TimeUtils.toLocal(max.time, timezone);
		}
	}
	
	@Override
	public String toString() {
		return "min...\n" + min + "\nmax....\n" + max;
	}
}
