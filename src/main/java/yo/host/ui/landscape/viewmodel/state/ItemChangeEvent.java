/*
 * A negative index makes the fragment ignore the event; removed selects removal over change.
 */
package yo.host.ui.landscape.viewmodel.state;

/**
 * One list item of a group changed or was removed.
 */
public class ItemChangeEvent {
    public String groupId;
    public int index;
    public boolean changed;
    public boolean removed;
}
