package net.teldevio.documentsmanager.ad;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.syromex.advertising.sdk.android.AdTestSupport;
import com.syromex.advertising.sdk.android.MotilityBannerView;
import com.syromex.advertising.server.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The custom event sets no endpoint, so the banner it creates asks the fixed ad host.
 */
@RunWith(RobolectricTestRunner.class)
public class MotilityAdTest {
	private View received;

	@Test
	public void customEventHandsTheHostABannerViewThatRequestsItsBanner() throws Exception {
		// the custom event sets no endpoint: the banner asks the Motility ad server (mapped to 127.0.0.1 for the tests)
		AdServer server = AdServer.start(80);
		try {
			server.serve("/banner.png", "image/png", AdTestSupport.png(Color.RED));
			server.serve("/ad/get", "application/json", AdTestSupport.ad("banner", "http://d.adserver.example/click", "http://d.adserver.example/banner.png"));
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

			// the mediation host's part
			new MotilityAd().requestBannerAd(new CustomEventBannerListener() {
				public void onReceivedAd(View view) {
					received = view;
				}
			}, activity, "Motility", null, null, null, null);

			// onReceivedAd runs before requestBannerAd returns, so received is set without
			// waiting.
			assertTrue(received instanceof MotilityBannerView);
			AdTestSupport.await(() -> ((MotilityBannerView) received).getDrawable() != null);
			// Here publisherId is the app's package name.
			assertTrue(server.requests().get(0).matches("POST /ad/get .*publisherId=net.teldevio.documentsmanager.*adTypes=banner.*"));
		} finally {
			server.stop();
		}
	}
}
