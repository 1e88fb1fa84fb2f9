// Stand-in for the Google Play in-app billing helper (IabHelper of the billing sample's util
// package). There is no Play Store here: setup succeeds, the inventory holds no purchase, and a
// purchase flow ends in a failed result. Only a test's own call to recordPurchase adds a purchase,
// which the next inventory queries return.
package net.teldevio.documentsmanager.billing.util;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {

	// fourth part of the billing key, read by BillingActivity by reflection; no key here
	private static String t5d = "";

	// Billing response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Item types
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// purchases recorded by a test; the app never records one
	private static final List<Purchase> recordedPurchases = new ArrayList<Purchase>();

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	boolean mSubscriptionsSupported = false;
	boolean mAsyncInProgress = false;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public static void recordPurchase(Purchase purchase) {
		synchronized (recordedPurchases) {
			recordedPurchases.add(purchase);
		}
	}

	public static void clearPurchases() {
		synchronized (recordedPurchases) {
			recordedPurchases.clear();
		}
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mSubscriptionsSupported = true;
		if (listener != null)
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Purchase flow for " + sku + " (" + itemType + "): no Play Store to pay with.");
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing unavailable: no Google Play Store on this device.");
		if (listener != null)
			listener.onIabPurchaseFinished(result, null);
	}

	// No purchase activity is ever started, so no activity result belongs to the helper.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mAsyncInProgress = true;
		final Inventory inv = new Inventory();
		synchronized (recordedPurchases) {
			for (Purchase p : recordedPurchases)
				inv.addPurchase(p);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mAsyncInProgress = false;
				if (listener != null)
					listener.onQueryInventoryFinished(
							new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void dispose() {
		logDebug("Disposing.");
		mSubscriptionsSupported = false;
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}
}
