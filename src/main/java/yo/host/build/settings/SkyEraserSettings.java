/*
 * Keeps enabled sky eraser ids as boolean keys in the skyEraser object of the options JSON and
 * moves them to and from an Android Bundle. Unlike the other settings classes here, its public
 * methods are instance methods.
 */
package yo.host.build.settings;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class SkyEraserSettings {
	private static JSONObject getSkyEraserJson(boolean create) {
		JSONObject json = JsonUtil.getJSONObject(Options.getInstance(create).getJson(), "skyEraser", create);
		if (create) Options.getOnMainThread().invalidate();
		return json;
	}

	public void enableSkyEraser(String skyEraserId) {
		JsonUtil.putBoolean(getSkyEraserJson(true), skyEraserId, true);
		Options.getOnMainThread().invalidate();
	}

	public List<String> getEnabledSkyErasers() {
		// Passes create=true even for a read, so listing erasers also calls invalidate through
		// getSkyEraserJson. Keys stored as false are skipped, and the list order follows
		// JSONObject.keys().
		JSONObject json = getSkyEraserJson(true);
		List<String> list = new ArrayList<String>();
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String id = it.next();
			boolean enabled = JsonUtil.getBoolean(json, id, false);
			if (enabled) {
				list.add(id);
			}
		}
		return list;
	}

	public Bundle toBundle() {
		List<String> enabledErasers = getEnabledSkyErasers();
		Bundle b = new Bundle();
		for (String id: enabledErasers) {
			b.putBoolean(id, true);
		}
		return b;
	}

	/**
	 * Only true entries enable an eraser and false entries are ignored, so a bundle never disables
	 * an eraser that is already enabled.
	 */
	public void enableFromBundle(Bundle b) {
		for(String id: b.keySet()) {
			boolean value = b.getBoolean(id, false);
			if (value) {
				enableSkyEraser(id);
			}
		}
	}

}
