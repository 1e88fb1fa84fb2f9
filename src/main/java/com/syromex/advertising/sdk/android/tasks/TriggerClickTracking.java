package com.syromex.advertising.sdk.android.tasks;

import android.os.AsyncTask;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.utils.AdvertisementManager;

/**
 * this asynchron class TriggerClickTracking which tries to fire a notification beacon.
 *
 */
public class TriggerClickTracking extends AsyncTask<String, Void, String> {

	/** this TAG scope will be used for logging in this class.*/
	private static final String TAG = TriggerClickTracking.class.getSimpleName();

	/**
	 * the url which will be fetched.
	 */
	private String redirectUrl;

	/**
	 * the getter to retrieve the real redirect url.
	 * @return
	 * 		returns the real redirect url or null, if we are not able to retrieve it.
	 */
	public String getRedirectUrl() {
		return redirectUrl;
	}

	/**
	 * the setter to store the redirect url if we got it.
	 * @param redirectUrl
	 * 		the real url we wanted to open
	 */
	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	@Override
	protected String doInBackground(String... params) {
		// With no URL given, the stored redirect URL becomes the empty string, not null.
		String redirectRes = "";

		if (params != null && params.length > 0) {
			// Only the first parameter is traced. Any further ones are ignored.
			redirectRes = AdvertisementManager.traceRedirects(params[0], 0);
			Logger.i(TAG, "Motility - tracing clickUrl returns targetUrl:" + redirectRes);
		}
		// The result is stored as well as returned, so getRedirectUrl can be read after the task
		// finishes.
		this.redirectUrl = redirectRes;
		return redirectRes.toString();
	}
}
