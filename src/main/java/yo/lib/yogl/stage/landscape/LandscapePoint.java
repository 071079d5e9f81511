/*
 * Holds a landscape position and scale; any value not given stays NaN, so xz leaves y unset.
 */
package yo.lib.yogl.stage.landscape;

public class LandscapePoint {

	public float x = Float.NaN;
	public float y = Float.NaN;
	public float z = Float.NaN;
	public float scale = Float.NaN;

	static public LandscapePoint xz (float x, float z) {
		LandscapePoint p = new LandscapePoint ();
		p.x = x;
		p.z = z;
		return p;
	}

	static public LandscapePoint xyz (float x, float y, float z) {
		LandscapePoint p = new LandscapePoint ();
		p.x = x;
		p.y = y;
		p.z = z;
		return p;
	}

}
