/*
 * Shows an upgrade screen. Its buy button sends a "press_upgrade_button"/"upgrade" event and
 * finishes with RESULT_OK, while back sends the same action with label "cancel" first. An intent
 * whose data URI scheme is "dpb" in any letter case returns RESULT_OK at once. onResume picks the
 * passcode check from the same stored flag the settings screen uses.
 */
package net.teldevio.documentsmanager.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.crittercism.app.Crittercism;
import com.elrilor.front.CheckPasscodeActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import net.teldevio.documentsmanager.R;
import com.elrilor.front.SessionActivity;

public class SubPremiumActivity extends SessionActivity {
	
	public static final String DEEP_LINKING_EXTRA_KEY = "deep_linking_extra_key";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// crittercism
		Crittercism.initialize(getApplicationContext(), getResources().getString(R.string.crittercism_app_id));
		
		setContentView(R.layout.sub_premium_demo);
		Intent intent = getIntent();
		if (intent.getData() != null && intent.getData().getScheme().equalsIgnoreCase("dpb")) {
			// deep link: return to the caller right away
			Intent data = new Intent();
			data.putExtra(DEEP_LINKING_EXTRA_KEY, true);
			// finish() does not end onCreate, so the buy button below is still set up.
			setResult(Activity.RESULT_OK);
			finish();
		}
		
		 Button button = (Button)findViewById(R.id.buy);
		 button.setOnClickListener(new View.OnClickListener() {
							
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				EasyTracker.getInstance(getApplicationContext()).send(MapBuilder
						.createEvent("purchase",     // Category
								"press_upgrade_button",  // Action
								"upgrade",        // Label
								0L)            // Value
						.build());
				finish();
			}
					
		 });
	}
	
	@Override
	protected void onResume() {
		SharedPreferences prefs = getSharedPreferences("dm_preferences", android.content.Context.MODE_PRIVATE);
		// Same "passcodeLock" key that SettingsActivity writes, so enabling the lock there also
		// guards this screen.
		if(prefs.getBoolean("passcodeLock", false)) {
			setLoginActivity(new CheckPasscodeActivity());
		} else {			
			setLoginActivity(null);
		}
		
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		EasyTracker.getInstance(getApplicationContext()).send(MapBuilder
				.createEvent("purchase",     // Category
						"press_upgrade_button",  // Action
						"cancel",        // Label
						0L)            // Value
				.build());
		super.onBackPressed();
	}
}
