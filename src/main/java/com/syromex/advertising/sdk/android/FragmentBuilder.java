/*
 * Turns an Advertisement that has already been fetched into something the user sees: a system
 * notification, an AlertDialog built in code, or an Intent that starts AdvertisementActivity with
 * the ad's data in string extras. showAdvertisement chooses the path from the ad type. Each path
 * checks its own required fields first and throws MotilityException when they are missing.
 * MotilityAdRequester catches that exception and reports a failed load. The class keeps no state
 * besides the log tag, so calls can come in any order; the dialog path alone needs the context to
 * be an Activity.
 */
package com.syromex.advertising.sdk.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.data.Advertisement;
import com.syromex.advertising.sdk.android.data.AdvertisementType;
import com.syromex.advertising.sdk.android.data.MotilityException;
import com.syromex.advertising.sdk.android.tasks.TriggerClickTracking;
import com.syromex.advertising.sdk.android.utils.AdvertisementManager;
import com.syromex.advertising.sdk.android.utils.NotificationHelper;

/**
 * Package-private, with static methods only; no instance is ever created.
 */
class FragmentBuilder {

	private static final String TAG = FragmentBuilder.class.getSimpleName();

	/**
	 * Creates from specified Advertisement an Android View or Fragment,
	 * depending on given AdvertisementType.
	 * 
	 * @param retrievedAd
	 * @param context
	 * @throws MotilityException
	 */
	static void showAdvertisement(final Advertisement retrievedAd, final Drawable banner, final Movie gif, final Context context) throws MotilityException {
		// A null ad, a null ad type or a null context all end in the same "no advertisement found"
		// exception.
		if (retrievedAd != null && retrievedAd.getAdvertisementType() != null && context != null) {
			switch (retrievedAd.getAdvertisementType()) {
				case BANNERNOTIFICATION:
					Logger.i(TAG, "Motility - create Notification");
					// Both notification types go through createNotification; only the isBanner
					// flag differs, and the banner drawable is passed either way.
					createNotification(retrievedAd, true, banner, context);
					break;
				case TEXTNOTIFICATION:
					Logger.i(TAG, "Motility - create TEXTNOTIFICATION");
					createNotification(retrievedAd, false, banner, context);
					break;
				case DIALOGAD:
					Logger.i(TAG, "Motility - create DIALOGAD");
					// The gif Movie is used only by the dialog path; every other path ignores it.
					createDialogAd(retrievedAd, banner, gif, context);
					break;
				case BANNERFULLSIZE:
					Logger.i(TAG, "Motility - create FullsizeBanner");
					createFullsizeBanner(retrievedAd, context);
					break;
				// APPWALL and RICHMEDIA share one path; AdvertisementActivity tells them apart by
				// the type identifier put into the Intent.
				case APPWALL:
					Logger.i(TAG, "Motility - create AppWall");
					createWebViewAd(retrievedAd, context);
					break;
				case RICHMEDIA:
					Logger.i(TAG, "Motility - create Richmedia");
					createWebViewAd(retrievedAd, context);
					break;
				case VIDEOAD:
					Logger.i(TAG, "Motility - create Video Advertisement");
					createVideoAd(retrievedAd, context);
					break;
				// Any type not listed above, such as one added to the enum later, is logged and
				// rethrown with its identifier in the message.
				default:
					final String output = "Motility - AdvertisementType (" + retrievedAd.getAdvertisementType().getIdentifier()
										  + ") is not defined for AdvertisementActivity";
					Logger.i(TAG, output);
					throw new MotilityException(output);
			}
		} else {
			throw new MotilityException("Motility - no advertisement found");
		}
	}

	/**
	 * Creates AdvertisementIntent to start AdvertisementActivity for fullsize banners
	 * 
	 * @param myAdToShow
	 * @param context
	 * @throws MotilityException
	 */
	static void createFullsizeBanner(final Advertisement myAdToShow, final Context context) throws MotilityException {
		// Needs a non-empty click URL and image path; the ad text may be empty or null and is
		// passed on unchanged.
		if (myAdToShow != null && !TextUtils.isEmpty(myAdToShow.getClickUrl()) && !TextUtils.isEmpty(myAdToShow.getImagePath()) && context != null) {
			final Intent targetIntent = new Intent(context, AdvertisementActivity.class);
			// NEW_TASK is required when the context is not an Activity; SINGLE_TOP reuses an
			// AdvertisementActivity that is already on top instead of stacking a second one.
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			targetIntent.putExtra("motilityNetworkAdType", AdvertisementType.BANNERFULLSIZE.getIdentifier());
			targetIntent.putExtra("motilityNetworkAdUrl", myAdToShow.getClickUrl());
			targetIntent.putExtra("motilityNetworkAdImgPath", myAdToShow.getImagePath());
			targetIntent.putExtra("motilityNetworkAdText", myAdToShow.getAdText());
			context.startActivity(targetIntent);
		} else {
			Logger.w(TAG, "Motility - could not create Banner (full size).");
			throw new MotilityException("missing data to show advertisment");
		}
	}

