package com.elrilor.front;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;


import com.elrilor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckPasscodeActivityTest {

	@Before
	public void savePasscode() {
		Context context = RuntimeEnvironment.getApplication();
		// Before each test, stores 1234 as the passcode the tests type against.
		context.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putInt("passcodeLockValue", 1234).commit();
	}

	/** Types the digits one by one into the focused field, as the keyboard does */
	static void type(Activity activity, String digits) {
		// The focused field is looked up again for each digit, so every digit goes to whichever
		// field has focus at that moment.
		for (char c : digits.toCharArray()) {
			((EditText) activity.getWindow().getDecorView().findFocus()).setText(String.valueOf(c));
		}
	}

	private CheckPasscodeActivity start(boolean cancelable) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckPasscodeActivity.class);
		if (cancelable) {
			intent.putExtra("cancelable", true);
		}
		return Robolectric.buildActivity(CheckPasscodeActivity.class, intent).setup().get();
	}

	@Test
	public void wrongPasscodeIsRefusedThenRightOneAccepted() {
		CheckPasscodeActivity activity = start(false);
		type(activity, "1235");
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.passcode_incorrect), ((TextView) activity.findViewById(R.id.error)).getText().toString());
		// A refused code empties the field for the next attempt.
		assertEquals("", ((EditText) activity.findViewById(R.id.editText4)).getText().toString());

		type(activity, "1234");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void backingOutReturnsCancelOnlyWhenCancelableOtherwiseStaysLocked() {
		CheckPasscodeActivity activity = start(true);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Cancelling still returns RESULT_OK; the cancel extra is what tells it apart from a
		// successful unlock.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("cancel", false));

		activity = start(false);
		activity.onBackPressed();
		// Without the cancelable extra, back leaves the activity open and locked.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void forgottenPasscodeOpensTheSecretAnswerAndItsSuccessUnlocks() {
		CheckPasscodeActivity activity = start(false);
		activity.findViewById(R.id.forgetPasscodes).performClick();
		ShadowActivity shadow = shadowOf(activity);
		Intent answer = shadow.getNextStartedActivity();
		assertEquals("net.teldevio.documentsmanager.views.SecreteAnswerActivity", answer.getComponent().getClassName());
		assertFalse(activity.isFinishing());

		// A RESULT_OK from the secret answer screen is expected to finish this activity with
		// RESULT_OK.
		shadow.receiveResult(answer, Activity.RESULT_OK, new Intent());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
	}
}
