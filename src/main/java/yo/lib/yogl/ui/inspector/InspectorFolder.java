/*
 * Switches one screen area between a compact temperature indicator and a full inspector, with a
 * highlight button skin drawn behind whichever is shown. setOpen swaps the views at once. A manual
 * morph runs startManualMorph, then setMorphingPhase for each step, then finishManualMorph. During
 * it the skin bounds animate between the two views' rectangles and the views crossfade near the
 * ends of the phase. On the full view's first page its temperature text is also moved into this
 * folder and slides between the two text positions. A press released over the folder dispatches
 * onAction, and a selection state decides whether the skin is dense.
 */
package yo.lib.yogl.ui.inspector;

import rs.lib.ScreenInfo;
import rs.lib.animation.FloatValuesHolder;
import rs.lib.animation.PointAnimator;
import rs.lib.animation.RectAnimator;
import rs.lib.display.Point2;
import rs.lib.display.TouchInputEvent;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.view.box.ActorSizer;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.HighlightButton;
import rs.lib.ui.button.SelectionState;

import yo.lib.yogl.ui.TemperatureIndicator;

public class InspectorFolder extends Control
{
	/**
	 * doLayout places the views and skin only in the idle state; while morphing, the animators set
	 * up by startExpanding and startShrinking move the skin instead.
	 */
	private static int STATE_IDLE = 1;
	private static int STATE_MORPHING = 2;
	public HighlightButton skin;
	public Signal onAction = new Signal();
	public Signal onOpenStateChange = new Signal();
	private boolean myIsOpen = false;
	private int myState = STATE_IDLE;
	private boolean myIsPressed = false;
	private boolean myIsLayingOut = false;
	private Point2 myTempPoint = new Point2();
	private boolean myWasRotated = false;
	private int myStageHorizontalGap;

	private Inspector myFullView;
	private TemperatureIndicator myMiniView;

	private FloatValuesHolder myFullAlphaTransition;
	private FloatValuesHolder myMiniAlphaTransition;
	private RectAnimator mySkinRectangleTransition;
	private Control myFullTxtParent;
	private PointAnimator myTemperatureTransition;
	private SelectionState myHudReadConflict;
	private Control myView;

	public InspectorFolder(Inspector fullView, TemperatureIndicator miniView)
	{
		myFullView = fullView;
		myMiniView = miniView;
		// Each holder maps a progress from 0 to 1 onto the view's alpha; setMorphingPhase drives
		// both.
		myFullAlphaTransition = new FloatValuesHolder(myFullView, "alpha");
		myFullAlphaTransition.setStartValue(0);
		myFullAlphaTransition.setEndValue(1);

		myMiniAlphaTransition = new FloatValuesHolder(myMiniView, "alpha");
		myMiniAlphaTransition.setStartValue(0);
		myMiniAlphaTransition.setEndValue(1);

		this.setInteractive(true);
		skin = new HighlightButton();
	}

	private EventListener onResizeView = new EventListener()
	{
		@Override
		public void onEvent(Event event)
		{
			// myIsLayingOut is true for the span of doLayout, so resize events caused by the
			// layout itself do not invalidate again.
			if(!myIsLayingOut)
			{
				invalidate();
			}
		}
	};
	private EventListener handleMotion = new EventListener()
	{
		@Override
		public void onEvent(Event event)
		{
			TouchInputEvent t = (TouchInputEvent) event;
			if(t.isDown()) onTouchBegan(t);
			else if(t.isMove()) onTouchMove(t);
			else if(t.isUp()) onTouchEnd(t);
			t.consumed = true;
		}
	};

	@Override
	protected void doInit()
	{
		if(skin != null)
		{
			addChildAt(skin, 0);
			mySkinRectangleTransition = new RectAnimator(skin);
		}
		this.onMotion.addListener(handleMotion);
	}

	@Override
	protected void doDispose()
	{
		this.onMotion.removeListener(handleMotion);
		myFullView.dispose();
		myMiniView.dispose();
	}

	@Override
	protected void doStageAdded()
	{
		super.doStageAdded();

		// Only the view for the current open state is added here; the other is added later by
		// setOpen or by a morph.
		myView = myIsOpen ? myFullView : myMiniView;
		this.addChild(myView);
	}

	@Override
	protected void doStageRemoved()
	{
		if(myView.parent == this)
		{
			this.removeChild(myView);
		}
		myView = null;
		super.doStageRemoved();
	}

