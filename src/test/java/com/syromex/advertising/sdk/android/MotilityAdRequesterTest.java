package com.syromex.advertising.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syromex.advertising.sdk.android.utils.RedirectWVC;
import com.syromex.advertising.server.AdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.teldevio.documentsmanager.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MotilityAdRequesterTest {
	private AdServer server;
	private Activity activity;
	private MotilityAdRequester requester;
	private final AdTestSupport listener = new AdTestSupport();

	@Before
	public void setUp() throws Exception {
		AdTestSupport.setApiKey("pub-1");
		server = AdServer.start(0);
		server.serve("/img.png", "image/png", AdTestSupport.png(Color.RED));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		requester = new MotilityAdRequester(activity);
		requester.initialize(listener);
		// The mot_endpoint_url custom field sends the ad requests to the local server instead of
		// the default endpoint.
		requester.setCustomFields(Collections.<NameValuePair>singletonList(new BasicNameValuePair("mot_endpoint_url", server.url("/ad"))));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void serve(String type) throws Exception {
		// The click and image URLs point back to the same local server, so the image fetch and the
		// click can be checked there.
		server.serve("/ad", "application/json", AdTestSupport.ad(type, server.url("/click"), server.url("/img.png")));
	}

	private Intent nextStarted() throws Exception {
		// The ad activity is started from the application context, so it is read from the
		// application's shadow, not the activity's.
		AdTestSupport.await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	/**
	 * Depth-first search that includes the root view itself.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	@Test
	public void fullsizeBannerAndInterstitialStartAdvertisementActivityWithTheAd() throws Exception {
		serve("fullsizeBanner");
		requester.requestFullsizeBanner(null, "home");
		Intent intent = nextStarted();
		assertEquals(AdvertisementActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(server.url("/img.png"), intent.getStringExtra("motilityNetworkAdImgPath"));
		Activity shown = Robolectric.buildActivity(AdvertisementActivity.class, intent).setup().get();
		View content = shown.findViewById(android.R.id.content);
		// The ad image has been fetched from /img.png and set on the first ImageView.
		assertTrue(find(content, ImageView.class, new ArrayList<ImageView>()).get(0).getDrawable() != null);
		assertEquals(1, listener.loaded);

		serve("richMedia");
		requester.requestInterstitial(null, "home");
		intent = nextStarted();
		assertEquals("richMedia", intent.getStringExtra("motilityNetworkAdType"));
		shown = Robolectric.buildActivity(AdvertisementActivity.class, intent).setup().get();
		WebView web = find(shown.findViewById(android.R.id.content), WebView.class, new ArrayList<WebView>()).get(0);
		assertEquals(server.url("/click"), shadowOf(web).getLastLoadedUrl());
		// the second request names the interstitial types and sends back the ad user id of the first answer
		assertTrue(server.requests().get(2).matches("POST /ad .*adTypes=appwall%2CfullsizeBanner%2CrichMedia%2Cvideo.*adUserId=user-7.*"));
	}

	@Test
	public void dialogAdShowsTheDialog() throws Exception {
		serve("dialogAd");
		requester.requestDialog(null, "home");
		AdTestSupport.await(() -> listener.loaded == 1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<TextView> texts = find(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>());
		boolean hasText = false;
		for (TextView text : texts) {
			hasText |= "Text dialogAd".equals(text.getText().toString());
		}
		assertTrue(hasText);
	}

	@Test
	public void notificationIsPostedFromTheNotificationLayout() throws Exception {
		serve("notification");
		requester.requestNotification(Collections.singletonList("tnfc-inapp-usage"), null, "home");
		AdTestSupport.await(() -> listener.loaded == 1);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		// The notification is expected to use the text layout, with the ad text as its text.
		assertEquals(R.layout.motility_text_notification, posted.get(0).contentView.getLayoutId());
		assertEquals("Text notification", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void listenerHearsFailureWhenServerHasNoAdOrIsUnreachable() throws Exception {
		// No /ad answer is served here, which counts as a failure. Stopping the server then makes
		// the endpoint unreachable, which must also fail.
		requester.requestDialog(null, "home");
		AdTestSupport.await(() -> listener.failed == 1);
		server.stop();
		requester.requestDialog(null, "home");
		AdTestSupport.await(() -> listener.failed == 2);
		assertEquals(0, listener.loaded);
	}

	@Test
	public void clickRedirectFallsBackToTheBrowserOnceWhenThePageFails() throws Exception {
		// The one-second idle below has to exceed the 500 given here for the posted check to run.
		RedirectWVC client = new RedirectWVC(500, activity);
		client.prepareToLoadUrl();
		client.onPageStarted(null, server.url("/click"), null);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the page finishing after the error must not
		// cancel the fallback.
		client.onReceivedError(null, -2, "failed", server.url("/click"));
		client.onPageFinished(null, server.url("/click"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the posted timeout check

		assertEquals(server.url("/click"), shadowOf(activity).getNextStartedActivity().getDataString());
		// The browser fallback is started only once.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
