package com.syromex.advertising.sdk.android;

import android.content.Context;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.syromex.advertising.apps.android.baseutils.ResourceUtils;
import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.api.IMotilityAdRequester;
import com.syromex.advertising.sdk.android.api.IMotilityAdvertisementListener;
import com.syromex.advertising.sdk.android.data.Advertisement;
import com.syromex.advertising.sdk.android.data.AdvertisementType;
import com.syromex.advertising.sdk.android.data.MotilityException;
import com.syromex.advertising.sdk.android.data.MotilityServiceAccessType;
import com.syromex.advertising.sdk.android.data.UserData;
import com.syromex.advertising.sdk.android.tasks.RetrieveAdTask;
import com.syromex.advertising.sdk.android.tasks.TriggerMediationNotification;
import com.syromex.advertising.sdk.android.utils.AdvertisementManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * <h1>MotilityAdRequester</h1>
 * Used to load advertisement and trigger a callback for result states. The fragment
 * or activity from yours implements the provided interface IMotilityAdvertisementListener.
 */
public class MotilityAdRequester implements IMotilityAdRequester {

	/**
	 * Holds the listener, user data, test flag and custom fields across requests. Each request
	 * starts its own RetrieveAdTask and ends in exactly one callback.
	 */
	private static final String TAG = MotilityAdRequester.class.getSimpleName();
	private final Context context;
	/**
	 * This field is replaced on every request, and an earlier task keeps running to its own
	 * callback.
	 */
	private RetrieveAdTask retrieveAdTask;

	private IMotilityAdvertisementListener callbackListener;
	private UserData userdata;
	/**
	 * Once enabled, test mode stays on for the life of this instance.
	 */
	private boolean testmode = false;
	private List<NameValuePair> customFields;

	/**
	 * default constructor of this class.
	 * 
	 * @param context of the application
	 */
	public MotilityAdRequester(final Context context) {
		this.context = context;
	}

	/**
	 * Initialize context to receive IMotilityAdvertisementListener.
	 * 
	 * @param callbackListener listen for callback results
	 */
	@Override
	public void initialize(final IMotilityAdvertisementListener callbackListener) {
		this.callbackListener = callbackListener;
	}

	/**
	 * Set userdata like gender, age or location.
	 * 
	 * @param userdata containing values for gender, age or location
	 */
	@Override
	public void initializeUserData(final UserData userdata) {
		this.userdata = userdata;
	}

	/**
	 * Required methods to request ads from the MotilityService.
	 * 
	 * @param keywords list of keywords to find an matching advertisement
	 * @param pageIdentifier can be used to identify the webpage for an ad request
	 */
	@Override
	public void requestAppWall(final List<String> keywords,
							   final String pageIdentifier) {
		// Built as a fresh ArrayList because preparefilteredAdRequest may add to it.
		final List<MotilityServiceAccessType> requestAdTypes = new ArrayList<MotilityServiceAccessType>();
		requestAdTypes.add(MotilityServiceAccessType.APPWALL);
		preparefilteredAdRequest(keywords, requestAdTypes, pageIdentifier);

	}

	/**
	 * Required methods to request ads from the MotilityService.
	 * 
	 * @param keywords list of keywords to find an matching advertisement
	 * @param pageIdentifier can be used to identify the webpage for an ad request
	 */
	@Override
	public void requestInterstitial(final List<String> keywords, final String pageIdentifier) {
		final List<MotilityServiceAccessType> requestAdTypes = new ArrayList<MotilityServiceAccessType>();
		requestAdTypes.add(MotilityServiceAccessType.APPWALL);
		requestAdTypes.add(MotilityServiceAccessType.BANNERFULLSIZE);
		requestAdTypes.add(MotilityServiceAccessType.RICHMEDIA);
		requestAdTypes.add(MotilityServiceAccessType.VIDEOAD);
		preparefilteredAdRequest(keywords, requestAdTypes, pageIdentifier);
	}

	/**
	 * Required methods to request ads from the MotilityService.
	 * 
	 * @param keywords list of keywords to find an matching advertisement
	 * @param pageIdentifier can be used to identify the webpage for an ad request
	 */
	@Override
	public void requestDialog(final List<String> keywords, final String pageIdentifier) {
		final List<MotilityServiceAccessType> requestAdTypes = new ArrayList<MotilityServiceAccessType>();
		requestAdTypes.add(MotilityServiceAccessType.DIALOGAD);
		preparefilteredAdRequest(keywords, requestAdTypes, pageIdentifier);
	}

