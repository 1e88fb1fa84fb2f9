package com.elrilor.front;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.elrilor.R;

/**
 * A screen that asks a 4-digit passcode in the fields editText1..4 of its layout; the fourth digit hands the
 * passcode to passcodeEntered.
 */
public abstract class PasscodeDigitsActivity extends Activity implements TextWatcher {

	protected EditText[] digits;

	protected TextView error;

	/** Binds the digit fields and the error line; call it after setContentView */
	protected void bindDigits() {
		error = (TextView) findViewById(R.id.error);
		digits = new EditText[] { (EditText) findViewById(R.id.editText1), (EditText) findViewById(R.id.editText2),
				(EditText) findViewById(R.id.editText3), (EditText) findViewById(R.id.editText4) };
		for (EditText digit : digits) {
			digit.addTextChangedListener(this);
		}
	}

	protected void clearDigits() {
		for (EditText digit : digits) {
			digit.setText("");
		}
	}

	protected abstract void passcodeEntered(int value);

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Moves to the first empty digit; the fourth one ends the passcode
		StringBuilder value = new StringBuilder();
		for (EditText digit : digits) {
			if (digit.length() == 0) {
				digit.requestFocus();
				return;
			}
			value.append(digit.getText());
		}
		passcodeEntered(Integer.parseInt(value.toString()));
	}
}
