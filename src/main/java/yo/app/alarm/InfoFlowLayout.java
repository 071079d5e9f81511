/*
 * Builds the "info-flow" control that stacks four panels (the AlarmPromptBinder, landscape
 * preview, weather state and notice panels) and positions them on each layout call. The
 * constructor creates the panels, adds them as children and subscribes to their visibility and
 * resize signals, so any change invalidates the flow and the screen and re-evaluates whether the
 * flow is shown. layout walks the visible panels in list order: on phones each is centred, and on
 * other screens each goes into the free space between the clock and the folder, moving lower when
 * that space is too narrow. dispose undoes the subscriptions and disposes the panels.
 */
package yo.app.alarm;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.Control;
import rs.lib.flow.VerticalFlowLayout;

import yo.activity.MainFragment;
import yo.app.location.LocationState;
import yo.host.Host;
import yo.host.build.settings.GeneralSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.ui.TimeIndicator;
import yo.lib.yogl.ui.weather.WeatherStatePanel;

public class InfoFlowLayout {
	private LandscapePanel landscapePanel;
	private LandscapePreviewPanel previewPanel;
	private NoticePanel noticePanel;
	private WeatherStatePanel weatherStatePanel;
	private AbstractLandscapeScreen screen;
	public Control infoFlow;
	private EventListener panelActionListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			Location location = screen.getApp().getModel().getLocation();
			// Taps do nothing while the location is a geo location whose id is not yet resolved.
			if (location.isGeoLocation() && location.getGeoLocationInfo().getLocationId() == null) {
				// nothing to open while the geo location is not resolved
				return;
			}
			// The analytics event and opening of weather settings run in a posted task; the
			// MainFragment cast holds because this listener is only added for a MainFragment host.
			App.getInstance().threadController.post(new Runnable() {
				@Override
				public void run() {
					Tracker tracker = yo.host.Host.getInstance().getTracker();
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("action")
							.setAction("locationProperties")
							.setLabel("tap weather state").build());
					MainFragment f = (MainFragment)screen.getApp().getFragment();
					f.openWeatherSettings();
				}
			});
		}
	};
	private EventListener visibilityListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			refresh();
		}
	};
	private EventListener resizeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			refresh();
		}
	};
	private EventListener cancelPressListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			weatherStatePanel.cancelPress();
		}
	};
	private ArrayList<Control> panels = new ArrayList<Control>();
	
	public InfoFlowLayout(AbstractLandscapeScreen screen) {
		this.screen = screen;
		LocationState locationState = screen.getApp().getModel();
		new VerticalFlowLayout().setCrossAlignment(5);
		Control c = new Control();
		c.name = "info-flow";
		infoFlow = c;
		
		landscapePanel = new AlarmPromptBinder(this.screen.getApp());
		panels.add(landscapePanel);
		previewPanel = new LandscapePreviewPanel(this.screen);
		panels.add(previewPanel);
		MomentModel m = locationState.getMomentModel();
		weatherStatePanel = new WeatherStatePanel(m);
		// Weather error feedback shows only when the remote flag is on and neither GL nor input
		// tracing is enabled.
		weatherStatePanel.showWeatherErrorFeedback = yo.host.Host.getInstance().getSettings().getRemoteBoolean("show_weather_error_feedback") && !Logger.traceGl && !Logger.traceInput;
		panels.add(weatherStatePanel);
		weatherStatePanel.setHudReadConflict(this.screen.getHudLayout());
		
		// Only a MainFragment host makes the weather panel editable and gets the tap listener.
		boolean editable = screen.getApp().getFragment() instanceof MainFragment;
		weatherStatePanel.setEditable(editable);
		if (editable) {
			weatherStatePanel.onAction.addListener(panelActionListener);
		}
		noticePanel = new NoticePanel(screen);
		panels.add(noticePanel);
		int n = panels.size();
		// The order of the panels list is the vertical stacking order used by layout.
		for(int i = 0; i < n; i++) {
			Control panel = panels.get(i);
			panel.onVisibleChange.addListener(visibilityListener);
			panel.onResize.addListener(resizeListener);
			c.addChild(panel);
		}
		
		// A swipe starting on the main view cancels any press in progress on the weather panel.
		screen.getMainView().getSwipeScroller().onSwipeStart.addListener(cancelPressListener);
		// Sets the flow's visibility before any panel event has fired.
		updateVisibility();
	}

	public void dispose() {
		int n = panels.size();
		for(int i = 0; i < n; i++) {
			Control c = panels.get(i);
			c.onVisibleChange.removeListener(visibilityListener);
			c.onResize.removeListener(resizeListener);
			c.dispose();
		}
		panels.clear();
		panels = null;
		weatherStatePanel = null;
		landscapePanel = null;
		noticePanel = null;
		previewPanel = null;
		screen.getMainView().getSwipeScroller().onSwipeStart.removeListener(cancelPressListener);
	}
	
	/**
	 * y is the top of the flow; each visible panel is placed at y plus the summed heights and
	 * spacings of the visible panels before it, unless the tablet or notice rules pick another
	 * row.
	 */
	public void layout(float y) {
		boolean rtl = RsLocale.isRtl;
		float scale = screen.stage.getUiManager().qualityScale;
		new VerticalFlowLayout().setCrossAlignment(5);
		new Control().name = "info-flow";
		// Spacing and margin are 4 and 16 times the quality scale, e.g. 8 and 32 at scale 2.
		float spacing = scale * 4;
		float margin = scale * 16;
		float width = screen.getWidth();
		Button2 liveButton = screen.getLiveButtonController().getButton();
		if (liveButton.isVisible()) {
			screen.getApp().getScreenController().update();
		}
		
		int n = panels.size();
		float dyPanel = y;
		float totalHeight = 0;
		boolean listIsEmpty = true;
		for(int i = 0; i < n; i++) {
			
			Control panel = panels.get(i);
			// Hidden panels take no space and add nothing to totalHeight.
			if (!panel.isVisible()) continue;
			boolean noticeIsActive = false;
			if (panel == noticePanel && noticePanel.isVisible()) {
				// The notice panel is stretched to the screen width minus four margins, e.g. 1000
				// − 4 × 32 = 872 at scale 2.
				noticePanel.setWidth(width - margin * 4);
				noticeIsActive = true;
			}
				
			// Default placement centres the panel horizontally; on phones this is the final x.
			float dx = width / 2 - panel.getWidth() / 2;
			if (ScreenInfo.isPhone) {
				if (listIsEmpty) {
					listIsEmpty = false;
				}	
			}
			else {
				Control layerPanel = screen.getExpandController().getFolder();
				Control otherLayerPanel = screen.getExpandController().getFolder();
				if (!screen.getExpandController().getFolder().isOpen()) {
					layerPanel = otherLayerPanel;
				}

				// dxLayer is the width from the folder's left edge to the right screen edge, and
				// dxInnerLayer below is the clock's right edge.
				float dxLayer = width - layerPanel.getX();
				
				TimeIndicator clock = screen.getOverlay().getTimeIndicator();
				float dxInnerLayer = clock.getX() + clock.getWidth();
				float doubleMargin = margin * 2;
				// Example: width 1200, clock edge 300, folder at x 900 (dxLayer 300), margin 16:
				// free width 1200 − 632 = 568, so a 500-wide panel fits beside the clock and dx =
				// 300 + 16 + 284 − 250 = 350.
				if (width - (dxInnerLayer + dxLayer + doubleMargin) < panel.getWidth()) {
					// no room beside the clock, try beside the guide button, then below it
					float dxDenseLayer = liveButton.getX() + liveButton.getWidth();
					dyPanel = liveButton.getY();
					if (width - (dxDenseLayer + dxLayer + doubleMargin) < panel.getWidth()) {
						dyPanel = liveButton.getY() + liveButton.getHeight() + spacing;
						if (width - (dxLayer + doubleMargin) < panel.getWidth()) {
							// When even the width left of the folder is too narrow, the panel goes
							// below the folder and dxLayer becomes 0, so centring uses all the
							// width right of the clock.
							dyPanel = layerPanel.getY() + layerPanel.getHeight() + spacing;
							dxLayer = 0;
						}
					}
				}
				dx = dxInnerLayer + margin + (width - (dxInnerLayer + dxLayer + doubleMargin)) / 2 - panel.getWidth() / 2;
				// The panel is then clamped to end one margin left of the folder and to start no
				// further left than x 0.
				if (dx + panel.getWidth() > layerPanel.getX() - margin) {
					dx = layerPanel.getX() - margin - panel.getWidth();
				}
				if (dx < 0) dx = 0;
			}
			
			// An active notice panel is always placed one spacing below the live button, whatever
			// row was chosen above.
			if (noticeIsActive) dyPanel = liveButton.getY() + liveButton.getHeight() + spacing; 
			
			panel.setX((int)dx);
			panel.setY((int)dyPanel);
			totalHeight += panel.getHeight() + spacing;
			// The next row restarts from y plus the accumulated height, so an offset chosen for
			// this panel does not carry to the next one.
			dyPanel = y + totalHeight;
		}
		// The flow's height is the sum of visible panel heights plus one spacing each.
		infoFlow.setHeight(totalHeight);
	}

	private void updateVisibility() {
		// The flow is shown on TV or once the tutorial is complete.
		boolean visible = ScreenInfo.isTv || GeneralSettings.isTutorialComplete();
		infoFlow.setVisible(visible);
	}
	
	private void refresh() {
		infoFlow.invalidate();
		screen.invalidate();
		updateVisibility();
	}

}
