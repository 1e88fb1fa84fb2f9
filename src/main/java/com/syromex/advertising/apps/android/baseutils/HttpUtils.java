/*
 * Two blocking HTTP helpers built on the Apache client. One POSTs form parameters with a given
 * User-Agent and parses the whole response body as a JSON object. The other sends a GET to a URL
 * and only logs the status. Each call builds its own DefaultHttpClient, and neither helper throws
 * checked exceptions: errors are logged, and the JSON helper returns null on any failure.
 */
package com.syromex.advertising.apps.android.baseutils;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

	private static final String TAG = "JJ_HttpUtils";

	/**
	 * Sends a POST, not a GET. A null or empty params list sends a POST with no body. Returns null
	 * on a protocol, network or JSON parse error.
	 */
	public static JSONObject getAsJson(String remoteUrl,
			List<NameValuePair> params, String userAgent) {
		Logger.d(TAG, "enter getAsJson for url " + remoteUrl);
		final HttpClient httpclient = new DefaultHttpClient();
		final HttpPost httpPost = new HttpPost(remoteUrl);
		httpPost.setHeader("User-Agent", userAgent);
		try {
			if (params != null && !params.isEmpty()) {
				Logger.d(TAG, "Add params to request: " + params.toString());
				// Parameters are URL-encoded as a form body, so [a=1, b=x y] becomes a=1&b=x+y.
				httpPost.setEntity(new UrlEncodedFormEntity(params));
			}
			Logger.d(TAG, "Execute HTTP Post Request");
			final HttpResponse response = httpclient.execute(httpPost);

			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(),
							"UTF-8"));
			final StringBuilder builder = new StringBuilder();
			// Lines are re-joined with "\n", so "\r\n" endings become "\n". The trailing newline
			// does not upset the JSON parser.
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			reader.close();
			Logger.d(TAG, "convert response to json:  \n" + builder.toString());
			// The body must be a JSON object. A top-level array raises JSONException, which leads
			// to the null return.
			return new JSONObject(builder.toString());
		} catch (ClientProtocolException e) {
			Logger.e(TAG, "Error on request data from " + remoteUrl, e);
		} catch (IOException e) {
			Logger.e(TAG, "Error on request data from " + remoteUrl, e);
		} catch (JSONException e) {
			Logger.e(TAG, "Error on parsing JSON ", e);
		}

		Logger.d(TAG, "leave postData");

		return null;
	}

	/**
	 * A GET whose response body is ignored. A status of 400 or above is only logged as a warning,
	 * and the caller gets no result either way.
	 */
	public static void performCallback(URL url) {
		Logger.d(TAG, "Starting to call URL " + url);
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet call;
		try {
			call = new HttpGet(url.toString());
			HttpResponse resp = httpclient.execute(call);
			final int respCode = resp.getStatusLine().getStatusCode();
			if (respCode >= 400) {
				Logger.w(TAG,
						"Error when calling back. Responce code was "
								+ respCode);
			}
		} catch (ClientProtocolException e) {
			Logger.w(TAG, "A client protocol error occurred!", e);
		} catch (IOException e) {
			Logger.w(TAG, "An IO error occurred!", e);
		}
		Logger.d(TAG, "Done calling.");
	}
}