	@Override
	protected void updateWorldTransform()
	{
		super.updateWorldTransform();
		reflectHudConflict();
	}

	@Override
	public boolean hitTest(float x, float y)
	{
		// Hit testing goes to the current view with the point shifted into its local space, so
		// areas of the folder outside that view do not count as hits.
		return myView.hitTest(x - myView.getX(), y - myView.getY());
	}

	@Override
	protected void doLayout()
	{
		myIsLayingOut = true;

		int x, w;
		// Open on a tablet, the view keeps its own width and is right-aligned, so a folder width
		// of 1000, gap 16 and view width 300 give x = 684. On a phone it spans the folder less a
		// gap on each side, so a width of 400 and gap 16 give x = 16 and w = 368.
		if(myIsOpen)
		{
			x = myStageHorizontalGap;
			if(!ScreenInfo.isPhone)
			{
				myView.validate();
				w = (int) myView.getWidth();
				x = (int) (this.getWidth() - w - myStageHorizontalGap);
			}
			else
			{
				w = (int) this.getWidth() - myStageHorizontalGap * 2;
				myView.validate();
			}
			this.myView.setWidth(w);
		}
		else
		{
			// Closed, the mini view keeps its own size and is right-aligned with the same gap as
			// in the open state.
			myView.validate();
			x = (int) (this.getWidth() - myView.getWidth() - myStageHorizontalGap);
			w = (int) myView.getWidth();
		}
		int h = (int) myView.getHeight();

		if(myState == STATE_IDLE)
		{
			myView.setX(x);
			myView.setY(0);
			ActorSizer.setBounds(skin, x, 0, w, h);
		}

		// The folder height follows the view, while its width stays as set.
		this.setSizeInternal(this.getWidth(), h, false);
		myIsLayingOut = false;
		myWasRotated = false;
		reflectHudConflict();
	}

	@Override
	public void dragged()
	{
		super.dragged();
		// A drag cancels the press, so a swipe that starts on the folder never ends in onAction.
		this.cancelPress();
	}

	private void onTouchBegan(TouchInputEvent event)
	{
		if(event.propagationStopped) return;
		this.setPressed(true);
	}

	private void onTouchMove(TouchInputEvent event)
	{
		this.reflectPress();
	}

	private void onTouchEnd(TouchInputEvent event)
	{
		if(myIsPressed)
		{
			// onAction fires only if the press began here, the pointer is still over the folder at
			// release and propagation was not stopped; the press is cleared in every case.
			if(this.isHit() && !event.propagationStopped)
			{
				this.onAction.dispatch((Event) null);
			}
		}

		this.setPressed(false);
	}

	public void setPressed(boolean pressed)
	{
		if(myIsPressed == pressed) return;
		myIsPressed = pressed;
		this.reflectPress();
	}

	public void cancelPress()
	{
		this.setPressed(false);
	}

	private void reflectPress()
	{
		// The skin shows pressed only while the pointer is still over the folder, so moving off
		// releases the look without ending the press.
		boolean pressed = myIsPressed && this.isHit();

		skin.setPressed(pressed);
	}

	public void setOpen(boolean value)
	{
		// Setting the same value does nothing and dispatches no onOpenStateChange.
		if(myIsOpen == value) return;

		myIsOpen = value;

		Control newView = myIsOpen ? myFullView : myMiniView;
		if(myView != newView)
		{
			if(myView != null)
			{
				// The old view is hidden rather than removed, and its resize listener moves to the
				// new view.
				myView.onResize.removeListener(onResizeView);
				myView.setVisible(false);
			}
			if(newView != null && newView.parent != this)
			{
				this.addChild(newView);
			}
			newView.setVisible(true);
			newView.setAlpha(1);
			myView = newView;
			myView.onResize.addListener(onResizeView);
		}
		this.invalidate();
		this.apply();

		onOpenStateChange.dispatch((Event) null);
	}

