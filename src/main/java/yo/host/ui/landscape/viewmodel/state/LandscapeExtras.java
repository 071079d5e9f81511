/*
 * Plain data holder of public fields with no logic; strings start null, flags false and adId zero
 * until a caller fills them.
 */
package yo.host.ui.landscape.viewmodel.state;

/**
 * The organizer's result; adId is the activity result code.
 */
public class LandscapeExtras {
    public String landscapeId;
    public String name;
    public boolean modified;
    public boolean unlocked;
    public boolean discovery;
    public boolean permanent;
    public int adId;
}
