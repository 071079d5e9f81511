// Stand-in for Firebase Analytics (com.google.firebase.analytics, not served): analytics is a service;
// events are dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {
	private static FirebaseAnalytics ourInstance;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (ourInstance == null) ourInstance = new FirebaseAnalytics();
		return ourInstance;
	}

	public void logEvent(String name, Bundle params) {
	}

	/**
	 * User properties are dropped too; the real call records them with later events.
	 */
	public void setUserProperty(String name, String value) {
	}
}
