package net.teldevio.documentsmanager.views;

import static net.teldevio.documentsmanager.views.HomeTest.filesFooter;
import static net.teldevio.documentsmanager.views.HomeTest.idle;
import static net.teldevio.documentsmanager.views.HomeTest.latestDialogMessage;
import static net.teldevio.documentsmanager.views.HomeTest.prefs;
import static net.teldevio.documentsmanager.views.HomeTest.startHome;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elrilor.front.CheckPasscodeActivity;
import com.elrilor.front.PasscodeSetterActivity;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.filemanager.FileManagerTestSupport;
import net.teldevio.documentsmanager.browser.Browser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Before
	public void setUp() throws Exception {
		// The show_overlay and timeBuyPremiumDialog resets match HomeTest, so both classes start
		// Home the same way.
		FileManagerTestSupport.reset(); // the file manager's state is process-wide: none of an earlier test's app
		prefs().edit().putBoolean("show_overlay", false).commit();
		DMApplication.timeBuyPremiumDialog = 0;
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	private static SettingsActivity startSettings() {
		return start(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
	}

	/** Types the digits one by one into the focused passcode field, as the keyboard does */
	private static void type(Activity activity, String digits) {
		for (char c : digits.toCharArray()) {
			((EditText) activity.getWindow().getDecorView().findFocus()).setText(String.valueOf(c));
		}
	}

	/** The passcode was given just now: the session is open */
	private static void sessionOpenedAt(long time) {
		RuntimeEnvironment.getApplication().getSharedPreferences("session_preferences_name", Context.MODE_PRIVATE)
				.edit().putLong("time_name", time).commit();
	}

	@Test
	public void togglesSaveTheirPreferenceAndSaySo() {
		SettingsActivity settings = startSettings();
		// Each row holds the checkbox id, the preference key it writes, and the toast it shows.
		Object[][] toggles = {
				{ R.id.saveLastVisitedDomaines, "saveLastVisitedDomaines", R.string.save_last_visited_domains_successfully_updated },
				{ R.id.forceMobile, "request_desktop_site", R.string.request_desktop_site_successfully_updated },
				{ R.id.largeFilesOnWifi, "largeFilesOnWifi", R.string.large_files_on_wifi_only_successfully_updated },
				{ R.id.notifications, "notifications", R.string.notifications_successfully_updated },
				{ R.id.vibrate, "vibrate", R.string.vibrate_successfully_updated },
				{ R.id.portraitLock, "portrait_lock", R.string.portrait_lock_successfully_updated } };
		for (Object[] toggle : toggles) {
			CheckBox box = (CheckBox) settings.findViewById((Integer) toggle[0]);
			boolean before = box.isChecked();
			box.performClick();
			// The old value is used as the default, so a key that was never written fails the
			// check.
			assertEquals(toggle[1].toString(), !before, prefs().getBoolean(toggle[1].toString(), before));
			assertEquals(settings.getString((Integer) toggle[2]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void simultaneousDownloadsStorageAndClearingFromHomesSettings() {
		Home home = startHome(null);
		WebView web = home.getFragBrowser().getWebView();
		// the host has no web engine: its client calls for a visited page
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1:9/visited.html", null);
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Visited");
		// The history is filled in asynchronously, so the test polls up to 50 times before
		// asserting.
		for (int i = 0; i < 50 && Browser.getHistory().isEmpty(); i++) {
			idle();
			Thread.yield();
		}
		assertFalse(Browser.getHistory().isEmpty());
		filesFooter(home).findViewById(R.id.settings).performClick();
		SettingsActivity settings = start(SettingsActivity.class, shadowOf(home).getNextStartedActivity());

		Button downloads = (Button) settings.findViewById(R.id.simultaneousDownloads);
		downloads.performClick();
		// Item 3 stores 4, the item's position plus one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(4, prefs().getInt("simultaneousDownloads", 0));
		assertEquals("4", downloads.getText().toString());
		downloads.performClick();
		// Choosing 5 first asks for confirmation; the stored value stays 4 until the positive
		// button is pressed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.settings_for_optimal_performance), latestDialogMessage());
		assertEquals(4, prefs().getInt("simultaneousDownloads", 0));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(5, prefs().getInt("simultaneousDownloads", 0));

		TextView storage = (TextView) settings.findViewById(R.id.storageOption);
		storage.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The default of 1 makes a missing write fail.
		assertEquals(0, prefs().getInt("storage_option", 1));
		// The button shows the label of the chosen item.
		assertEquals(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString(),
				storage.getText().toString());

		settings.findViewById(R.id.clearCache).performClick();
		assertEquals(settings.getString(R.string.cache_successfully_cleared), ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.clearCookies).performClick();
		assertEquals(settings.getString(R.string.cookies_successfully_cleared), ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.clearBrowsingHistory).performClick();
		assertEquals(settings.getString(R.string.browsing_history_successfully_cleared), ShadowToast.getTextOfLatestToast());
		assertTrue(Browser.getHistory().isEmpty());
	}

	@Test
	public void settingsOpenFromTheFilesPageWhateverTheUpgradeChoices() {
		// Under 802 both the upgrade and subscribe buttons are present, and the footer must still
		// lead to settings.
		prefs().edit().putInt("upgrade_choices_mode", 802).commit(); // both upgrade and subscribe offered
		Home home = startHome(null);
		filesFooter(home).findViewById(R.id.settings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passcodeIsSetWithItsSecretQuestion() {
		SettingsActivity settings = startSettings();
		CheckBox lock = (CheckBox) settings.findViewById(R.id.passcodeLock);
		lock.performClick();
		Intent setterIntent = shadowOf(settings).getNextStartedActivity();
		assertEquals(PasscodeSetterActivity.class.getName(), setterIntent.getComponent().getClassName());
		// The box stays unchecked until the setter returns a result.
		assertFalse(lock.isChecked());

		PasscodeSetterActivity setter = start(PasscodeSetterActivity.class, setterIntent);
		type(setter, "1234");
		type(setter, "1234");
		type(setter, "5678");
		type(setter, "5678");
		assertTrue(setter.isFinishing());
		// The test runner does not deliver results between activities, so each one is passed back
		// by hand.
		shadowOf(settings).receiveResult(setterIntent, shadowOf(setter).getResultCode(), shadowOf(setter).getResultIntent());
		assertTrue(lock.isChecked());
		assertTrue(prefs().getBoolean("passcodeLock", false));
		// The stored value is 1234, the first code typed.
		assertEquals(1234, prefs().getInt("passcodeLockValue", 0));
		assertEquals(settings.getString(R.string.passcode_lock_successfully_enabled), ShadowToast.getTextOfLatestToast());

		SecreteQuestionActivity question = start(SecreteQuestionActivity.class, shadowOf(setter).getNextStartedActivity());
		TextView message = (TextView) question.findViewById(R.id.textMessages);
		// With no answer the screen asks for one. With an answer but no question chosen, it asks
		// for a question.
		question.findViewById(R.id.done).performClick();
		assertEquals(question.getString(R.string.passcodes_invalid_answer), message.getText().toString());
		((EditText) question.findViewById(R.id.answer)).setText("Rex");
		question.findViewById(R.id.done).performClick();
		assertEquals(question.getString(R.string.passcodes_select_question), message.getText().toString());
		question.findViewById(R.id.select).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		question.findViewById(R.id.done).performClick();
		assertTrue(question.isFinishing());
		// The full text of the chosen question is stored together with the answer.
		assertEquals(question.getResources().getStringArray(R.array.secrete_questions)[0], prefs().getString("secerete_question", ""));
		assertEquals("Rex", prefs().getString("secerete_answer", ""));
	}

	@Test
	public void homeAsksForThePasscodeWhenComingBack() {
		// With the lock on, Home asks for the passcode as soon as it starts.
		prefs().edit().putBoolean("passcodeLock", true).putInt("passcodeLockValue", 1234).commit();
		ActivityController<Home> controller = HomeTest.buildHome(null).setup();
		idle();
		Home home = controller.get();
		ShadowActivity shadowHome = shadowOf(home);
		Intent ask = shadowHome.getNextStartedActivity();
		assertEquals(CheckPasscodeActivity.class.getName(), ask.getComponent().getClassName());
		CheckPasscodeActivity check = start(CheckPasscodeActivity.class, ask);
		// A wrong code keeps the check screen open.
		type(check, "4321");
		assertFalse(check.isFinishing());
		type(check, "1234");
		assertTrue(check.isFinishing());
		shadowHome.receiveResult(ask, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());

		// Coming back while the session is still open does not ask again.
		controller.pause().stop().restart().start().resume();
		idle();
		assertNull(shadowHome.getNextStartedActivity());

		controller.pause().stop();
		// A session opened a minute ago has expired, so coming back asks for the passcode again.
		sessionOpenedAt(System.currentTimeMillis() - 60000);
		controller.restart().start().resume();
		idle();
		assertEquals(CheckPasscodeActivity.class.getName(), shadowHome.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void turningTheLockOffAsksForThePasscodeOrTheSecretAnswer() {
		prefs().edit().putBoolean("passcodeLock", true).putInt("passcodeLockValue", 1234)
				.putString("secerete_question", "Pet?").putString("secerete_answer", "Rex").commit();
		// The session is open, so settings starts without asking for the passcode.
		sessionOpenedAt(System.currentTimeMillis());
		SettingsActivity settings = startSettings();
		CheckBox lock = (CheckBox) settings.findViewById(R.id.passcodeLock);
		// Unchecking asks for the passcode first, and the box stays checked until that check
		// returns.
		lock.performClick();
		assertTrue(lock.isChecked());
		Intent ask = shadowOf(settings).getNextStartedActivity();
		CheckPasscodeActivity check = start(CheckPasscodeActivity.class, ask);

		check.findViewById(com.elrilor.R.id.forgetPasscodes).performClick();
		Intent answerIntent = shadowOf(check).getNextStartedActivity();
		SecreteAnswerActivity answer = start(SecreteAnswerActivity.class, answerIntent);
		assertEquals("Pet?", ((TextView) answer.findViewById(R.id.secreteQuestion)).getText().toString());
		((EditText) answer.findViewById(R.id.answer)).setText("Max");
		// A wrong answer leaves the lock on.
		answer.findViewById(R.id.done).performClick();
		assertEquals(answer.getString(R.string.invalidAnswer), ((TextView) answer.findViewById(R.id.textMessages)).getText().toString());
		assertTrue(prefs().getBoolean("passcodeLock", false));
		((EditText) answer.findViewById(R.id.answer)).setText("Rex");
		answer.findViewById(R.id.done).performClick();
		assertEquals(answer.getString(R.string.passcodes_reset_successfully), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("passcodeLock", true));

		shadowOf(check).receiveResult(answerIntent, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
		assertTrue(check.isFinishing());
		// Only after the check returns does settings uncheck the box and report the lock as
		// disabled.
		shadowOf(settings).receiveResult(ask, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
		assertFalse(lock.isChecked());
		assertEquals(settings.getString(R.string.passcode_lock_successfully_disabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyAndSubscribeFromSettingsRunTheBillingFlowAndStayFree() {
		Home home = startHome(null);
		// Mode 800 shows the buy button and 801 the subscribe button.
		for (int mode : new int[] { 800, 801 }) {
			prefs().edit().putInt("upgrade_choices_mode", mode).commit();
			filesFooter(home).findViewById(R.id.settings).performClick();
			Intent intent = shadowOf(home).getNextStartedActivity();
			SettingsActivity settings = start(SettingsActivity.class, intent);
			TextView button = (TextView) settings.findViewById(mode == 800 ? R.id.buy_button : R.id.subs_button);
			assertEquals(android.view.View.VISIBLE, button.getVisibility());
			ShadowAlertDialog.reset();
			button.performClick();
			// Settings closes on the click, and Home runs the purchase once it receives the
			// result. The purchase fails under test.
			assertTrue(settings.isFinishing());
			shadowOf(home).receiveResult(intent, shadowOf(settings).getResultCode(), null);
			idle();
			assertEquals(home.getString(R.string.error_purchasing), latestDialogMessage());
		}
		assertFalse(DMApplication.isPremium());
	}
}
