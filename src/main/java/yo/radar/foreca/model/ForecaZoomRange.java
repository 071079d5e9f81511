/*
 * Gson model of the minimum and maximum zoom levels an image is offered for.
 */
package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

public class ForecaZoomRange {
	@SerializedName("minZoom")
	public int minZoom;
	@SerializedName("maxZoom")
	public int maxZoom;

}
