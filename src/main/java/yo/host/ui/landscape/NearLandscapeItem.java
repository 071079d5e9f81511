/*
 * Landscape entry of type "near" that takes priority 2 over the default of 1, is not clickable,
 * and is flagged isNear.
 */
package yo.host.ui.landscape;

public class NearLandscapeItem extends LandscapeItem {
    public String landscapeId;
    public boolean isSelected;
    public boolean isLocked;

    public NearLandscapeItem(String id) {
        super("near", id);
        this.priority = 2;
        this.clickable = false;
        this.isNear = true;
    }
}