	/**
	 * Creates notifications and shows them to the user.
	 * 
	 * @param myAdToShow containing all needed data about the Notification which should be created and shown
	 * @param isBanner true - if Notification is asociated with an banner otherwise it is an text-notification
	 * @throws MotilityException 
	 */
	@SuppressWarnings("deprecation")
	static void createNotification(final Advertisement myAdToShow, final Boolean isBanner, final Drawable banner, final Context context) throws MotilityException {
		// For a reference typed Context, this test is false only when context is null.
		if (myAdToShow != null && (context instanceof Context)) {
			final StringBuilder identifier = new StringBuilder("Advertisement");

			final Notification myNotification = NotificationHelper.createNotificationObject(myAdToShow, isBanner, banner, identifier, context);
			if (myNotification != null) {
				// starts and displays Notification
				final NotificationManager nMgr = (NotificationManager) context.getSystemService(
					Context.NOTIFICATION_SERVICE);
				// The notification id is the hash of whatever text the helper leaves in the
				// builder, so equal text gives an equal id, and Android then replaces the earlier
				// notification instead of adding another.
				nMgr.notify(identifier.toString().hashCode(), myNotification);
			} else {
				throw new MotilityException("Motility - NotificationHelper could not create notification advertisement.");
			}
		} else {
			throw new MotilityException("Motility - could not create notification advertisement.");
		}
	}

	/**
	 * Creates AdvertisementIntent to start AdvertisementActivity for App_Wall and rich media
	 * 
	 * @param myAdToShow
	 * @param context
	 * @throws MotilityException 
	 */
	static void createWebViewAd(final Advertisement myAdToShow, final Context context) throws MotilityException {
		if (myAdToShow != null && !TextUtils.isEmpty(myAdToShow.getClickUrl()) && (context instanceof Context)) {
			final Intent targetIntent = new Intent(context, AdvertisementActivity.class);
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Uses the ad's own type rather than a constant, because this path serves both APPWALL
			// and RICHMEDIA.
			targetIntent.putExtra("motilityNetworkAdType", myAdToShow.getAdvertisementType().getIdentifier());
			targetIntent.putExtra("motilityNetworkAdUrl", myAdToShow.getClickUrl());
			context.startActivity(targetIntent);
		} else {
			throw new MotilityException("Motility - could not create richmedia advertisement.");
		}
	}


	static void createVideoAd(final Advertisement myAdToShow, final Context context) throws MotilityException {
		// A video ad needs three non-empty values (click URL, image path and video path) before
		// the activity is started.
		if (myAdToShow != null && !TextUtils.isEmpty(myAdToShow.getClickUrl()) && !TextUtils.isEmpty(myAdToShow.getImagePath()) && !TextUtils.isEmpty(myAdToShow.getVideoPath())  && (context instanceof Context)) {
			final Intent targetIntent = new Intent(context, AdvertisementActivity.class);
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			targetIntent.putExtra("motilityNetworkAdType", AdvertisementType.VIDEOAD.getIdentifier());
			targetIntent.putExtra("motilityNetworkAdUrl", myAdToShow.getClickUrl());
			targetIntent.putExtra("motilityNetworkAdImgPath", myAdToShow.getImagePath());
			targetIntent.putExtra("motilityNetworkAdVideoPath", myAdToShow.getVideoPath());			
			context.startActivity(targetIntent);
		} else {
			throw new MotilityException("Motility - could not create video advertisement.");
		}
	}
	
