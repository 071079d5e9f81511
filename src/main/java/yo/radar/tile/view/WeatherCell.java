/*
 * Data for one weather icon: a drawable resource and a highlight flag.
 */
package yo.radar.tile.view;

import android.support.annotation.DrawableRes;

public class WeatherCell {

    public boolean highlighted;
    @DrawableRes
    public int iconRes;
}
