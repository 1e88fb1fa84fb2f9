/*
 * Shows the upgrade screen and reports the user's choice back to the caller. Pressing the buy
 * button records an analytics upgrade event and finishes with RESULT_OK. A back press records a
 * cancel event before the default back handling. A launching deep link whose scheme is dpb
 * finishes the screen at once with RESULT_OK. On each resume the passcode check is installed or
 * cleared from the stored preference.
 */
package net.teldevio.documentsmanager.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.crittercism.app.Crittercism;
import com.elrilor.front.CheckPasscodeActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import net.teldevio.documentsmanager.R;
import com.elrilor.front.SessionActivity;

public class BuyPremiumActivity extends SessionActivity {

	public static final String DEEP_LINKING_EXTRA_KEY = "deep_linking_extra_key";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crittercism.initialize(getApplicationContext(), getResources().getString(R.string.crittercism_app_id));
		setContentView(R.layout.buy_premium_demo);

		final Intent intent = getIntent();
		// Only intents that carry data are inspected. The scheme test ignores case, so "DPB"
		// matches as well.
		if (intent.getData() != null) {
			// a deep link with the "dpb" scheme closes this screen with a
			// positive result
			if (intent.getData().getScheme().equalsIgnoreCase("dpb")) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(DEEP_LINKING_EXTRA_KEY, true);
				setResult(Activity.RESULT_OK);
				finish();
			}
		}

		Button button = (Button) findViewById(R.id.buy);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				// This event and the one sent on back share category and action and differ only in
				// the label, "upgrade" here and "cancel" there, each with value 0.
				EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent("purchase", "press_upgrade_button", "upgrade", 0l).build());
				finish();
			}
		});

	}

	@Override
	protected void onResume() {

		SharedPreferences prefs = getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
		if (prefs.getBoolean("passcodeLock", false)) {
			// show the login activity listener
			setLoginActivity(new CheckPasscodeActivity());
		} else {
			// hide the login activity listener
			setLoginActivity(null);
		}
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent("purchase", "press_upgrade_button", "cancel", 0l).build());
		// No result is set on this path, so the caller receives the default RESULT_CANCELED when
		// the activity finishes.
		super.onBackPressed();
	}

}
