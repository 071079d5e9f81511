/*
 * Button whose content is tinted and faded according to its pressed and dense state. Each color or
 * alpha comes from an override if set, otherwise from a named UI-manager style, otherwise white or
 * fully opaque, and changes are animated with tweens. While highlighting, a 16 ms timer replaces
 * this with a pulse between the resolved values and the UI manager's highlight color. It listens
 * to UI-manager invalidation while on stage with at least one style name set.
 */
package rs.lib.ui.button;

import rs.lib.Logger;
import rs.lib.animation.ColorEvaluator;
import rs.lib.animation.Tween;
import rs.lib.app.ThreadManager;
import rs.lib.color.ColorUtil;
import rs.lib.display.ColoredQuad;
import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.RsBox;

public class HighlightButton extends RsBox implements Pressable {
	private DisplayObject content;
	private String pressedColorStyle;
	private String pressedAlphaStyle;
	private String colorStyle;
	private String alphaStyle;
	private Tween colorTween;
	private Tween alphaTween;
	/**
	 * Last resolved values, used by updateHighlight as the base of the pulse.
	 */
	private int lastColor;
	private float lastAlpha;
	private boolean highlighting;
	private DelayTimer highlightTimer;
	private EventListener stateListener = new EventListener() { public void onEvent (Event e) { refresh(); }};
	private EventListener highlightListener = new EventListener() { public void onEvent (Event e) { updateHighlight(); }};
	
	private boolean pressed = false;
	private boolean dense = false;
	
	private int tweenDuration = 250;
	/**
	 * -1 for the colors and NaN for the alphas mean no override, so the value comes from a style.
	 */
	private int pressedColorOverride = -1;
	private float pressedAlphaOverride = Float.NaN;
	private int colorOverride = -1;
	private float alphaOverride = Float.NaN;
	/**
	 * tintColor and currentAlpha hold the last end values given to the tweens, so applyColor and
	 * applyAlpha skip repeats.
	 */
	private int tintColor = 0x00FFFFFF;
	private float currentAlpha = 0;
	
	// Number of style names set; the UI manager is listened to while it is non-zero
	private int styleRefCount = 0;
	
	private long timeOffset = 0;
	private long highlightStart = 0;
	/**
	 * Length in milliseconds of one highlight cycle.
	 */
	private long highlightPeriod = 1500;
	
	public HighlightButton() {
		this(new ColoredQuad());
	}

	public HighlightButton(DisplayObject asset) {
		content = asset;
		addChild(asset);
	}
	
	@Override
	protected void doDispose() {
		super.doDispose();
		if (highlightTimer != null) {
			highlightTimer.stop();
			highlightTimer = null;
		}
		content = null;
	}
	
	@Override
	protected void doLayout() {
		ActorSizer.setSize(content, myWidth, myHeight);
		// Content mirrored with scaleX -1 draws to the left of its x, so it is moved right by its
		// width to stay inside the button.
		if (content.getScaleX() == -1) content.setX(ActorSizer.getWidth(content));
	}
	
	@Override
	public void setPressed(boolean value) {
		if (pressed == value) return;
		
		pressed = value;
		// Off stage only the flag changes; doStageAdded calls refresh to apply it.
		if (stage == null) return;
		
		int color = resolveColor();
		float alpha = resolveAlpha();
		
		lastColor = color;
		lastAlpha = alpha;
		
		// Running tweens are cancelled so the new state's values win.
		if (colorTween != null && colorTween.isRunning()) colorTween.cancel();
		if (alphaTween != null && alphaTween.isRunning()) alphaTween.cancel();
		
		applyAlpha(alpha);
		applyColor(color);
	}
	
	@Override
	public void doStageAdded() {
		super.doStageAdded();
		
		UiManager uiManager = stage.getUiManager();
		// The listener is registered here because updateStyleRefs skips it while off stage.
		if (styleRefCount != 0) uiManager.onInvalidated.addListener(stateListener);
		if (highlighting) {
			highlightTimer.start();
			// Resetting the start time begins the pulse again at phase 1.
			highlightStart = System.currentTimeMillis();
		}
		refresh();
	}
	
	@Override
	public void doStageRemoved() {
		// This runs before super, so stage is still set.
		UiManager uiManager = stage.getUiManager();
		if (styleRefCount != 0) uiManager.onInvalidated.removeListener(stateListener);
		if (highlighting) highlightTimer.stop();
		super.doStageRemoved();
	}
	
	public void applyAlpha(float alpha) {
		if (currentAlpha == alpha) return;
		currentAlpha = alpha;
		
		// The tween is created on first use and reused afterwards.
		if (alphaTween == null) {
			alphaTween = Tween.create(content, "alpha");
			alphaTween.setTarget(content);
			alphaTween.setDuration(tweenDuration);
		}
		alphaTween.setEndValue(alpha);
		if (alphaTween.isRunning()) alphaTween.cancel();
		alphaTween.start();
	}
	
	public void setPressedAlpha(float value) {
		pressedAlphaOverride = value;
	}

	public void setAlpha2(float value) {
		alphaOverride = value;
	}

	public float getAlpha2() {
		return alphaOverride;
	}
	
	public void applyColor(int color) {
		// Without a current thread manager the call does nothing, and tintColor is left unchanged.
		if (ThreadManager.current() == null) return;
		if (tintColor == color) return;
		tintColor = color;
		
		if (colorTween == null) {
			colorTween = Tween.create(content, "color", new ColorEvaluator());
			colorTween.setTarget(content);
			colorTween.setDuration(tweenDuration);
		}
		colorTween.setEndValue(Integer.valueOf(color));
		if (colorTween.isRunning()) colorTween.cancel();
		colorTween.start();
	}