	public void startExpanding()
	{
		myState = STATE_MORPHING;
		if(myFullView.parent != this)
		{
			this.addChild(myFullView);
		}
		myFullView.setVisible(true);

		// The target rectangle is worked out the same way as the open case in doLayout, so the
		// morph ends where the idle layout will place the view.
		int x = myStageHorizontalGap;
		int w;
		if(!ScreenInfo.isPhone)
		{
			myFullView.validate();
			w = (int) myFullView.getWidth();
			x = (int) (this.getWidth() - w - myStageHorizontalGap);
		}
		else
		{
			w = (int) this.getWidth() - myStageHorizontalGap * 2;
			myFullView.validate();
		}

		myFullView.setX(x);
		myFullView.setWidth(w);
		myFullView.validate();
		int h = (int) myFullView.getHeight();

		mySkinRectangleTransition.setStartValues(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight());
		mySkinRectangleTransition.setEndValues(x, 0, w, h);

		TextField fullTxt = myFullView.getTemperatureTxt();
		TextField miniTxt = myMiniView.getTxt();
		// The text is moved only on the first page; otherwise the animator is cleared and
		// setMorphingPhase and onMorphFinish leave the text alone.
		if(!this.isInstantTemperatureMotion())
		{
			// Move the full temperature text into this container, starting at the mini text position
			myTempPoint.x = 0;
			myTempPoint.y = 0;
			ActorSizer.localToGlobal(fullTxt, myTempPoint, myTempPoint);
			ActorSizer.globalToLocal(this, myTempPoint, myTempPoint);
			// The target is recorded before reparenting, because after the move the text's
			// position is relative to this folder.
			float tx1 = myTempPoint.x;
			float ty1 = myTempPoint.y;

			// The old parent is kept so that onMorphFinish can put the text back.
			myFullTxtParent = (Control) fullTxt.parent;
			myFullTxtParent.removeChild(fullTxt);
			this.addChild(fullTxt);

			myTempPoint.x = 0;
			myTempPoint.y = 0;
			ActorSizer.localToGlobal(miniTxt, myTempPoint, myTempPoint);
			ActorSizer.globalToLocal(this, myTempPoint, myTempPoint);
			fullTxt.setX(myTempPoint.x);
			fullTxt.setY(myTempPoint.y);
			if(myTemperatureTransition == null)
			{
				myTemperatureTransition = new PointAnimator(fullTxt);
			}
			myTemperatureTransition.setStartValues(fullTxt.getX(), fullTxt.getY());
			myTemperatureTransition.setEndValues(tx1, ty1);

			// The mini text is hidden so that only the moving full text shows.
			miniTxt.setVisible(false);
		}
		else
		{
			myTemperatureTransition = null;
		}

		// The full view starts transparent and fades in near the end of the phase.
		myFullView.setAlpha(0);
		this.invalidate();
	}

	public void startShrinking()
	{
		myState = STATE_MORPHING;
		if(myMiniView.parent != this)
		{
			this.addChild(myMiniView);
		}
		myMiniView.setVisible(true);

		myMiniView.validate();
		int x = (int) (this.getWidth() - myMiniView.getWidth() - myStageHorizontalGap);
		int w = (int) myMiniView.getWidth();
		int h = (int) myMiniView.getHeight();

		myMiniView.setX(x);
		myMiniView.setY(0);
		mySkinRectangleTransition.setStartValues(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight());
		mySkinRectangleTransition.setEndValues(x, 0, w, h);

		if(!this.isInstantTemperatureMotion())
		{
			TextField fullTxt = myFullView.getTemperatureTxt();
			TextField miniTxt = myMiniView.getTxt();
			miniTxt.setVisible(false);

			myTempPoint.x = 0;
			myTempPoint.y = 0;
			ActorSizer.localToGlobal(fullTxt, myTempPoint, myTempPoint);
			ActorSizer.globalToLocal(this, myTempPoint, myTempPoint);
			// The text is placed at its current spot in folder space before it is reparented, so
			// it does not jump when added here.
			fullTxt.setX(myTempPoint.x);
			fullTxt.setY(myTempPoint.y);

			myFullTxtParent = (Control) fullTxt.parent;
			myFullTxtParent.removeChild(fullTxt);
			this.addChild(fullTxt);

			myTempPoint.x = 0;
			myTempPoint.y = 0;
			ActorSizer.localToGlobal(miniTxt, myTempPoint, myTempPoint);
			ActorSizer.globalToLocal(this, myTempPoint, myTempPoint);
			if(myTemperatureTransition == null)
			{
				myTemperatureTransition = new PointAnimator(fullTxt);
			}
			myTemperatureTransition.setStartValues(fullTxt.getX(), fullTxt.getY());
			myTemperatureTransition.setEndValues(myTempPoint.x, myTempPoint.y);
		}
		else
		{
			myTemperatureTransition = null;
		}

		// The full view stays fully shown while the mini view starts transparent and fades in as
		// the phase nears 0.
		myFullView.setVisible(true);
		myFullView.setAlpha(1);
		myMiniView.setAlpha(0);
		this.invalidate();
	}

