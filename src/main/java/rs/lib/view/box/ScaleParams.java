/*
 * Holds per-axis scale factors that start at 1, plus the index and weight passed to the
 * constructor.
 */
package rs.lib.view.box;

public class ScaleParams {
	public float scaleX;
	public float scaleY;
	public int index;
	public float weight;
		
	public ScaleParams (int index, float weight) {
		super();
		this.scaleX = 1;
		this.scaleY = 1;
		this.index = 0;
		this.weight = 1;
			
		this.index = index;
		this.weight = weight;
	}
}
