package com.elrilor.front;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionActivityTest {

	/** Sets the passcode screen before super.onResume(), as the app's activities do when the lock is on */
	public static class LockedActivity extends SessionActivity {
		@Override
		protected void onResume() {
			setLoginActivity(new CheckPasscodeActivity());
			super.onResume();
		}
	}

	public static class LockedFragmentActivity extends SessionFragmentActivity {
		@Override
		protected void onResume() {
			setLoginActivity(new CheckPasscodeActivity());
			super.onResume();
		}
	}

	private static void assertAsksPasscode(ShadowActivity shadow) {
		IntentForResult login = shadow.getNextStartedActivityForResult();
		assertEquals(CheckPasscodeActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(SessionActivity.LOGIN_REQUEST_CODE, login.requestCode);
		shadow.receiveResult(login.intent, Activity.RESULT_OK, null);
	}

	private static void leaveFor(ActivityController<? extends Activity> controller, long millis) {
		controller.pause().stop();
		controller.get().getSharedPreferences(SessionPreferencesConstants.PREFRENCES_NAME, Context.MODE_PRIVATE).edit()
				.putLong(SessionPreferencesConstants.TIME_PREFERENCES_NAME, new Date().getTime() - millis).commit();
		controller.restart().start().resume();
	}

	private static void lockedSessionAsksOnlyAfterTimeoutUnlessUnlocked(ActivityController<? extends Activity> controller,
			BooleanSupplier isLoggedIn, Runnable skipLockOnce) {
		ShadowActivity shadow = shadowOf(controller.setup().get());
		assertFalse(isLoggedIn.getAsBoolean());
		assertAsksPasscode(shadow);
		assertTrue(isLoggedIn.getAsBoolean());

		leaveFor(controller, 0);
		assertNull(shadow.getNextStartedActivityForResult());

		leaveFor(controller, 5000);
		assertFalse(isLoggedIn.getAsBoolean());
		assertAsksPasscode(shadow);

		skipLockOnce.run();
		leaveFor(controller, 5000);
		assertNull(shadow.getNextStartedActivityForResult());
		leaveFor(controller, 5000);
		assertAsksPasscode(shadow);
	}

	@Test
	public void sessionActivityLock() {
		final ActivityController<LockedActivity> controller = Robolectric.buildActivity(LockedActivity.class);
		lockedSessionAsksOnlyAfterTimeoutUnlessUnlocked(controller, () -> controller.get().isLoggedIn, () -> controller.get().lock = false);
	}

	@Test
	public void sessionFragmentActivityLock() {
		final ActivityController<LockedFragmentActivity> controller = Robolectric.buildActivity(LockedFragmentActivity.class);
		lockedSessionAsksOnlyAfterTimeoutUnlessUnlocked(controller, () -> controller.get().isLoggedIn, () -> controller.get().lock = false);
	}

	@Test
	public void unlockedSessionNeverAsks() {
		ActivityController<SessionActivity> controller = Robolectric.buildActivity(SessionActivity.class);
		ShadowActivity shadow = shadowOf(controller.setup().get());
		leaveFor(controller, 5000);
		assertNull(shadow.getNextStartedActivityForResult());
	}
}
