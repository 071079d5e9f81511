package yo.app.alarm;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.Control;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

/**
 * A notice under the LIVE button: shown while the home follows the device location but the device's
 * location service is off.
 */
public class NoticePanel extends Control {
	private final Button2 label;
	private final AbstractLandscapeScreen screen;
	private final EventListener locationListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			screen.getThreadController().post(new Runnable() {
				@Override
				public void run() {
					if (!isDisposed()) refresh();
				}
			});
		}
	};

	public NoticePanel(AbstractLandscapeScreen screen) {
		this.screen = screen;
		name = "noticePanel";
		label = new Button2();
		label.name = "yo-transparent-button";
		label.setInteractive(false);
		label.setAlphaStyle("alpha");
		label.setColorStyle("color");
		label.init();
		addChild(label);
		Host.getInstance().getModel().getLocationManager().onChange.addListener(locationListener);
		refresh();
	}

	@Override
	protected void doDispose() {
		Host.getInstance().getModel().getLocationManager().onChange.removeListener(locationListener);
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		label.setWidth(getWidth());
		label.validate();
		setSizeInternal(getWidth(), label.getHeight(), false);
	}

	private void refresh() {
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		boolean visible = Location.ID_HOME.equals(lm.getSelectedId()) && lm.isGeoLocationEnabled() && !lm.isAndroidGeoLocationEnabled();
		if (visible) {
			label.setText(RsLocale.localize("Location is turned off"));
		}
		setVisible(visible);
	}
}
