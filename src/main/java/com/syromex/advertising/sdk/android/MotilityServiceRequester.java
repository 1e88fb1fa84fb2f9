package com.syromex.advertising.sdk.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.api.IMotilityAdvertisementListener;
import com.syromex.advertising.sdk.android.api.IMotilityConfiguration;
import com.syromex.advertising.sdk.android.data.UserData;
import com.syromex.advertising.sdk.android.service.AdvertisementService;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Periodically starts the {@link AdvertisementService} through the
 * {@link AlarmManager} and holds the callbackListener.
 */
public class MotilityServiceRequester implements IMotilityConfiguration {

	private final static String TAG = MotilityServiceRequester.class.getSimpleName();

	/** The callback listener. */
	private IMotilityAdvertisementListener callbackListener;

	/** The userdata. */
	private UserData userdata;

	/** The current app context needed for the intent. */
	private Context context;

	/**
	 * Instantiates a new advertisement service requester.
	 * 
	 * @param context
	 *            the current app context
	 */
	public MotilityServiceRequester(Context context) {
		this.context = context;
	}

	/**
	 * Initializes the advertisement manager with the given callback listener.
	 * 
	 * @param callbackListener
	 *            the callback listener
	 */
	@Override
	public void initialize(IMotilityAdvertisementListener callbackListener) {
		this.callbackListener = callbackListener;
	}

	/**
	 * Initializing this will result in sharing user data with the advertisement
	 * service.
	 * 
	 * @param userdata
	 *            the userdata
	 */
	@Override
	public void initializeUserData(UserData userdata) {
		this.userdata = userdata;
	}

	/** The testmode. */
	private boolean testmode = false;

	/**
	 * Enables the test mode. Enabling this, will also enable getting more
	 * detailed status information in the LogCat.
	 */
	@Override
	public void enableTestMode() {
		testmode = true;
	}

	/** The customFields */
	private List<NameValuePair> customFields;

	@Override
	public void setCustomFields(List<NameValuePair> customFields) {
		this.customFields = customFields;

	}

	/**
	 * Initializes the service with a given limit of advertisements per month.
	 * 
	 * @param limitPerMonth
	 *            values above 4 are treated as 4; values below 1 do not start
	 *            the service.
	 * @param keywords
	 *            the keywords
	 * @param pageIdentifier
	 *            the page identifier
	 */
	public void initializeService(int limitPerMonth, List<String> keywords, String pageIdentifier) {
		if (testmode && !Logger.isLocalLoggingEnabled()) {
			Logger.startLogging();
		}
		// A limit of 0 or less only logs an error. The test mode logging handling below still
		// runs.
		if (limitPerMonth > 0) {
			// Makes sure that limit per month is 4 or less
			if (limitPerMonth > 4) {
				limitPerMonth = 4;
			}
			// Default interval of 7 days (604800000 ms), used when the limit is 4.
			long perioud = 604800000;
			// Set the following periode according to limitPerMonth
			if (limitPerMonth == 1) {
				// 28 days. The L suffix is needed because 2419200000 exceeds the int maximum of
				// 2147483647.
				perioud = 2419200000L;
			} else if (limitPerMonth == 2) {
				// 14 days.
				perioud = 1209600000;
			} else if (limitPerMonth == 3) {
				// 10 days.
				perioud = 864000000;
			}

			// first start in one day
			long start = System.currentTimeMillis() + 86400000;

			// Test mode starts after one minute and repeats every two minutes
			if (testmode) {
				// 60000 ms is one minute and 120000 ms is two minutes. Both branches pass true for
				// the terms flag.
				start = System.currentTimeMillis() + 60000;
				perioud = 120000;
				initializeServicePeriod(start, perioud, true);
			} else {
				// production mode
				initializeServicePeriod(start, perioud, true);
			}
		} else {
			Logger.e(TAG, "Motility - AdvertisementService not startable because wrong param adCount" + limitPerMonth);
		}
		// In test mode logging is switched off after setup unless the page identifier is the debug
		// one.
		if (testmode) {
			// keep logging only for the debug mode page identifier
			if (TextUtils.isEmpty(pageIdentifier) || !pageIdentifier.equals("Motility-TestApp-Debugmode")) {
				Logger.stopLogging();
			}
		}
	}

	/**
	 * Starts the scheduled repeating advertisement service.
	 * 
	 * @param firstRequestAtMilliseconds
	 *            the timestamp in milliseconds when the service should start
	 *            first
	 * @param setNextRequestAfterMilliseconds
	 *            the interval in milliseconds after which the service should
	 *            restart periodically
	 * @param hasTermsChecked
	 *            the terms checked flag passed to the service
	 */
	private void initializeServicePeriod(long firstRequestAtMilliseconds, long setNextRequestAfterMilliseconds, boolean hasTermsChecked) {
		// With a null context nothing is scheduled and nothing is logged.
		if (context != null) {
			try {
				ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// Missing meta-data makes metaData null, and the NullPointerException below treats
				// this as a missing key.
				String myApiKey = app.metaData.getString("syromex_api_key");

				Intent jjAdServiceIntent = new Intent(context, AdvertisementService.class);
				jjAdServiceIntent.putExtra("motilityNetworkAppIdentifier", myApiKey);
				jjAdServiceIntent.putExtra("motilityNetworkTermsChecked", hasTermsChecked);

				// With request code 0 and no flags, the same intent yields the same PendingIntent,
				// so a repeated call replaces the existing alarm rather than adding one.
				PendingIntent jjAdServicePendingIntent = PendingIntent.getService(context, 0, jjAdServiceIntent, 0);

				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// RTC uses wall-clock time and does not wake the device. With inexact repeating
				// the system may shift the trigger times.
				am.setInexactRepeating(AlarmManager.RTC, firstRequestAtMilliseconds, setNextRequestAfterMilliseconds, jjAdServicePendingIntent);
				Logger.i(TAG, "Motility - service period is initialized");
			} catch (PackageManager.NameNotFoundException e) {
				Logger.e(TAG, "Motility - service period failed to initialize \"syromex_api_key\" missing");
			} catch (NullPointerException e) {
				Logger.e(TAG, "Motility - service period failed to initialize \"syromex_api_key\" missing");
			}
		}
	}

	/**
	 * Provide the callback to the ad receiving listener.
	 * 
	 * @param succeed
	 *            true, if banner loaded
	 */
	private void provideCallback(boolean succeed) {
		if (callbackListener != null) {
			if (succeed) {
				callbackListener.onAdLoaded();
			} else {
				callbackListener.onAdFailed();
			}
		} else {
			Logger.e(TAG, "Motility - could found any CallbackListener");
		}
	}
}
