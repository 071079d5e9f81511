/*
 * Shows the Daydream help page in the leanback guided-step style. The guidance panel uses a custom
 * layout whose help text view shows an HTML string resource. Inline images in that text come from
 * DaydreamImageGetter. The page adds no actions of its own.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import rs.lib.locale.RsLocale;
import yo.app.R;

@SuppressLint("NewApi")
public class DaydreamFragment extends GuidedStepFragment {

    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = RsLocale.localize("Daydream");
        String breadcrumb = "YoWindow";
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_system_daydream_white_48dp);

        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Guidance guidance) {
                View v = super.onCreateView(inflater, container, guidance);
                TextView helpView = (TextView) v.findViewById(R.id.help);
                String help = getString(R.string.daydream_help);
                Spanned span;
                // Html.fromHtml with a flags argument exists from Android N; older versions use
                // the two-argument overload with the same image getter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    span = Html.fromHtml(help, Html.FROM_HTML_MODE_COMPACT, new DaydreamImageGetter(), null);
                } else {
                    span = Html.fromHtml(help, new DaydreamImageGetter(), null);
                }
                helpView.setText(span);
                return v;
            }

            @Override
            public int onProvideLayoutId() {
                return R.layout.tv_daydream_guidance;
            }
        };
    }

    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
    }

    /**
     * Resolves the img source names in the help HTML to icon drawables; any other name returns
     * null.
     */
    private class DaydreamImageGetter implements Html.ImageGetter {
        public Drawable getDrawable(String tag) {
            int rid;
            if (tag.equals("settings")) {
                rid = R.drawable.ic_settings_white_24px;
            }
            else if (tag.equals("daydream")) {
                rid = R.drawable.ic_settings_system_daydream_white_24px;
            }
            else {
                return null;
            }
            Drawable d = getResources().getDrawable(rid);
            // Html only draws an image drawable that has bounds, so the drawable is sized to its
            // intrinsic dimensions.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
    }
}
