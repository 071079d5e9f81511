/*
 * Pairs an hour position on the bar with the temperature to label there.
 */
package yo.lib.yogl.ui.timeBar;

public class TemperatureItem {
    public float realHour;
    public float temperature;

    public TemperatureItem(float realHour, float temperature){
        this.realHour = realHour;
        this.temperature = temperature;
    }
}
