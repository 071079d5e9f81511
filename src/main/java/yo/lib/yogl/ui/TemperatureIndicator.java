/*
 * Shows the moment model's temperature as centered text, with a small expand mark in the
 * lower-left corner that can pulse as a hint. doInit builds the text field and the mark.
 * doStageAdded subscribes to scheme, model and unit-system changes and calls update. update
 * rewrites the text, reapplies colors and requests layout, and doStageRemoved drops the same
 * listeners. doLayout places both children and sizes whichever skin doPickSkin chose, and a lazily
 * made delay timer drives the mark's alpha while the hint is on.
 */
package yo.lib.yogl.ui;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.FrameAnimation;
import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.event.ErrorEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.view.box.ActorSizer;
import rs.lib.ui.button.ContentControl;
import rs.lib.ui.button.UiManager;
import rs.lib.unit.UnitManager;
import rs.lib.util.DelayTimer;

import yo.lib.YoSession;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherUtil;

public class TemperatureIndicator extends ContentControl {
	private MomentModel myMomentModel;
	private DisplayObject myExpandMark;
	/**
	 * Read only in doInit when the text field is built, so assigning it afterwards does not
	 * restyle the text.
	 */
	public FontStyle fontStyle;
	private TextField myTxt;
	private boolean myIsExpandHintVisible;
	private DelayTimer myHighlightTimer;
	
