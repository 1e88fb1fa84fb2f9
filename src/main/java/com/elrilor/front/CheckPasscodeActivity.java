package com.elrilor.front;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.elrilor.R;

/**
 * Asks the 4-digit passcode and compares it with the one the app saved; RESULT_OK when it is right.
 * With the extra "cancelable", backing out returns RESULT_OK with the extra "cancel" set to true; without it,
 * backing out leaves the app and the passcode is still asked on return.
 */
public class CheckPasscodeActivity extends PasscodeDigitsActivity {

	/** The app's preferences, where the passcode is saved */
	private static final String APP_PREFERENCES_NAME = "dm_preferences";

	/** The app's screen that resets the passcode on the answer to the secret question */
	private static final String SECRETE_ANSWER_ACTIVITY = "net.teldevio.documentsmanager.views.SecreteAnswerActivity";

	private static final int SECRETE_ANSWER_REQUEST = 1;

	private boolean cancelable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_passcode_activity);
		cancelable = getIntent().getBooleanExtra("cancelable", false);
		bindDigits();
		findViewById(R.id.forgetPasscodes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClassName(CheckPasscodeActivity.this, SECRETE_ANSWER_ACTIVITY);
				startActivityForResult(intent, SECRETE_ANSWER_REQUEST);
			}
		});
	}

	@Override
	protected void passcodeEntered(int passcode) {
		SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
		if (passcode == prefs.getInt(SessionPreferencesConstants.PASSCODE_LOCK_VALUE_PREFRENCES_NAME, -1)) {
			setResult(RESULT_OK, new Intent());
			finish();
		} else {
			error.setText(R.string.passcode_incorrect);
			clearDigits();
		}
	}

	@Override
	public void onBackPressed() {
		if (cancelable) {
			Intent intent = new Intent();
			intent.putExtra("cancel", true);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// The session stays locked: back leaves the app, with this screen still on top
			moveTaskToBack(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The right answer to the secret question removed the passcode lock
		if (requestCode == SECRETE_ANSWER_REQUEST && resultCode == RESULT_OK) {
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}
}
