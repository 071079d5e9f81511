/*
 * Holds the app and a looping list of debug scripts, starts them one at a time, and supplies
 * weather JSON read from assets. The constructor builds the list with one weather script, applies
 * an English metric locale preset, then invalidates and applies the host's location manager.
 */
package yo.app.debug;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.json.JsonUtil;
import rs.lib.script.Script;
import rs.lib.util.CoreUtil;

import yo.app.App;
import yo.app.LocationPresets;
import yo.host.Host;
import yo.lib.model.location.LocationManager;

public class WeatherDebugContext {
	public LocationPresets.LocationPreset settings;
	private App app;
	private Script[] scripts;
	private int scriptIndex;
	private Script currentScript;

	public WeatherDebugContext(App app) {
		this.app = app;
		float minScale = Logger.minScale;
		DebugScript script = new DebugWeatherScript(this);
		this.scripts = new Script[]{script};
		this.scriptIndex = 0;
		String locationId = this.app.getModel().getLocation().getResolvedId();

		if (CoreUtil.equalsNullSafe(locationId, "2640729")) {
		}

		LocationPresets.LocationPreset preset = new LocationPresets.LocationPreset();
		preset.locale = "en_uk";
		preset.language = "en";
		preset.units = "metric";
		this.settings = preset;
		LocationPresets.applyPresetLocale(this.settings);
		Host host = Host.getInstance();
		LocationManager lm = host.getModel().getLocationManager();
		lm.invalidate();
		lm.apply();
	}

	/**
	 * Cancels the running script first; the index wraps to 0 after the last script, so with one
	 * script every call restarts it.
	 */
	public void nextScript() {
		if (this.currentScript != null) {
			this.currentScript.cancel();
		}

		if (this.scriptIndex == this.scripts.length) {
			this.scriptIndex = 0;
		}

		this.currentScript = this.scripts[this.scriptIndex];
		this.currentScript.start();
		++this.scriptIndex;
	}

	public void restart() {
		this.nextScript();
	}

	public JSONObject loadWeatherJson(String id) {
		String path = "weather/" + id + ".js";
		JSONObject result = null;

		// Read and parse failures are printed and leave result null, so both end in the
		// RuntimeException below.
		try {
			result = JsonUtil.readAsset(path);
		} catch (IOException exception) {
			exception.printStackTrace();
		} catch (JSONException exception) {
			exception.printStackTrace();
		}

		if (result == null) {
			throw new RuntimeException("json load error, path: " + path);
		}

		return result;
	}

	public App getApp() {
		return this.app;
	}
}
