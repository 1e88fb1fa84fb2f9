package com.ixravel.openxlib.lib;

import android.view.MotionEvent;
import android.view.View;

/**
 * OpenXVideoVASTInterstitial calls these on the UI thread. onVideoInterstitialFailure also
 * receives the codes 300 (conversion), 400 (connection) and 500 (no playable video), each with
 * extra 0.
 */
public interface OpenXVideoInterstitialListener {
    /**
     * This method will be called when the MediaPlayer is prepared.
     * If you want to display a loading screen to the user, until the data is ready, you can dismiss it here.
     *
     */
    public void onVideoInterstitialPrepared();


    /**
     * This method will be called when the MediaPlayer completes the playing of a video.
     *
     */
    public void onVideoInterstitialCompletion();


    /**
     * This method will be called when the mediaPlayer encounters any errors.
     *
     */
    public boolean onVideoInterstitialFailure(int what, int extra);

    /**
     * This method will be called when the ad video is being touched, and send event types of the MotionEvent
     *
     */
    public boolean onVideoInterstitialTouch(View view, MotionEvent event);

}
