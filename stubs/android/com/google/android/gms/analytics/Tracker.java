// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics v4), which is not
// served here. Instead of sending hits to the analytics service it records them in the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends hits with the screen name set last. Each hit is written to the log under the tag
 * "Tracker", as the map of its parameters.
 */
public class Tracker {
	private final Map<String, String> mParams = new HashMap<String, String>();

	public Tracker() {
	}

	/** Goes with every later hit, as parameter "&cd". */
	public void setScreenName(String screenName) {
		mParams.put("&cd", screenName);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mParams);
		hit.putAll(params);
		Log.i("Tracker", hit.toString());
	}
}
