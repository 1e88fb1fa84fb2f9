package com.syromex.advertising.sdk.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.data.Advertisement;
import com.syromex.advertising.sdk.android.data.MotilityServiceAccessType;
import com.syromex.advertising.sdk.android.tasks.BackgroundSupport;
import com.syromex.advertising.sdk.android.tasks.RetrieveAdTask;
import com.syromex.advertising.sdk.android.tasks.TriggerMediationNotification;
import com.syromex.advertising.sdk.android.utils.AdvertisementManager;
import com.syromex.advertising.sdk.android.utils.NotificationHelper;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * This Helper Service requests a banner or text notification ad, shows it as
 * a notification and triggers the beacons of the shown ad.
 * 
 */
public class AdvertisementService extends Service{

	private static final String TAG = AdvertisementService.class.getSimpleName();

	/**
	 * Only started through intents; binding is not supported, so no binder is returned.
	 */
	@Override
	public IBinder onBind(final Intent service) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Stays null when the intent, its extras or the app identifier extra are missing; the
		// request is still made with a null identifier.
		String appID = null;
		if (intent != null && intent.getExtras() != null) {
			final Bundle extras = intent.getExtras();
			if (extras.containsKey("motilityNetworkAppIdentifier")) {
				appID = extras.getString("motilityNetworkAppIdentifier");
			}
		}

		// Runs on every start, before the ad request, and decides on its own whether the
		// advertising id task is due.
		BackgroundSupport.registerOrCheckBackgroundTasks(getApplicationContext());

		try {
			createAdByReturnType(appID);
			Logger.i(TAG, "Motility - retrieve Advertisement Data was successful");
		} catch (final MalformedURLException e) {
			Logger.e(TAG, "Motility - Not able to parse URL to retrieve Advertisement", e);
		}
		
		// Called as soon as the request is launched, not when it completes. START_NOT_STICKY keeps
		// the system from restarting the service with a null intent after it is killed.
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public void onStart(final Intent intent, final int startid) {
		Logger.i(TAG, "Motility - start servicerequest");
	}



	private RetrieveAdTask retrieveAdTask;

	/**
	 * Get the Advertisement Data from the Motility Server by calling the
	 * Servlet.
	 * 
	 * @param appIdentifier
	 *            the app identifier, may be null
	 * 
	 * @throws MalformedURLException
	 */
	private void createAdByReturnType(String appIdentifier) throws MalformedURLException {
		// Both notification types are offered; the server reply decides which one is shown.
		final List<MotilityServiceAccessType> types = new ArrayList<MotilityServiceAccessType>();
		types.add(MotilityServiceAccessType.BANNERNOTIFICATION);
		types.add(MotilityServiceAccessType.TEXTNOTIFICATION);
		
		List<NameValuePair> params = AdvertisementManager.createRequestData(null, types, null, null, false, 
				appIdentifier, this.getApplicationContext(), null);

		Logger.i(TAG, "Motility - Advertisement Request for params");

		// onPostExecute runs on the main thread. The Drawable result is not used; the ad and
		// banner are read back from the task.
		this.retrieveAdTask = new RetrieveAdTask(getApplicationContext()) {
			@Override
			protected void onPostExecute(Drawable result) {
				super.onPostExecute(result);
				AdvertisementService.this.showAdvertisement(getRetrievedAd(), getBanner());
			}
		};

		NameValuePair[] arr = new NameValuePair[params.size()];
		// From Honeycomb on, execute() runs tasks one after another. The thread pool lets this
		// request run alongside other tasks, such as the advertising id lookup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.retrieveAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params.toArray(arr));
		} else {
			this.retrieveAdTask.execute(params.toArray(arr));
		}
	}


	/**
	 * creates and show the advertisement depending on the adtype and when the advertisement
	 * is shown it will trigger the beacons,
	 * 
	 * @param retrievedAd 	the Advertisement with the data
	 * @param banner 		the image is optional, depending on the advertisement type
	 */
	private void showAdvertisement(final Advertisement retrievedAd, final Drawable banner) {

		//is the Advertisement type set?
		if (retrievedAd != null && retrievedAd.getAdvertisementType() != null) {

			// Beacons are triggered only for the two notification types; an unknown type logs an
			// error and triggers nothing.
			boolean showBeacon = true;

			switch (retrievedAd.getAdvertisementType()) {
			// check for the desired type of advertisement
			case BANNERNOTIFICATION:
				createNotification(retrievedAd, true, banner);
				break;
			case TEXTNOTIFICATION:
				createNotification(retrievedAd, false, banner);
				break;
			default:
				showBeacon = false;
				Logger.e(TAG, "Motility - Unknown AdType (" + retrievedAd.getAdvertisementType().getIdentifier()
						+ ") for AdvertisementService");
				break;
			}

			if (showBeacon) {
				List<URI> beaconCalls = retrievedAd.getBeacons();
				// A null or empty beacon list is skipped.
				if (beaconCalls != null && !beaconCalls.isEmpty()) {
					final TriggerMediationNotification task = new TriggerMediationNotification();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, beaconCalls.toArray(new URI[beaconCalls.size()]));
					} else {
						task.execute(beaconCalls.toArray(new URI[beaconCalls.size()]));
					}
				}
			}
		}
	}


	/**
	 * The notification id is the hash of the identifier text after the helper call. Equal text
	 * gives an equal id, so a later ad with the same identifier replaces the earlier notification.
	 */
	private void createNotification(final Advertisement myAdToShow, final Boolean isBanner, final Drawable banner) {

		// Get a Notification
		StringBuilder identifier = new StringBuilder("Advertisement");

		if (myAdToShow != null) {
			Notification myNotification = NotificationHelper.createNotificationObject(myAdToShow, isBanner, banner, identifier, AdvertisementService.this);

			if (myNotification != null) {
				// Android specific code for executing a notification
				NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nMgr.notify(identifier.toString().hashCode(), myNotification);
			}
		}
	}
}
