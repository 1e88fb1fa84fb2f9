// Stand-in for the Google Play in-app billing helper (Inventory of the billing sample's util
// package): the purchases the user owns, by sku.
package net.teldevio.documentsmanager.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Only purchases are held here; the billing sample's Inventory also holds each sku's SkuDetails.
 */
public class Inventory {

	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
