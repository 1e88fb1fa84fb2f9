/*
 * Reads the device's Google Play advertising id on a background thread and records whether the
 * user allows ad tracking. doInBackground uses the first Context, first checks for the gms.version
 * metadata entry and the SafeParcelable class, then asks Google Play Services whether they are
 * usable; only when all of these pass does extractAdId fill the two fields. Callers read the
 * results through the getters once the task has run, for example in onPostExecute. Every failure
 * is only logged, leaving the id null and tracking false.
 */
package com.syromex.advertising.sdk.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.syromex.advertising.apps.android.baseutils.ResourceUtils;
import com.syromex.advertising.apps.android.baseutils.logging.Logger;

import java.io.IOException;

/**
 * This AsyncTask is just to read the Ad Id from the device.
 */
public class AdIdTask extends AsyncTask<Context, Void, String>  {

	private static final String TAG = AdIdTask.class.getSimpleName();
	
	private String theAdvertisingId = null;
	public String getTheAdvertisingId() {
		return theAdvertisingId;
	}
	
	/**
	 * Stays false unless extractAdId succeeds, so a failed lookup reads as tracking not allowed.
	 */
	private Boolean adTrackingEnabled = false;
	public Boolean getAdTrackingEnabled() {
		return adTrackingEnabled;
	}
	
	@Override
	protected String doInBackground(final Context... params) {
		final StringBuilder logoutput = new StringBuilder("Motility - read user decision for advertisings by using Google Play Services.");
		final Context ctx = params[0];
		if (ctx == null) {
			Logger.w(TAG, logoutput.append(" No context given!").toString());
		}
		else {
			// check by meta data and class lookup whether Google Play Services are present
			boolean googlePlayAvailable = false;
			try {
				final ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				final boolean hasSafeParcelable = ResourceUtils.hasClass("com.google.android.gms.common.internal.safeparcel.SafeParcelable");
				// getInt yields 0 for a missing key, so an absent or zero version entry counts as
				// no Play Services, as does a missing SafeParcelable class.
				if (appInfo.metaData != null && appInfo.metaData.getInt("com.google.android.gms.version") != 0) {
					logoutput.append(" Metadata for com.google.android.gms.version exists.");
					if (hasSafeParcelable) {
						logoutput.append(" Could find class SafeParcelable.");
						googlePlayAvailable = true;
					}
				}
			}catch (final PackageManager.NameNotFoundException e) {
				logoutput.append(" Could not find google play services.");
			}

			// Short-circuit order means checkPlayServices runs only after the metadata and class
			// checks have both passed.
			if (googlePlayAvailable && checkPlayServices(ctx)) extractAdId(logoutput, ctx);

			Logger.d(TAG, logoutput.toString());

		}
		// Null whenever the context was null or any check or lookup failed.
		return theAdvertisingId;
	}


	@SuppressWarnings("deprecation")
	private void extractAdId(final StringBuilder logoutput, final Context ctx) {
		try {
			final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
			theAdvertisingId = adInfo.getId();
			// The library reports limit-ad-tracking, so the flag is inverted: limit true gives
			// tracking enabled false.
			adTrackingEnabled = !adInfo.isLimitAdTrackingEnabled();
			logoutput.append(" The advertisingId=" + theAdvertisingId);
			logoutput.append(" The user decision for ad tracking enabled=" + adTrackingEnabled);
		} catch (IOException e) {
			// Each catch only logs the accumulated text; the fields keep their defaults because
			// assignment happens after the call that throws.
			Logger.d(TAG, logoutput.append(" Error accessing the Google Play Services, advertisement id retrieval stopped.").toString());
		} catch (GooglePlayServicesNotAvailableException e) {
			Logger.d(TAG, logoutput.append(" Google Play Services not yet available, advertisement id retrieval stopped.").toString());
		} catch (GooglePlayServicesRepairableException e) {
			Logger.d(TAG, logoutput.append(" Google Play Services may be too old, advertisement id retrieval stopped.").toString());
		}
	}



	/**
	 * check if Google Play Services is available on the device, if not and the error is
	 * recoverable it will log this for an Activity context
	 * 
	 * @return true if Google Play Services are available
	 */
	private boolean checkPlayServices(final Context context) {
		boolean playServicesAvailable = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// Any result other than SUCCESS makes this return false; the recoverable-error check only
		// decides whether to log, and only for an Activity context.
		if (resultCode != ConnectionResult.SUCCESS) {
			playServicesAvailable = false;
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				if (context instanceof Activity) {
					Logger.i(TAG, "Motility - Google Play Service [" + resultCode + "] not available.");
				}
			}
		}
		return playServicesAvailable;
	}
}
