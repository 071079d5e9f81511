/*
 * Creates and drives the location button of the prompt button panel: it shows the selected
 * location's title and subtitle, a geo-location arrow and, when the app role is 1, a search icon.
 * Touch motion on the button becomes a pressed state and a tap, which dispatches onTap. Location
 * manager changes trigger a refresh posted to the view's thread, and UI manager invalidation
 * recolours the icons. enterInitialSearch highlights the button until the next tap ends it, and
 * dispose removes the three listeners.
 */
package yo.app.alarm;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.display.DisplayObject2;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.HighlightButton;
import rs.lib.ui.button.UiManager;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.CoreUtil;

import yo.app.App;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.build.settings.Options;
import yo.lib.YoSession;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LocationButtonController {
	private LocationButton button;
	private PromptButtonPanel view;
	private EventListener motionListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			TouchInputEvent event = (TouchInputEvent)e;
			// Events are dropped while the button is not interactive, so its pressed state does
			// not change then.
			if (!button.isInteractive()) return;
			if (event.isDown()) {
				onPressStart(event);
				return;
			}
			if (event.isMove()) {
				onPressMove(event);
				return;
			}
			if (event.isUp()) {
				onPressEnd(event);
				return;
				}
			}
		
	};

	private EventListener skinListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updateColors();
		}
	};
	
	private EventListener locationListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			view.getThreadController().post(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
		
	}; 
	
	private DisplayObject2 arrowIcon;
	private DisplayObject2 searchIcon;
	public Signal onTap = new Signal();
	private App app;
	private boolean highlighted = false;

	
	public LocationButtonController(App app, PromptButtonPanel view) {
		UiManager uim = app.getView().getStage().getUiManager();
		float scale = uim.qualityScale; 
		this.app = app;
		this.view = view;
		TextureAtlas ta = YoSession.getCurrent().uiAtlas;
		button = new LocationButton(view);
		button.name = "location-button";
		button.setInteractive(true);
		button.supportsRtl = true;
		
		// Left padding is 52 scaled units on tablets and 36 otherwise, e.g. 72 on a phone at scale
		// 2.
		button.paddingLeft = ScreenInfo.isTablet ? (int)(52 * scale) : (int)(36 * scale);
		
		arrowIcon = new DisplayObject2(ta.createTextureRegion("geo-location-arrow"));
		button.addChild(button.geoLocationIcon = arrowIcon);
		// A placeholder message is set before the first refresh replaces it.
		button.setMessage("?");

		if (app.getRole() == 1) {
			searchIcon = new DisplayObject2(ta.createTextureRegion("search"));
			button.addChild(searchIcon);
			button.searchIcon = searchIcon;
		}
		
		// Refresh runs once here and then after each location manager change, via a post to the
		// view's thread.
		Host.getInstance().getModel().getLocationManager().onChange.addListener(locationListener);
		refresh();
		button.onMotion.addListener(motionListener);
		uim.onInvalidated.addListener(skinListener);
	}
	
	public void dispose() {
		Host.getInstance().getModel().getLocationManager().onChange.removeListener(locationListener);
		button.onMotion.removeListener(motionListener);
		app.getView().getStage().getUiManager().onInvalidated.removeListener(skinListener);
	}
	
	private void onPressStart(TouchInputEvent e) {
		button.setPressed(true);
	}
	
	private void onPressMove(TouchInputEvent e) {
		// While moving, the pressed look follows whether the pointer is still over the button.
		button.setPressed(button.isHit());		
	}

	private void onPressEnd(TouchInputEvent e) {
		button.setPressed(false);
		// Releasing outside the button clears the press without a tap.
		if (!button.isHit()) return;
		
		finishTap();
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void refresh() {
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		String selectedId = lm.getSelectedId();
		String id = lm.resolveId(selectedId);
		LocationInfo info = LocationInfoCollection.geti().get(id); 
		if (info == null) {
			throw new RuntimeException("info missing for locationId=" + id + ", options...\n" + Options.getLoaded().toString());
		}
		
		boolean isPermissionGranted = true;
		// Runtime permissions start at API 23, so on older versions permission counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isPermissionGranted = app.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED; 
		}
		
		boolean isGeoLocation = Location.ID_HOME.equals(selectedId);
		// The arrow shows only for the home id with geo location enabled in both the app and
		// Android and fine location permission granted.
		arrowIcon.setVisible(isGeoLocation && lm.isGeoLocationEnabled() && lm.isAndroidGeoLocationEnabled() && isPermissionGranted);
		
		String title, subtitle;
		// Without a fixed home id the button shows a search prompt in place of title and subtitle.
		if (lm.getFixedHomeId() == null) {
			title = RsLocale.localize("Tap to search for a location");
			button.setMessage(title);
		}
		else {
			title = info.formatTitle();
			subtitle = info.formatSubtitle();
			RemoteConfigController remoteConfig = Host.getInstance().getSettings();
			boolean isDetectGeoLocation = isGeoLocation && lm.isGeoLocationEnabled();
			// For a detected geo location the subtitle is hidden unless the remote flag
			// show_region_in_header is on, and always for district results with a special feature
			// code.
			boolean hideSubtitle = isDetectGeoLocation && !remoteConfig.getRemoteBoolean("show_region_in_header");
			if (isDetectGeoLocation && info.getServerInfo().isDistrict() && isSpecialLocation(info)) {
				hideSubtitle = true;
			}
			if (hideSubtitle) subtitle = null;
			
			// A null title becomes an empty string and is reported to analytics instead of
			// failing.
			if (title == null) {
				title = "";
				Logger.analyticsAssertLabeled("LocationButton, title is null", "id=" + info.getId() + ", name=" + info.getName());
			}
		
			button.setTitle(title);
			button.setSubtitle(subtitle);
		}
		
		updateColors();
		button.invalidate();
		view.invalidate();
	}

	private void updateColors() {
		// Colours come from the stage's UI manager, so nothing is applied until the button is on a
		// stage.
		if (button.stage == null) return;
		button.applyColors();
		UiManager uim = button.stage.getUiManager();
		int color = uim.getInt("color");
		float alpha = uim.getFloat("alpha");
		arrowIcon.setColor(color);
		// The arrow uses 70% of the skin alpha, e.g. 0.7 for alpha 1, while the search icon uses
		// it unchanged.
		arrowIcon.setAlpha(alpha * 0.7f);
		
		if (searchIcon != null) {
			searchIcon.setColor(color);
			searchIcon.setAlpha(alpha);
		}
	}
	
	public void enterInitialSearch() {
		Bundle params = new Bundle();
		Host.getInstance().analytics.logEvent("enter_initial_search", params);		
		highlighted = true;
		((HighlightButton)button.getDefaultSkin()).startHighlight();
		refresh();
	}

	private void exitInitialSearch() {
		Bundle params = new Bundle();
		Host.getInstance().analytics.logEvent("exit_initial_search", params);
		// An exit without a prior enter logs a severe message and changes nothing, though the exit
		// event has already been logged.
		if (!highlighted) {
			Logger.logSevere("Not in highlight state");
			return;
		}
		highlighted = false;
		((HighlightButton)button.getDefaultSkin()).stopHighlight();
		refresh();
	}
	
	private void finishTap() {
		// A tap during initial search ends the highlight before onTap listeners run.
		if (highlighted) exitInitialSearch();
		onTap.dispatch(null);	
	}
	
	public LocationButton getButton() {
		return button;
	}
	
	private boolean isSpecialLocation(LocationInfo info) {
		String featureCode = info.getServerInfo().getFeatureCode();
		if (featureCode == null) return false;
		// A location is special when its feature code is exactly PPLX or starts with ADM, e.g.
		// ADM1.
		return CoreUtil.equalsNullSafe(featureCode, "PPLX") || (featureCode.indexOf("ADM") == 0);
	}
}
