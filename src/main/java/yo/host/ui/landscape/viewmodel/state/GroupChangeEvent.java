/*
 * A value published by the view model; the fragment rebinds the matching row only when changed is
 * true.
 */
package yo.host.ui.landscape.viewmodel.state;

/**
 * The items of one group changed.
 */
public class GroupChangeEvent {
    public String groupId;
    public boolean changed;

    public GroupChangeEvent(String groupId, boolean changed) {
        this.groupId = groupId;
        this.changed = changed;
    }
}
