package com.syromex.advertising.sdk.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.AdvertisementActivity;
import com.syromex.advertising.sdk.android.data.AdvertisementType;
import com.syromex.advertising.sdk.android.data.IntentParameter;
import com.syromex.advertising.sdk.android.data.MotilityServiceAccessType;
import com.syromex.advertising.sdk.android.data.UserData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Helpers of the Motility requesters: request data, endpoint, redirect tracing, click intents and the creative caches.
 */
public final class AdvertisementManager {

	private static final String TAG = AdvertisementManager.class.getSimpleName();

	/** endpoint of the Motility ad server.*/
	private static final String DEFAULT_ENDPOINT = "http://d.adserver.example/ad/get";

	/** redirects followed before tracing gives up.*/
	private static final int MAX_REDIRECT_DEPTH = 10;

	/** fullsize banner and video preview images, by image url.*/
	private static final Map<String, Drawable> drawableCache = Collections.synchronizedMap(new HashMap<String, Drawable>());

	/** animated gif creatives, by image url.*/
	private static final Map<String, Movie> gifCache = Collections.synchronizedMap(new HashMap<String, Movie>());

	private AdvertisementManager() {
		// static helpers only
	}

	/**
	 * Builds the form parameters of an advertisement request, posted by {@link com.syromex.advertising.sdk.android.tasks.RetrieveAdTask}.
	 * The custom fields come last; a custom field <b>mot_endpoint_url</b> chooses the endpoint.
	 *
	 * @return
	 * 		the request parameters
	 */
	public static List<NameValuePair> createRequestData(List<String> keywords, List<MotilityServiceAccessType> types, String pageId,
			UserData userdata, boolean testmode, String publisherId, Context context, List<NameValuePair> customFields) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("publisherId", publisherId));
		// adTypes is left out when no types are given. Identifiers are joined with commas, so x
		// and y give "x,y".
		if (types != null && !types.isEmpty()) {
			final List<String> identifiers = new ArrayList<String>(types.size());
			for (MotilityServiceAccessType type : types) {
				identifiers.add(type.getIdentifier());
			}
			params.add(new BasicNameValuePair("adTypes", TextUtils.join(",", identifiers)));
		}
		if (keywords != null && !keywords.isEmpty()) {
			params.add(new BasicNameValuePair("keywords", TextUtils.join(",", keywords)));
		}
		if (!TextUtils.isEmpty(pageId)) {
			params.add(new BasicNameValuePair("pageId", pageId));
		}
		// Always sent, as "true" or "false".
		params.add(new BasicNameValuePair("testmode", String.valueOf(testmode)));
		params.add(new BasicNameValuePair("osVersion", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("deviceModel", Build.MODEL));
		if (userdata != null) {
			if (userdata.getYob() != null) {
				params.add(new BasicNameValuePair("yob", userdata.getYob().toString()));
			}
			try {
				params.add(new BasicNameValuePair("gender", userdata.getGender()));
			} catch (NullPointerException ex) {
				Logger.d(TAG, "Motility - no gender in user data");
			}
		}
		if (context != null) {
			params.add(new BasicNameValuePair("appId", context.getPackageName()));
			// ids stored by former responses and the background tasks
			final MotilityDBAdapter db = new MotilityDBAdapter(context);
			// The stored ids are read synchronously on the calling thread. Each one is sent only
			// when the database holds it.
			db.open();
			final String adUserId = db.readString("adUserId");
			final String idfa = db.readString("idfa");
			db.close();
			if (adUserId != null) {
				params.add(new BasicNameValuePair("adUserId", adUserId));
			}
			if (idfa != null) {
				params.add(new BasicNameValuePair("idfa", idfa));
			}
		}
		if (customFields != null) {
			// Custom fields are appended after the built ones, so a repeated name is sent twice
			// rather than replacing the earlier value.
			params.addAll(customFields);
		}
		return params;
	}

	/**
	 * Converts advertisement types and special keys (templates) to the types of the service.
	 *
	 * @return
	 * 		modifiable list of the known types
	 */
	public static List<MotilityServiceAccessType> convertToServiceType(List<AdvertisementType> types, List<String> specialkeys) {
		// Unknown identifiers and keys are dropped. The order is types first, then special keys.
		final List<MotilityServiceAccessType> returnValue = new ArrayList<MotilityServiceAccessType>();
		if (types != null) {
			for (AdvertisementType type : types) {
				final MotilityServiceAccessType serviceType = MotilityServiceAccessType.getAdType(type.getIdentifier());
				if (serviceType != null) {
					returnValue.add(serviceType);
				}
			}
		}
		if (specialkeys != null) {
			for (String specialkey : specialkeys) {
				final MotilityServiceAccessType serviceType = MotilityServiceAccessType.getSpecialType(specialkey);
				if (serviceType != null) {
					returnValue.add(serviceType);
				}
			}
		}
		return returnValue;
	}

	/**
	 * The endpoint named by a request's mot_endpoint_url value: an http(s) address; anything else means the Motility ad server.
	 *
	 * @return
	 * 		url of the endpoint
	 */
	public static URL getMotilityEndpointFromLevel(String level) {
		URL returnValue = null;
		if (!TextUtils.isEmpty(level)) {
			try {
				returnValue = new URL(level);
				if (!"http".equals(returnValue.getProtocol()) && !"https".equals(returnValue.getProtocol())) {
					returnValue = null;
				}
			} catch (MalformedURLException ex) {
				// A malformed value also falls back to DEFAULT_ENDPOINT.
				Logger.w(TAG, "Motility - no endpoint url: " + level);
			}
		}
		if (returnValue == null) {
			try {
				returnValue = new URL(DEFAULT_ENDPOINT);
			} catch (MalformedURLException ex) {
				// Reached only if DEFAULT_ENDPOINT itself cannot be parsed.
				throw new IllegalStateException(ex);
			}
		}
		return returnValue;
	}

	/**
	 * Follows the http redirects of an url to its end.
	 *
	 * @param url
	 * 		the url to trace
	 * @param depth
	 * 		redirects followed so far
	 * @return
	 * 		the final url (an url that can not be opened is its own end), or the url reached after too many redirects
	 */
	public static String traceRedirects(String url, int depth) {
		// Starting from depth 0, the call at depth 11 returns its url without opening it.
		if (url == null || depth > MAX_REDIRECT_DEPTH) {
			Logger.w(TAG, "Motility - stop tracing redirects at depth " + depth + ": " + url);
			return url;
		}
		String returnValue = url;
		HttpURLConnection connection = null;
		try {
			final URL toBeCalled = new URL(url);
			connection = (HttpURLConnection) toBeCalled.openConnection();
			// Redirects are followed by hand so that each hop is counted and a relative Location
			// can be resolved.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// getResponseCode sends the request; connect and read may each take up to 10 seconds.
			final int code = connection.getResponseCode();
			final String location = connection.getHeaderField("Location");
			if (code >= 300 && code < 400 && !TextUtils.isEmpty(location)) {
				returnValue = traceRedirects(new URL(toBeCalled, location).toString(), depth + 1);
			}
		} catch (MalformedURLException ex) {
			Logger.d(TAG, "Motility - no http url to trace: " + url);
		} catch (ClassCastException ex) {
			Logger.d(TAG, "Motility - no http url to trace: " + url);
		} catch (IOException ex) {
			// On an I/O failure, the url reached so far is returned.
			Logger.w(TAG, "Motility - could not trace url: " + url, ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return returnValue;
	}

	/**
	 * Opens the click target of an advertisement in the {@link AdvertisementActivity}.
	 */
	public static void triggerClickIntent(String url, Context context) {
		if (TextUtils.isEmpty(url) || context == null) {
			Logger.w(TAG, "Motility - no click target to open: " + url);
		} else {
			final Intent intent = new Intent(context, AdvertisementActivity.class);
			intent.putExtra(IntentParameter.AD_URL, url);
			// Required for starting an activity from a context that is not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Opens the click target in the system browser.
	 */
	public static void triggerFallbackClickIntent(String url, Activity activity) {
		if (TextUtils.isEmpty(url) || activity == null) {
			Logger.w(TAG, "Motility - no click target for the browser: " + url);
		} else {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}

	/**
	 * The same map is shared across the process. Iterating it requires synchronizing on the map.
	 */
	public static Map<String, Drawable> getDrawableCache() {
		return drawableCache;
	}

	public static Map<String, Movie> getGifCache() {
		return gifCache;
	}
}
