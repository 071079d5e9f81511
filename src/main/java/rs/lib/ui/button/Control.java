/*
 * Base UI node with a deferred layout cycle: invalidate clears myIsValid and hands the control to
 * the stage's UI manager, and validate, on the owning thread, runs doValidate and then doLayout
 * once before resetting the invalid flags. Explicit sizes (NaN when unset) override the requested
 * size; otherwise the size is clamped between min and max, and onResize fires on change. Attaching
 * to a stage lazily runs init, which applies the theme, calls doInit and dispatches afterInit. The
 * control also registers focusability, listens to stage keys while focused, routes confirm keys to
 * doKeyAction, and fades alpha with a reusable Tween that hides the control once it reaches 0.
 */
package rs.lib.ui.button;

import android.view.KeyEvent;
import android.view.animation.Interpolator;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.animation.Tween;
import rs.lib.animation.TweenEvent;
import rs.lib.animation.TweenAdapter;
import rs.lib.animation.TweenListener;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.KeyInputEvent;
import rs.lib.display.Rectangle;
import rs.lib.display.Stage;
import rs.lib.util.InterpolatorFactory;
import rs.lib.view.box.ActorSizer;

public class Control extends DisplayObjectContainer {
	public Signal afterInit = new Signal();
	public boolean supportsRtl = false;
	/**
	 * NaN means unset; these fields are package-visible so subclasses in this package read them
	 * during layout.
	 */
	float explicitWidth = Float.NaN;
	float explicitHeight = Float.NaN;
	/**
	 * The size after explicit override or min/max clamping, which getWidth and getHeight return.
	 */
	protected float actualWidth = 0;
	protected float actualHeight = 0;


	protected float myMinWidth = 0;
	protected float myMinHeight = 0;
	/**
	 * The int maximum acts as a practically unbounded cap.
	 */
	protected float myMaxWidth = 2147483647;
	protected float myMaxHeight = 2147483647;
	public float minTouchWidth = 0;
	public float minTouchHeight = 0;

	/**
	 * A single event instance is reused for every dispatch of its signal.
	 */
	private Event myVisibleChangeEvent = new ControlEvent(this);
	private Event myResizeEvent = new ControlEvent(this);
		

	public int focusedColor = 0xFFFFFF;

	private boolean myIsInitialized = false;
	/**
	 * Starts valid; invalidate clears it and validate sets it again.
	 */
	private boolean myIsValid = true;
	/**
	 * Set by invalidateAll and invalidateSize and cleared after doValidate, so subclasses can read
	 * them during validation.
	 */
	protected boolean myIsAllInvalid = false;
	protected boolean myIsSizeInvalid = false;
	protected boolean myIsFocusable = false;
	protected boolean myIsFocused = false;
	/**
	 * Tracks whether onKey is subscribed to stage.keySignal so adds and removes stay paired.
	 */
	private boolean myIsFocusKeyListened = false;
	
	private float myTargetAlpha = 0;

	private long myAlphaAnimationDuration = 500;
	private Tween myAlphaAnimator;
			
	public Signal onResize = new Signal();
	public Signal onVisibleChange = new Signal();


	public Control() {
		// getThreadController().isSafeToAccess() must hold here; when it is false construction fails
		// immediately, whatever the message says.
		if (!getThreadController().isSafeToAccess()) throw new RuntimeException("RsControll was created on the main thread");
	}

	public void init() {
		// The same thread check as the constructor, since init can also be called directly.
		if (!getThreadController().isSafeToAccess()) throw new RuntimeException("RsControll was created on the main thread");
		
		// A repeated call only logs, so the theme and doInit run once per control.
		if (myIsInitialized) {
			Logger.log("RsControl.init() control is already initialized(), skipped, control=" + this);
			return;
		}
		
		UiTheme theme = Stage.getInstance().getUiManager().theme;
		// The theme is applied before doInit so subclass initialisation sees themed values; a
		// missing theme is reported through Logger.failWith.
		if(theme != null) theme.apply(this);
		else Logger.failWith("RsControl.init() theme missing");
		
		myIsInitialized = true;
		doInit();
		
		afterInit.dispatch(null);
	}
	
