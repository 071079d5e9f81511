/*
 * Holds a long time paired with a float number; toString prints both.
 */
package rs.lib.time;

public class TimeValue {
	public long time = 0;
	
	public float number;
	
	public TimeValue(long time, float number)
	{
		this.time = time;
		this.number = number;
	}
	
	@Override
	public String toString() {
		return "time: " + time + ", number=" + number;
	}
}
