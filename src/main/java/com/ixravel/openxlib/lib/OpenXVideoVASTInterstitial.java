package com.ixravel.openxlib.lib;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Video view that fetches the ad data, then the VAST XML it points to, then plays the VAST media
 * file.
 */
public class OpenXVideoVASTInterstitial extends VideoView {
	public OpenXVideoInterstitialData videoInfo;
	public VASTXmlParser vastData;

	public OpenXVideoVASTInterstitial(Context context) {
	    super(context);
	}
	
	public OpenXVideoVASTInterstitial(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OpenXVideoVASTInterstitial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The listener must not be null. All its callbacks arrive on the UI thread.
	 */
	public void LoadInterstitial(final int zoneId, 
								 final Boolean useStageAdServer,
								 OpenXVideoInterstitialListener listener) {
		final OpenXVideoInterstitialListener _listener = listener;

		MediaController mc = new MediaController(getContext());
        setMediaController(mc);

        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				_listener.onVideoInterstitialPrepared();
			}
		});
		
		
		setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				_listener.onVideoInterstitialCompletion();
			}
		});
		
		setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return _listener.onVideoInterstitialFailure(what, extra); // returns true --> onCompletion() is not called 
			}
		});

        setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returning true skips the view's own touch handling, which toggles the media
                    // controller.
                    return _listener.onVideoInterstitialTouch(view, event);
                }
            });

        // the ad is fetched off the UI thread; the video and the failures are handed back to the UI thread
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is assigned on the worker thread and stays null until then. logImpression
                // needs it, so call it only after onVideoInterstitialPrepared.
                videoInfo = new OpenXVideoInterstitialData(zoneId, useStageAdServer);
        
                // An empty URL means the ad data fetch failed or the ad has no video. Both cases
                // are reported as 500.
                if (videoInfo.vastVideoUrl.length() > 0) {
                	// there is a video ad to display...
					try {
						HttpClient httpclient = new DefaultHttpClient();
						HttpGet httpget = new HttpGet(videoInfo.vastVideoUrl);

					    HttpResponse response = httpclient.execute(httpget);
						HttpEntity entity = response.getEntity();
						InputStream instream = entity.getContent();
					    try {
					        // convert the response to a utf-8 encoded string
							BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "utf-8"), 8);
				            StringBuilder total = new StringBuilder();
				            String line;
				            while ((line = reader.readLine()) != null) {
				                total.append(line);
				            }
		            
				            instream.close();
		            
				            // parse the vast data xml
				            vastData = new VASTXmlParser(total.toString());
		            
				            // only a VAST without wrapper has a video to play
				            if (!vastData.hasWrapper()) {
				            	final Uri videoUri = Uri.parse(vastData.getMediaFileUrl());
				            	uiHandler.post(new Runnable() {
				            		@Override
				            		public void run() {
				            			// setVideoURI must run on the UI thread. onPrepared fires
				            			// once the media is ready.
				            			setVideoURI(videoUri);
				            		}
				            	});
				            } else {
				            	postFailure(uiHandler, _listener, 500); // VAST - a wrapper, without a video to play
				            }
					    } catch(Exception e) {
					        Log.e("VAST - error in conversion: ", e.toString());
					        postFailure(uiHandler, _listener, 300); // VAST - error in conversion
					    } finally {
					        // This runs whether or not parsing succeeded.
					        httpclient.getConnectionManager().shutdown(); // closes the response too
					    }
					}
					catch(Exception e)
					{
				        Log.e("VAST - error in connection: ", e.toString());
				        // These are library codes and not MediaPlayer errors. extra is always 0
				        // for them.
				        postFailure(uiHandler, _listener, 400); // VAST - error in connection
					}
                } else {
                	postFailure(uiHandler, _listener, 500); // VAST is empty
                }
            }
        }).start();
	}
	
	// hands a failure to the listener on the UI thread
	private static void postFailure(Handler uiHandler, final OpenXVideoInterstitialListener listener, final int what) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onVideoInterstitialFailure(what, 0);
			}
		});
	}

	// log the impression from the Ad server
	public void logImpression() {
		final HttpClient httpClient = new DefaultHttpClient();
		final HttpGet httpGet = new HttpGet(videoInfo.logUrl);
		// called on the UI thread (the video is prepared): the request goes off it
		new Thread(new Runnable() {
			@Override
			public void run() {
				try { 
					httpClient.execute(httpGet); 
				} 
				catch (ClientProtocolException e) { 
				} 
				catch (IOException e) { 
				} 
			}
		}).start();
	}
}
