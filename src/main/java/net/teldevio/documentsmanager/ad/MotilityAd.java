/*
 * Supplies banners for ad mediation: each request builds a MotilityBannerView on the given
 * activity, starts a single-banner request with null arguments, and hands the view to the listener
 * as received.
 */
package net.teldevio.documentsmanager.ad;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.syromex.advertising.sdk.android.MotilityBannerView;

public class MotilityAd implements CustomEventBanner 
{
    @Override
    public void requestBannerAd(CustomEventBannerListener listener,
            Activity activity, String label, String serverParameter, AdSize adSize,
            MediationAdRequest mediationAdRequest, Object customEventExtras) 
    {
       MotilityBannerView bannerView = new MotilityBannerView(activity);
       bannerView.requestSingleBanner(null, null);
       // The view is reported to the listener in the same call that starts its request, without
       // waiting for that request to finish.
       listener.onReceivedAd(bannerView);
    }
    
    /**
     * Nothing is released here because the banner view is not kept in a field.
     */
    @Override
    public void destroy() 
    {
    	
    }
   
}
