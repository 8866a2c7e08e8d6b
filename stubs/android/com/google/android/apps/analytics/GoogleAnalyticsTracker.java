/*
 * Stand-in for the Google Analytics tracker library, which no package registry serves. It has only
 * the members that EditMode calls: it keeps the events that trackEvent records and, on dispatch,
 * writes them to the log instead of sending them to the analytics service.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> mEvents = new ArrayList<String>();
	private String mAccountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		mAccountId = accountId;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		mEvents.add(category + " / " + action + " / " + label + " / " + value);
	}

	public synchronized void dispatch() {
		for (String event : mEvents) {
			Log.i(TAG, "Event for " + mAccountId + ": " + event);
		}
		mEvents.clear();
	}

	public void stop() {
		mAccountId = null;
	}
}
