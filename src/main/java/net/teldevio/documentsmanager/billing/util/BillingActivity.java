package net.teldevio.documentsmanager.billing.util;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.lang.reflect.Field;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import com.elrilor.front.SessionFragmentActivity;
import net.teldevio.documentsmanager.views.Home;

/**
 * Sets up in-app billing on create, brings the local premium flag in line with the owned-items
 * inventory, and runs the upgrade and subscription purchase flows.
 */
public abstract class BillingActivity extends SessionFragmentActivity {

	// Debug tag, for logging
	static final String TAG = "BillingActivity";

	// First part of the billing key, looked up by name via reflection
	private static String olga = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuD5ZBgeTzWdt4ES" +
			"sO8S0VaOF";
	// The helper object
	IabHelper mHelper;
	private SharedPreferences prefs;

	// SKUs for our products: the premium upgrade, its discounted variant and
	// the premium subscription
	static final String SKU_PREMIUM = "net.teldevio.documentsmanager.gopremium";
	/**
	 * Offered instead of SKU_PREMIUM once cancel_purchase_count reaches 4.
	 */
	static final String SKU_PREMIUM_DISCOUNT = "net.teldevio.documentsmanager.discountpremium";
	static final String SKU_SUBS = "net.teldevio.documentsmanager.subscription";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	public static final int PROTUCT_SHOW_BUY_PREMIUM = 800;
	public static final int PROTUCT_SHOW_SUBS = 801;
	public static final int PROTUCT_SHOW_BOTH = 802;

	// Does the user have the premium upgrade?
	boolean mIsPremium = false;

	// Does the user have the premium subscription?
	boolean mSubscribedToInfiniteGas = false;

