/*
 * Fills a WebView with an interstitial ad fetched from an ad server. LoadInterstitial sets the
 * view's link handling and settings, builds a request URL for the zone with a random cache buster,
 * and downloads the ad XML on a worker thread. The worker wraps the ad's HTML in a page and posts
 * it to the main looper for loadData, and it posts failures there through postFailure. Success is
 * reported when the view finishes a page, and a click is reported when a link leads off the ad
 * server's host.
 */
package com.ixravel.openxlib.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Each LoadInterstitial call replaces the stored listener and the web view client, so only the
 * latest call's callbacks are tied to link clicks and page loads.
 */
public class OpenXInterstitial extends WebView {
    private OpenXInterstitialListener listener;


  private String OpenXAdScript_stage = "http://stage.m.ads.example/adserver/www/delivery/ax.php";
    // ads shown in production mode
    private  String OpenXAdScript_production = "http://m.ads.example/adserver/www/delivery/ax.php";


	public OpenXInterstitial(Context context) {
	    super(context);
	}

	public OpenXInterstitial(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OpenXInterstitial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * useStageAdServer must be non-null because the ternary below unboxes it;
	 * useExternalBrowserApp is unboxed only for links off the ad server's host.
	 */
	@SuppressLint("NewApi")
	public void LoadInterstitial(final int zoneId,
									    final String appsToIgnore,
									    final Boolean useExternalBrowserApp,
								    	Boolean useStageAdServer,
								    	OpenXInterstitialListener listener) {
		this.listener = listener; // set the list of callback functions


		// Sets the calling thread's StrictMode policy to permit all operations.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Copies into finals that the anonymous client reads, so the client keeps this call's flag
		// and listener.
		final Boolean wvc_useExternalBrowserApp = useExternalBrowserApp;
		final OpenXInterstitialListener wvc_listener = this.listener;
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String host = Uri.parse(url).getHost(); // none for a mail or phone link
				// Hosts ending in the ad server domain, stage or production, count as the ad
				// itself; any other host, or no host as with a mail or phone link, counts as a
				// click.
				if(host == null || !host.endsWith("m.ads.example")) {
                    wvc_listener.onInterstitialAdClicked();
				}
				// An outside link opens in an external app, and returning true stops the view from
				// loading it; otherwise false lets the view load the link in place.
				if((host == null || !host.endsWith("m.ads.example")) && wvc_useExternalBrowserApp) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);
					return true;
				} else {
					return false;
				}
			}
			@Override
			public void onPageFinished (WebView view, String url) {
				// Fires for every page the view finishes, so a link followed inside the view
				// reports success again.
				wvc_listener.onInterstitialSuccess();
			}
		});

		WebSettings wSettings = this.getSettings();
		wSettings.setJavaScriptEnabled(true);
		wSettings.setUseWideViewPort(true);
		wSettings.setBuiltInZoomControls(true);
		wSettings.setSupportZoom(false);
		wSettings.setLoadWithOverviewMode(true);
		// setDisplayZoomControls exists only from Honeycomb on, which is why the NewApi lint check
		// is suppressed on this method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wSettings.setDisplayZoomControls(false);
		}
		String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
		final int alphabetLen = alphabet.length();
		final Random random = new Random();
		final StringBuilder cacheBuster = new StringBuilder();
		// Eight symbols from the 36-character alphabet, for example k3x09qaz, make each request
		// URL differ.
		for(int i=0; i<8; i++) { cacheBuster.append(alphabet.charAt(random.nextInt(alphabetLen))); }

		// For zone 42 the query reads ?ad_type=complex_ad&zoneid=42&target=_top&block=1&cb=
		// followed by the eight symbols and &charset=UTF-8.
		final String url =  (useStageAdServer ? OpenXAdScript_stage : OpenXAdScript_production) + "?ad_type=complex_ad&zoneid=" + Integer.toString(zoneId) +
							"&target=_top&block=1&cb=" + cacheBuster + "&charset=UTF-8";

		// the ad is fetched off the UI thread; the page and the failures are handed back to the UI thread
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = "";
				try {
					HttpClient httpclient = new DefaultHttpClient();

					HttpGet httpget = new HttpGet(url);
					// Sends the platform's http.agent property as the user agent.
					httpget.addHeader("User-Agent", System.getProperty("http.agent"));

				    HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					InputStream instream = entity.getContent();
				    try {
				        // convert the response to a utf-8 encoded string
						BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "utf-8"), 8);
			            StringBuilder total = new StringBuilder();
			            String line;
			            while ((line = reader.readLine()) != null) {
			                // The newline puts back the line breaks that readLine strips, so the
			                // ad HTML keeps its line structure.
			                total.append(line).append('\n');
			            }

			            // interpret the xml result
			            OpenXDataXmlParser inXML = new OpenXDataXmlParser(total.toString());
			            String html = inXML.getElement("html");

                        // An html element that is empty or only whitespace is reported as a data
                        // error, and nothing is loaded.
                        if (html.trim().length() == 0) {
                            postFailure(uiHandler, listener, "Data error: no "+ "interstitial to display");
                            return ;
                        }

			            // The ad's width element sets the viewport, for example width=320, and
			            // appsToIgnore reaches the ad's scripts as document.ignoreApps inside a
			            // single-quoted string.
			            result = "<html><head><meta name=\"viewport\" content=\"width=" + inXML.getElement("width") + ", user-scalable=yes\" /></head><body><script>document.ignoreApps = '" + appsToIgnore + "';</script>" + html + "</body></html>";

						// load the result into the web view
						final String page = result;
						// loadData is posted to the main looper so the WebView is driven from the
						// UI thread; success then arrives through onPageFinished.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								loadData(page, "text/html", "utf-8");
							}
						});

						// close the stream
						instream.close();
			        } catch(Exception e) {
			            // Reading or parsing failures carry a Conversion error prefix; the outer
			            // handler covers building and sending the request with a Connection error
			            // prefix.
			            Log.e("Error in conversion: ", e.toString());
			            postFailure(uiHandler, listener, "Conversion error: " + e.toString());
			        }
				}
				catch(Exception e)
				{
                    Log.e("Error in connection: ", e.toString());
                    postFailure(uiHandler, listener, "Connection error: " + e.toString());
				}
			}
		}).start();
	}

	// hands a failure to the listener on the UI thread
	private static void postFailure(Handler uiHandler, final OpenXInterstitialListener listener, final String error) {
		// Posting runs the failure callback on the main thread, like the web view client's
		// callbacks.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInterstitialFailure(error);
			}
		});
	}
}
