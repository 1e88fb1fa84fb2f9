package com.ixravel.openxlib.lib;

/**
 *  OpenXInterstitialListener is used to know the status of the intersitial fetching
 *
 *If you use OpenXInterstitial, you need an OpenXInterstitialListener to know the status of 
 * the rich media fetching
 *
 */

public interface OpenXInterstitialListener {
    /**
     * This method will be called when the OpenXInterstitial has been successfully filled with an interstitial rich media.
     *
     */
    public void onInterstitialSuccess();

    /**
     * This method will be called when the OpenXInterstitial has been failed to fill with an interstitial rich media.
     *
     */
    public void onInterstitialFailure(String error);

    /**
     * This method will be called when the OpenXInterstitial has been clicked, and the ad is going to be displayed on a browser.
     * Can be used to provide your own "loading" dialog to the user.
     */
    public void onInterstitialAdClicked();

}