	/**
	 * Required methods to request ads from the MotilityService.
	 * 
	 * @param specialkeys converted into the advertisement types for the ad request
	 * @param keywords list of keywords to find an matching advertisement
	 * @param pageIdentifier can be used to identify the webpage for an ad request	 */
	@Override
	public void requestNotification(final List<String> specialkeys,
									final List<String> keywords, final String pageIdentifier) {
		// With null special keys this may yield an empty list. The returned list must then accept
		// add(), since an empty list is filled with all types.
		final List<MotilityServiceAccessType> types = AdvertisementManager.convertToServiceType(null, specialkeys);
		preparefilteredAdRequest(keywords, types, pageIdentifier);

	}

	/**
	 * Required methods to request ads from the MotilityService.
	 * 
	 * @param keywords list of keywords to find an matching advertisement
	 * @param pageIdentifier can be used to identify the webpage for an ad request
	 */
	@Override
	public void requestFullsizeBanner(final List<String> keywords,
									  final String pageIdentifier) {
		final List<MotilityServiceAccessType> requestAdTypes = new ArrayList<MotilityServiceAccessType>();
		requestAdTypes.add(MotilityServiceAccessType.BANNERFULLSIZE);
		preparefilteredAdRequest(keywords, requestAdTypes, pageIdentifier);

	}

	/**
	 * Required methods to request ads from the MotilityService.
	 * 
	 * @param keywords list of keywords to find an matching advertisement
	 * @param pageIdentifier can be used to identify the webpage for an ad request
	 */
	@Override
	public void requestRichMedia(final List<String> keywords, final String pageIdentifier) {
		final List<MotilityServiceAccessType> requestAdTypes = new ArrayList<MotilityServiceAccessType>();
		requestAdTypes.add(MotilityServiceAccessType.RICHMEDIA);
		preparefilteredAdRequest(keywords, requestAdTypes, pageIdentifier);
	}

	/**
	 * Required methods to request ads from the MotilityService.
	 * 
	 * @param keywords list of keywords to find an matching advertisement
	 * @param pageIdentifier can be used to identify the webpage for an ad request
	 */
	@Override	
	public void requestVideo(final List<String> keywords, final String pageIdentifier) {
		final List<MotilityServiceAccessType> requestAdTypes = new ArrayList<MotilityServiceAccessType>();
		requestAdTypes.add(MotilityServiceAccessType.VIDEOAD);		
		preparefilteredAdRequest(keywords, requestAdTypes, pageIdentifier);
	}

	/**
	 * Required methods to request ads from the MotilityService.
	 * 
	 * @param keywords list of keywords to find an matching advertisement
	 * @param types list of AdvertisementTypes which can be matched for a request
	 * @param pageIdentifier can be used to identify the webpage for an ad request
	 */
	@Override
	public void requestAd(final List<String> keywords,
						  final List<AdvertisementType> types, final String pageIdentifier) {

		final List<MotilityServiceAccessType> serviceTypes = AdvertisementManager.convertToServiceType(types, null);
		preparefilteredAdRequest(keywords, serviceTypes, pageIdentifier);
	}

	/**
	 * Filter ad types for ad request.
	 * 
	 * @param keywords used to advertisement request
	 * @param types filter specific MotilityServiceAccessType for ad request
	 * @param pageIdentifier can be used to identify the webpage for an ad request
	 */
	private void preparefilteredAdRequest(final List<String> keywords,
										  final List<MotilityServiceAccessType> types, final String pageIdentifier) {
		// An empty list means "any type" and is filled in place, which changes the caller's list.
		// A null list is not handled and fails here.
		if (types.isEmpty()) {
			for (final AdvertisementType type : AdvertisementType.values()) {
				types.add(MotilityServiceAccessType.getAdType(type.getIdentifier()));
			}
		}
		requestAd(keywords, types, pageIdentifier, testmode);
	}

