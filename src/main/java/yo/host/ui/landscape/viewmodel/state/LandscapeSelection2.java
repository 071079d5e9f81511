package yo.host.ui.landscape.viewmodel.state;

/**
 * The items of one group changed.
 */
public class LandscapeSelection2 {
    public String groupId;
    public boolean changed;

    public LandscapeSelection2(String groupId, boolean changed) {
        this.groupId = groupId;
        this.changed = changed;
    }
}
