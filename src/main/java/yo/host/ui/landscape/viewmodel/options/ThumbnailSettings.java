/*
 * Holds a title, enabled flag, selected index and label array; the no-argument constructor leaves
 * enabled false.
 */
package yo.host.ui.landscape.viewmodel.options;

public class ThumbnailSettings {
    public String title;
    public boolean enabled;
    public int selectedIndex;
    public CharSequence[] labels;

    public ThumbnailSettings () {}

    public ThumbnailSettings(boolean enabled) {
        this.enabled = enabled;
    }
}
