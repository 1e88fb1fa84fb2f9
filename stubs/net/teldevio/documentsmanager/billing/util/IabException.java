// Stand-in for the Google Play in-app billing helper (IabException of the billing sample's util
// package): only its key part is read, by BillingActivity by reflection.
package net.teldevio.documentsmanager.billing.util;

public class IabException extends Exception {

	private static final long serialVersionUID = 1L;

	// second part of the billing key; no key here
	private static String asdf = "";
}
