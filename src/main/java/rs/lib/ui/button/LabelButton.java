/*
 * Lays out an optional skin and a text label with a horizontal flow layout. The skin is added
 * first, so it comes before the label.
 */
package rs.lib.ui.button;

import rs.lib.display.DisplayObject2;
import rs.lib.text.cache.TextField;
import rs.lib.util.CoreUtil;
import rs.lib.flow.HorizontalFlowLayout;

public class LabelButton extends LayoutControl {
	private TextField label;

	public LabelButton(TextField label) {
		this(null, label);
	}

	public LabelButton(DisplayObject2 skin, TextField label) {
		super(new HorizontalFlowLayout());
		HorizontalFlowLayout flowLayoutAlgorithm = ((HorizontalFlowLayout) layoutAlgorithm);
		flowLayoutAlgorithm.setCrossAlignment(2);
		if (skin != null) addChild(skin);
		addChild(label);
		this.label = label;
	}
	
	/**
	 * Sets the spacing between skin and label.
	 */
	public void setItemSpacing(float value) {
		((HorizontalFlowLayout)layoutAlgorithm).setItemSpacing(value);
	}
	
	public void setLabelText(String value) {
		// Unchanged text returns early. Otherwise invalidate requests a new layout, since the
		// label's size may change.
		if (CoreUtil.equalsNullSafe(label.getText(), value)) return;
		label.setText(value);
		invalidate();
	}
	
	public TextField getLabel() {
		return label;
	}
	
}
