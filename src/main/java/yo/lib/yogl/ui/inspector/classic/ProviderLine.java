/*
 * Shows the weather provider's short name with an antenna icon as a button; a click opens the
 * provider's link in an external viewer. The constructor builds the button once. doAttach
 * registers the click listener and doDetach removes it, so clicks are handled only while attached.
 * update shows the button only when weather is present and not expired, and allows interaction
 * only when the link has a URL.
 */
package yo.lib.yogl.ui.inspector.classic;

import android.content.Intent;
import android.net.Uri;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.Button2;

import yo.lib.YoSession;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherLink;

public class ProviderLine extends TabletInspectorLine {
	private Button2 myButton;
	private DisplayObject2 myAntennaImage;

	/**
	 * Ignores clicks when the host is not interactive or there is no link. The URL is read here,
	 * and the activity is started from a task posted to the main thread.
	 */
	private EventListener onAction = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (!myHost.isInteractive()) return;
			MomentWeather mw = myHost.getMomentModel().weather;
			WeatherLink link = mw.link;
			if (link == null) return;
			final String url = link.getUrl();
			App.getInstance().mainThread.post(new Runnable() {

				@Override
				public void run() {
					// A missing URL is logged and no activity is started.
					if (url == null) {
						Logger.logSevere("url missing");
						return;
					}

					Intent intent = new Intent(Intent.ACTION_VIEW);
					// startActivity from a context that is not an Activity requires
					// FLAG_ACTIVITY_NEW_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);       
					intent.setData(Uri.parse(url));
					App.getInstance().getContext().startActivity(intent);    
				}
			});
		}
	};

	public ProviderLine(){
		// Padding scales with density, and minTouchHeight gives the small button a tap area of 50
		// * density.
		float density =Stage.getInstance().getUiManager().qualityScale;

		myButton = new Button2();
		myButton.name = "yo-transparent-button";
		myButton.init();

		myButton.active = true;
		myButton.setAlign(Button2.alignLeft);
		myButton.setAlphaStyle("alpha");
		myButton.setColorStyle("color");
		myButton.setPaddingTop(density);
		myButton.setPaddingBottom(density);
		myButton.setPaddingLeft(density);
		myButton.setPaddingRight(density);
		myButton.setMinHeight(0);
		myButton.setMinWidth(0);
		myButton.minTouchHeight = 50f * density;
	}

	@Override
	public void doAttach() {
		myButton.onClick.add(onAction);
		// The font style comes from the host, so it can only be set once the host is known.
		myButton.fontStyle = myHost.smallFontStyle;
	}

	@Override
	public void doDetach() {
		myButton.onClick.remove(onAction);
	}

	@Override
	public void update() {
		MomentWeather mw = myHost.getMomentModel().weather;
        boolean visible = mw.have && !mw.isExpired();
		if (visible) {
			String providerId = mw.providerId;
			WeatherLink link = myHost.getMomentModel().weather.link;
			String url = link != null ? link.getUrl() : null;
			// The button takes input only when there is a URL to open; onAction still checks for a
			// null link on its own.
			myButton.setAllowInteraction(url != null);
			String s = WeatherManager.getShortProviderName(providerId);
			// Falls back to a localized "Unknown" when the provider has no short name.
			if(s ==null) s = RsLocale.localize("Unknown");
			myButton.ensureLabel().setText(s);
			DisplayObject2 image = requestAntennaImage();
			myButton.setIcon(image);
			myButton.validate();
		}
		myButton.setVisible(visible);
	}

	@Override
	public DisplayObject getView() {
		return myButton;
	}

	/**
	 * Clears the icon first; a null image leaves the button without an icon.
	 */
	private void setImage(DisplayObject2 image) {
		myButton.setIcon(null);
		if(image == null) return;
		myButton.setIcon(image);
		myButton.validate();
	}
	
	private DisplayObject2 requestAntennaImage() {
		// Created once on first request and reused on every later update.
		if(myAntennaImage == null){
			myAntennaImage = YoSession.getCurrent().uiAtlas.createNamedRegion("antenna");
			myAntennaImage.filtering = 1;
		}
		return myAntennaImage;
	}
	
}