	/**
	 * Generates the Motility-Advertisement-Request and send it to the MotilityService.
	 * 
	 * @param keywords to find an matching ad for xml-request
	 * @param ads defines which Advertisementtypes of MotilityServiceAccessType can be matched
	 * @param pageIdentifier can be used to identify the webpage for an ad request
	 * @param testmode - only use for test purpose (enables logging of the request)
	 */
	private final void requestAd(final List<String> keywords,
								 final List<MotilityServiceAccessType> ads, final String pageIdentifier, final Boolean testmode) {
		final StringBuilder commonLoggingData = new StringBuilder("Motility - Advertisement Request for ");
		// The publisher key comes from the manifest meta-data "syromex_api_key". Without it
		// nothing is sent and the listener gets onAdFailed.
		final String publisherIdMetaData = ResourceUtils.readMetaData(context, "syromex_api_key");
		if (TextUtils.isEmpty(publisherIdMetaData)) {
			Logger.e(TAG, "Motility - PublisherId not configured - missing value for meta-data \"syromex_api_key\"");
			provideCallback(false);
		} else {

			final List<NameValuePair> requestAdData = AdvertisementManager.createRequestData(keywords, ads, pageIdentifier,
																							 userdata, testmode, publisherIdMetaData, context, customFields);
			try {
				commonLoggingData.append(requestAdData);
				createAdvertisement(requestAdData);
				// Reached once the task is scheduled. The request may still fail later inside the
				// task.
				commonLoggingData.append(" was send to SyroMex Service.");
			} catch (MalformedURLException e) {
				commonLoggingData.append(" was not send to SyroMex Service.");
				// A malformed URL is reported at once, and the task never starts.
				provideCallback(false);
			}
			
			// In test mode logging is switched on just for the request line below. It is then
			// switched off again, even if it was on before, unless the page identifier is exactly
			// "Motility-TestApp-Debugmode".
			if (testmode && !Logger.isLocalLoggingEnabled()) {
				Logger.startLogging();
			}
			Logger.i(TAG, commonLoggingData.toString());
			if (testmode && (TextUtils.isEmpty(pageIdentifier) || !pageIdentifier.equals("Motility-TestApp-Debugmode"))) {
				Logger.stopLogging();
			}
		}
	}

	/**
	 * Creates an Advertisement for the given request data.
	 * 
	 * @param params containing all important data for advertisement request
	 * @throws MalformedURLException
	 */
	private void createAdvertisement(final List<NameValuePair> params) throws MalformedURLException {
		// onPostExecute runs on the main thread, so the ad can be shown from here. The Drawable
		// result is ignored in favour of the task's getters.
		retrieveAdTask = new RetrieveAdTask(context) {

			@Override
			protected void onPostExecute(final Drawable result) {
				super.onPostExecute(result);

				MotilityAdRequester.this.showAdvertisement(getRetrievedAd(), getBanner(), getMovie());
			}
		};

		// The array is sized to the list, so toArray fills it rather than allocating a new one.
		final NameValuePair[] array = new NameValuePair[params.size()];
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			retrieveAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params.toArray(array));
		} else {
			retrieveAdTask.execute(params.toArray(array));
		}
	}

	/**
	 * Shows the retrieved advertisement and triggers the beacon calls.
	 * 
	 * @param retrievedAd containing all needed data to show advertisement
	 * @param banner optional banner-image
	 * @param gif optional animated image
	 */
	private void showAdvertisement(final Advertisement retrievedAd, final Drawable banner, final Movie gif) {
		if (retrievedAd != null && retrievedAd.getAdvertisementType() != null) {
			// loaded and validated ad to show
			try {
				// Beacons fire only after the ad was shown. A MotilityException skips them and
				// reports failure.
				FragmentBuilder.showAdvertisement(retrievedAd, banner, gif, context);
				// tracks the showing process if there were beacons defined by the server
				final List<URI> beaconCalls = retrievedAd.getBeacons();
				if (beaconCalls != null && !beaconCalls.isEmpty()) {
					final TriggerMediationNotification task = new TriggerMediationNotification();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, beaconCalls.toArray(new URI[beaconCalls.size()]));
					} else {
						task.execute(beaconCalls.toArray(new URI[beaconCalls.size()]));
					}
				}
			} catch (MotilityException ex) {
				Logger.w(TAG, ex.getMessage());
				provideCallback(false);
				// This return keeps a failed show from also reporting onAdLoaded.
				return;
			}
			provideCallback(true);
		} else {
			Logger.e(TAG, "Motility - no advertisement found");
			provideCallback(false);
		}
	}

	/**
	 * Helper method to inform the handling Activity-Instance if the retrieving of an ad is finished
	 * or not.
	 * 
	 * @param succeed boolean flag to trigger correct interface method
	 */
	private void provideCallback(final boolean succeed) {
		// Without a listener, the outcome is only logged.
		if (callbackListener != null) {
			if (succeed) {
				callbackListener.onAdLoaded();
			} else {
				callbackListener.onAdFailed();
			}
		} else {
			final String status = succeed ? "onAdLoaded" : "onAdFailed";
			Logger.i(TAG, "Motility - IMotilityAdvertisementListener is not initialized, no callbacks (" +
				status + ") usable.");
		}
	}

	@Override
	public void enableTestMode() {
		this.testmode = true;
	}

	@Override
	public void setCustomFields(final List<NameValuePair> customFields) {
		this.customFields = customFields;
	}
}
