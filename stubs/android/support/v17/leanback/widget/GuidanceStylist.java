// Replacement of the leanback library's GuidanceStylist (com.android.support:leanback-v17), which is not served
// here: makes the guidance side of a guided step (title, description, breadcrumb, icon). A subclass may give its
// own layout (onProvideLayoutId); the views named guidance_title, guidance_description, guidance_breadcrumb and
// guidance_icon in it are filled when present. Only the members the TV code uses.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GuidanceStylist {

    public static class Guidance {
        private final String title;
        private final String description;
        private final String breadcrumb;
        private final Drawable icon;

        public Guidance(String title, String description, String breadcrumb, Drawable icon) {
            this.title = title;
            this.description = description;
            this.breadcrumb = breadcrumb;
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getBreadcrumb() {
            return breadcrumb;
        }

        public Drawable getIconDrawable() {
            return icon;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Guidance guidance) {
        Context context = inflater.getContext();
        int layoutId = onProvideLayoutId();
        View view;
        if (layoutId != 0) {
            view = inflater.inflate(layoutId, container, false);
        } else {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(new TextView(context), 0);
            column.addView(new TextView(context), 0);
            column.addView(new TextView(context), 0);
            column.addView(new ImageView(context), 0);
            view = column;
        }
        ViewGroup group = (ViewGroup) view;
        bind(view, "guidance_icon", layoutId == 0 ? group.getChildAt(0) : null, guidance.getIconDrawable());
        bind(view, "guidance_breadcrumb", layoutId == 0 ? group.getChildAt(1) : null, guidance.getBreadcrumb());
        bind(view, "guidance_title", layoutId == 0 ? group.getChildAt(2) : null, guidance.getTitle());
        bind(view, "guidance_description", layoutId == 0 ? group.getChildAt(3) : null, guidance.getDescription());
        return view;
    }

    private static void bind(View root, String idName, View child, Object value) {
        if (child == null) {
            int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
            child = id == 0 ? null : root.findViewById(id);
        }
        if (child instanceof ImageView) ((ImageView) child).setImageDrawable((Drawable) value);
        else if (child instanceof TextView) ((TextView) child).setText((CharSequence) value);
    }

    /**
     * @return the layout of the guidance view, 0 for the plain one
     */
    public int onProvideLayoutId() {
        // Returns 0 in this stub, so the plain column built in code is used; the library returns
        // its own guidance layout here.
        return 0;
    }
}
