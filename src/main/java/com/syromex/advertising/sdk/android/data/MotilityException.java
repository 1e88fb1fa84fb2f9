/*
 * Checked exception for SDK failures, with constructors for a message, a wrapped cause, or both,
 * each passed straight to Exception.
 */
package com.syromex.advertising.sdk.android.data;

public class MotilityException extends Exception {

	private static final long	serialVersionUID	= -781520598501421740L;

	public MotilityException(String detailMessage) {
		super(detailMessage);
	}

	public MotilityException(Throwable throwable) {
		super(throwable);
	}

	public MotilityException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
}
