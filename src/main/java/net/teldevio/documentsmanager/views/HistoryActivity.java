/*
 * Hosts FragmentHistory in the R.id.main container and sets the passcode screen on each resume
 * from the "passcodeLock" preference. It also reports start and stop to EasyTracker and resets two
 * Home flags on pause.
 */
package net.teldevio.documentsmanager.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.crittercism.app.Crittercism;
import com.elrilor.front.CheckPasscodeActivity;
import com.google.analytics.tracking.android.EasyTracker;

import net.teldevio.documentsmanager.R;
import com.elrilor.front.SessionFragmentActivity;

public class HistoryActivity extends SessionFragmentActivity {

	private FragmentHistory fragmentHistory;
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crittercism.initialize(getApplicationContext(), getResources().getString(R.string.crittercism_app_id));
		setContentView(R.layout.activity_file_manager);
		fragmentHistory = new FragmentHistory();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// On a restore, the fragment manager brings back the previous fragment itself, so a new
		// one is added only on a fresh start.
		if (savedInstanceState == null) {
			transaction.add(R.id.main, fragmentHistory);
		}
		transaction.commit();
		prefs = this.getSharedPreferences("dm_preferences", 0);
	}

	@Override
	protected void onResume() {
		// A CheckPasscodeActivity is passed to setLoginActivity when passcodeLock is true, and
		// null otherwise; this is set before super.onResume runs.
		if (prefs.getBoolean("passcodeLock", false)) {
			setLoginActivity(new CheckPasscodeActivity());
		}
		else
		{
			setLoginActivity(null);
		}

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Resets the same Home flags that FragmentDownloads resets after a purchase result.
		Home.isAdShowenNewLogic=true;
		Home.isInterruptionThirdLogic=true;
	}
}
