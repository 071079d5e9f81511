/*
 * Shows a "Landscape - Preview" header with Select and Cancel buttons, visible only while the
 * stage's landscapePreview flag is set. Select stores the previewed landscape's id in the current
 * location's info on the app main thread, unless it already matches. Cancel reopens landscape
 * selection with the location's stored landscape id. Both clear the preview flag and refresh
 * visibility; landscape changes on the stage also refresh it.
 */
package yo.app.alarm;

import rs.lib.App;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.LayoutControl;
import rs.lib.flow.HorizontalFlowLayout;
import rs.lib.flow.LayoutAlgorithm;
import rs.lib.flow.VerticalFlowLayout;
import rs.lib.util.CoreUtil;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;

public class LandscapePreviewPanel extends LayoutControl {
	private EventListener landscapeChangeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateVisibility();
		}
	};
	/**
	 * Reads the location's stored landscape id and the id of the landscape now on stage. When they
	 * are equal it returns early, leaving the preview flag set and the panel visible. Otherwise
	 * the location edit is posted to the app's main thread controller, while the flag and
	 * visibility change on the current thread right away.
	 */
	private EventListener selectListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			final Location location = host.getApp().getModel().getLocation();
			final LocationInfo info = location.getInfo();
            final String id = location.getId();
			final String countryId = Host.getInstance().getModel().getLandscapeIdForLocation(id);
 			YoStage stage = host.yoStage;
            final LocationManager manager = location.getManager();
			final String landscapeId = stage.getLandscape().info.getId();
			// equalsNullSafe also treats two null ids as equal.
			if (CoreUtil.equalsNullSafe(countryId, landscapeId)) return;

	        App.getInstance().mainThreadController.post(new Runnable() {
				
				@Override
				public void run() {
					// The info is applied before the manager is invalidated and applied, so the
					// manager picks up the new landscape id.
					info.setLandscapeId(landscapeId);
					info.apply();
					manager.invalidate();
                    manager.apply();
				}
			});

            stage.landscapePreview = false;
			updateVisibility();
		}
		
	};
	/**
	 * Restarts landscape selection from the location's stored landscape id, passing false as the
	 * second argument, then leaves preview mode.
	 */
	private EventListener cancelListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			YoStage stage = host.yoStage;
			yo.app.App app = host.getApp();
			
			Location location = app.getModel().getLocation();
			LocationInfo locationInfo = location.getInfo();
            String id = location.getId();
			String countryId = Host.getInstance().getModel().getLandscapeIdForLocation(id);
			app.startLandscapeSelect(countryId, false);

            stage.landscapePreview = false;
			updateVisibility();
		}
		
	};
	private AbstractLandscapeScreen host;

	public LandscapePreviewPanel(AbstractLandscapeScreen landscapeScreen) {
		// The vertical layout is created by a static helper because the superclass constructor
		// needs it before host is set.
		super(createPreviewLayout(landscapeScreen));
		host = landscapeScreen;
		YoStage stage = host.yoStage;
		
		Button2 header = new Button2();
		header.setInteractive(false);
		header.init();
		String text = RsLocale.get("Landscape");
        text += " - " + RsLocale.get("Preview");
		header.setText(text);
		header.apply();
		addChild(header);
		
		float row = host.stage.getUiManager().qualityScale;
        HorizontalFlowLayout buttonRowLayout = new HorizontalFlowLayout();
        // Gap between Select and Cancel, e.g. 20 * 2 = 40 at qualityScale 2.
        buttonRowLayout.setItemSpacing(20 * row);
        buttonRowLayout.setMainAlignment(2);
        LayoutControl buttonRow = new LayoutControl(buttonRowLayout);
        addChild(buttonRow);

		Button2 select = new Button2();
		select.init();
        select.setText(RsLocale.get("Select"));

		buttonRow.addChild(select);

		select.onClick.add(selectListener);
		
		Button2 cancelButton = new Button2();
		cancelButton.init();
        text = RsLocale.get("Cancel");
		cancelButton.setText(text);

		buttonRow.addChild(cancelButton);

		cancelButton.onClick.add(cancelListener);
        buttonRow.apply();

		// Registered here and removed in doDispose.
		stage.onLandscapeChange.add(landscapeChangeListener);
	}
	
	@Override
	public void doDispose() {
		host.yoStage.onLandscapeChange.remove(landscapeChangeListener);
		super.doDispose();
	}
	
    @Override
    protected void doStageAdded() {
    	super.doStageAdded();
		updateVisibility();
	}
	
	private static LayoutAlgorithm createPreviewLayout(AbstractLandscapeScreen landscapeScreen) {
		float row = landscapeScreen.stage.getUiManager().qualityScale;
        VerticalFlowLayout layout = new VerticalFlowLayout();
		// Vertical gap between the header and the button row, scaled like the row spacing.
		layout.setItemSpacing(20 * row);
		layout.setMainAlignment(5);
		return layout;
	}
	
	/**
	 * Visibility depends only on the preview flag; the call then relayouts the panel.
	 */
	private void updateVisibility() {
		YoStage stage = host.yoStage;
        Landscape landscape = stage.getLandscape();
        float density = host.stage.getUiManager().qualityScale;

		setVisible(stage.landscapePreview);
		invalidate();
        apply();
	}
}
