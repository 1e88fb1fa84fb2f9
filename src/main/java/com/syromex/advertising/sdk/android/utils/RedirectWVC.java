package com.syromex.advertising.sdk.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;

/**
 * 
 *  WebViewClient that falls back to the system browser when loading fails or stalls.
 *
 */
public class RedirectWVC extends WebViewClient {
	
	private static final String TAG = RedirectWVC.class.getSimpleName();
	
	/**
	 * The activity is finished whenever the load falls back to the browser.
	 */
	private Activity activity;
	private int timeout;
	boolean pageFinished = false;
    boolean hasError = false;
    private Handler timeoutHandler;
    private String urlLoading;
    private Long startTimeStamp;
    
	public RedirectWVC(int timeout, Activity activity) {
		this.timeout = timeout;
		this.activity = activity;
        this.timeoutHandler = new Handler();
	}
	
	/**
	 * Must be called before the first page starts, since the timeout check unboxes startTimeStamp.
	 * pageFinished starts true so that a check with no started page does not count as stalled.
	 */
	public void prepareToLoadUrl(){
		//catch if page is never full loaded
        //but take some more seconds than defined, else ignore it.
		startTimeStamp = System.currentTimeMillis() + 2000;
		hasError = false;
		pageFinished = true;
        urlLoading = null;
	}

    @Override
    /**
     * 
     * 
     * Notify the host application that a page has
     * started loading.  (non-Javadoc)
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // An error from the previous load sends this next URL to the browser instead of loading
        // it.
        if (hasError) {
            Logger.d(TAG, "Motility - onPageStarted hasError");
            AdvertisementManager.triggerFallbackClickIntent(url, activity);
            activity.finish();
        } else {
            urlLoading = url;
            pageFinished = false;
            
            // Every page start, including each redirect, posts its own check. Pending checks all
            // read the latest urlLoading, which onPageFinished clears, so only a page that started
            // and did not finish falls back.
            Runnable run = new Runnable() {
                
                @Override
                public void run() {
                    // fall back once the 2s grace period after prepareToLoadUrl has passed
                    boolean timedOut = false;
                    
                    // More than 2 s after prepareToLoadUrl counts as timed out, so with a timeout
                    // of at least 2000 ms any page still loading when the check fires falls back.
                    if (startTimeStamp < System.currentTimeMillis()) {
                        timedOut = true;
                    }
                    Logger.d(TAG, "Motility - check for js redirect (hasError:" + hasError + ", isFinished:" + pageFinished + " 2s timeout:"+timedOut);
                    if ((hasError || !pageFinished || timedOut) && !TextUtils.isEmpty(urlLoading)) {
                        //finish activity and run the original url on the systems default browser
                        AdvertisementManager.triggerFallbackClickIntent(urlLoading, activity);
                        activity.finish();
                    }
                }
            };

            timeoutHandler.postDelayed(run, timeout);
        }

    }
    
    @Override
    /**
     * Report an error to the host application. 
     * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	// Only sets the flag; the fallback happens in onPageFinished or in the next onPageStarted.
    	hasError = true;
    	Logger.d(TAG, "Motility - onReceivedError:" + failingUrl+" hasError:"+hasError);
    }
    
    /* (non-Javadoc)
     * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        
    	// Removing pending checks and clearing urlLoading keep the timeout check from triggering a
    	// second fallback and finish.
    	if(hasError) {
    		//finish activity and run the original url on the systems default browser
    		timeoutHandler.removeCallbacksAndMessages(null);
    		urlLoading = null;
    		AdvertisementManager.triggerFallbackClickIntent(url, activity);
    		activity.finish();
    	} else {
			Logger.d(TAG, "Motility - onPageFinished:" + url);
			pageFinished = true;
            urlLoading = null;
    	}
    }
}
