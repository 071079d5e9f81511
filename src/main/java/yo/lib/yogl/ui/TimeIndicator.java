/*
 * Wraps a TimeLabel for the given moment in a content control whose size depends on the time
 * format and device class. While staged it listens for time format changes and resizes; its skin
 * is the default one or, in transparent mode, the transparent one.
 */
package yo.lib.yogl.ui;

import rs.lib.App;
import rs.lib.ScreenInfo;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.ui.button.ContentControl;

public class TimeIndicator extends ContentControl {
	
	private EventListener onTimeFormatChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updateSize();
		}
	};
	
	private boolean myIsTransparent = false;
	private DisplayObjectContainer myTransparentSkin;

	public TimeIndicator(Moment moment) {
		super(new TimeLabel(moment));
		name = "timeIndicator";
	}
	
	public void setTransparent(boolean value)
	{
		if(myIsTransparent == value) return;
		
		myIsTransparent = value;
		invalidateSkin();
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		App.getInstance().onTimeFormatChange.addListener(onTimeFormatChange);
		updateSize();
	}
	
	@Override
	protected void doStageRemoved() {
		App.getInstance().onTimeFormatChange.removeListener(onTimeFormatChange);
		super.doStageRemoved();
	}
	
	@Override
	protected DisplayObject doPickSkin()
	{
		DisplayObject skin = myDefaultSkin;
		if(myIsTransparent) skin = myTransparentSkin;
		
		return skin;
	}
	
	public void setTransparentSkin(DisplayObjectContainer value)
	{
		if(myTransparentSkin == value) return;
		
		myTransparentSkin = value;
		invalidateSkin();
	}
	
	private void updateSize(){
		float qualityScale = stage.getUiManager().qualityScale;
		float w = 100 * qualityScale;
		// A 12-hour format widens the box by 20 scaled units.
		if (!App.getInstance().getTimeFormat().is24Hour()) w += 20 * qualityScale;
		float h = 34 * qualityScale;
		
		// On non-phone screens both sides grow 1.5 times: with qualityScale 1 and a 12-hour
		// format, 120 by 34 becomes 180 by 51.
		boolean isMainUi = !ScreenInfo.isPhone;
		if(isMainUi){
			boolean isTv = ScreenInfo.isTv;
			float mainUiScale = 1.5f;
			w *= mainUiScale;
			h *= mainUiScale;
		}
		setSize((int)w, (int)h);
	}
}
