// Replacement of the leanback library's GuidedStepFragment (com.android.support:leanback-v17), which is not served
// here: one step of a guided flow (a platform Fragment) with the guidance on the left and its actions listed on the
// right. Clicking an action checks it within its check set and calls onGuidedActionClicked; add() puts a step over
// the current one (Back returns), addAsRoot() the first one. Only the members the TV code uses.
package android.support.v17.leanback.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class GuidedStepFragment extends Fragment {
    private static final String TAG_LEAN_BACK_ACTIONS_FRAGMENT = "leanBackGuidedStepFragment";

    private final GuidanceStylist guidanceStylist;
    private List<GuidedAction> actions = new ArrayList<>();
    private LinearLayout actionsView;

    public GuidedStepFragment() {
        guidanceStylist = onCreateGuidanceStylist();
    }

    public static int add(FragmentManager fragmentManager, GuidedStepFragment fragment) {
        return fragmentManager.beginTransaction().addToBackStack(null)
                .replace(android.R.id.content, fragment, TAG_LEAN_BACK_ACTIONS_FRAGMENT).commit();
    }

    public static int addAsRoot(Activity activity, GuidedStepFragment fragment, int id) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager.findFragmentByTag(TAG_LEAN_BACK_ACTIONS_FRAGMENT) != null) return -1;
        return fragmentManager.beginTransaction().replace(id, fragment, TAG_LEAN_BACK_ACTIONS_FRAGMENT).commit();
    }

    public static GuidedStepFragment getCurrentGuidedStepFragment(FragmentManager fragmentManager) {
        Fragment f = fragmentManager.findFragmentByTag(TAG_LEAN_BACK_ACTIONS_FRAGMENT);
        return f instanceof GuidedStepFragment ? (GuidedStepFragment) f : null;
    }

    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist();
    }

    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance("", "", "", null);
    }

    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
    }

    public void onGuidedActionClicked(GuidedAction action) {
    }

    public List<GuidedAction> getActions() {
        return actions;
    }

    public void setActions(List<GuidedAction> actions) {
        this.actions = actions;
        bindActions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<GuidedAction> list = new ArrayList<>();
        onCreateActions(list, savedInstanceState);
        setActions(list);
    }

    /**
     * This stub builds two equal halves in code, guidance and actions; the library inflates its
     * own fragment layout here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        View guidanceView = guidanceStylist.onCreateView(inflater, root, onCreateGuidance(savedInstanceState));
        root.addView(guidanceView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        ScrollView scroll = new ScrollView(context);
        actionsView = new LinearLayout(context);
        actionsView.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(actionsView);
        root.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bindActions();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // descriptions changed while the step was hidden (e.g. in onStart) show now
        bindActions();
    }

    @Override
    public void onDestroyView() {
        actionsView = null;
        super.onDestroyView();
    }

    /**
     * This stub rebuilds every row as one CheckedTextView holding the title and description; the
     * library shows its actions in a recycled list with its own row layouts.
     */
    private void bindActions() {
        if (actionsView == null) return;
        Context context = actionsView.getContext();
        actionsView.removeAllViews();
        for (final GuidedAction action : actions) {
            CheckedTextView view = new CheckedTextView(context);
            CharSequence description = action.getDescription();
            view.setText(TextUtils.isEmpty(description) ? action.getTitle() : action.getTitle() + "\n" + description);
            view.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
            if (action.getCheckSetId() != GuidedAction.NO_CHECK_SET) {
                TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listChoiceIndicatorSingle});
                view.setCheckMarkDrawable(a.getDrawable(0));
                a.recycle();
                view.setChecked(action.isChecked());
            }
            view.setFocusable(true);
            view.setTag(action);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClicked(action);
                }
            });
            actionsView.addView(view);
        }
    }

    private void onActionClicked(GuidedAction action) {
        if (action.getCheckSetId() != GuidedAction.NO_CHECK_SET) {
            for (GuidedAction a : actions) {
                if (a.getCheckSetId() == action.getCheckSetId()) a.setChecked(a == action);
            }
            for (int i = 0; actionsView != null && i < actionsView.getChildCount(); i++) {
                CheckedTextView view = (CheckedTextView) actionsView.getChildAt(i);
                view.setChecked(((GuidedAction) view.getTag()).isChecked());
            }
        }
        onGuidedActionClicked(action);
    }
}
