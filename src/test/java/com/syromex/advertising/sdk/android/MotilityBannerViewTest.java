package com.syromex.advertising.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import com.syromex.advertising.server.AdServer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test serves its ad JSON and PNG from a local AdServer on a free port. The mot_endpoint_url
 * custom field points the view at that server.
 */
@RunWith(RobolectricTestRunner.class)
public class MotilityBannerViewTest {
	private AdServer server;
	private Activity activity;
	private MotilityBannerView view;
	private final AdTestSupport listener = new AdTestSupport();

	@Before
	public void setUp() throws Exception {
		AdTestSupport.setApiKey("pub-1");
		// Port 0 takes any free port, so server.url must be used to build every address.
		server = AdServer.start(0);
		server.serve("/banner.png", "image/png", AdTestSupport.png(Color.RED));
		server.serve("/ad", "application/json", AdTestSupport.ad("banner", server.url("/click"), server.url("/banner.png")));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new MotilityBannerView(activity);
		activity.setContentView(view);
		view.initialize(listener);
		// Without this field the request goes to d.adserver.example, as MotilityAdTest relies on.
		view.setCustomFields(Collections.<NameValuePair>singletonList(new BasicNameValuePair("mot_endpoint_url", server.url("/ad"))));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void singleBannerShowsServedImageAndClickOpensTrackedTarget() throws Exception {
		view.requestSingleBanner(Collections.singletonList("docs"), "home");
		AdTestSupport.await(() -> listener.loaded == 1);
		assertTrue(view.getDrawable() instanceof BitmapDrawable);
		assertTrue(server.requests().get(0), server.requests().get(0).matches("POST /ad .*publisherId=pub-1.*keywords=docs.*"));

		// The redirect is set only now. The click must follow /click to /target, and the intent
		// must carry the final URL, not the click URL.
		server.redirect("/click", server.url("/target"));
		view.performClick();
		AdTestSupport.await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(AdvertisementActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(server.url("/target"), opened.getStringExtra("motilityNetworkAdUrl"));
		// One hit shows the click URL is fetched exactly once.
		assertEquals(1, server.hits("/click"));
	}

	@Test
	public void rotatingBannersChangeTheAdOnTheTimer() throws Exception {
		view.requestRotatingBanners(null, "home");
		AdTestSupport.await(() -> listener.loaded == 1);
		Drawable first = view.getDrawable();
		assertNotNull(first);

		// Different bytes are served, so the next fetch must produce a new drawable.
		server.serve("/banner.png", "image/png", AdTestSupport.png(Color.BLUE));
		// Reflection reaches the private myTimerTask so rotation runs without waiting a real
		// period. Renaming that field breaks this test.
		Field task = MotilityBannerView.class.getDeclaredField("myTimerTask");
		task.setAccessible(true);
		((TimerTask) task.get(view)).run(); // what the timer does every period
		// Runs the work the task posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		AdTestSupport.await(() -> listener.loaded == 2);
		assertNotSame(first, view.getDrawable());
		assertEquals(2, server.hits("/ad"));
	}

	@Test
	public void rotatingBannersStartAgainWhenRequestedAfterTheViewWasDetached() throws Exception {
		view.requestRotatingBanners(null, "home");
		AdTestSupport.await(() -> listener.loaded == 1);
		activity.setContentView(new View(activity)); // the view is detached, its rotation stops
		activity.setContentView(view);

		view.requestRotatingBanners(null, "home");
		AdTestSupport.await(() -> listener.loaded == 2);
		// Requests 0 and 1 are the first ad and its image, so 2 is the ad asked for after
		// reattaching.
		assertTrue(server.requests().get(2), server.requests().get(2).matches("POST /ad .*adTypes=banner&.*"));
	}
}
