/*
 * Bar-shaped control with a stretched header background, an optional left button, a title and two
 * trailing buttons. doLayout stretches the header over the whole bar, places the buttons in
 * reverse order from the trailing edge inward, and gives the title the width left between the
 * leading edge and the last placed button; RTL mirrors the direction. setInteractive passes the
 * flag to the left button and every entry of buttons.
 */
package yo.app.alarm;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.view.box.ActorSizer;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.Control;
import rs.lib.display.DisplayObject;
import rs.lib.text.cache.FontStyle;
import rs.lib.locale.RsLocale;
import yo.app.App;

public class PromptButtonPanel extends Control {

	public Button2 firstButton;
	public Button2 secondButton;
	public FontStyle tooltip;
	public Button2[] buttons;
	public float inset = 0;
	public int buttonSize;
	
	private Control title;
	private DisplayObject header;
	private Button2 leftButton;
	
	public PromptButtonPanel(App app) {
		float scale = app.getView().getStage().getUiManager().qualityScale;
		// 48, or 70 on tablets, times qualityScale.
		this.buttonSize = (int) (48*scale);
		if (ScreenInfo.isTablet) {
			buttonSize = (int) (70*scale);
		}
		
		firstButton = new Button2();
		firstButton.name = "yo-transparent-button";
		addChild(firstButton);		
		
		secondButton = new Button2();
		secondButton.name = "yo-transparent-button";
		addChild(secondButton);		
		
		buttons = new Button2[]{ firstButton, secondButton };
	}

	@Override
	protected void doInit() {

	}
		
	@Override
	protected void doLayout() {
		// Layout needs the stage for qualityScale.
		if (stage == null) return;

		boolean isRtl = RsLocale.isRtl;

		float scale = this.stage.getUiManager().qualityScale;
		DisplayObject h = header;
		if (h != null) {
			h.setX(0);
			h.setY(0);
			ActorSizer.setSize(h, getWidth(), getHeight());
		}

		float d = isRtl ? -1 : 1;
		int buttonSpacing = 0;

		int off = (int) (isRtl ? getWidth() - this.inset : Math.floor(this.inset));

		Control h2 = this.leftButton;
		if (h2 != null && h2.isVisible()) {	
			h2.validate();
			h2.setHeight(getHeight());
			h2.setX(off);
			h2.setY((float)Math.floor(getHeight()/2 - h2.getHeight()/2));
			off += h2.getWidth();
		}
		
		off = (int) (isRtl ? getWidth() : 0);
		int maxOff = (int) (isRtl ? 0 : getWidth());
		int hh = (int)(scale * buttonSpacing);		
		int nb = buttons.length;
		for (int i = 0; i < nb; i++) {

			// Reverse order puts the last button at the trailing edge; in LTR with width 300 and
			// two 48-wide buttons, secondButton lands at 252, firstButton at 204, and maxOff ends
			// at 204.
			Control b = buttons[nb - 1 - i];
			if (b == null || !b.isVisible()) continue;
			
			b.validate();

			b.setHeight(getHeight());
			if (!isRtl) {
				maxOff -= b.getWidth();
			}
			b.setX(maxOff);
			if (isRtl) {
				maxOff += b.getWidth();
			}
			// buttonSpacing is 0, so hh is 0 and buttons touch; d flips the step's direction in
			// RTL.
			maxOff -= hh*d;
			
			b.setY(0);
		}
		
		Control title2 = title;
		if (title2 != null) {
			title2.validate();
			// Title width is the distance from off to the last button edge, 204 in the example
			// above.
			title2.setWidth(Math.abs(maxOff - off));
			title2.setHeight(getHeight());
			// Validated again after resizing so its height reflects the new width before centring.
			title2.validate();
			title2.setX(off);
			title2.setY((float)Math.floor(getHeight()/2 - title2.getHeight()/2));
		}
		
	}
	
	@Override
	public void setInteractive(boolean f) {
		super.setInteractive(f);
		if (leftButton != null) {
			leftButton.setInteractive(f);
		}
		int nb = buttons.length;
		for (int i = 0; i < nb; i++) {
			// Unlike doLayout, there is no null check here: every entry of buttons must be set.
			buttons[i].setInteractive(f);
		}
		
	}
	
	public void setHeaderDisplay(DisplayObject display) {
		DisplayObject h = header;
		if (h != null) {
			removeChild(h);
		}
		
		header = display;
		// Added at index 0, first in child order; any previous header is removed beforehand.
		addChildAt(header, 0);
		invalidate();
	}
	
	public void setHeader(Control title) {
		
		// Only one title is accepted; later calls log and return.
		if (this.title != null) {
			Logger.logSevere("title is already added");
			return;
		}
		this.title = title;
		addChild(title);
		invalidate();
	}
}
