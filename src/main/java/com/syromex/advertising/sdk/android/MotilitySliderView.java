/*
 * A WebView that requests an app-slider advertisement, checks that its own layout size fits the
 * placement, then loads the ad's click URL and reports success or failure to a registered
 * listener. The configuration methods store the test flag, user data, custom fields and listener
 * that requestAds later reads, so they take effect only if called before a request. requestAds
 * validates the size and calls createAdvertisement, which runs a background RetrieveAdTask; its
 * completion hands the ad to showAdvertisement. showAdvertisement resizes the view, lets the first
 * page load inside it, and sends later navigations through click tracking. The view stays GONE
 * until an ad is shown.
 */
package com.syromex.advertising.sdk.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syromex.advertising.apps.android.baseutils.ResourceUtils;
import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.api.IMotilityAdvertisementListener;
import com.syromex.advertising.sdk.android.api.IMotilitySliderView;
import com.syromex.advertising.sdk.android.data.Advertisement;
import com.syromex.advertising.sdk.android.data.MotilityServiceAccessType;
import com.syromex.advertising.sdk.android.data.PlacementValidationData;
import com.syromex.advertising.sdk.android.data.UserData;
import com.syromex.advertising.sdk.android.tasks.RetrieveAdTask;
import com.syromex.advertising.sdk.android.tasks.TriggerClickTracking;
import com.syromex.advertising.sdk.android.tasks.TriggerMediationNotification;
import com.syromex.advertising.sdk.android.utils.AdvertisementManager;
import com.syromex.advertising.sdk.android.utils.PlacementValidation;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class MotilitySliderView extends WebView implements IMotilitySliderView {

	private static final String TAG = MotilitySliderView.class.getSimpleName();

	/**
	 * Set by enableTestMode and never reset. When true, a wrong-size placement also shows an
	 * explanatory dialog, and logging is switched on around the request log line.
	 */
	private boolean testmode = false;
	/**
	 * Replaced by a new task on each valid request.
	 */
	private RetrieveAdTask retrieveAdTask;

	private IMotilityAdvertisementListener callbackListener;
	private UserData userdata;
	private List<NameValuePair> customFields;

	public MotilitySliderView(Context context) {
		super(context);
		// Hidden until showAdvertisement accepts an ad and makes the view visible.
		this.setVisibility(View.GONE);
	}

	public MotilitySliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setVisibility(View.GONE);
	}

	public MotilitySliderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setVisibility(View.GONE);
	}

	/**
	 * Uses WebView's private-browsing constructor, which is available from API level 11.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MotilitySliderView(Context context, AttributeSet attrs,
			int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		this.setVisibility(View.GONE);
	}

	@Override
	public void requestAds(List<String> keywords, String identifier) {
		StringBuilder commonLoggingData = new StringBuilder();
		commonLoggingData
				.append("Motility - Advertisement Request for AppSlider");

		// The publisher key comes from manifest meta-data. If it is missing or empty, the request
		// fails at once with onAdFailed and no request data is built.
		String publisherIdMetaData = ResourceUtils.readMetaData(getContext(),
				"syromex_api_key");
		if (TextUtils.isEmpty(publisherIdMetaData)) {
			Logger.e(TAG,
					"Motility - PublisherId not configured - missing value for meta-data \"syromex_api_key\"");
			this.provideCallback(false);
		} else {
			List<MotilityServiceAccessType> requestAdTypes = new ArrayList<MotilityServiceAccessType>();
			requestAdTypes.add(MotilityServiceAccessType.APPSLIDER);
			List<NameValuePair> requestAdData = AdvertisementManager
					.createRequestData(keywords, requestAdTypes, identifier,
							userdata, testmode, publisherIdMetaData,
							getContext(), this.customFields);
			try {
				commonLoggingData.append(requestAdData);

				// Reads the current layout params, so they must be set before requestAds is
				// called. The width and height are checked against the APPSLIDER placement rules.
				PlacementValidationData validation = PlacementValidation
						.validateView(getContext(),
								this.getLayoutParams().width, this
										.getLayoutParams().height,
								MotilityServiceAccessType.APPSLIDER);
				// A placement that is too small or has the wrong ratio fails before any ad
				// retrieval starts.
				if (validation.isToSmall() || validation.isWrongRatio()) {
					commonLoggingData
							.append(" was not send to SyroMex Service, because MotilitySliderView has wrong size ("
									+ validation.toString() + ").");
					this.provideCallback(false);
					// The dialog needs an Activity context. If it cannot be shown, the failure is
					// logged with logging briefly switched on.
					if (testmode && getContext() instanceof Activity) {
						AlertDialog.Builder dialog = FragmentBuilder
								.createAlertDialog((Activity) getContext());
						dialog.setTitle("MotilitySliderView.java - wrong usage:");
						dialog.setMessage("MotilitySliderView.java must use a valid ratio, minimum 1:5. Please check your placement.");
						dialog.setIcon(android.R.drawable.ic_dialog_info);
						dialog.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						try {
							dialog.create().show();
						} catch (Exception ex) {
							Logger.startLogging();
							Logger.e(TAG, commonLoggingData
									.append(" not able to show ResolutionDialog.")
									.toString(), ex);
							Logger.stopLogging();
						}
					}
				} else {
					this.createAdvertisement(requestAdData, validation);
				}
				commonLoggingData
						.append(" was send to SyroMex Service.");
			} catch (MalformedURLException e) {
				commonLoggingData
						.append(" was not send to SyroMex Service.");
				this.provideCallback(false);
			}

			// In test mode, logging is turned on so this line is written. It is turned off again
			// unless the identifier is exactly "Motility-TestApp-Debugmode", which keeps logging
			// running.
			if (testmode && !Logger.isLocalLoggingEnabled()) {
				Logger.startLogging();
			}
			Logger.i(TAG, commonLoggingData.toString());
			if (testmode
					&& (TextUtils.isEmpty(identifier) || !identifier
							.equals("Motility-TestApp-Debugmode"))) {
				Logger.stopLogging();
			}
		}
	}

	private void createAdvertisement(List<NameValuePair> requestAdData,
			final PlacementValidationData validation)
			throws MalformedURLException {
		// onPostExecute runs on the UI thread, so showAdvertisement can safely change the view.
		// validation is captured so the resize uses the checked pixel size.
		retrieveAdTask = new RetrieveAdTask(getContext()) {
			@Override
			protected void onPostExecute(Drawable result) {
				super.onPostExecute(result);
				MotilitySliderView.this.showAdvertisement(this.getRetrievedAd(), validation);
			}
		};
		NameValuePair[] array = new NameValuePair[requestAdData.size()];
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread-pool executor
		// lets this task run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			retrieveAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					requestAdData.toArray(array));
		} else {
			retrieveAdTask.execute(requestAdData.toArray(array));
		}
	}

	private void showAdvertisement(Advertisement ad,
			PlacementValidationData validation) {
		// Rejects a null ad, an ad with no type, a type other than APPSLIDER, or an empty click
		// URL. Any of these fails with onAdFailed and leaves the view hidden.
		if (ad == null || ad.getAdvertisementType() == null
				|| !MotilityServiceAccessType.APPSLIDER.equals(ad
						.getAdvertisementType())
				|| TextUtils.isEmpty(ad.getClickUrl())) {
			Logger.e(TAG, "Motility - no advertisement found");
			this.provideCallback(false);
		} else {
			if (validation != null) {
				int oldWidth = this.getLayoutParams().width;
				int oldHeight = this.getLayoutParams().height;
				// The view is resized only when its size differs from the validated size;
				// requestLayout applies the new params.
				if (oldWidth != validation.getPxWidth()
						|| oldHeight != validation.getPxHeight()) {
					Logger.i(TAG,
							"Motility - resize motility slider placement to ("
									+ validation.getPxHeight() + " : "
									+ validation.getPxWidth() + ").");
					this.getLayoutParams().width = validation.getPxWidth();
					this.getLayoutParams().height = validation.getPxHeight();
					this.requestLayout();
				}
			}
			this.setWebViewClient(new WebViewClient() {
				// Each client instance has its own flag. It stays false until the first page
				// finishes loading.
				private boolean appSliderIsShown = false;

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						final String url) {

					// Before the first page finishes, navigation happens inside the view so the
					// slider can load. After that, every navigation is stopped, its URL is
					// tracked, and the resulting redirect is opened through a click intent.
					if (appSliderIsShown) {

						view.stopLoading();
						// track the click, then open the redirect target
						Logger.d(TAG,
								"Motility - browse appslider iconad target and open in new activity");
						TriggerClickTracking clickTask = new TriggerClickTracking() {
							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								AdvertisementManager.triggerClickIntent(
										getRedirectUrl(), MotilitySliderView.this.getContext());
							}
						};

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							clickTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, url);
						} else {
							clickTask.execute(url);
						}
						return true;
					} else {
						// show appslider inside View
						Logger.d(TAG,
								"Motility - browse appslider without override");
						return false;
					}

				}

				@Override
				public void onPageFinished(WebView view, String url) {
					Logger.d(TAG, "Motility - appslider is shown");
					appSliderIsShown = true;
					super.onPageFinished(view, url);
				}

			});
			this.setVisibility(View.VISIBLE);
			// These settings are applied before loadUrl so the ad page loads with JavaScript
			// enabled and wide-viewport scaling.
			this.getSettings().setJavaScriptEnabled(true);
			this.getSettings().setLoadWithOverviewMode(true);
			this.getSettings().setUseWideViewPort(true);
			this.loadUrl(ad.getClickUrl());
			// Beacon URIs are requested in the background. A null or empty list sends nothing.
			List<URI> beaconCalls = ad.getBeacons();
			if (beaconCalls != null && !beaconCalls.isEmpty()) {
				TriggerMediationNotification notification = new TriggerMediationNotification();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					notification.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							beaconCalls.toArray(new URI[beaconCalls.size()]));
				} else {
					notification.execute(beaconCalls.toArray(new URI[beaconCalls
							.size()]));
				}
			}
			// Success is reported once loading has started, not when the page finishes.
			this.provideCallback(true);
		}
	}

	@Override
	public void initialize(IMotilityAdvertisementListener callbackListener) {
		this.callbackListener = callbackListener;
	}

	@Override
	public void initializeUserData(UserData userdata) {
		this.userdata = userdata;
	}

	@Override
	public void enableTestMode() {
		this.testmode = true;
	}

	@Override
	public void setCustomFields(List<NameValuePair> customFields) {
		this.customFields = customFields;
	}

	/**
	 * With no listener registered, the outcome is only logged.
	 */
	private void provideCallback(boolean succeed) {
		if (callbackListener != null) {
			if (succeed) {
				callbackListener.onAdLoaded();
			} else {
				callbackListener.onAdFailed();
			}
		} else {
			String status = (succeed) ? "onAdLoaded" : "onAdFailed";
			Logger.i(TAG,
					"Motility - IMotilityAdvertisementListener is not initialized, no callbacks ("
							+ status + ") usable.");
		}
	}

}
