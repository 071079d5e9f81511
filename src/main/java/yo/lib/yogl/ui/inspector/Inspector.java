/*
 * Base for a swipeable inspector panel tied to a moment model. doInit adds an optional skin, a
 * container laid out by a horizontal flow, a swipe scroller and, if enabled, a crumb bar. While on
 * stage it listens to the moment model and to the UI manager's invalidation. Each model change
 * calls the subclass's update, and each scheme change refreshes the cached text color and alpha
 * and then calls the doSchemeChange hook. Subclasses supply update and the temperature text field,
 * and the selected page index comes from the swipe scroller.
 */
package yo.lib.yogl.ui.inspector;

import java.util.ArrayList;
import java.util.List;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.LayoutControl;
import rs.lib.ui.button.SwipeScroller;
import rs.lib.ui.button.UiManager;
import rs.lib.flow.HorizontalFlowLayout;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.ui.crumbBar.CrumbBar;

public abstract class Inspector extends Control
{
	public DisplayObjectContainer skin;
	public Signal onAction = new Signal();

	public Signal onPageChange = new Signal();
	protected CrumbBar myCrumbBar;
	/**
	 * Read only in doInit, so setCrumbBarVisible must be called before initialization; a later
	 * call leaves the crumb bar as it was.
	 */
	private boolean myIsCrumbBarVisible = true;
	public boolean allowClip = true;

	protected List<Control> myPages = new ArrayList<Control>();
	protected LayoutControl myScrolledContainer;
	protected SwipeScroller mySwipeController;
	protected Rectangle myHelperRect = new Rectangle();
	protected int myFlowRowCount = 5;
	protected boolean myIsProviderOnFrontPage = false;

	public Inspector(MomentModel momentModel)
	{
		myMomentModel = momentModel;
	}

	@Override
	protected void doInit()
	{
		if(skin != null) addChild(skin);

		myScrolledContainer = new LayoutControl(new HorizontalFlowLayout());
		myScrolledContainer.name = "container";
		myScrolledContainer.setSkipInvisible(false);
		addChild(myScrolledContainer);

		mySwipeController = new SwipeScroller();
		mySwipeController.passThrough = true;

		if(myIsCrumbBarVisible)
		{
			myCrumbBar = new CrumbBar();
			addChild(myCrumbBar);
		}
	}

	@Override
	protected void doDispose()
	{
		if(mySwipeController != null)
		{
			mySwipeController.stop();
		}
	}

	@Override
	protected void doStageAdded()
	{
		super.doStageAdded();
		updateColor();
		// Added here and removed in doStageRemoved, so the UI manager holds the listener only
		// while this inspector is on stage.
		stage.getUiManager().onInvalidated.addListener(onSchemeChange);

		mySwipeController.attach(this);

		// The weather is shown at once and again on each change of the moment model while on stage.
		myMomentModel.onChange.addListener(onMomentModelChange);
		update();
	}

	@Override
	protected void doStageRemoved()
	{
		// The listeners are removed before the superclass handling runs, while stage is still read
		// to reach the UI manager.
		myMomentModel.onChange.removeListener(onMomentModelChange);
		stage.getUiManager().onInvalidated.removeListener(onSchemeChange);
		mySwipeController.detach();
		super.doStageRemoved();
	}

	public MomentModel getMomentModel()
	{
		return myMomentModel;
	}

	abstract protected TextField doGetTemperatureTxt();
	abstract public void update();
	protected MomentModel myMomentModel;

	public CrumbBar getCrumbBar()
	{
		return myCrumbBar;
	}

	public SwipeScroller getSwipeController()
	{
		return mySwipeController;
	}

	public TextField getTemperatureTxt()
	{
		return doGetTemperatureTxt();
	}

	/**
	 * InspectorFolder reads this index: on any page past the first, the temperature text is not
	 * moved during a morph.
	 */
	public int getSelectedPageIndex()
	{
		return mySwipeController.getIndex();
	}

	private EventListener onMomentModelChange = new EventListener()
	{
		@Override
		public void onEvent(Event event)
		{
			update();
		}
	};

	private EventListener onSchemeChange = new EventListener()
	{
		@Override
		public void onEvent(Event event)
		{
			updateColor();

			// Runs after updateColor, so an override already sees the new values through
			// getTextColor and getTextAlpha.
			doSchemeChange();
		}
	};

	/**
	 * Needs stage to be set; it is called only from doStageAdded and from the scheme listener,
	 * which is registered only while on stage.
	 */
	private void updateColor()
	{
		UiManager uiManager = stage.getUiManager();
		myTextColor = uiManager.getInt("color");
		myTextAlpha = uiManager.getFloat("alpha");
	}

	protected void doSchemeChange()
	{

	}

	/**
	 * Defaults hold until the first updateColor on stage replaces them with the scheme's values.
	 */
	private int myTextColor = 0xFFFFFF;
	private float myTextAlpha = 0;

	public int getTextColor()
	{
		return myTextColor;
	}

	public float getTextAlpha()
	{
		return myTextAlpha;
	}

	public void setCrumbBarVisible(boolean isVisible)
	{
		myIsCrumbBarVisible = isVisible;
	}
}
