package net.teldevio.documentsmanager.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.billing.util.IabHelper;
import net.teldevio.documentsmanager.billing.util.Purchase;
import net.teldevio.documentsmanager.download.DownloadService;
import net.teldevio.documentsmanager.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
	}

	/** Home as the launcher starts it, with the download service its pages bind to */
	static ActivityController<Home> buildHome(Intent intent) {
		Host.bind(DownloadService.class);
		return Robolectric.buildActivity(Home.class,
				intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static Home startHome(Intent intent) {
		Home home = buildHome(intent).setup().get();
		idle();
		return home;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The files page's footer holds the settings and quick tour links */
	static View filesFooter(Home home) {
		ListView list = (ListView) home.getFragFiles().getView().findViewById(R.id.list_folders);
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** A finger dragged across the pager */
	static void swipe(View pager, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Before
	public void setUp() {
		prefs().edit().putBoolean("show_overlay", false).commit();
		DMApplication.timeBuyPremiumDialog = 0;
	}

	@After
	public void tearDown() {
		IabHelper.clearPurchases();
	}

	@Test
	public void startsOnTheBrowserAndMovesBetweenTheThreePages() {
		Home home = startHome(null);
		CustomViewPager pager = home.getViewPager();
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(Home.WEB_BROWSER, pager.getCurrentItem());

		View browser = home.getFragBrowser().getView();
		browser.findViewById(R.id.showMenu).performClick();
		assertEquals(Home.FILE_MANAGER, pager.getCurrentItem());
		home.getFragFiles().getView().findViewById(R.id.goback_to_browser).performClick();
		assertEquals(Home.WEB_BROWSER, pager.getCurrentItem());
		browser.findViewById(R.id.showDownloads).performClick();
		assertEquals(Home.DOWNLOAD_MANAGER, pager.getCurrentItem());
		home.getFragDownloads().getView().findViewById(R.id.goback_to_browser).performClick();
		assertEquals(Home.WEB_BROWSER, pager.getCurrentItem());
		swipe(pager, 40, 300);
		assertEquals(Home.FILE_MANAGER, pager.getCurrentItem());
		swipe(pager, 300, 40);
		assertEquals(Home.WEB_BROWSER, pager.getCurrentItem());
	}

	@Test
	public void viewIntentOpensItsUrlAndShowDownloadsOpensTheDownloads() {
		// the saved last domain (none yet) replaces the start page, so only the intent's URL loads
		prefs().edit().putBoolean("saveLastVisitedDomaines", true).commit();
		Home home = startHome(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/page.html")));
		assertEquals(Home.WEB_BROWSER, home.getViewPager().getCurrentItem());
		assertEquals("http://127.0.0.1:9/page.html", shadowOf(home.getFragBrowser().getWebView()).getLastLoadedUrl());

		Intent downloads = new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("show_downloads", true);
		assertEquals(Home.DOWNLOAD_MANAGER, startHome(downloads).getViewPager().getCurrentItem());
	}

	@Test
	public void buyAndSubscribeFromHomeRunTheBillingFlowAndStayFree() {
		Home home = startHome(null);
		View files = home.getFragFiles().getView();
		files.findViewById(R.id.buy_button).performClick();
		idle();
		assertEquals(home.getString(R.string.error_purchasing), latestDialogMessage());
		ShadowAlertDialog.reset();
		files.findViewById(R.id.subs_button).performClick();
		idle();
		assertEquals(home.getString(R.string.error_purchasing), latestDialogMessage());
		assertFalse(DMApplication.isPremium());
		assertEquals(View.VISIBLE, home.findViewById(R.id.bannerView).getVisibility());
	}

	@Test
	public void recordedPurchaseMakesHomeRestartPremium() {
		IabHelper.recordPurchase(new Purchase(IabHelper.ITEM_TYPE_INAPP, "net.teldevio.documentsmanager.gopremium"));
		Home home = startHome(null);
		assertTrue(DMApplication.isPremium());
		assertTrue(home.isFinishing());
		Intent restart = shadowOf(home).getNextStartedActivity();
		assertEquals(Home.class.getName(), restart.getComponent().getClassName());
		Home premium = startHome(restart);
		assertEquals(View.GONE, premium.findViewById(R.id.bannerView).getVisibility());
	}

	@Test
	public void premiumFlagWithoutPurchaseIsWithdrawn() {
		DMApplication.setPremium(true);
		Home home = startHome(null);
		assertFalse(DMApplication.isPremium());
		assertTrue(home.isFinishing());
		assertEquals(Home.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void quitAsksAndCloses() {
		Home home = startHome(null);
		home.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.quit_app_desc), shadowOf(quit).getMessage().toString());
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(home.isFinishing());
		home.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void quickTourStepsThroughItsFourScreens() {
		prefs().edit().putBoolean("show_overlay", true).commit();
		Home home = startHome(null);
		TutorialView tour = (TutorialView) home.findViewById(R.id.tutorialView);
		assertNull(tour.findViewById(R.id.bubleContainer));
		Set<String> bubbles = new HashSet<String>();
		for (int step = 0; step < 3; step++) {
			tour.findViewById(R.id.button1).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			bubbles.add(((TextView) tour.findViewById(R.id.bubleContainer)).getText().toString());
		}
		assertEquals(3, bubbles.size());
		tour.findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(prefs().getBoolean("show_overlay", true));
		assertNull(home.findViewById(R.id.tutorialView));
	}

	@Test
	public void upgradeDialogOffersUpgradeSubscriptionOrBothInTurn() {
		prefs().edit().putLong("show_sliding_banner", System.currentTimeMillis() - 60000)
				.putInt("upgrade_choices_mode", BillingModes.UPGRADE).commit();
		ActivityController<Home> controller = buildHome(null).setup();
		idle();
		Home home = controller.get();
		assertEquals(offer(home, R.string.product_type_upgrade), dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		prefs().edit().putInt("upgrade_choices_mode", BillingModes.SUBSCRIBE).commit();
		controller.pause().resume();
		idle();
		assertEquals(offer(home, R.string.product_type_subscribe), dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(home.getString(R.string.error_purchasing), latestDialogMessage());

		// once taken, the offer is not made again to this Home
		prefs().edit().putInt("upgrade_choices_mode", BillingModes.BOTH).commit();
		controller = buildHome(null).setup();
		home = controller.get();
		idle();
		assertEquals(offer(home, R.string.product_type_subscribe), dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		controller.pause().resume();
		idle();
		assertEquals(offer(home, R.string.product_type_upgrade), dialogTitle());
		assertEquals(800, prefs().getInt("last_upgrade_choices_mode", 0));
	}

	private static String offer(Home home, int type) {
		return home.getString(type) + home.getString(R.string.home_today);
	}

	private static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private interface BillingModes {
		int UPGRADE = 800, SUBSCRIBE = 801, BOTH = 802;
	}

	@Test
	public void portraitLockKeepsTheBrowserOutOfFullScreen() {
		ActivityController<Home> controller = buildHome(null);
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		shadowSensors.addSensor(accelerometer);
		Home home = controller.setup().get();
		idle();

		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0, 0 }).build());
		assertTrue(home.getFragBrowser().isFullScreen());
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.8f, 0 }).build());
		assertFalse(home.getFragBrowser().isFullScreen());

		prefs().edit().putBoolean("portrait_lock", true).commit();
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0, 0 }).build());
		assertFalse(home.getFragBrowser().isFullScreen());
	}

	@Test
	public void premiumScreensAnswerTheirDpbLinks() {
		Context app = RuntimeEnvironment.getApplication();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dpb://premium"));
		Set<String> screens = new HashSet<String>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(link, 0)) {
			screens.add(info.activityInfo.name);
		}
		assertEquals(new HashSet<String>(Arrays.asList(BuyPremiumActivity.class.getName(),
				SubPremiumActivity.class.getName())), screens);
		for (Class<? extends Activity> type : Arrays.asList(BuyPremiumActivity.class, SubPremiumActivity.class)) {
			Activity screen = Robolectric.buildActivity(type, new Intent(link).setClass(app, type)).setup().get();
			assertTrue(screen.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		}
	}
}
