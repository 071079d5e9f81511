/*
 * Rounds a bitmap by painting it through a shader into a new transparent bitmap of the same size,
 * clipped to a rounded rectangle inset by the margin. Radius and margin are fixed at construction
 * and also make up the cache key.
 */
package yo.lib.yogl.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of a bitmap with the given radius, inset by the
 * given margin (pixels).
 */
public class RoundedTransformation implements Transformation {
	private final int myRadius;
	private final int myMargin;

	public RoundedTransformation(int radius, int margin) {
		myRadius = radius;
		myMargin = margin;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The shader maps the source one to one onto the output, so the rounded rect shows the
		// source pixels at their own positions.
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// The rect is inset on every side, e.g. a 100x80 source with margin 4 is painted over
		// 4..96 by 4..76; the rest of the new ARGB_8888 bitmap stays transparent.
		canvas.drawRoundRect(new RectF(myMargin, myMargin, source.getWidth() - myMargin, source.getHeight() - myMargin), myRadius, myRadius, paint);
		// Picasso expects the source to be recycled whenever a different bitmap is returned, and
		// output is always a new bitmap here.
		if (source != output) source.recycle();
		return output;
	}

	@Override
	public String key() {
		// Both values go into the key so Picasso's cache keeps results with a different radius or
		// margin apart.
		return "rounded(radius=" + myRadius + ", margin=" + myMargin + ")";
	}
}