	protected void doInit() {
		
	}
	
	@Override
	protected void doDispose() {
		if(myAlphaAnimator != null) {
			myAlphaAnimator.removeListener(onAlphaAnimator);
			myAlphaAnimator = null;
		}
		
		super.doDispose();
	}
	
	@Override
	protected void doStageAdded() {
		if (!myIsInitialized) init();
		
		// Invalidation off stage only cleared the flag without queueing, so attaching queues the
		// control now.
		invalidate();
		
		if (myIsFocusable) {
			// Registration waits for a stage; setFocusable handles a control that is already
			// attached.
			stage.getUiManager().getFocusManager().setFocusable(this, true);
		}
		
		// Subscribes to keys if the control became focused while it was off stage.
		updateFocusKeyListener();
	}

	@Override
	protected void doStageRemoved() {
		// The flag is reset so the next doStageAdded can subscribe again.
		if (myIsFocusKeyListened) {
			stage.keySignal.removeListener(onKey);
			myIsFocusKeyListened = false;
		}
		
		if (myIsFocusable) {
			stage.getUiManager().getFocusManager().setFocusable(this, false);
		}
	}

	public void setBounds (float x, float y, float width, float height) {
		if (getX() == x && getY() == y && actualWidth == width && actualHeight == height) return;
		
		setX(x);
		setY(y);
		// setSize makes both values explicit, so later layout results no longer change them.
		setSize(width, height);
	}

	public void setBounds2(Rectangle rect) {
		setBounds(rect.x, rect.y, rect.width, rect.height);
	}
	

	public void setSize(float width, float height) {
		explicitWidth = width;
		explicitHeight = height;
		
		setSizeInternal(width, height, true);
	}

	/**
	 * An explicit size wins unclamped; otherwise the value is clamped. Example: min 50, max 200
	 * gives 300 → 200 and 20 → 50, while an explicit 80 stays 80. Returns whether the size
	 * changed.
	 */
	protected boolean setSizeInternal(float width, float height, boolean invalidateNow) {
		
		if(!Float.isNaN(explicitWidth)) width = explicitWidth;
		else width = Math.min(myMaxWidth, Math.max(myMinWidth, width));
		
		if(!Float.isNaN(explicitHeight)) height = explicitHeight;
		else height = Math.min(myMaxHeight, Math.max(myMinHeight, height));
		
		boolean isResized = false;
		if (actualWidth != width) {
			actualWidth = width;
			isResized = true;
		}
		if (actualHeight != height) {
			actualHeight = height;
			isResized = true;
		}
		
		if (isResized) {
			if (invalidateNow) invalidate();
			if (invalidateNow) invalidateSize();			
			// Fires even when invalidateNow is false, which is why parent listeners guard against
			// resizes that happen during their own layout.
			onResize.dispatch(myResizeEvent);
		}
		
		return isResized;
	}
	
	public void setWidth(float value) {
		// NaN never equals NaN, so two NaNs are compared separately to make clearing an
		// already-unset width a no-op.
		if (explicitWidth == value || (Float.isNaN(value) && Float.isNaN(explicitWidth))) return;
		
		explicitWidth = value;
		
		setSizeInternal(explicitWidth, actualHeight, true);
	}
	
	public void setHeight(float value) {
		if (explicitHeight == value || (Float.isNaN(value) && Float.isNaN(explicitHeight))) return;
		
		explicitHeight = value;
		
		setSizeInternal(actualWidth, explicitHeight, true);
	}
	
	public float getWidth() {
		return actualWidth;
	}
	
	public float getHeight() {
		return actualHeight;
	}