	/**
	 * Creates dialog and add the correct layout items for text and/or image
	 */
	static void createDialogAd(final Advertisement myAdToShow, final Drawable banner, final Movie movie, final Context context) throws MotilityException {
		// A dialog needs an Activity window, so an application context is rejected; the banner
		// must be non-null even when a Movie is supplied.
		if (myAdToShow != null && (context instanceof Activity) && banner != null) {
			final Activity activity = (Activity) context;
			final String url = myAdToShow.getClickUrl();
			final String imgpath = myAdToShow.getImagePath();
			final String iconLabel = myAdToShow.getIconLabel();
			final String adText = myAdToShow.getAdText();

			// With an empty image path nothing is shown and no exception is thrown, so the caller
			// still reports success.
			if (!TextUtils.isEmpty(imgpath)) {
				// layout constructor
				final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				LinearLayout parentLayout = new LinearLayout(activity);
				parentLayout.setOrientation(LinearLayout.VERTICAL);
				parentLayout.setGravity(Gravity.CENTER);
				parentLayout.setLayoutParams(layout);

				ImageView imageView = null;
				// An animated Movie takes priority over the static banner; MotilityBannerView is
				// assigned to an ImageView variable, so it is an ImageView subclass.
				if (movie != null) {
					imageView = new MotilityBannerView(activity);
					((MotilityBannerView) imageView).playMovie(movie);
				} else if (banner != null) {
					imageView = new ImageView(activity);
					imageView.setImageDrawable(banner);
				}


				// The guard at the top makes banner non-null, so one of the branches above has
				// always assigned imageView. Padding values are in pixels, not dp.
				imageView.setPadding(2, 5, 2, 5);
				imageView.setLayoutParams(layout);
				parentLayout.addView(imageView);
				parentLayout.requestLayout();

				// text area for icon label and description
				final LinearLayout txtArea = new LinearLayout(activity);
				txtArea.setOrientation(LinearLayout.VERTICAL);
				final LinearLayout.LayoutParams layoutChildParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutChildParams.setMargins(2, 2, 2, 2);
				txtArea.setLayoutParams(layoutChildParams);

				// Icon label - is shown on the dialog
				if (!TextUtils.isEmpty(iconLabel)) {
					final TextView textViewTitle = new TextView(activity);
					textViewTitle.setLayoutParams(layout);
					textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
					// Passing a null family with a style makes Android choose the default typeface
					// in bold.
					textViewTitle.setTypeface(null, Typeface.BOLD);
					textViewTitle.setTextColor(Color.WHITE);
					textViewTitle.setText(iconLabel);
					textViewTitle.setVisibility(View.VISIBLE);
					txtArea.addView(textViewTitle);
				}

				// Text which describes the ad, is shown on the dialog
				if (!TextUtils.isEmpty(adText)) {
					final TextView textViewDescription = new TextView(activity);
					textViewDescription.setLayoutParams(layout);
					textViewDescription.setGravity(Gravity.CENTER_HORIZONTAL);
					textViewDescription.setTypeface(null, Typeface.ITALIC);
					textViewDescription.setTextColor(Color.WHITE);
					textViewDescription.setVisibility(View.VISIBLE);
					textViewDescription.setText(adText);
					txtArea.addView(textViewDescription);
				}

				parentLayout.addView(txtArea);

				// create a Dialog nice design for Android 3.0 and above, simple older layout for
				// all other Android Versions
				final AlertDialog.Builder imageDialog = createAlertDialog(activity);
				imageDialog.setView(parentLayout);

				// interaction events
				if (!TextUtils.isEmpty(url)) {
					imageDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							final TriggerClickTracking task = new TriggerClickTracking() {

								@Override
								protected void onPostExecute(final String result) {
									super.onPostExecute(result);
									// onPostExecute runs on the UI thread after tracking finishes,
									// so the redirect URL that the tracking task resolved is
									// opened from there, using the captured activity.
									AdvertisementManager.triggerClickIntent(getRedirectUrl(), activity);
								}
							};
							// From Honeycomb on, plain execute() runs AsyncTasks one at a time, so
							// the thread pool is used to keep click tracking from waiting behind
							// other tasks.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
							} else {
								task.execute(url);
							}
							// The dialog closes at once; the redirect happens later, when the
							// tracking task completes.
							dialog.dismiss();
						}
					});
				}
				imageDialog.setNegativeButton("DECLINE", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				// Any failure while building or showing the dialog, for example when the
				// activity's window is no longer valid, becomes a MotilityException so the caller
				// reports onAdFailed.
				try {
					imageDialog.create();
					imageDialog.show();
				} catch (Exception e) {
					throw new MotilityException("Motility - could not create Dialog.");
				}
			}
		} else {
			throw new MotilityException("Motility - could not create dialog advertisement.");
		}

	}

	/**
	 * Creates the AlertDialog depending on available Android-System
	 * 
	 * @param activity
	 * @return AlertDialog
	 */
	public static AlertDialog.Builder createAlertDialog(final Activity activity) {
		AlertDialog.Builder dialog;
		// The comparison is strict, so API 11 itself gets the plain builder, while API 14 gets the
		// Holo dark theme; the task code above uses >= and treats API 11 as new.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			Logger.d(TAG, "Motility - create new DialogStyle");
			dialog = createDialogNewStyle(activity);
		} else {
			Logger.d(TAG, "Motility - create old DialogStyle");
			dialog = new AlertDialog.Builder(activity);
		}
		return dialog;
	}

	/**
	 * Creates extra AlertDialog style for Android Devices with the versionnumber > 3.0
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static AlertDialog.Builder createDialogNewStyle(final Activity activity) {

		// The two-argument Builder constructor that takes a theme exists only from API 11; the
		// annotations keep lint from flagging it, because the caller's version check guards the
		// call.
		AlertDialog.Builder imageDialog = new AlertDialog.Builder(activity,
												  AlertDialog.THEME_HOLO_DARK);
		return imageDialog;
	}
}
