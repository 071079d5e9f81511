/*
 * Shows a preference row whose layout holds a single button, and puts the preference title on that
 * button instead of in a separate text view. getView finds the button again each time a row view
 * is built and applies the current text and click listener. setTitle changes the button right away
 * once a view exists; before that it only stores the text for the next getView.
 */
package rs.lib.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import rs.lib.ResourceIds;

public class ButtonPreference extends Preference {

	private View.OnClickListener clickListener;
	private Button button;
	private CharSequence title;

	public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonPreference(Context context) {
		super(context);
	}

	@Override
	public int getLayoutResource() {
		return ResourceIds.LayoutIds.button_preference_layout;
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View v = super.getView(convertView, parent);
		this.button = (Button) v
				.findViewById(ResourceIds.ViewIds.preference_button);
		// Text passed to setTitle wins over the base class title; if neither is set, the button
		// keeps whatever text the layout gives it.
		CharSequence text = this.title != null ? this.title : getTitle();
		if (text != null) {
			this.button.setText(text);
		}
		this.button.setOnClickListener(this.clickListener);
		return v;
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		// No row view has been built yet, so the stored title is applied later by getView.
		if (this.button == null) return;
		this.button.setText(title);
	}
}
