/*
 * A mutable holder for a single coat color value.
 */
package yo.lib.yogl.town.dog;

/**
 * A dog coat: its color.
 */
public class DogStyle {
	public int color;

	public DogStyle(int color) {
		this.color = color;
	}
}
