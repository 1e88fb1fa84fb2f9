// Stand-in for the exception Google Play services throw when they need an update; never thrown on this host,
// where the services are absent.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
