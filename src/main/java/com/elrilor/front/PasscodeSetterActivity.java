package com.elrilor.front;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.elrilor.R;

/**
 * Asks a 4-digit passcode and its confirmation, then the protected folders' passcode and its confirmation;
 * returns them in the int extras "passcode" and "protectedPasscode", then asks the secret question.
 */
public class PasscodeSetterActivity extends PasscodeDigitsActivity {

	/** The app's screen that saves a secret question and its answer */
	private static final String SECRETE_QUESTION_ACTIVITY = "net.teldevio.documentsmanager.views.SecreteQuestionActivity";

	private static final int ENTER_PASSCODE = 0;
	private static final int CONFIRM_PASSCODE = 1;
	private static final int ENTER_PROTECTED_PASSCODE = 2;
	private static final int CONFIRM_PROTECTED_PASSCODE = 3;

	private final int[] stepTitles = { R.string.enter_passcode, R.string.confirm_passcode,
			R.string.enter_protected_passcode, R.string.confirm_protected_passcode };

	private int step = ENTER_PASSCODE;

	private int passcode;

	private int protectedPasscode;

	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started when the passcode lock is switched on
		if (!getIntent().getBooleanExtra("passcodeLock", false)) {
			finish();
			return;
		}
		setContentView(R.layout.passcode_setter_activity);
		title = (TextView) findViewById(R.id.passcodeTitle);
		((TextView) findViewById(R.id.description)).setText(R.string.passcode_description);
		bindDigits();
		title.setText(stepTitles[step]);
	}

	@Override
	protected void passcodeEntered(int value) {
		error.setText("");
		switch (step) {
		case ENTER_PASSCODE:
			passcode = value;
			step = CONFIRM_PASSCODE;
			break;
		case CONFIRM_PASSCODE:
			if (value == passcode) {
				step = ENTER_PROTECTED_PASSCODE;
			} else {
				error.setText(R.string.passcode_and_confimation_not_the_same);
				step = ENTER_PASSCODE;
			}
			break;
		case ENTER_PROTECTED_PASSCODE:
			if (value == passcode) {
				error.setText(R.string.conflictPasscodes);
			} else {
				protectedPasscode = value;
				step = CONFIRM_PROTECTED_PASSCODE;
			}
			break;
		case CONFIRM_PROTECTED_PASSCODE:
			if (value == protectedPasscode) {
				Intent data = new Intent();
				data.putExtra("passcode", passcode);
				data.putExtra("protectedPasscode", protectedPasscode);
				setResult(RESULT_OK, data);
				// The secret question lets the user reset a forgotten passcode
				Intent question = new Intent();
				question.setClassName(this, SECRETE_QUESTION_ACTIVITY);
				startActivity(question);
				finish();
				return;
			}
			error.setText(R.string.passcode_and_confimation_not_the_same);
			step = ENTER_PROTECTED_PASSCODE;
			break;
		}
		title.setText(stepTitles[step]);
		clearDigits();
	}
}