	public void setPressedColor(int value) {
		pressedColorOverride = value;
	}

	public void setColor2(int value) {
		colorOverride = value;
	}
	
	public void setAlphaStyle(String value) {
		if (CoreUtil.equalsNullSafe(alphaStyle, value)) return;
		alphaStyle = value;
		updateStyleRefs(value);
	}
	
	public void setColorStyle(String value) {
		if (CoreUtil.equalsNullSafe(colorStyle, value)) return;
		colorStyle = value;
		updateStyleRefs(value);
	}
	
	public void setPressedAlphaStyle(String value) {
		if (CoreUtil.equalsNullSafe(pressedAlphaStyle, value)) return;
		pressedAlphaStyle = value;
		updateStyleRefs(value);
	}
	
	public void setPressedColorStyle(String value) {
		if (CoreUtil.equalsNullSafe(pressedColorStyle, value)) return;
		pressedColorStyle = value;
		updateStyleRefs(value);
	}
	
	private void updateStyleRefs(String value) {
		// Setting a name adds one and clearing it to null removes one. The listener is added when
		// the count reaches 1 and removed when it reaches 0.
		styleRefCount += (value == null? -1 : 1);
		if (stage == null) return;
		UiManager uiManager = stage.getUiManager();
		if (styleRefCount == 1) uiManager.onInvalidated.addListener(stateListener);
		else if (styleRefCount == 0) uiManager.onInvalidated.removeListener(stateListener);
	}
	
	public void refresh() {
		if (stage == null) return;
		
		int color = resolveColor();
		float alpha = resolveAlpha();
		
		lastColor = color;
		lastAlpha = alpha;
		// While highlighting, updateHighlight draws the pulse from the new base values instead of
		// tweening to them.
		if (highlighting) {
			updateHighlight();
			return;
		}
		
		if (colorTween != null && colorTween.isRunning()) colorTween.cancel();
		if (alphaTween != null && alphaTween.isRunning()) alphaTween.cancel();
		
		// Setting the content directly shows the new values at once. applyAlpha and applyColor
		// then update the tracked end values.
		content.setAlpha(alpha);
		content.setColor(color);
		applyAlpha(alpha);
		applyColor(color);
	}
	
	/**
	 * The pressed state uses the pressed override or pressed style. A style lookup returning -1
	 * falls back to white, 0xFFFFFF.
	 */
	private int resolveColor() {
		UiManager uiManager = stage.getUiManager();
		
		int color;
		if (pressed) {
			if (pressedColorOverride != -1) color = pressedColorOverride;
			else {
				color = uiManager.getInt(pressedColorStyle);
				if (color == -1) color = 0xFFFFFF;
			}
		} else {
			if (colorOverride != -1) color = colorOverride;
			else {
				color = uiManager.getInt(colorStyle);
				if (color == -1) color = 0xFFFFFF;
			}
		}
		
		return color;
	}
	
	/**
	 * Dense mode replaces either alpha style with denseBackgroundAlpha but does not replace an
	 * override. A NaN lookup falls back to 1.0.
	 */
	private float resolveAlpha() {
		UiManager uiManager = stage.getUiManager();
		
		float alpha;
		if (pressed) {
			if (Float.isNaN(pressedAlphaOverride)) {
				if (dense) alpha = uiManager.getFloat("denseBackgroundAlpha");
				else alpha = uiManager.getFloat(pressedAlphaStyle);
				if (Float.isNaN(alpha)) alpha = 1.0f;
			} else
				alpha = pressedAlphaOverride;
		} else {
			if (Float.isNaN(alphaOverride)) {
				if (dense) alpha = uiManager.getFloat("denseBackgroundAlpha");
				else alpha = uiManager.getFloat(alphaStyle);
				if (Float.isNaN(alpha)) alpha = 1.0f;
			} else
				alpha = alphaOverride;
		}
		return alpha;
	}
	
	public void setDense(boolean dense) {
		if (this.dense == dense) return;
		this.dense = dense;
		// refresh does nothing while off stage.
		refresh();
	}
	
	public void startHighlight() {
		if (highlighting) {
			Logger.logSevere("already highlighting");
			return;
		}
		highlighting = true;
		if (highlightTimer == null) {
			// One timer is created on first use and kept across stop and start.
			highlightTimer = new DelayTimer(16L);
			highlightTimer.onTick.addListener(highlightListener);
		}
		// Off stage the timer is started by doStageAdded.
		if (stage != null) highlightTimer.start();
		highlightStart = System.currentTimeMillis();
		refresh();
	}
	
	public void stopHighlight() {
		if (!highlighting) {
			Logger.logSevere("Not highlighting yet");
			return;
		}
		highlighting = false;
		highlightTimer.stop();
		refresh();
	}
	
	public boolean isHighlighting() {
		return highlighting;	
	}
	
	private void updateHighlight() {
		UiManager uiManager = stage.getUiManager();
		int highlightColor = uiManager.getInt("highlightColor");
		// With a period of 1500, d 0 gives phase 1, d 375 gives 0.5 and d 750 gives 0, and the
		// phase rises back to 1 at 1500.
		long d = System.currentTimeMillis() - highlightStart;
		long period = highlightPeriod;
		// Triangle wave between 0 and 1 over one highlight period
		float phase = Math.abs((float) (d % period) / period - 0.5f) * 2.0f;
		float alpha = lastAlpha;
		int color = ColorUtil.mix(lastColor, highlightColor, phase);
		// Alpha moves from lastAlpha toward 0.8 by phase: lastAlpha 0.4 with phase 0.5 gives 0.6.
		// The color is lastColor mixed with highlightColor by phase.
		content.setAlpha(alpha + (0.8f - alpha) * phase);
		content.setColor(color);
	}
	
}
