package com.elrilor.front;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.elrilor.front.SessionPreferencesConstants.SecurityMode;

import java.util.Date;

/**
 * Activity that implements security logic for handling locked or unlocked session.
 *
 */
public class SessionActivity extends Activity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Compared with SecurityMode values; anything above NOLOCK (-1) counts as locked.
	 */
	protected int securityMode;

	protected SharedPreferences preferences;

	public static final int LOGIN_REQUEST_CODE = 12;

	/** The passcode screen asked on resume; null when the session is not locked */
	protected Activity loginActivity;

	/** True once the passcode was given in this session */
	protected boolean isLoggedIn;

	/** False skips the passcode on the next resume (the user left for a share, a mail, an ad...) */
	public boolean lock = true;

	/**
	 * Sets the passcode screen; call it before super.onResume(). Null unlocks the session.
	 */
	public void setLoginActivity(Activity loginActivity) {
		this.loginActivity = loginActivity;
		// Changes the mode in memory only; the next change to the preferences file reloads the
		// stored mode over it.
		securityMode = (loginActivity != null) ? SecurityMode.LOCKED.getValue() : SecurityMode.NOLOCK.getValue();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the window is secured from its creation. FLAG_SECURE keeps
		// its content out of screenshots and the recent-apps thumbnail.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE ,WindowManager.LayoutParams.FLAG_SECURE);
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences(SessionPreferencesConstants.PREFRENCES_NAME, MODE_PRIVATE);		
		// A missing key means no lock.
		securityMode = preferences.getInt(SessionPreferencesConstants.SECURITY_MODE_PREFRENCES_NAME, SecurityMode.NOLOCK.getValue());
		// Keeps securityMode in step when another screen stores a new mode.
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Records when the session was left; onResume measures the gap from this time.
		if (securityMode > SecurityMode.NOLOCK.getValue()) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(SessionPreferencesConstants.TIME_PREFERENCES_NAME,
					new Date().getTime());
			// commit writes synchronously, so the time is stored before the next onResume reads
			// it.
			editor.commit();
		}

	}

	@Override
	protected void onResume() {

		super.onResume();
		// Skips only one resume: lock goes back to true at once.
		if (!lock) {
			lock = true;
			return;
		}
		if (securityMode > SecurityMode.NOLOCK.getValue()) {
			// With no stored time the default makes the gap 2000 ms, so the first locked resume
			// always asks for the passcode.
			long prevDateMillisecond = preferences
					.getLong(
							SessionPreferencesConstants.TIME_PREFERENCES_NAME,
							new Date().getTime() - 2000);
			long nowDateMillisecond = new Date().getTime();
			// Ask for the passcode again when the session was left for more than a second
			if ((nowDateMillisecond - prevDateMillisecond) > 1000) {
				isLoggedIn = false;
				Context context = getApplicationContext();
				Intent intent = new Intent(context, CheckPasscodeActivity.class);
				startActivityForResult(intent, LOGIN_REQUEST_CODE);
			}		
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
         // Any result other than RESULT_OK leaves isLoggedIn false.
         if(requestCode == LOGIN_REQUEST_CODE){
        	 if (resultCode == RESULT_OK) {
 				isLoggedIn = true;
 				// Refreshes the time so the onResume that follows the passcode screen sees a gap
 				// under 1000 ms and does not ask again. Without it, a passcode entry longer than a
 				// second would loop.
 				SharedPreferences.Editor editor = preferences.edit();
 				editor.putLong(
 						SessionPreferencesConstants.TIME_PREFERENCES_NAME,
 						new Date().getTime());
 				editor.commit();
 			} 
         }
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any key reloads the mode, including the time written by onPause in this same file.
		securityMode = preferences.getInt(SessionPreferencesConstants.SECURITY_MODE_PREFRENCES_NAME,SecurityMode.NOLOCK.getValue());		
	}
}
