// Stand-in for Google Analytics HitBuilders (not served): builds the parameter maps a Tracker sends.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * No hit type is set here; the library's builders add event or screenview.
 */
public class HitBuilders {
	public static class EventBuilder {
		private final Map<String, String> myMap = new HashMap<String, String>();

		public EventBuilder setCategory(String category) {
			myMap.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			myMap.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			myMap.put("&el", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(myMap);
		}
	}

	public static class AppViewBuilder {
		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}
}
