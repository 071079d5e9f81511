/*
 * A marker drawn on a TimeBar at the moment's position that shows one of four skins chosen from
 * its live and focused flags. It sizes itself to the chosen skin and puts its pivot at the skin's
 * centre, so the host's x and y place its centre. Its tint and alpha come from the UI manager's
 * minorColor and alpha, scaled by an alpha phase, and are refreshed on scheme invalidation while
 * on stage. Focus changes are reported back to the host.
 */
package yo.lib.yogl.ui.timeBar;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.DisplayObject2;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.UiManager;
import rs.lib.view.box.ActorSizer;

public class TimeBarCursor extends Control {
	private DisplayObject myCurrentFocusedSkin;
	private DisplayObject myCurrentSkin;
	private DisplayObject myLiveFocusedSkin;
	private DisplayObject myLiveSkin;
	private DisplayObject mySkin;
	private TimeBar myHost;
	private EventListener onSchemeChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};
	private Boolean myIsLive = false;
	
	/**
	 * Multiplies the scheme alpha; 0 also hides the cursor.
	 */
	private float myAlphaPhase = 1;
	
	public TimeBarCursor(TimeBar host) {
		myHost = host;
		name = "cursor";
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		updateSkin();
		updateColor();
		stage.getUiManager().onInvalidated.addListener(onSchemeChange);
	}
	
	@Override
	protected void doStageRemoved() {
		stage.getUiManager().onInvalidated.removeListener(onSchemeChange);
		super.doStageRemoved();
	}

	@Override
	protected void doLayout() {
		if(stage == null || mySkin == null) return;
		
		setPivotX(ActorSizer.getWidth(mySkin) / 2f);
		setPivotY(ActorSizer.getHeight(mySkin) / 2f);
	}
	
	public void setLive(boolean value) {
		if(myIsLive == value) return;
		myIsLive = value;
		updateSkin();
	}
	
	/**
	 * Not focused: live picks the live skin, otherwise the current skin; focused: live picks the
	 * live focused skin, otherwise the current focused skin.
	 */
	private void updateSkin() {
		DisplayObject newSkin = myCurrentSkin;
		
		if(myIsLive) newSkin = myLiveSkin;
		if(myIsFocused) {
			newSkin = myCurrentFocusedSkin;
			if(myIsLive) newSkin = myLiveFocusedSkin;
		}
		if(mySkin == newSkin) return;
		if(mySkin != null) removeChild(mySkin);
		mySkin = newSkin;
		if(mySkin != null) addChild(mySkin);
		setSizeInternal(ActorSizer.getWidth(mySkin), ActorSizer.getHeight(mySkin), false);
		invalidateAll();
	}
	
	private void updateColor() {
		UiManager sm = stage.getUiManager();
		int c = sm.getInt("minorColor");
		float alpha = sm.getFloat("alpha");
		setColorLight(c);
		setAlpha(alpha * myAlphaPhase);
	}
	
	/**
	 * Skin setters only store the skin; the displayed skin changes on the next updateSkin, which
	 * runs on stage add and on live or focus changes.
	 */
	public void setLiveSkin(DisplayObjectContainer value) {
		myLiveSkin = value;
		invalidateAll();
	}
	
	public void setCurrentSkin(DisplayObjectContainer value) {
		myCurrentSkin = value;
		invalidateAll();
	}
	
	public void setLiveFocusedSkin(DisplayObject2 value) {
		myLiveFocusedSkin = value;
		invalidateAll();
	}

	public void setCurrentFocusedSkin(DisplayObject2 value) {
		myCurrentFocusedSkin = value;
		invalidateAll();
	}	
	
	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		myHost.afterCursorFocused(value);
		updateSkin();
	}

	/**
	 * Example: scheme alpha 0.8 with phase 0.5 gives a cursor alpha of 0.4.
	 */
	public void setAlphaPhase(float value) {
		if(myAlphaPhase == value) return;
		myAlphaPhase = value;
		updateColor();
		if(value ==0) setVisible(false);
		else setVisible(true);
	}
	
}
