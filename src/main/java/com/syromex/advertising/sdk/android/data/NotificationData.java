/*
 * Looks up, once during construction, the layout, drawable and view ids that a host app supplies
 * for banner and text notifications. The constructor stores the app's ApplicationInfo and
 * PackageManager and then resolves every id. It first goes through ResourceUtils against the app's
 * R class, then through the app's Resources if the banner layout is still unresolved. The getters
 * only expose the results, and nothing resolves them again, so fields that no lookup assigns keep
 * -1.
 */
package com.syromex.advertising.sdk.android.data;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.syromex.advertising.apps.android.baseutils.ResourceUtils;
import com.syromex.advertising.apps.android.baseutils.logging.Logger;

public final class NotificationData {

	private static final String	TAG	= NotificationData.class.getSimpleName();

	private ApplicationInfo		applicationInfo;
	private PackageManager		packageManager;

	
	/**
	 * -1 marks an id not yet resolved; the fallback below tests bannerLayoutResourceId against it.
	 */
	private int         bannerLayoutResourceId    = -1;
	private int         textLayoutResourceId      = -1;
	private int         iconDrawableId            = -1;
	
	/**
	 * View ids inside the notification layouts, resolved under the "id" resource type.
	 */
	private int         notificationBanner        = -1;
	private int 		notificationTitle         = -1;
	private int 		notificationText          = -1;
	private int 		notificationIcon          = -1;	

	public NotificationData(ApplicationInfo applicationInfo, PackageManager packageManager) {

		super();
		
		this.applicationInfo = applicationInfo;
		this.packageManager = packageManager;
		
		// Runs inside the constructor, so both fields above must already be assigned when it
		// starts.
		this.initializeNotificationData();
	}

	public int getBannerLayoutResourceId() {
		return bannerLayoutResourceId;
	}	
	public int getTextLayoutResourceId() {
		return textLayoutResourceId;
	}
	
	public int getIconDrawableId() {
		return iconDrawableId;
	}
	
	public int getNotificationBanner() {
		return notificationBanner;
	}

	public int getNotificationTitle() {
		return notificationTitle;
	}
	
	public int getNotificationText() {
		return notificationText;
	}	

	public int getNotificationIcon() {
		return notificationIcon;
	}
	 
	/**
	 * Resolves the layout, drawable and view ids used for notifications of the
	 * app, first through its R class and then through the PackageManager.
	 */
	private void initializeNotificationData() {

		// Without ApplicationInfo there is no package name, so every id keeps -1 and neither
		// lookup is tried.
		if (this.applicationInfo == null) {
			Logger.e(TAG, "Motility - could not read Ressources for Notifications, missing applicationInfo");
			return;
		}
		
		final String packageName = applicationInfo.packageName;
		
		// check if the R class of the app is available
		if (ResourceUtils.hasAndroidResources(packageName)) {
			Logger.d(TAG, "Motility - read AndroidResource with ResourceUtils: " + packageName + " .R$layout / .R$drawable / .R$id ");
			
        	// Each id is resolved from the package name, resource type and entry name; for
        	// example, layout with motility_banner_notification.
        	this.bannerLayoutResourceId    = ResourceUtils.getResourseIdByName(packageName, "layout", "motility_banner_notification");
        	this.textLayoutResourceId      = ResourceUtils.getResourseIdByName(packageName, "layout", "motility_text_notification");
        	this.iconDrawableId            = ResourceUtils.getResourseIdByName(packageName, "drawable", "motility_statusbar_icon");
        	
        	this.notificationBanner        = ResourceUtils.getResourseIdByName(packageName, "id", "motility_notification_banner");
        	this.notificationTitle         = ResourceUtils.getResourseIdByName(packageName, "id", "motility_notification_title");
        	this.notificationText          = ResourceUtils.getResourseIdByName(packageName, "id", "motility_notfication_text");
        	this.notificationIcon          = ResourceUtils.getResourseIdByName(packageName, "id", "motility_notification_icon");
		}
		// fallback directly in PackageManager
		if (this.bannerLayoutResourceId == -1) {
			if (this.packageManager == null) {
				Logger.e(TAG, "Motility - could not read Ressources for Notifications with fallback, missing packageManager");
            } else {
                Resources resources;
				try {
					Logger.d(TAG, "Motility - read AppRessources direct: " + packageName + " .R$layout / .R$drawable / .R$id ");
					// Can throw NameNotFoundException, which skips every assignment below.
					resources = this.packageManager.getResourcesForApplication(this.applicationInfo);

					// Resources.getIdentifier returns 0 for a missing name, so after this pass an
					// absent resource reads 0, not -1.
					this.bannerLayoutResourceId    = resources.getIdentifier( "motility_banner_notification", "layout", packageName);
					this.textLayoutResourceId      = resources.getIdentifier( "motility_text_notification", "layout", packageName);
					this.iconDrawableId            = resources.getIdentifier( "motility_statusbar_icon", "drawable", packageName);        	
					
		        	this.notificationBanner        = resources.getIdentifier("motility_notification_banner", "id", packageName);
		        	this.notificationTitle         = resources.getIdentifier("motility_notification_title", "id", packageName);
		        	this.notificationText          = resources.getIdentifier("motility_notfication_text", "id", packageName);
		        	this.notificationIcon          = resources.getIdentifier("motility_notification_icon", "id", packageName);

				} catch (PackageManager.NameNotFoundException e) {
					Logger.e(TAG, "Motility - Ressource not found");
				}
            }
		}
	}

}
