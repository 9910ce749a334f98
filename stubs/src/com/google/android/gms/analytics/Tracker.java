/*
 * Stand-in for part of Google Analytics, which is not rebuilt here: hits are logged, never sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Lacks the library's set and setScreenName, so no fields carry over between hits.
 */
public class Tracker {
	static final String TAG = "GAv4";
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** Logs the hit's parameters under the tracking id. */
	public void send(Map<String, String> params) {
		Log.i(TAG, "hit " + trackingId + " " + params);
	}
}
