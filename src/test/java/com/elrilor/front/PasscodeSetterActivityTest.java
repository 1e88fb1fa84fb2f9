package com.elrilor.front;

import static com.elrilor.front.CheckPasscodeActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;


import com.elrilor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PasscodeSetterActivityTest {

	/**
	 * Each passcode is typed twice; a mismatched confirmation clears it and asks for it again from
	 * the start. The protected passcode comes second and must differ from the first.
	 */
	@Test
	public void mismatchedConfirmationsAreRefusedThenBothPasscodesReturned() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasscodeSetterActivity.class);
		// With this extra set, the test expects the protected passcode to be asked for after the
		// first one is confirmed.
		intent.putExtra("passcodeLock", true);
		PasscodeSetterActivity activity = Robolectric.buildActivity(PasscodeSetterActivity.class, intent).setup().get();
		TextView title = (TextView) activity.findViewById(R.id.passcodeTitle);
		TextView error = (TextView) activity.findViewById(R.id.error);

		type(activity, "1234");
		assertEquals(activity.getString(R.string.confirm_passcode), title.getText().toString());
		type(activity, "4321");
		assertEquals(activity.getString(R.string.passcode_and_confimation_not_the_same), error.getText().toString());
		assertEquals(activity.getString(R.string.enter_passcode), title.getText().toString());

		type(activity, "1234");
		type(activity, "1234");
		assertEquals(activity.getString(R.string.enter_protected_passcode), title.getText().toString());
		// A protected passcode equal to the one already set is refused with the conflict message.
		type(activity, "1234");
		assertEquals(activity.getString(R.string.conflictPasscodes), error.getText().toString());
		type(activity, "5678");
		type(activity, "5679");
		assertEquals(activity.getString(R.string.passcode_and_confimation_not_the_same), error.getText().toString());
		assertFalse(activity.isFinishing());

		type(activity, "5678");
		type(activity, "5678");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The default of 0 makes a missing extra fail, since neither expected passcode is 0.
		assertEquals(1234, result.getIntExtra("passcode", 0));
		assertEquals(5678, result.getIntExtra("protectedPasscode", 0));
		// The secret question screen is started by name, so a rename of that class must follow
		// here.
		assertEquals("net.teldevio.documentsmanager.views.SecreteQuestionActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
