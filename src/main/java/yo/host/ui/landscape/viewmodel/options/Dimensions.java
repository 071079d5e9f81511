/*
 * Holds a mutable integer width and height pair, with no unit or validation.
 */
package yo.host.ui.landscape.viewmodel.options;

public class Dimensions {
    public int width;
    public int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
