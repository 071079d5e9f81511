/*
 * Gson model of one capability image: its numeric id, zoom range and time list.
 */
package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

public class ForecaImage  {
	@SerializedName("id")
	public int imageId;
	@SerializedName("extent")
	public ForecaZoomRange extent;
	@SerializedName("times")
	public ForecaTimes times;
}
