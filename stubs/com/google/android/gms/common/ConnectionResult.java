// Stand-in for the Google Play services result codes. Play services are absent on this host.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	public static final int SERVICE_MISSING = 1;
}
