package yo.lib.yogl.stage.landscape;

import rs.lib.display.Point2;

/**
 * Polyline of the skyline. Points must be sorted by x.
 */
public class SkyLine {
	
	private Point2[] myPoints = null;
	
	public SkyLine(Point2[] points) 
	{
		myPoints = points;
	}
	
	/**
	 * Check if this point is in the region bellow skyline.
	 */
	public boolean isCovered(Point2 point) 
	{
		// should be ordered by x, find interval where point.x of the segment fits
		Point2 p0, p = null;
		int i, n = myPoints.length;
		p0 = p;
		for (i = 0;i<n;i++) 
		{
			p = myPoints[i];
			// Point x is tested against each segment's interval. An x outside the first or last
			// point counts as not covered.
			if (p0 != null && point.x >= p0.x && point.x <= p.x) 
			{
				// calculate y
				float dx = p.x - p0.x;
				float dy = p.y - p0.y;
				float y = p0.y + (point.x - p0.x)*dy/dx; 
				// A y greater than the interpolated line counts as covered. This assumes y grows
				// downward.
				if (point.y > y) 
				{
					return true;
				}
				
			}
			p0 = p;
		}
		
		return false;
	}

}
