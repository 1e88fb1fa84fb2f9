// Stand-in for the request data the old AdMob mediation (com.google.ads) hands to custom events.
package com.google.ads.mediation;

/**
 * Empty here; the SDK's request carries targeting such as keywords and location.
 */
public class MediationAdRequest {
}