	public void startManualMorph(boolean isOpen)
	{
		// Input to the full view stays off until onMorphFinish turns it back on.
		myFullView.setInteractive(false);

		if(isOpen)
		{
			this.startExpanding();
		}
		else
		{
			this.startShrinking();
		}
	}

	public void finishManualMorph()
	{
		this.onMorphFinish();
	}

	private void onMorphFinish()
	{
		// A non-null animator means the start methods moved the text into this folder.
		if(myTemperatureTransition != null)
		{
			TextField fullTxt = myFullView.getTemperatureTxt();
			TextField miniTxt = myMiniView.getTxt();
			miniTxt.setVisible(true);

			// The text goes back to its parent at the origin, and the parent is validated again to
			// lay it out.
			fullTxt.setX(0);
			fullTxt.setY(0);
			myFullTxtParent.addChild(fullTxt);
			myFullTxtParent.invalidate();
			myFullTxtParent.validate();
		}

		myFullView.setInteractive(true);
		myFullView.invalidate();
		myFullView.validate();

		// The view kept is chosen by myIsOpen, not by the direction the morph ran.
		if(myIsOpen)
		{
			myFullView.setAlpha(1.0f);
			myMiniView.setVisible(false);
		}
		else
		{
			myMiniView.setAlpha(1.0f);
			myFullView.setVisible(false);
		}

		// Back in the idle state, the next doLayout positions the views and skin again.
		myState = STATE_IDLE;
	}

	public boolean isOpen()
	{
		return myIsOpen;
	}

	public void setStageHorizontalMargin(int value)
	{
		if(myStageHorizontalGap == value) return;
		myStageHorizontalGap = value;
		this.invalidate();
	}


	public Control getView()
	{
		return myView;
	}

	public void wasRotated()
	{
		myWasRotated = true;
	}

	private boolean isInstantTemperatureMotion()
	{
		return myFullView.getSelectedPageIndex() > 0;
	}

	public void setMorphingPhase(float value)
	{
		final float crossfadeLength = 0.0625f;
		final float crossfadeStart = (1f - crossfadeLength);
		// The full view fades in over the last 0.0625 of the phase: at value 0.9375 it gives 0, at
		// 0.96875 it gives 0.5 and at 1 it gives 1.
		myFullAlphaTransition.animate(Math.max(0, value - crossfadeStart) * 1f / crossfadeLength);

		//noinspection ConstantConditions
		final float mcrossfadeLength = 0.125f;
		final float mcrossfadeStart = mcrossfadeLength;
		// The mini view fades over the first 0.125: at value 0 it gives 1, at 0.0625 it gives 0.5
		// and from 0.125 on it gives 0.
		myMiniAlphaTransition.animate(Math.min(1f, Math.max(0, -value + mcrossfadeStart) * 1f / mcrossfadeLength));
		// The skin and text animators run on 1 - value when myIsOpen is set and on value
		// otherwise.
		mySkinRectangleTransition.animate(myIsOpen ? 1f - value : value);
		if(myTemperatureTransition != null)
		{
			myTemperatureTransition.animate(myIsOpen ? 1f - value : value);
		}
	}

	public Inspector getFullView()
	{
		return myFullView;
	}

	public void setHudReadConflict(SelectionState value)
	{
		if(myHudReadConflict == value) return;
		// The listener moves to the new state; passing null detaches it and leaves the skin's
		// density as it was.
		if(myHudReadConflict != null) myHudReadConflict.changeEvent.removeListener(onConflictChange);
		myHudReadConflict = value;
		if(myHudReadConflict == null) return;
		myHudReadConflict.changeEvent.addListener(onConflictChange);
		reflectHudConflict();
	}

	private EventListener onConflictChange = new EventListener()
	{
		@Override
		public void onEvent(Event event)
		{
			reflectHudConflict();
		}
	};

	// The skin turns dense when the folder's bottom edge reaches below the HUD conflict line
	private void reflectHudConflict()
	{
		float bottom = myWorldTransform[5] + getHeight();
		boolean isDense = false;
		// With no state, or a selected index of -1, the skin is not dense.
		if (myHudReadConflict != null && myHudReadConflict.getSelectedIndex() != -1)
			isDense = bottom > myHudReadConflict.getSelectedIndex();
		skin.setDense(isDense);
	}
}
