// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.EasyTracker):
// the tracker keeps the fields it is given, and its hits go nowhere.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

	private static final String TAG = "EasyTracker";

	private static EasyTracker instance;

	private final Map<String, String> fields = new HashMap<String, String>();

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void set(String key, String value) {
		if (value == null)
			fields.remove(key);
		else
			fields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		if (params != null)
			hit.putAll(params);
		Log.v(TAG, "hit not sent (no analytics service): " + hit);
	}

	public void activityStart(Activity activity) {
		Log.v(TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.v(TAG, "activityStop " + activity.getClass().getSimpleName());
	}
}
