package com.syromex.advertising.sdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.syromex.advertising.sdk.android.api.IMotilityAdvertisementListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared by the ad tests: the publisher key, served ads, and waiting for the background tasks. */
public class AdTestSupport implements IMotilityAdvertisementListener {
	/**
	 * Incremented by the listener callbacks; tests wait on these counts.
	 */
	public int loaded, failed;

	static {
		// as on Android, URL.getContent() of an image is its stream (the JVM's java.desktop would decode it to an AWT source)
		try {
			// The factory can be set only once per JVM, and a second call throws an Error. That
			// Error is swallowed so a later load of this class does not fail.
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySetInThisJvm) {
		}
	}

	public void onAdLoaded() { loaded++; }

	public void onAdFailed() { failed++; }

	/** The publisher key a host app puts in its manifest. */
	public static void setApiKey(String key) {
		Context app = RuntimeEnvironment.getApplication();
		// The key goes into the application's meta-data, where a host app's manifest would put it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("syromex_api_key", key);
	}

	/** An ad as the Motility server answers it. */
	public static String ad(String type, String clickUrl, String image, String... beacons) throws Exception {
		// Field names as the requester reads them. The text and label are derived from the type,
		// so tests can look for "Text " + type.
		return new JSONObject().put("id", "ad-" + type).put("type", type).put("clickUrl", clickUrl).put("image", image)
				.put("iconLabel", "Label " + type).put("adText", "Text " + type).put("adUserId", "user-7")
				.put("beacons", new JSONArray(java.util.Arrays.asList(beacons))).toString();
	}

	public static byte[] png(int color) {
		// A tiny 4 × 2 image in one colour. PNG is lossless, so the quality of 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Unlike the other helpers, this one throws after about 10 s (500 × 20 ms) if the
		// condition never holds.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.call()) {
			throw new AssertionError("timed out");
		}
	}
}
