package com.syromex.advertising.apps.android.baseutils.logging;

import android.util.Log;

/**
 * Logging of the Motility libraries: android.util.Log behind a switch.
 * Local logging is off until {@link #startLogging()} is called (e.g. by the test mode of a requester).
 */
public final class Logger {

	/** switch for local logging to logcat.*/
	private static volatile boolean localLogging = false;

	private Logger() {
		// static helpers only
	}

	/**
	 * @return
	 * 		true if log output is currently written to logcat
	 */
	public static boolean isLocalLoggingEnabled() {
		return localLogging;
	}

	/** turns local logging on.*/
	public static void startLogging() {
		localLogging = true;
	}

	/** turns local logging off.*/
	public static void stopLogging() {
		localLogging = false;
	}

	public static void d(String tag, String msg) {
		if (localLogging) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (localLogging) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (localLogging) {
			Log.w(tag, msg);
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (localLogging) {
			Log.w(tag, msg, tr);
		}
	}

	public static void e(String tag, String msg) {
		if (localLogging) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (localLogging) {
			Log.e(tag, msg, tr);
		}
	}
}
