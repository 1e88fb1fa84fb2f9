// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdSize): the banner size.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	final int height;

	/**
	 * Private here; the SDK's constructor is public.
	 */
	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
