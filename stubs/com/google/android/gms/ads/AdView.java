// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdView): a banner view that
// takes the room of its AdSize and shows nothing, since no ad is ever filled.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = adSize == null ? 0 : Math.round(adSize.height * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * An unset ad size or ad unit id is accepted here; the SDK throws IllegalStateException.
	 */
	public void loadAd(AdRequest request) {
		Log.v("AdView", "no ad filled for " + adUnitId + " (" + adSize + ")");
	}

	public void pause() {
	}

	public void destroy() {
	}
}
