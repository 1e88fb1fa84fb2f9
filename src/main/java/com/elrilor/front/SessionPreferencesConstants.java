/*
 * Names the private preference file and keys that the session activities share, and the integer
 * codes that say whether a session is locked. The two helpers open either that file or the app's
 * default settings store, which is a separate file.
 */
package com.elrilor.front;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SessionPreferencesConstants {
	public static final String SECURITY_MODE_PREFRENCES_NAME = "security_mode";
	public static final String PREFRENCES_NAME = "session_preferences_name";
	public static final String TIME_PREFERENCES_NAME = "time_name";
	public static final String PASSCODE_LOCK_VALUE_PREFRENCES_NAME = "passcodeLockValue";
	/**
	 * Codes stored under the security mode key; the session activities treat any value above
	 * NOLOCK's -1 as locked.
	 */
	public static enum SecurityMode {
		NOLOCK(-1), LOCKED(0);
		private int value;

		private SecurityMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	};
	
	public static SharedPreferences getMainSharedPreferences(Context context){
		return context.getSharedPreferences(PREFRENCES_NAME, Context.MODE_PRIVATE);
	}
	
	public static SharedPreferences getSettingsSharedPreferences(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

}