	/**
	 * Only full or weather deltas rewrite the text; other model changes are ignored here.
	 */
	private EventListener onMomentModelChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			MomentModelDelta d = (MomentModelDelta)((ObjectEvent)event).payload;
			if(d.all || d.weather) update();
		}
		
	};
	
	/**
	 * Posts the refresh through the control's thread controller instead of calling update directly
	 * in the listener.
	 */
	private EventListener onUnitSystemChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			getThreadController().post(new Runnable(){
				@Override
				public void run() {
					update();				
				}});
			
		}
		
	};
	
	private EventListener onSchemeChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updateColor();
		}
		
	};
	
	private EventListener tickHighlight = new EventListener() {

		@Override
		public void onEvent(Event event) {
			ErrorEvent e = (ErrorEvent)event;
			if(myIsExpandHintVisible && myExpandMark != null) {
				// Triangle wave between 1 and 0: phase is elapsed time modulo the period over the
				// period, and alpha is 2*|phase-0.5|; with 1500 ms, 0 ms gives 1, 750 ms gives 0
				// and 1125 ms gives 0.5.
				float alpha = 1 * 2 * (Math.abs(((float)(myHighlightTimer.getElapsedTime() % myHighlightPeriod))/(float)myHighlightPeriod - 0.5f));
				myExpandMark.setAlpha(alpha);
			}
		}
		
	};
	
	public Signal onExpandableChange = new Signal();
	private boolean myIsExpandable = false;
	private boolean myIsTransparent = false;
	private DisplayObjectContainer myTransparentSkin;
	/**
	 * Length in milliseconds of one fade cycle of the expand mark.
	 */
	private int myHighlightPeriod = 1500;

	
	public TemperatureIndicator(MomentModel momentModel)
	{
		// No content is passed; the text and mark are added as children in doInit instead.
		super(null);
		
		myMomentModel = momentModel;
		name = "TemperatureIndicator";
	}
	
	@Override
	protected void doDispose() {
		super.doDispose();
		// The timer exists only after setExpandHintVisible has changed the flag, so it may be null
		// here.
		if(myHighlightTimer != null)
		{
			myHighlightTimer.stop();
			myHighlightTimer = null;
		}
		
	}

	@Override
	protected void doInit() {
		TextField txt = new TextField(fontStyle);
		addChild(txt);
		myTxt = txt;
		
		FrameAnimation expandMark = new FrameAnimation(YoSession.getCurrent().uiAtlas.getRegions("expand-mark"));
		expandMark.setColor(0xffffff);
		expandMark.setVisible(false);
		addChild(expandMark);
		myExpandMark = expandMark;
		
		if(Logger.debugEnabled)
		{
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getUiManager().onInvalidated.addListener(onSchemeChange);
		myMomentModel.onChange.addListener(onMomentModelChange);
		UnitManager.getInstance().onChange.addListener(onUnitSystemChange);
		// Refreshes at once on attach because update and updateColor read the stage's UI manager,
		// which is only there while staged.
		update();
	}

	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		stage.getUiManager().onInvalidated.removeListener(onSchemeChange);
		myMomentModel.onChange.removeListener(onMomentModelChange);
		UnitManager.getInstance().onChange.removeListener(onUnitSystemChange);
	}
	
	public void setTransparent(boolean value)
	{
		if(myIsTransparent == value) return;
		
		myIsTransparent = value;
		invalidateSkin();
	}
	
	private void update()
	{
		String text = WeatherUtil.formatTemperature(myMomentModel.weather, false);
		myTxt.setText(text);
		updateColor();
		if(myExpandMark != null) myExpandMark.setVisible(myIsExpandable);
		invalidate();
	}
	
	@Override
	protected void doLayout() {
		// Layout needs the stage for qualityScale, so it is skipped until attached.
		if(stage == null) return;
		if(myIsInvalidSkin) updateSkin();
		
		// Centers the text in the control; with width 100 and text width 40, x is floor(50 - 20) =
		// 30.
		myTxt.setX((float) Math.floor((getWidth() / 2 - myTxt.getTextWidth() / 2)));
		myTxt.setY((float) Math.floor((getHeight() / 2 - myTxt.getTextHeight() / 2)));
		
		float qualityScale = stage.getUiManager().qualityScale;
		myExpandMark.setX((int)(4 * qualityScale));
		// Places the mark 4 scaled units in from the left and bottom edges.
		myExpandMark.setY((int)(actualHeight - ActorSizer.getHeight(myExpandMark) - 4 * qualityScale));
		ActorSizer.setSize(mySkin, actualWidth, actualHeight);
	}
	
	private void updateColor()
	{
		UiManager uiManager = stage.getUiManager();
		int color = uiManager.getInt("color");
		float alpha = uiManager.getFloat("alpha");
		
		myTxt.setColor(color);
		myTxt.setAlpha(alpha);
		
		myExpandMark.setColor(0xffffff);
		// While the hint pulses, tickHighlight owns the mark's alpha, so the scheme alpha is
		// applied only when the hint is off.
		if(!myIsExpandHintVisible) myExpandMark.setAlpha(alpha);
	}
	
	public void setExpandable(boolean value)
	{
		if(myIsExpandable == value) return;
		
		myIsExpandable = value;
		if(myExpandMark != null) myExpandMark.setVisible(value);
		
		invalidateSkin();
		// Dispatched with a null payload after the flag, mark and skin are updated, so listeners
		// see the new state.
		onExpandableChange.dispatch(null);
	}
	
	public boolean isExpandable() {
		return myIsExpandable;
	}
	
	@Override
	protected DisplayObject doPickSkin()
	{
		DisplayObject skin = myDefaultSkin;
		// Transparent mode overrides the default with whatever was passed to setTransparentSkin.
		if(myIsTransparent) skin = myTransparentSkin;
		
		return skin;
	}
	
	public void setTransparentSkin(DisplayObjectContainer value)
	{
		if(myTransparentSkin == value) return;
		
		myTransparentSkin = value;
		invalidateSkin();
	}
	
	public void setExpandHintVisible(boolean value)
	{
		if(myIsExpandHintVisible == value) return;
		
		myIsExpandHintVisible = value;
		
		// Made once with about 60 ticks a second, and the listener is attached only here, so
		// repeated calls do not stack listeners.
		if(myHighlightTimer == null)
		{
			myHighlightTimer = new DelayTimer(1000/60);
			myHighlightTimer.onTick.addListener(tickHighlight);
		}
		// Started on every flag change; tickHighlight writes alpha only while the hint is visible.
		myHighlightTimer.start();
	}

	public TextField getTxt(){
		return myTxt;
	}
}
