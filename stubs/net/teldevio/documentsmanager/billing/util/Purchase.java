// Stand-in for the Google Play in-app billing helper (Purchase of the billing sample's util
// package): a purchase of one product (sku). The app never creates one: only a test records one,
// through IabHelper.recordPurchase.
package net.teldevio.documentsmanager.billing.util;

public class Purchase {

	// third part of the billing key, read by BillingActivity by reflection; no key here
	private static String erg = "";

	String mItemType;
	String mSku;

	public Purchase(String itemType, String sku) {
		mItemType = itemType;
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + "): " + mSku;
	}
}