	// Listener for handling queries to the inventory
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			// On failure the stored premium flag is left as it is.
			if (result.isFailure()) {
				// handle error! Do not update the user interface
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
			Purchase premiumDiscountPurchase = inventory.getPurchase(SKU_PREMIUM_DISCOUNT);
			// Either premium SKU counts as premium.
			mIsPremium = (premiumPurchase != null || premiumDiscountPurchase != null);
			Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

			Purchase infiniteGasPurchase = inventory.getPurchase(SKU_SUBS);
			mSubscribedToInfiniteGas = (infiniteGasPurchase != null);
			Log.d(TAG, "User " + (mSubscribedToInfiniteGas ? "HAS" : "DOES NOT HAVE") + " infinite premium subscription.");
			
			// The local flag is cleared only when the store reports neither purchase nor
			// subscription. Home is then restarted so the UI drops premium features.
			if (!mSubscribedToInfiniteGas && !mIsPremium && DMApplication.isPremium())
			{
    			DMApplication.setPremium(false);

    			EasyTracker.getInstance(getApplicationContext()).send(MapBuilder
    				      .createEvent("purchase",     // Event category (required)
    				                   "subscription_cancel",   // Event action (required)
    				                   SKU_SUBS,  // Event label
    				                   (long) 0)            // Event value
    				      .build());
    			
    			Intent intent = new Intent(BillingActivity.this, Home.class);
    	        finish();
    	        startActivity(intent);
			}
			else if ((mSubscribedToInfiniteGas || mIsPremium) && !DMApplication.isPremium())
			{
			    // Owned in the store but not flagged locally: restored through the normal
			    // completion path, which also sends the purchase analytics and restarts Home.
			    onPurchaseCompleted(SKU_PREMIUM+"_restore");
			}
			
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		prefs = getSharedPreferences( "dm_preferences", MODE_PRIVATE );
		
		
		try
    	{
	        // The key passed to IabHelper is built from five static String fields, found by name
	        // and joined in this order: olga, asdf, erg, t5d, sfger. Renaming any field or
	        // changing the order breaks the key. A missing field lands in the catch, and mHelper
	        // stays null.
	        Field field = Class.forName(BillingActivity.class.getName()).getDeclaredField("olga");
	        Field field2 = Class.forName(IabException.class.getName()).getDeclaredField("asdf");
	        Field field3 = Class.forName(Purchase.class.getName()).getDeclaredField("erg");
	        Field field4 = Class.forName(IabHelper.class.getName()).getDeclaredField("t5d");
	        Field field5 = Class.forName(IabResult.class.getName()).getDeclaredField("sfger");
	        
	        // Lets the fields be read even where their access modifiers would block it.
	        field.setAccessible(true);
	        
	        field2.setAccessible(true);
	        field3.setAccessible(true);
	        field4.setAccessible(true);
	        field5.setAccessible(true);
	        
	        // get(null) works only because every one of these fields is static.
	        String pitchou = (String) field.get(null) + (String) field2.get(null) + (String) field3.get(null) + (String) field4.get(null) + (String) field5.get(null);
	
			Log.d(TAG, "Creating IAB helper.");
			mHelper = new IabHelper(this, pitchou);
	
			// enable debug logging (for a production application, you should set
			// this to false).
			mHelper.enableDebugLogging(true);
	
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			Log.d(TAG, "Starting setup.");
			// Setup is asynchronous. The inventory is queried only after setup succeeds.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");
	
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						return;
					}
	
					// Hooray, IAB is fully set up. Now, let's get an inventory of
					// stuff we own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					// onDestroy may have nulled mHelper before this callback runs.
					if (mHelper != null) mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
    	
    	}
    	catch (NoSuchFieldException e) {
	        e.printStackTrace();
	    } catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    } catch (IllegalAccessException e) {
	        e.printStackTrace();
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    }

	}

	// User clicked the "Upgrade to Premium" button.
	public void onUpgradeAppButtonClicked(View arg0) {
		Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
		String payload = "";
		// After four or more cancelled purchases, the discount SKU is launched instead.
		if (prefs.getInt("cancel_purchase_count", 0) >= 4 && mHelper.subscriptionsSupported())
			mHelper.launchPurchaseFlow(this, SKU_PREMIUM_DISCOUNT, RC_REQUEST, mPurchaseFinishedListener, payload);
		else if (mHelper.subscriptionsSupported() && !mHelper.mAsyncInProgress)
		    mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
		else
		    complain(getResources().getString(R.string.billing_not_supported));
	}

	// User clicked the premium subscription button.
	public void onInfiniteGasButtonClicked(View arg0) {
		if (!mHelper.subscriptionsSupported()) {
			complain(getResources().getString(R.string.subscriptions_not_supported));
			return;
		}

		String payload = "";
		Log.d(TAG, "Launching purchase flow for infinite premium subscription.");
		// "subs" is the item type handed to the helper for the subscription SKU.
		mHelper.launchPurchaseFlow(this, SKU_SUBS, "subs", RC_REQUEST, mPurchaseFinishedListener, payload);
	}

	/**
	 * Results must reach the helper for mPurchaseFinishedListener to fire. Anything the helper
	 * does not handle goes to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		// mHelper is nulled after dispose so late callbacks can see it is gone.
		super.onDestroy();

		// very important:
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null)
		    mHelper.dispose();
		mHelper = null;
	}

	/**
	 * Logs the message as an error and shows it in a dialog.
	 */
	void complain(String message) {
		Log.e(TAG, "**** BillingActivity Error: " + message);
		alert(message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(getResources().getString(R.string.ok), null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// A failed purchase shows an error and leaves the premium state unchanged.
			if (result.isFailure()) {
				complain(getResources().getString(R.string.error_purchasing));
				return;
			}
			
			// The payload can't be verified, so the user is shown the
			// authenticity message
			complain(getResources().getString(R.string.error_purchasing_authenticity));
			Log.d(TAG, "Purchase successful.");

			// Both premium SKUs are handled the same way, apart from the analytics label.
			if (purchase.getSku().equals(SKU_PREMIUM) ||	purchase.getSku().equals(SKU_PREMIUM_DISCOUNT))
			{
				Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
				alert(getResources().getString(R.string.thank_you_upgrading));
				mIsPremium = true;
				
				// The label is the SKU, "_" and the purchase_source preference. Source "menu"
				// gives "net.teldevio.documentsmanager.gopremium_menu", and an empty source leaves
				// a trailing "_".
				if (purchase.getSku().equals(SKU_PREMIUM))
				    EasyTracker.getInstance(getApplicationContext()).send(MapBuilder
						      .createEvent("purchase",     // Event category (required)
						                   "success",   // Event action (required)
						                   SKU_PREMIUM+"_"+prefs.getString("purchase_source", ""),  // Event label
						                   (long) 0)            // Event value
						      .build());
				else
				    EasyTracker.getInstance(getApplicationContext()).send(MapBuilder
						      .createEvent("purchase",     // Event category (required)
						                   "success",   // Event action (required)
						                   SKU_PREMIUM_DISCOUNT+"_"+prefs.getString("purchase_source", ""),  // Event label
						                   (long) 0)            // Event value
						      .build());
				
				onPurchaseCompleted((purchase.getSku().equals(SKU_PREMIUM))?SKU_PREMIUM:SKU_PREMIUM_DISCOUNT);
			}
			else if (purchase.getSku().equals(SKU_SUBS))
			{
				// bought the premium subscription
				Log.d(TAG, "Infinite premium subscription purchased.");
				alert(getResources().getString(R.string.thank_you_subscribing));
				mSubscribedToInfiniteGas = true;
				
				EasyTracker.getInstance(getApplicationContext()).send(MapBuilder
					      .createEvent("purchase",     // Event category (required)
					                   "success",   // Event action (required)
					                   SKU_SUBS+"_"+prefs.getString("purchase_source", ""),  // Event label
					                   (long) 0)            // Event value
					      .build());
				
				onPurchaseCompleted(SKU_SUBS);
			}
		}
	};

	/**
	 * Sets the app-wide premium flag, sends the analytics transaction and the Fiksu purchase
	 * event, then restarts Home. Runs for new purchases and restores alike.
	 */
	public void onPurchaseCompleted(String sku)
	{
		Log.i(TAG, "onPurchaseCompleted = "+sku);

		DMApplication.setPremium(true);
	    
		// Example transaction with ecommerce fields.
		EasyTracker.getInstance(this).send(MapBuilder
		        .createTransaction("transaction_id_1",    // transaction ID
		                           "In-app Store",        // affiliation
		                           (double) 3100000,     // revenue
		                           0d,                    // tax
		                           0d,                    // shipping
		                           "USD")                 // currency
		   .build());

		// Example item with ecommerce fields.
		EasyTracker.getInstance(this).send(MapBuilder
		        .createItem("transaction_id_1",      // transaction ID
		                    "Downloader Premium",    // product name
		                    "Product_SKU_1",          // SKU/code
		                    "Premium",            // category
		                    (double) 3100000,       // unit price
		                    1L,                   // quantity
		                    "USD")                // currency
		   .build());

		
		//Fiksu
		FiksuTrackingManager.uploadPurchaseEvent(this, "", 4.99, "USD");

		// This activity is finished and Home is opened fresh in its place.
		Intent intent = new Intent(this, Home.class);
        finish();
        startActivity(intent);
	}
}
