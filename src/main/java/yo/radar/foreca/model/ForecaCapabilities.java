/*
 * Gson model of the capabilities reply; getImageById scans the images in order for the first
 * matching id, returning null when the list is missing or nothing matches.
 */
package yo.radar.foreca.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ForecaCapabilities  {
	@SerializedName("images")
	public List<ForecaImage> images;

	@Nullable
	public ForecaImage getImageById(int id) {
		if (images == null) return null;
		for (ForecaImage image : images) {
			if (image.imageId == id) return image;
		}
		return null;
	}

}
