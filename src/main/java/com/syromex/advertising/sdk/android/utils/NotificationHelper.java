/*
 * Builds an Android Notification for an ad. It returns null unless a context is given and the ad's
 * click URL, icon label and ad text are all non-empty. Using resource ids that NotificationData
 * looks up in the host app, it picks a banner or text RemoteViews layout. From Honeycomb on it
 * assembles the notification with Notification.Builder, and on older versions with the constructor
 * and setLatestEventInfo. Tapping the notification opens the click URL through an ACTION_VIEW
 * PendingIntent.
 */
package com.syromex.advertising.sdk.android.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.data.Advertisement;
import com.syromex.advertising.sdk.android.data.NotificationData;

public final class NotificationHelper {
    
    private static final String TAG = NotificationHelper.class.getSimpleName();


    /**
     * 
     * @param clickIdentifier must not be null; receives the click url, title and text of the ad.
     */
    public static Notification createNotificationObject(Advertisement myAdToShow, Boolean isBanner, Drawable banner, StringBuilder clickIdentifier, Context context) {
        Notification myNotification = null;
        if (context != null) {
            // Supplies the host app's layout, view and icon ids; the checks below treat -1 as a
            // resource the app does not define.
            NotificationData res = new NotificationData(context.getApplicationInfo(), context.getPackageManager());

            // get all values
            String urlString = myAdToShow.getClickUrl();
            String title = myAdToShow.getIconLabel();
            String text = myAdToShow.getAdText();

            // if one is empty return null
            if (!TextUtils.isEmpty(urlString) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(text)) {
                // set clickIdentifier
                clickIdentifier.append(urlString).append(title).append(text);

                Intent targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myAdToShow.getClickUrl()));
                // Required because the activity is started through a PendingIntent from the
                // application context, not from an activity.
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // A null banner passes the cast and only skips the image steps; a Drawable that is
                // not a BitmapDrawable throws ClassCastException here.
                BitmapDrawable bd = (BitmapDrawable) banner;
                RemoteViews contentView = null;
                // isBanner is unboxed, so it must not be null. If the host app defines neither
                // layout, contentView stays null and the notification uses the standard title and
                // text.
                if (isBanner && res.getBannerLayoutResourceId() != -1) {
                    Logger.d(TAG, "Motility - create BANNERNOTIFICATION View");
                    contentView = new RemoteViews(context.getPackageName(), res.getBannerLayoutResourceId());

                    if (bd != null) {
                        contentView.setImageViewBitmap(res.getNotificationBanner(), bd.getBitmap());
                    }
                } else if (res.getTextLayoutResourceId() != -1) {
                    Logger.d(TAG, "Motility - create TEXTNOTIFICATION View");
                    contentView = new RemoteViews(context.getPackageName(), res.getTextLayoutResourceId());

                    if (!TextUtils.isEmpty(title)) {
                        contentView.setTextViewText(res.getNotificationTitle(), title);
                    }
                    if (!TextUtils.isEmpty(text)) {
                        contentView.setTextViewText(res.getNotificationText(), text);
                    }

                    if (bd != null) {
                        contentView.setImageViewBitmap(res.getNotificationIcon(), bd.getBitmap());
                    }
                }
                // The system info icon is used unless the host app supplies its own icon id.
                int iconDrawableId = android.R.drawable.ic_dialog_info;
                if (res.getIconDrawableId() != -1) {
                    iconDrawableId = res.getIconDrawableId();
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    Logger.d(TAG, "Motility - new NotificationStyle");
                    myNotification = createNotificationByBuilder(isBanner, iconDrawableId, title, text, pIntent, bd, contentView, context);
                } else {
                    Logger.d(TAG, "Motility - old NotificationStyle");
                    // Build the notification object
                    myNotification = new Notification(iconDrawableId, text, System.currentTimeMillis());
                    // On pre-Honeycomb devices this fills the standard title/text view and click
                    // intent that contentView may replace below.
                    myNotification.setLatestEventInfo(context, title, text, pIntent);

                    // A custom layout replaces the standard view set by setLatestEventInfo.
                    if (contentView != null) {
                        myNotification.contentView = contentView;
                    }
                }
            }
        }

        return myNotification;
    }
    
    /**
     * Called only after the SDK_INT >= HONEYCOMB check, which is why the newer-API lint warning is
     * suppressed. The text is reused as the ticker, so it shows briefly in the status bar when
     * posted.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Notification createNotificationByBuilder(Boolean isBanner, int iconDrawableId, String title, String text, PendingIntent pIntent, BitmapDrawable bd, RemoteViews contentView, Context context) {
        Notification myNotification;
        // use Notification Builder
        Notification.Builder nBuilder = new Notification.Builder(context);
        nBuilder
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(text).setSmallIcon(iconDrawableId)
                        .setContentIntent(pIntent);
        
        // For banners the bitmap is already drawn inside the custom view, so only text
        // notifications get it as the large icon.
        if( bd != null && !isBanner) {
            nBuilder.setLargeIcon(bd.getBitmap());
        }

        // When set, the custom RemoteViews replaces the builder's standard title/text layout.
        if (contentView != null) {
            nBuilder.setContent(contentView);
        }

        // getNotification is used because Builder.build() only exists from API 16, while this path
        // runs from API 11.
        myNotification = nBuilder.getNotification();

        return myNotification;
    }
}
