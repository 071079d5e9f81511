/*
 * Base for pages shown by WaitScreen: the final attach, detach and onTaskChange call the
 * overridable doAttach, doDetach and doTaskChange. A page starts complete, and setComplete fires
 * onCompleteChange only on a change, which WaitScreen listens to when working out its own
 * completion.
 */
package yo.lib.yogl.ui.screen.wait;

import rs.lib.event.Signal;
import rs.lib.task.BaseTask;
import rs.lib.view.box.RsBox;

public class WaitScreenPage extends RsBox {
    private boolean myIsComplete = true;
    protected boolean myIsAttached = false;
    protected WaitScreen myScreen;
    public Signal onCompleteChange;

    public WaitScreenPage(WaitScreen screen) {
        myScreen = screen;
        onCompleteChange = new Signal();
    }

    public final void attach() {
        // Unlike detach, attach has no already-attached check; WaitScreen calls it only after
        // checking isAttached.
        doAttach();
        myIsAttached = true;
    }

    public final void detach() {
        if(!myIsAttached)
            return;
        myIsAttached = false;
        doDetach();
    }

    public void onTaskChange(BaseTask task, BaseTask oldTask) {
        doTaskChange(task, oldTask);
    }

    protected void doAttach() {

    }

    protected void doDetach() {

    }

    protected void doTaskChange(BaseTask task, BaseTask oldTask) {

    }

    public boolean isAttached() {
        return myIsAttached;
    }

    public void setComplete(boolean isComplete) {
        if(myIsComplete == isComplete)
            return;
        myIsComplete = isComplete;
        onCompleteChange.dispatch(null);
    }

    public boolean isComplete() {
        return myIsComplete;
    }

    public void setBackground(int color) {

    }
}
