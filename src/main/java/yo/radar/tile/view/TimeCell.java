/*
 * Holds one timeline slot: its time, its fractional position along the seek bar axis, a display
 * label and a highlight flag.
 */
package yo.radar.tile.view;

public class TimeCell {
    public final long timeMillis;
    public final float position;
    public String label;
    public boolean highlighted;

    public TimeCell(String label, boolean highlighted, long timeMillis, float position) {
        this.label = label;
        this.highlighted = highlighted;
        this.timeMillis = timeMillis;
        this.position = position;
    }
}