	public void invalidate() {
		myIsValid = false;
		// Off stage only the flag is cleared; doStageAdded queues the control later.
		if (stage == null) return;
		// Invalidation must happen on the stage's thread unless the thread controller is disposed.
		if (getThread() != stage.getThread() && !getThreadController().isDisposed()) throw new RuntimeException("RsControl.invalidate(), bad thread, myThread=" + getThread());
		
		stage.getUiManager().invalidate(this);
	}
	
	public void validate() {
		if (getThreadController() == null) {
			Logger.analyticsCritical("RsControl.validate(), threadController==null", "this=" + this);
		}
		// Validation must run on the control's own thread unless the thread controller is
		// disposed.
		if (getThread() != Thread.currentThread() && !getThreadController().isDisposed()) throw new RuntimeException("RsControl.init() validate, bad thread=" + Thread.currentThread() + ", myThread=" + getThread());
		// A disposed or detached control stays invalid and does no layout.
		if (myIsValid || myIsDisposed || stage == null) return;
		
		// Marked valid before doValidate, so an invalidate during layout clears the flag again and
		// queues another pass instead of being lost.
		myIsValid = true;
		
		doValidate();
		
		myIsAllInvalid = false;
		myIsSizeInvalid = false;
	}
	
	protected void doValidate() {
		doLayout();
	}
	
	protected void doLayout() {
		
	}

	public void apply() {
		validate();
	}
	
	@Override
	public void addChild(DisplayObject dispObj) {
		super.addChild(dispObj);
		// Any child change invalidates the whole control, which in ContentControl also forces a
		// skin re-pick.
		invalidateAll();
	}

	@Override
	public void removeChild(DisplayObject dispObj) {
		super.removeChild(dispObj);
		invalidateAll();
	}

	public boolean isInitialized() {
		return myIsInitialized;
	}

	public void invalidateAll() {
		myIsAllInvalid = true;
		invalidate();
	}
	
	public void invalidateSize() {
		myIsSizeInvalid = true;
		invalidate();
	}

	public void setMinWidth (float value) {
		if (myMinWidth == value) return;
		myMinWidth = value;
		invalidate();
	}

	public void setMinHeight (float value) {
		if (myMinHeight == value) return;
		
		myMinHeight = value;
		invalidate();
	}
	
	public void setMaxWidth (float value) {
		if (myMaxWidth == value) return;
		
		myMaxWidth = value;
		invalidate();
	}

	public void setMaxHeight (float value) {
		if (myMaxHeight == value) return;
		
		myMaxHeight = value;
		invalidate();
	}

	@Override
	public boolean wantHitTest() {
		return true;
	}

	@Override
	public void setVisible(boolean value) {
		if (isVisible() == value) return;
		super.setVisible(value);
		
		onVisibleChange.dispatch(myVisibleChangeEvent);
	}

	@Override
	public boolean hitTest(float x, float y) {
		float rectW = getWidth();
		float rectH = getHeight();
		float rectX = 0;
		float rectY = 0;
		
		// grow the hit area around the center up to the minimal touch size
		rectX = Math.min(rectX, rectW / 2 + rectX - minTouchWidth / 2);
		rectY = Math.min(rectY, rectH / 2 + rectY - minTouchHeight / 2);
		
		rectW = Math.max(rectW, minTouchWidth);
		rectH = Math.max(rectH, minTouchHeight);
		
		// The normal hit test comes first, and the enlarged rectangle is only a fallback.
		if (super.hitTest(x, y)) return true;
		
		return x > rectX && x < rectX + rectW && y > rectY && y < rectY + rectH;
	}
	
	public void setFocusable(boolean value) {
		if (myIsFocusable == value) return;
		
		myIsFocusable = value;
		
		// Off stage, registration happens later in doStageAdded.
		if (stage != null) stage.getUiManager().getFocusManager().setFocusable(this, value);
	}

	public boolean isFocusable() {
		return myIsFocusable;
	}
	
