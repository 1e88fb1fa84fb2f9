/*
 * Shows the bookmarks list by placing a FragmentBookmarks into the main container of the
 * file-manager layout. On each resume it installs or clears the passcode check from the stored
 * preference. Start and stop are bracketed with analytics tracking, and every pause sets two
 * static flags on Home to true.
 */
package net.teldevio.documentsmanager.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.crittercism.app.Crittercism;
import com.elrilor.front.CheckPasscodeActivity;
import com.google.analytics.tracking.android.EasyTracker;

import net.teldevio.documentsmanager.R;
import com.elrilor.front.SessionFragmentActivity;

public class BookmarksActivity extends SessionFragmentActivity {
	private FragmentBookmarks fragmentBookmarks;

	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crittercism.initialize(getApplicationContext(), getResources().getString(R.string.crittercism_app_id));
		setContentView(R.layout.activity_file_manager);

		fragmentBookmarks = new FragmentBookmarks();

		android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// On re-creation the fragment manager restores the previously added fragment, so adding
		// only when there is no saved state avoids a second copy in the container.
		if (savedInstanceState == null) {
			fragmentTransaction.add(R.id.main, fragmentBookmarks);
		}
		fragmentTransaction.commit();

		prefs = getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);

	}

	@Override
	protected void onResume() {
		// The preference is read on every resume, so a change to passcodeLock made elsewhere takes
		// effect the next time this screen returns. The choice is made before super.onResume runs.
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
	protected void onStart() {
		super.onStart();
		// Start the analytics tracking for this activity
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Home.isAdShowenNewLogic = true;
		Home.isInterruptionThirdLogic = true;
	}
}
