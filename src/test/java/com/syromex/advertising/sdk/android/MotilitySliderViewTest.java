package com.syromex.advertising.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.syromex.advertising.server.AdServer;

import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The slider shows web content, so its ad is a click URL rather than an image.
 */
@RunWith(RobolectricTestRunner.class)
public class MotilitySliderViewTest {

	@Test
	public void requestAdsLoadsTheClickUrlOfTheAd() throws Exception {
		AdTestSupport.setApiKey("pub-1");
		AdServer server = AdServer.start(0);
		try {
			// The image URL is empty: an appslider ad loads its click URL into the web view.
			server.serve("/ad", "application/json", AdTestSupport.ad("appslider", server.url("/slider.html"), ""));
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			MotilitySliderView slider = new MotilitySliderView(activity);
			// MATCH_PARENT gives the slider enough room. The second test shows a 10×10 view is
			// refused.
			activity.setContentView(slider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			AdTestSupport listener = new AdTestSupport();
			slider.initialize(listener);
			slider.setCustomFields(Collections.<NameValuePair>singletonList(new BasicNameValuePair("mot_endpoint_url", server.url("/ad"))));

			slider.requestAds(null, "home");
			AdTestSupport.await(() -> listener.loaded == 1);
			assertEquals(server.url("/slider.html"), shadowOf(slider).getLastLoadedUrl());
			assertEquals(View.VISIBLE, slider.getVisibility());
		} finally {
			server.stop();
		}
	}

	@Test
	public void requestAdsOnATooSmallViewTellsTheListenerItFailed() throws Exception {
		AdTestSupport.setApiKey("pub-1");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MotilitySliderView slider = new MotilitySliderView(activity);
		// At 10×10 pixels the request fails before any network call, which is why no server is
		// started.
		activity.setContentView(slider, new ViewGroup.LayoutParams(10, 10));
		AdTestSupport listener = new AdTestSupport();
		slider.initialize(listener);

		slider.requestAds(null, "home");
		// The failure is reported synchronously, so no await is needed.
		assertEquals(1, listener.failed);
	}
}
