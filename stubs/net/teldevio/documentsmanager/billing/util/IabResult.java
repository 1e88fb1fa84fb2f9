// Stand-in for the Google Play in-app billing helper (IabResult of the billing sample's util
// package): the outcome of a billing operation.
package net.teldevio.documentsmanager.billing.util;

public class IabResult {

	// last part of the billing key, read by BillingActivity by reflection; no key here
	private static String sfger = "";

	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
