package com.syromex.advertising.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.syromex.advertising.sdk.android.service.AdvertisementService;
import com.syromex.advertising.server.AdServer;

import java.util.List;

import net.teldevio.documentsmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The service asks the fixed ad host, so these tests cannot use a custom endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class MotilityServiceRequesterTest {

	@Test
	public void scheduledServiceFetchesAndPostsANotificationAd() throws Exception {
		AdTestSupport.setApiKey("pub-1");
		// the service asks the Motility ad server itself (d.adserver.example, mapped to 127.0.0.1 for the tests)
		AdServer server = AdServer.start(80);
		try {
			server.serve("/banner.png", "image/png", AdTestSupport.png(Color.RED));
			server.serve("/ad/get", "application/json", AdTestSupport.ad("bannerNotification", "http://d.adserver.example/click", "http://d.adserver.example/banner.png"));
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

			new MotilityServiceRequester(activity).initializeService(2, null, "home");
			AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
			// An argument of 2 gives 2 × 7 × 86,400,000 ms = 1,209,600,000 ms, two weeks.
			assertEquals(1209600000L, alarm.getIntervalMs());
			// The alarm's PendingIntent holds the intent that starts AdvertisementService. The
			// test reuses it to start the service by hand.
			Intent serviceIntent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(AdvertisementService.class.getName(), serviceIntent.getComponent().getClassName());

			// Robolectric does not fire the alarm, so the service is driven through create and
			// startCommand.
			Robolectric.buildService(AdvertisementService.class, serviceIntent).create().startCommand(0, 1);
			NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			AdTestSupport.await(() -> shadowOf(manager).size() == 1);
			List<Notification> posted = shadowOf(manager).getAllNotifications();
			assertEquals(R.layout.motility_banner_notification, posted.get(0).contentView.getLayoutId());
			// Both notification types go in one request, with the comma encoded as %2C.
			assertEquals(true, server.requests().get(0).matches("POST /ad/get .*publisherId=pub-1&adTypes=bannerNotification%2Cnotification.*"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void serviceIsAlsoScheduledFromTheApplicationContext() {
		AdTestSupport.setApiKey("pub-1");
		Context app = RuntimeEnvironment.getApplication();
		// An application context, not only an Activity, must be accepted.
		new MotilityServiceRequester(app).initializeService(4, null, "home");
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
	}
}
