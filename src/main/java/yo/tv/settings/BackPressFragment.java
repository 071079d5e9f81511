/*
 * Base for a guided settings step that decides for itself whether Back leaves it. returnToParent
 * pops the fragment back stack, so the step shown before this one comes back.
 */
package yo.tv.settings;

import android.support.v17.leanback.app.GuidedStepFragment;

/**
 * A settings step that may keep the user on it when Back is pressed (e.g. to ask a question first).
 */
public abstract class BackPressFragment extends GuidedStepFragment {

    /**
     * @return true when Back was consumed and the step stays
     */
    public abstract boolean consumeBackPress();

    /**
     * Leaves this step for the one it was opened from.
     */
    protected void returnToParent() {
        getFragmentManager().popBackStack();
    }
}
