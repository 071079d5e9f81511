/*
 * Road whose x at depth z is interpolated linearly between (z1, ax) and (z2, bx). For example, x
 * 0→100 over z 0→10 gives 50 at z 5.
 */
package yo.lib.yogl.town.street;

import java.util.List;

public class Avenue extends Road {

	public float width1 = 0;
	public float width2 = 0;

	public List<StreetLocation> pois;
		
	public Avenue(float _x1, float _x2, float _w1, float _w2, float _z1, float _z2) {
		super(_x1, _x2, _z1, _z2);

		width1 = _w1;
		width2 = _w2;
	}

	public float getXForZ (float _z) {
		return (getXForZ(_z, -1));
	}
	
	public float getXForZ (float _z, int _side) {
		
		float ax = x1;
		float bx = x2;
		
		// Side 4 shifts both ends left by a quarter of the width and side 3 shifts them right; any
		// other side, such as the default -1, uses the centre line.
		if (_side == 4) {
			ax = x1 - width1/4;
			bx = x2 - width2/4;
		}
		
		if (_side == 3) {
			ax = x1 + width1/4;
			bx = x2 + width2/4;
		}
		
		return ax + ((_z - z1) * (bx - ax) / (z2 - z1));
		
	}

}
