// Stand-in for the exception Google Play services throw when they are not on the device (as on this host).
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		this.errorCode = errorCode;
	}
}
