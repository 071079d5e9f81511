/*
 * Lazily creates the forecast panel and keeps its moment and the app model's moment in two-way
 * sync. suppressSync blocks the echo: while the model's moment is copied into the panel, the
 * panel's change handler returns without writing back. A purchase state change refreshes the
 * panel's day limit on the GL thread, and dispose removes all three listeners before disposing the
 * panel.
 */
package yo.app.alarm;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;

import yo.app.App;
import yo.app.location.LocationState;
import yo.host.Host;
import yo.host.build.PurchaseState;
import yo.lib.yogl.ui.forecastPanel.ForecastPanel;

public class ForecastPanelController {
	private ForecastPanel panel;
	private App app;
	private EventListener onMomentSynced = new EventListener() {

		@Override
		public void onEvent(Event event) {
			suppressSync = true;
			Moment moment = app.getModel().getMomentModel().moment;
			panel.getMoment().assign(moment);
			suppressSync = false;
		}
	};
	/**
	 * A change made on the panel updates the live button and then copies the panel's moment into
	 * the model's moment.
	 */
	private EventListener onPanelMomentChanged = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (suppressSync) return;
			app.getView().screen.getLiveButtonController().updateState();
			app.getModel().getMomentModel().moment.assign(panel.getMoment());
		}
	};
	private EventListener onPanelReady = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Ignored while the app is disposing; otherwise the refresh is posted to the GL thread
			// with postNow.
			if (app.isDisposing()) return;
			if (app.glThreadController == null) {
				throw new RuntimeException("App.glThreadController is null");
			}
			app.glThreadController.postNow(new Runnable() {

				@Override
				public void run() {
					refreshDayCount();
				}
			});
		}
	};
	/**
	 * Starts true; createPanel clears it only after the initial assign, so that first copy is not
	 * written back to the model.
	 */
	private boolean suppressSync = true;

	public ForecastPanelController(App app) {
		super();
		this.app = app;
	}

	public void dispose() {
		if (panel != null) {
			Host.getInstance().getModel().getPurchaseState().changeSignal.removeListener(this.onPanelReady);
			app.getModel().getMomentModel().moment.onChange.removeListener(this.onMomentSynced);
			panel.getMoment().onChange.removeListener(this.onPanelMomentChanged);
			panel.dispose();
			panel = null;
		}
	}
	
	private ForecastPanel createPanel() {
		float scale = this.app.getView().getStage().getUiManager().qualityScale;
		LocationState model = this.app.getModel();
		model.getMomentModel().moment.onChange.addListener(onMomentSynced);
		// Stored in the field here, not only in getPanel, because refreshDayCount below reads
		// panel.
		panel = new ForecastPanel(model.getLocation());
		panel.setAutoSwipeToSelection(true);
		panel.getMoment().onChange.addListener(this.onPanelMomentChanged);
		panel.getMoment().assign(model.getMomentModel().moment);
		panel.sideMargin = (int) (20*scale);
		this.suppressSync = false;
		refreshDayCount();
		Host.getInstance().getModel().getPurchaseState().changeSignal.addListener(this.onPanelReady);
		
		return panel;
	}
	
	/**
	 * Create on demand
	 */
	public ForecastPanel getPanel() {
		if (panel == null) {
			panel = createPanel();
		}
		
		return panel;
	}
	
	private void refreshDayCount() {
		PurchaseState state = Host.getInstance().getModel().getPurchaseState();
		// Remaining days while locked, -1 otherwise.
		int dayCount = state.isLocked() ? state.getRemainingDays() : -1;
		panel.setLimitedDayCount(dayCount);
	}

	/**
	 * @return forecast panel if already created
	 */
	public ForecastPanel getPanelIfCreated() {
		return panel;
	}
	

}
