// Stand-in for the Google Analytics Tracker (not served): analytics is a service; hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	Tracker() {
	}

	public void send(Map<String, String> params) {
	}

	public void setScreenName(String screenName) {
	}
}
