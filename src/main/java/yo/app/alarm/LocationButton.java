/*
 * Lays out a row with an optional geo-location icon, a text area and an optional search icon, and
 * mirrors the positions for right-to-left locales. The text comes from exclusive sources:
 * setMessage clears title and subtitle, and a non-null title clears the message. Each setter
 * invalidates the control so that doContentLayout recomputes every position. The two text fields
 * are created once in doStageAdded, so layout and applyColors need the control to be on a stage
 * first.
 */
package yo.app.alarm;

import rs.lib.Logger;
import rs.lib.display.DisplayObject2;
import rs.lib.text.cache.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.RootContainer;
import rs.lib.ui.button.ContentControl;
import rs.lib.ui.button.UiManager;
import rs.lib.util.CoreUtil;

/**
 * Shows location info and "search" icon.
 * Shows geo-location icon on the left when it is visible.
 * Shows either a title (with optional subtitle) or a status message.
 * Search icon is placed on the right.
 */
public class LocationButton  extends ContentControl {
	public DisplayObject2 geoLocationIcon;
	public DisplayObject2 searchIcon;
	private TextField primaryText;
	private TextField secondaryText;
	//text
	private String title;
	private String subtitle;
	private String message;
	/**
	 * Text width left after the left padding and the icons. It is recomputed on each layout with a
	 * nonzero width and stays NaN until then.
	 */
	public float maxWidth = Float.NaN;
	private final PromptButtonPanel panel;
	
	/**
	 * Passes no content to the base class; the text children are added in doStageAdded.
	 */
	public LocationButton(PromptButtonPanel panel)  {
		super(null);
		this.panel = panel;
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Guard keeps the fields from being created again when the control is re-added to a stage.
		if (this.primaryText != null) return;
		UiManager uiManager = this.stage.getUiManager();

		RootContainer skin = uiManager.rootContainer;
		primaryText = new TextField(skin.getFontStyle());
		addChild(primaryText);
		secondaryText = new TextField(skin.getSecondaryTextStyle());
		addChild(secondaryText);
		// The secondary line starts hidden; layout shows it only when a subtitle exists and no
		// message is set.
		secondaryText.setVisible(false);
	}
	
	@Override
	protected void doContentLayout() {
		// Nothing can be placed until the parent has given this control a width.
		if (getWidth() == 0) return;
		
		boolean isRtl = RsLocale.isRtl;
		float scale = this.stage.getUiManager().qualityScale;
		float padding = 8 * scale;
		float w = getWidth();
		// Example: width 300, paddingLeft 16 and scale 2 start at 284. A 48 px search icon plus
		// the 48 px button allowance leaves 188. A visible 48 px geo icon and the 16 px padding
		// then leave 124.
		float maxWidth = w - this.paddingLeft;	
		float searchButtonSize = scale * 12 * 2;
		float iconSize = 0;
		if (this.searchIcon != null) {
			iconSize = this.searchIcon.getWidth();
			iconSize += searchButtonSize;
			maxWidth -= iconSize;
		}
		boolean locationIconVisible = geoLocationIcon.isVisible();
		if (locationIconVisible) {
			maxWidth = maxWidth - geoLocationIcon.getWidth() - padding;
		}
		this.maxWidth = maxWidth;
		
		// Below 10 px there is hardly room for text, so an analytics assertion records the sizes
		// involved. Layout still continues.
		if (maxWidth < 10) {
			Logger.analyticsAssertLabeled("LocationButton.maxWidth is small", 
					"maxWidth=" + maxWidth + ", getIconWidth()=" + getWidth() + ", gap=" + padding + ", searchIcon=" + (searchIcon  != null ? searchIcon.getWidth() : "null") + ", geoLocationIcon=" + (geoLocationIcon != null ? geoLocationIcon.getWidth() : "null, paddingLeft=" + this.paddingLeft));
		}

		float leftX = this.paddingLeft;
		// In right-to-left mode x is a negative offset, so each item's width is subtracted before
		// the item is placed.
		if (isRtl) leftX = -this.paddingLeft;
		float h = getHeight();
		float myY = h / 2;
		
		if (locationIconVisible) {
			if (isRtl) leftX -= geoLocationIcon.getWidth();
			geoLocationIcon.setX(leftX);
			if (isRtl) leftX -= padding;
			else leftX += geoLocationIcon.getWidth() + padding;
		}


		//text
		boolean isMultiLineAllowed = false;
		// A message uses the single primary line and hides the secondary one, whatever the
		// subtitle holds.
		if (this.message != null) {
			primaryText.setMaxWidth(maxWidth);
			primaryText.setText(this.message);
			secondaryText.setVisible(false);
		}
		else {
			isMultiLineAllowed = this.subtitle != null;
			secondaryText.setVisible(isMultiLineAllowed);
			if (isMultiLineAllowed) {
				// Two-line mode passes this.maxWidth, which equals the local value just stored,
				// and truncates each line with an ellipsis.
				fitTextToWidth(primaryText, this.title, this.maxWidth);
				fitTextToWidth(secondaryText, this.subtitle, this.maxWidth);
			}
			else {
				primaryText.setMaxWidth(maxWidth);
				primaryText.setText(this.title);
			}
		}
		
		// In RTL the text is right-aligned to the current edge by its measured width, which is
		// known only after setText above.
		if (isRtl) leftX -= primaryText.getTextWidth();
		primaryText.setX(leftX);
		if (secondaryText.isVisible()) {
			// Two lines stack from the top padding with a 4*scale gap; a single line is centred
			// vertically.
			primaryText.setY(padding);
			secondaryText.setY(padding + primaryText.getTextHeight() + 4 * scale);
			secondaryText.setX(leftX);
			if (geoLocationIcon.isVisible()) {
				geoLocationIcon.setY(primaryText.getY() + primaryText.getTextHeight() / 2 - geoLocationIcon.getHeight() / 2);
			}
		}
		else {
			primaryText.setY(myY - primaryText.getTextHeight() / 2);
		}
		
		// center the icon on the first text line
		if (geoLocationIcon != null) {
			// Uses the font's line height rather than the measured text height, so the icon lines
			// up with the first line. This overrides the Y set in the two-line branch above.
			int h2 = primaryText.getFont().getLineHeight();
			geoLocationIcon.setY(primaryText.getY() + h2 / 2 - geoLocationIcon.getHeight() / 2);
		}
		
		if (this.searchIcon != null) {
			// The search icon sits 12*scale in from the far edge: at w minus its width minus that
			// margin in LTR, and at -w plus that margin in RTL.
			float ix = w - this.searchIcon.getWidth() - searchButtonSize / 2;
			if (isRtl) ix = -w + searchButtonSize / 2;
			this.searchIcon.setX(ix);
			this.searchIcon.setY(myY - this.searchIcon.getHeight() / 2);
		}
	}
	
