/*
 * Holds four public mutable values set by the constructor in the order minimum distance, maximum
 * distance, start x and end x.
 */
package yo.lib.yogl.landscapeparts.animated;

/**
 * Where cutters of one kind sail: the distance range and the x range, in vector units.
 */
public class CutterData {
	public float minDistance;
	public float maxDistance;
	public float startX;
	public float endX;

	public CutterData(float minDistance, float maxDistance, float startX, float endX) {
		this.minDistance = minDistance;
		this.maxDistance = maxDistance;
		this.startX = startX;
		this.endX = endX;
	}
}
