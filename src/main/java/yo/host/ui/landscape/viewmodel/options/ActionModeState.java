/*
 * What the contextual action bar should show: whether it is open, plus a visibility flag per
 * action.
 */
package yo.host.ui.landscape.viewmodel.options;

public class ActionModeState {
    public boolean active;
    public boolean deleteEnabled;
    public boolean editEnabled;
    public boolean shareEnabled;

    public ActionModeState(boolean active) {
        this.active = active;
    }
}