	public void setTitle(String s) {
		// Equal values return early to avoid a relayout. A non-null title replaces any message,
		// while a null title leaves the message in place.
		if (CoreUtil.equalsNullSafe(this.title, s)) return;
		this.title = s;
		if (this.title != null) this.message = null;
		this.invalidate();
	}
	
	public void setSubtitle(String s) {
		if (CoreUtil.equalsNullSafe(this.subtitle, s)) return;
		this.subtitle = s;
		this.invalidate();
	}
	
	public void setMessage(String s) {
		if (CoreUtil.equalsNullSafe(this.message, s)) return;
		this.message = s;
		// A message drops title and subtitle so layout takes the message branch. Clearing the
		// message later leaves all three empty until they are set again.
		if (this.message != null) {
			this.title = null;
			this.subtitle = null;
		}
		this.invalidate();
	}
	
	/**
	 * Measures the text without a width limit. If it is too wide, it removes one trailing
	 * character at a time and appends "..." until the text fits, the text is empty, or 200 tries
	 * pass. Example: with a 120 px limit, a 12-character title that measures 150 px becomes 11
	 * characters plus "...", then 10, and so on.
	 */
	private void fitTextToWidth(TextField tf, String text, float maxWidth) {
		if (Float.isNaN(maxWidth)) {
			Logger.analyticsAssert2("LocationButton.wrapTextToField(), maxWidth is not NaN.");
			return;
		}
		// Removes any limit left by an earlier layout before the text is measured.
		tf.setMaxWidth(Float.NaN);
		tf.setText(text);
		
		if (text == null) {
			Logger.analyticsAssert2("text is null");
			return;
		}
		if (tf.getTextWidth() > maxWidth) {
			int i;
			for(i = 0; i < 200 && text.length() != 0; i++) {
				text = text.substring(0, text.length() - 1);
				tf.setText(text + "...");
				if (tf.getTextWidth() <= maxWidth) {
					break;
				}
			}
			
			if (i == 200) {
				Logger.analyticsAssert2("LocationButton.wrapTextToField(), too many iterations.");
			}
		}
		
	}
	
	/**
	 * Applies the UI manager's colour and alpha to both text fields. It needs the fields created
	 * in doStageAdded.
	 */
	public void applyColors() {
		UiManager uiManager = this.stage.getUiManager();
		int color = uiManager.getInt("color");
		float alpha = uiManager.getFloat("alpha");
		primaryText.setColor(color);
		primaryText.setAlpha(alpha);
		secondaryText.setColor(color);
		secondaryText.setAlpha(alpha);
	}
}
