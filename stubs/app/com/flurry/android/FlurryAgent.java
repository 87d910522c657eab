/*
 * Stand-in for the Flurry analytics service: it only logs the calls.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Each method only logs, unlike Flurry, which records and sends sessions and events.
 */
public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void setReportLocation(boolean reportLocation) {
		Log.d(TAG, "setReportLocation " + reportLocation);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession " + context);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession " + context);
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "logEvent " + eventId);
	}

	public static void logEvent(String eventId, boolean timed) {
		Log.d(TAG, "logEvent " + eventId + " timed " + timed);
	}

	public static void endTimedEvent(String eventId) {
		Log.d(TAG, "endTimedEvent " + eventId);
	}
}