	public void setFocused(boolean value) {
		if (myIsFocused == value) return;
		
		myIsFocused = value;
		
		if(stage != null) {
			FocusManager focusManager = stage.getUiManager().getFocusManager();
			if (value) focusManager.setFocus(this);
			else focusManager.setFocus(null);
		}
		
		// Invalidates the whole control so that state-dependent visuals, such as ContentControl's
		// focused skin, are re-picked.
		invalidateAll();
		
		updateFocusKeyListener();
	}

	public boolean isFocused() {
		return myIsFocused;
	}
	
	public boolean isFocusPartOfMe() {
		// Requires the control to be on a stage.
		return ActorSizer.isPartOf(this, stage.getUiManager().getFocusManager().getFocused());
	}

	private void updateFocusKeyListener() {
		if(stage == null) return;
		
		boolean value = myIsFocused;
		if (myIsFocusKeyListened == value) return;
		
		myIsFocusKeyListened = value;
		
		if (value) stage.keySignal.addListener(onKey);
		else stage.keySignal.removeListener(onKey);
	}
	
	private EventListener onKey = new EventListener() {
		@Override
		public void onEvent (Event event) {
			KeyInputEvent e = (KeyInputEvent)event;
			// An action of 0 is a key-down; key-ups of the confirm keys fall through to
			// doKeyEvent.
			int action = e.getKeyEvent().getAction();
			int keyCode = e.getKeyEvent().getKeyCode();
			
			// confirm keys pressed down trigger the action, everything else is passed on
			if (action == 0 && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A
				|| keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR || keyCode == KeyEvent.KEYCODE_ENTER)) {
				
				doKeyAction(e);
				
			} else doKeyEvent(e);
		}
	};
	
	protected void doKeyEvent(KeyInputEvent e) {
		
	}

	protected void doKeyAction(KeyInputEvent e) {
		
	}
	

	public void setTargetAlpha(float value) {
		// A running fade is cancelled so the new one starts from the current alpha.
		if (myAlphaAnimator != null && myAlphaAnimator.isRunning()) myAlphaAnimator.cancel();

		if (myTargetAlpha != value) {
			// Made visible before fading so a fade-in can be seen; the end listener hides the
			// control after a fade-out.
			if(!isVisible()) setVisible(true);
			
			myTargetAlpha = value;		
		}
		
		// Nothing is animated when the alpha already equals the target.
		if (myTargetAlpha == myAlpha) return;


		// The tween is created once and reused; its interpolator comes from the app config.
		if (myAlphaAnimator == null) {
			Interpolator interpolator = InterpolatorFactory.create(App.getInstance().getConfig());
			
			myAlphaAnimator = Tween.create(this, "alpha");
			myAlphaAnimator.addListener(onAlphaAnimator);
			myAlphaAnimator.setInterpolator(interpolator);
			myAlphaAnimator.setDuration(myAlphaAnimationDuration);
		}
		
		myAlphaAnimator.setTargets(value);
		myAlphaAnimator.start();
	}

	public void setAlphaAnimationDuration (long value) {
		if (myAlphaAnimationDuration == value) return;
		
		myAlphaAnimationDuration = value;
		// Keeps an existing tween in step with the new duration.
		if (myAlphaAnimator != null) myAlphaAnimator.setDuration(myAlphaAnimationDuration);
	}
	
	private TweenListener onAlphaAnimator = new TweenAdapter() {
		// Every onEnd resets this flag and hides the control when it has faded out to a target of
		// 0; the end of a cancelled fade-in that starts at 0 leaves it visible.
		public boolean started;
		
		@Override
		public void onTweenStart(TweenEvent event) {
			started = true;
		}
		
		@Override
		public void onTweenEnd(TweenEvent event) {
			if(started) {
				started = false;
			}
			
			// hide the control once it has faded out
			if(getAlpha() == 0 && myTargetAlpha == 0) setVisible(false);
		}
	};

}
