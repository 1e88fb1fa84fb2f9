package com.elrilor.front;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import java.util.Date;
import java.util.function.BooleanSupplier;

import net.teldevio.documentsmanager.views.BookmarksActivity;
import net.teldevio.documentsmanager.views.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {

	/**
	 * Consumes the pending for-result start and answers it with RESULT_OK. The callers expect that
	 * answer to log the session in.
	 */
	private static void assertAsksPasscode(ShadowActivity shadow) {
		IntentForResult login = shadow.getNextStartedActivityForResult();
		assertEquals(CheckPasscodeActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(SessionActivity.LOGIN_REQUEST_CODE, login.requestCode);
		shadow.receiveResult(login.intent, Activity.RESULT_OK, null);
	}

	/**
	 * The leave time is written after stop, so on restart the activity sees itself left millis
	 * ago. With 0 and 5000 below, the timeout lies above 0 ms and at most 5 s.
	 */
	private static void leaveFor(ActivityController<? extends Activity> controller, long millis) {
		controller.pause().stop();
		controller.get().getSharedPreferences(SessionPreferencesConstants.PREFRENCES_NAME, Context.MODE_PRIVATE).edit()
				.putLong(SessionPreferencesConstants.TIME_PREFERENCES_NAME, new Date().getTime() - millis).commit();
		controller.restart().start().resume();
	}

	/** The app's activities set the passcode screen before super.onResume() when the lock is on */
	private static void lockedSessionAsksOnlyAfterTimeoutUnlessUnlocked(ActivityController<? extends Activity> controller,
			BooleanSupplier isLoggedIn, Runnable skipLockOnce) {
		// The lock is switched on before setup, so the very first resume already checks for a
		// passcode.
		RuntimeEnvironment.getApplication().getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("passcodeLock", true).commit();
		ShadowActivity shadow = shadowOf(controller.setup().get());
		assertFalse(isLoggedIn.getAsBoolean());
		assertAsksPasscode(shadow);
		assertTrue(isLoggedIn.getAsBoolean());

		// Coming straight back must not ask again.
		leaveFor(controller, 0);
		assertNull(shadow.getNextStartedActivityForResult());

		leaveFor(controller, 5000);
		assertFalse(isLoggedIn.getAsBoolean());
		assertAsksPasscode(shadow);

		// Clearing lock skips the check for one return only: the next return after the timeout
		// asks again.
		skipLockOnce.run();
		leaveFor(controller, 5000);
		assertNull(shadow.getNextStartedActivityForResult());
		leaveFor(controller, 5000);
		assertAsksPasscode(shadow);
	}

	@Test
	public void sessionActivityLock() {
		final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class);
		lockedSessionAsksOnlyAfterTimeoutUnlessUnlocked(controller, () -> controller.get().isLoggedIn, () -> controller.get().lock = false);
	}

	@Test
	public void sessionFragmentActivityLock() {
		final ActivityController<BookmarksActivity> controller = Robolectric.buildActivity(BookmarksActivity.class);
		lockedSessionAsksOnlyAfterTimeoutUnlessUnlocked(controller, () -> controller.get().isLoggedIn, () -> controller.get().lock = false);
	}

	@Test
	public void unlockedSessionNeverAsks() {
		// No passcodeLock preference is written here, so even a return after 5 s asks nothing.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class);
		ShadowActivity shadow = shadowOf(controller.setup().get());
		leaveFor(controller, 5000);
		assertNull(shadow.getNextStartedActivityForResult());
	}
}
