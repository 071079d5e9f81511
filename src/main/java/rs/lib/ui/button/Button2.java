/*
 * A clickable control that shows a background content object chosen by press state and focus, and
 * lays out an optional icon and text label inside padding. Touch events from onMotion move it
 * between up and down, and a release that is still over the button dispatches onClick; key actions
 * dispatch onClick directly. Setters only store values, mark content or icon dirty and invalidate,
 * and doLayout then picks the content, installs the pending icon, computes the automatic size and
 * places the icon and label by alignment and right-to-left locale. Colour and alpha style names
 * are read through the stage's UiManager, and an optional SelectionState turns a dense flag on or
 * off on a HighlightButton up content.
 */
package rs.lib.ui.button;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.display.KeyInputEvent;
import rs.lib.display.TouchInputEvent;
import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.view.box.ActorSizer;
import rs.lib.ui.box.Layouter;
import rs.lib.util.CoreUtil;

public class Button2 extends Control {
	public static int alignLeft = 0;
	public static int alignCenter = 1;
	public static int alignRight = 2;
	public static int stateUp = 1;
	public static int stateDown = 2;
	public Signal onClick;
	public Signal onStateChange;
	private DisplayObject2 icon;
	/**
	 * Holds the icon passed to setIcon until doLayout calls updateIcon, so the swap of children
	 * always happens during layout.
	 */
	private DisplayObject2 pendingIcon;
	private String alphaStyle;
	private String colorStyle;
	private SelectionState valueModel;
	public FontStyle fontStyle;
	private DisplayObject currentContent = null;
	private DisplayObject upContent = null;
	private DisplayObject downContent = null;
	private DisplayObject focusedContent = null;
	private TextField label;
	private String text;
	private Layouter layout;
	private EventListener motionListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchInputEvent motion = (TouchInputEvent) event;
			if (interactive) {
				if (motion.isDown()) {
					motion.propagationStopped = true;
					handleDown(motion);
				} else if (motion.isMove()) {
					handleOut(motion);
				} else if (motion.isUp()) {
					motion.propagationStopped = true;
					handleUp(motion);
				}
			}
			// This runs after the handlers, so consumed ends up equal to active whatever
			// handleDown set, and also when interactive is false.
			motion.consumed = active;
		}
	};
	private EventListener styleListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			refresh();
		}
	};
	private EventListener valueListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateValue();
		}
	};
	public boolean active = false;
	private boolean contentDirty = false;
	private boolean iconDirty = false;
	private int state = stateUp;
	private int align = alignCenter;
	private int iconColor = -1;
	private float iconAlpha = Float.NaN;
	private boolean invertedWhenDown = false;
	private float gap = 0;
	private float paddingLeft = 0;
	private float paddingTop = 0;
	private float paddingRight = 0;
	private float paddingBottom = 0;
	private boolean interactive = true;
	/**
	 * Net count of non-null minus null style assignments made by updateStyleRef; while it is
	 * nonzero the style listener should be attached to the UiManager whenever the button is on
	 * stage.
	 */
	private int styleRefCount = 0;

	public Button2() {
		super();
		this.onClick = new Signal();
		this.onStateChange = new Signal();
		setInteractive(true);
	}

	@Override
	public void doStageAdded() {
		super.doStageAdded();
		UiManager uiManager = this.stage.getUiManager();
		// doStageRemoved repeats this same test, so the listener is removed under the same
		// condition under which it was added.
		if (styleRefCount != 0) {
			uiManager.onInvalidated.addListener(styleListener);
		}
		this.onMotion.addListener(motionListener);
		// Styles are applied now because applyIconStyle and applyLabelStyle return early while
		// there is no stage.
		this.refresh();
	}

	@Override
	public void doStageRemoved() {
		UiManager uiManager = this.stage.getUiManager();
		if (styleRefCount != 0) {
			uiManager.onInvalidated.removeListener(styleListener);
		}
		this.onMotion.removeListener(motionListener);
		super.doStageRemoved();
	}

	@Override
	protected void updateWorldTransform() {
		super.updateWorldTransform();
		// The world y translation may have changed, and updateValue's dense test depends on it.
		this.updateValue();
	}

	private void handleDown(TouchInputEvent motion) {
		this.setState(stateDown);
		motion.consumed = true;
	}

	private void handleOut(TouchInputEvent motion) {
		this.updatePressedState();
	}

	private void handleUp(TouchInputEvent motion) {
		// A release that was not preceded by a press on this button is consumed and never produces
		// a click.
		if (!CoreUtil.equalsNullSafe(this.state, stateDown)) {
			motion.consumed = true;
			return;
		}
		this.setState(stateUp);
		// The click fires only if the pointer is still over the button; a release elsewhere just
		// returns the button to up.
		if (this.isHit()) {
			this.onClick.dispatch(null);
		}
	}

	@Override
	protected void doKeyAction(KeyInputEvent keyEvent) {
		super.doKeyAction(keyEvent);
		keyEvent.handled = true;
		this.onClick.dispatch(null);
	}

	@Override
	public void dragged() {
		super.dragged();
		// Dragging cancels the press, so the later release fails the stateDown test in handleUp
		// and does not click.
		this.resetToUp();
	}

	private void resetToUp() {
		if (CoreUtil.equalsNullSafe(this.state, stateDown)) {
			this.setState(stateUp);
		}
	}

	private void updatePressedState() {
		// The pressed look is shown only while the button is down and the pointer is still over
		// it; handleOut re-runs this on every move.
		if (this.currentContent instanceof Pressable) {
			((Pressable) (this.currentContent)).setPressed((this.state == stateDown) && (this.isHit()));
		}
	}

	@Override
	public void doLayout() {
		if (this.layout != null) {
			this.layout.validate();
		}
		// Content is chosen again on full invalidation or after a state change or content setter
		// marked it dirty.
		if ((this.myIsAllInvalid) || (this.contentDirty)) {
			this.updateContent();
		}
		if (this.iconDirty) {
			this.updateIcon();
		}
		// The size is settled first so that actualWidth and actualHeight are final before the
		// content is stretched to them.
		this.updateSize();
		if (this.currentContent != null) {
			ActorSizer.setSize(this.currentContent, this.actualWidth, this.actualHeight);
			// When inverted, the content is turned half a turn about its centre instead of
			// swapping in downContent. Example: a 100 by 40 button gets position and pivot (50,
			// 20).
			if ((this.invertedWhenDown) && (CoreUtil.equalsNullSafe(this.state, stateDown))) {
				this.currentContent.setX((float) Math.floor(this.getWidth() / 2));
				this.currentContent.setY((float) Math.floor(this.getHeight() / 2));
				this.currentContent.setPivotX((float) Math.floor(this.getWidth() / 2));
				this.currentContent.setPivotY((float) Math.floor(this.getHeight() / 2));
				this.currentContent.setRotation(((float) Math.PI));
			} else {
				this.currentContent.setX(0);
				this.currentContent.setY(0);
				this.currentContent.setPivotX(0);
				this.currentContent.setPivotY(0);
				this.currentContent.setRotation(0);
			}
		}
		boolean rtl = (supportsRtl) && (RsLocale.isRtl);
		DisplayObject2 icon = this.icon;
		float x = 0;
		if (icon != null) {
			// Left alignment starts at the leading padding, and in right-to-left it is mirrored to
			// the right edge; centre alignment example: width 200, icon 24 gives x 88.
			if (CoreUtil.equalsNullSafe(this.align, alignLeft)) {
				x = this.paddingLeft;
				if (rtl) {
					x = (this.getWidth() - icon.getWidth()) - this.paddingRight;
				}
			} else if (CoreUtil.equalsNullSafe(this.align, alignCenter)) {
				x = (this.getWidth() / 2) - (icon.getWidth() / 2);
			}
			// Right alignment places the icon after the label text plus the gap, so the label
			// comes first.
			if (CoreUtil.equalsNullSafe(this.align, alignRight)) {
				x = (this.paddingLeft + this.label.getTextWidth()) + this.gap;
			}
			float y = (this.getHeight() / 2) - (icon.getHeight() / 2);
			icon.setX((float) Math.floor(x));
			icon.setY((float) Math.floor(y));
		}
		TextField label = this.label;
		if (label != null) {
			// With an icon, left alignment puts the label after the icon plus the gap (before it
			// in right-to-left), and right alignment puts it at paddingLeft; centre leaves x at
			// the icon's x from above.
			if (icon != null) {
				if (CoreUtil.equalsNullSafe(this.align, alignLeft)) {
					x = (icon.getX() + icon.getWidth()) + this.gap;
					if (rtl) {
						x = (icon.getX() - this.gap) - this.getLabel().getTextWidth();
					}
				} else if (CoreUtil.equalsNullSafe(this.align, alignRight)) {
					x = this.paddingLeft;
				}
			} else {
				x = this.paddingLeft;
				if (CoreUtil.equalsNullSafe(this.align, alignCenter)) {
					x = (this.getWidth() / 2) - (this.label.getTextWidth() / 2);
				}
				if (CoreUtil.equalsNullSafe(this.align, alignRight)) {
					x = this.getWidth() - this.label.getTextWidth();
				}
			}
			// The label is centred in the height left after padding. Example: height 40, text 16,
			// top 4, bottom 8 gives 4 + (40 - 16 - 4 - 8) / 2 = 10.
			float y = this.paddingTop + ((((this.actualHeight - label.getTextHeight()) - this.paddingTop) - this.paddingBottom) / 2);
			label.setX((float) Math.floor(x));
			label.setY((float) Math.floor(y));
		}
	}

	private boolean updateSize() {
		// A NaN explicit size means that axis is automatic; if both axes are explicit, nothing is
		// measured.
		boolean requireWidth = Float.isNaN(explicitWidth);
		boolean requireHeight = Float.isNaN(explicitHeight);
		if ((!requireWidth) && (!requireHeight)) {
			return false;
		}
		float w = 0;
		float h = 0;
		DisplayObject2 icon = this.icon;
		if (icon != null) {
			if (requireWidth) {
				// Width is icon plus gap plus text width plus horizontal padding. Example: icon
				// 24, gap 8, text 60, padding 10 on each side gives 112. Height is the larger of
				// icon and text height plus vertical padding.
				w = w + (icon.getWidth() + this.gap);
			}
			h = icon.getHeight();
		}
		TextField label = this.label;
		if (label != null) {
			if (requireWidth) {
				w = w + label.getTextWidth();
			}
			if (requireHeight) {
				h = Math.max(h, this.label.getTextHeight());
			}
		}
		w = w + (this.paddingLeft + this.paddingRight);
		h = h + (this.paddingTop + this.paddingBottom);
		return this.setSizeInternal(w, h, false);
	}

	private void setState(int value) {
		// Repeated values return here, so onStateChange fires only on a real change.
		if (this.state == value) {
			return;
		}
		this.state = value;
		// Marking content dirty and invalidating lets the next doLayout swap or rotate the content
		// to match the new state.
		this.contentDirty = true;
		this.updatePressedState();
		this.onStateChange.dispatch(null);
		this.invalidate();
	}

	public void setUpContent(DisplayObject value) {
		if (this.upContent == value) {
			return;
		}
		this.upContent = value;
		this.contentDirty = true;
		this.invalidate();
	}

	public DisplayObject getUpContent() {
		return this.upContent;
	}

	public void setFocusedContent(DisplayObject value) {
		// Unlike setUpContent there is no equality check, so every call dirties the content.
		this.focusedContent = value;
		this.contentDirty = true;
		this.invalidate();
	}

	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		// Focus forces a white, fully opaque icon and label, so the styles are applied again on
		// every focus change.
		this.refresh();
	}

	private void updateContent() {
		this.contentDirty = false;
		DisplayObject newContent = this.upContent;
		// downContent is used only when inversion is off; a set focusedContent overrides both
		// while the button is focused.
		if ((this.state == stateDown) && (!this.invertedWhenDown) && (this.downContent != null)) {
			newContent = this.downContent;
		}
		if (this.myIsFocused) {
			if (this.focusedContent != null) {
				newContent = this.focusedContent;
			}
		}
		if (this.currentContent == newContent) {
			return;
		}
		if (this.currentContent != null) {
			this.removeChild(this.currentContent);
		}
		this.currentContent = newContent;
		if (newContent != null) {
			// It is inserted at index 0 so that it sits below the label and icon, which are added
			// with addChild.
			this.addChildAt(newContent, 0);
		}
	}

	public TextField ensureLabel() {
		if (this.label == null) {
			// A label is created only here; setText calls this only when a label or fontStyle
			// already exists.
			this.label = new TextField(this.fontStyle);
			this.addChild(this.label);
			this.applyLabelStyle();
			this.invalidate();
		}
		return this.label;
	}

	public void setLabel(final TextField value) {
		if (this.label != null) {
			this.removeChild(this.label);
		}
		this.label = value;
		String text = this.text;
		// Text set earlier is carried over to the new label.
		if (text != null && value != null) {
			value.setText(text);
		}
		if (value != null) {
			this.addChild(value);
		}
		this.invalidateAll();
	}

	public TextField getLabel() {
		return this.label;
	}

	public void setText(String value) {
		// This compares references, not contents. The text is stored even when no label can be
		// made, so a later setLabel can apply it.
		if (this.text == value) {
			return;
		}
		this.text = value;
		if ((this.label == null) && (this.fontStyle == null)) {
			return;
		}
		this.ensureLabel().setText(value);
		this.invalidate();
	}

	public void setIcon(DisplayObject2 value) {
		// Only recorded here; updateIcon, run from doLayout, removes the old icon, adds this one
		// and styles it.
		this.pendingIcon = value;
		this.iconDirty = true;
		this.invalidate();
	}

	private void updateIcon() {
		this.iconDirty = false;
		DisplayObject2 newIcon = this.pendingIcon;
		DisplayObject2 calcel = this.icon;
		if (calcel != null) {
			this.removeChild(calcel);
		}
		this.icon = newIcon;
		if (newIcon != null) {
			this.addChild(newIcon);
			this.applyIconStyle();
		}
	}

	public void setAlign(int value) {
		if (this.align == value) {
			return;
		}
		this.align = value;
		this.invalidate();
	}

	public void setIconColor(int value) {
		if (this.iconColor == value) {
			return;
		}
		this.iconColor = value;
		// Colour is applied at once and needs no relayout.
		this.applyIconStyle();
	}

	public void setGap(float value) {
		if (this.gap == value) {
			return;
		}
		this.gap = value;
		this.invalidate();
	}

	public void setPaddingLeft(float value) {
		if (this.paddingLeft == value) {
			return;
		}
		this.paddingLeft = value;
		this.invalidate();
	}

	public void setPaddingTop(float value) {
		if (this.paddingTop == value) {
			return;
		}
		this.paddingTop = value;
		this.invalidate();
	}

	public void setPaddingRight(float value) {
		if (this.paddingRight == value) {
			return;
		}
		this.paddingRight = value;
		this.invalidate();
	}

	public void setPaddingBottom(float value) {
		if (this.paddingBottom == value) {
			return;
		}
		this.paddingBottom = value;
		this.invalidate();
	}

	public void setLeadingPadding(float val) {
		// Leading means left in a left-to-right layout and right when right-to-left applies;
		// setTrailingPadding mirrors this.
		if ((supportsRtl) && (RsLocale.isRtl)) {
			this.setPaddingRight(val);
		} else {
			this.setPaddingLeft(val);
		}
	}

	public void setTrailingPadding(float val) {
		if ((supportsRtl) && (RsLocale.isRtl)) {
			this.setPaddingLeft(val);
		} else {
			this.setPaddingRight(val);
		}
	}

	public void setAllowInteraction(boolean val) {
		if (this.interactive == val) {
			return;
		}
		// This flag gates motionListener; setInteractive receives the same value.
		this.interactive = val;
		this.setInteractive(val);
		this.invalidate();
	}

	public void setAlphaStyle(String value) {
		if (CoreUtil.equalsNullSafe(this.alphaStyle, value)) {
			return;
		}
		this.alphaStyle = value;
		this.updateStyleRef(value);
	}

	public void setColorStyle(String value) {
		if (CoreUtil.equalsNullSafe(this.colorStyle, value)) {
			return;
		}
		this.colorStyle = value;
		this.updateStyleRef(value);
	}

	private void updateStyleRef(String style) {
		// A null style decrements and a non-null one increments. Example: setColorStyle("a") gives
		// 1 and adds the listener on stage; setColorStyle(null) then gives 0 and removes it. Off
		// stage only the count changes, and doStageAdded attaches the listener later.
		this.styleRefCount = this.styleRefCount + ((style == null) ? -1 : 1);
		if (this.stage == null) {
			return;
		}
		UiManager uiManager = this.stage.getUiManager();
		if ((this.styleRefCount == 1) && (style != null)) {
			uiManager.onInvalidated.addListener(this.styleListener);
		} else if (this.styleRefCount == 0) {
			uiManager.onInvalidated.removeListener(this.styleListener);
		}
	}

	private void refresh() {
		this.applyIconStyle();
		this.applyLabelStyle();
	}

	private void applyIconStyle() {
		if (this.icon == null) {
			return;
		}
		if (this.stage == null) {
			return;
		}
		UiManager uiManager = this.stage.getUiManager();
		int color = this.iconColor;
		float alpha = this.iconAlpha;
		// explicit icon color and alpha take precedence over the style values
		if (this.colorStyle != null) {
			// A value of -1 for colour and NaN for alpha mean unset, both for explicit values and
			// for style lookups.
			int styleColor = uiManager.getInt(this.colorStyle);
			if ((color == -1) && (styleColor != -1)) {
				color = styleColor;
			}
		}
		if (this.alphaStyle != null) {
			float styleAlpha = uiManager.getFloat(this.alphaStyle);
			if ((Float.isNaN(alpha)) && (!Float.isNaN(styleAlpha))) {
				alpha = styleAlpha;
			}
		}
		// Focus overrides both explicit and style values.
		if (this.myIsFocused) {
			color = 0xFFFFFF;
			alpha = 1;
		}
		if (color != -1) {
			this.icon.setColorLight(color);
		}
		if (!Float.isNaN(alpha)) {
			this.icon.setAlpha(alpha);
		}
	}

	private void applyLabelStyle() {
		if (this.label == null) {
			return;
		}
		if (this.stage == null) {
			return;
		}
		UiManager uiManager = this.stage.getUiManager();
		// The label takes the style values directly; it has no explicit colour or alpha of its
		// own.
		int color = uiManager.getInt(this.colorStyle);
		float alpha = uiManager.getFloat(this.alphaStyle);
		if (this.myIsFocused) {
			color = 0xFFFFFF;
			alpha = 1;
		}
		if (color != -1) {
			this.label.setColor(color);
		}
		if (!Float.isNaN(alpha)) {
			this.label.setAlpha(alpha);
		}
	}

	public void setValueModel(SelectionState model) {
		if (this.valueModel == model) {
			return;
		}
		// The listener moves from the old model to the new one; passing null only detaches it.
		if (this.valueModel != null) {
			this.valueModel.changeEvent.removeListener(this.valueListener);
		}
		this.valueModel = model;
		if (model == null) {
			return;
		}
		this.valueModel.changeEvent.addListener(this.valueListener);
		this.updateValue();
	}

	private void updateValue() {
		if (this.valueModel == null) {
			return;
		}
		DisplayObject dispObj = this.upContent;
		if (!(dispObj instanceof HighlightButton)) {
			return;
		}
		HighlightButton button = (HighlightButton) dispObj;
		// Nothing changes while the highlight is fully transparent.
		if (button.getAlpha2() == 0) {
			return;
		}
		// myWorldTransform[5] is the world y translation of this button
		boolean dense = (this.valueModel.getSelectedIndex() != -1) && ((this.myWorldTransform[5] + this.getHeight()) > this.valueModel.getSelectedIndex());
		button.setDense(dense);
	}

	public int getState() {
		return this.state;
	}
}
