/*
 * Shows a full-screen advertisement chosen by the "motilityNetworkAdType" extra: a cached banner
 * image or animated GIF, a rich-media page, an app wall, or a video with a preview image. When no
 * type resolves, it loads the "motilityNetworkAdUrl" extra in a hidden WebView. Each click on an
 * ad starts a TriggerClickTracking task, and the task's redirect URL is passed to
 * AdvertisementManager.triggerClickIntent when the task ends. The video screen is driven by the
 * view fields. Play, buffering, completion and error callbacks each switch which of the preview
 * image, video, play button, replay/download buttons and close area are visible.
 */
package com.syromex.advertising.sdk.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Configuration;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.data.MotilityServiceAccessType;
import com.syromex.advertising.sdk.android.tasks.TriggerClickTracking;
import com.syromex.advertising.sdk.android.utils.AdvertisementManager;
import com.syromex.advertising.sdk.android.utils.RedirectWVC;

@SuppressLint("SetJavaScriptEnabled") public class AdvertisementActivity extends Activity
{
	/**
	 * Log tag, used only when BuildConfig.DEBUG is true.
	 */
	private final static String TAG = AdvertisementActivity.class.getSimpleName();
	
	/**
	 * Created anew on each play attempt in handlePlayer, then dismissed by the prepared, error or
	 * stop path.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Holds this activity so anonymous TriggerClickTracking subclasses can pass it along, because
	 * inside them "this" is the task.
	 */
	private Activity activity;
	
	/**
	 * Holds the close button on the video screen. It is hidden once playback starts and shown
	 * again by showFinalButtons(true).
	 */
	private RelativeLayout closeButtonAreaLayout;
	
	private ImageView myPreviewImage;
	
	/**
	 * Tapping it starts playback. It is shown and hidden with a vertical scale animation.
	 */
	private ImageView myPlayButton;
	
	/**
	 * Added as GONE. It is swapped with the preview image by showVideoView.
	 */
	private VideoView myVideoView;
	
	private MediaController mediaController;
	
	private Button replayButton;
	
	private Button linkButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		this.activity = this;
		// Must run before any content view is set, and every create* method sets content after
		// this point.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		Bundle extras = null;
		if(getIntent() != null)
		{
			extras = getIntent().getExtras();
		}
		
		MotilityServiceAccessType type = null;
		if (extras != null)
		{
			// An unknown or missing type string gives null here, which sends a known URL to
			// handleClickIntent instead of building an ad view.
			type = MotilityServiceAccessType.getAdType(extras.getString("motilityNetworkAdType"));
		}
		
		if(type != null)
		{
			switch (type) {
			case BANNERFULLSIZE:
				createFullsizeBannerView(extras);
				break;
			case RICHMEDIA:
				createRichMediaView(extras);
				break;
			case APPWALL:
				createAppWallView(extras);
				break;
			case VIDEOAD:
				// Only the video ad goes full screen at creation. onConfigurationChanged applies
				// the same flag to every type.
				getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
				createVideoView(extras);
				break;
			default:
				if (BuildConfig.DEBUG) Logger.i(TAG, "Motility - AdvertisementType ("+type.getIdentifier()+") is not defined for AdvertisementActivity");
				break;
			}
		}
		else if (extras != null)
		{
			// Reached only when there are extras but no recognised ad type. An empty or missing
			// URL leaves the activity with no content view.
			String url = extras.getString("motilityNetworkAdUrl");
			if (!TextUtils.isEmpty(url))
			{
				handleClickIntent(url);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Re-applies full screen after each configuration change, whatever ad type is showing.
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);  
	}
	
	/**
	 * Builds a vertical stack with the close-button row above a dark video area. The player
	 * widgets are created only when both the image path and the video path are non-empty;
	 * otherwise the screen shows just the dark area and the close button.
	 */
	private void createVideoView(Bundle extras)
	{
		final String url = extras.getString("motilityNetworkAdUrl");		
		final String imgpath = extras.getString("motilityNetworkAdImgPath");
		final String videopath = extras.getString("motilityNetworkAdVideoPath");
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setLayoutParams(layoutParams);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		this.setContentView(rootLayout);
		
		this.closeButtonAreaLayout = new RelativeLayout(this);
		this.closeButtonAreaLayout.setBackgroundResource(android.R.color.background_dark);
		this.closeButtonAreaLayout.setId(666);
		rootLayout.addView(closeButtonAreaLayout);
			
		RelativeLayout videoAreaLayout = new RelativeLayout(this);
		videoAreaLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		videoAreaLayout.setBackgroundResource(android.R.color.background_dark);
		videoAreaLayout.setId(1);
		rootLayout.addView(videoAreaLayout);

		// The play button, video and preview image are all layered at the centre of the video
		// area. Visibility decides which one the user sees.
		if (!TextUtils.isEmpty(imgpath) && !TextUtils.isEmpty(videopath))
		{
			this.myPreviewImage = new ImageView(this);
			this.myPreviewImage.setId(2);
			this.myPreviewImage.setScaleType(ScaleType.CENTER_INSIDE);
			RelativeLayout.LayoutParams imgLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The parent's id is passed as the rule value. RelativeLayout treats any non-zero
			// value as true for CENTER_IN_PARENT, so the area's id must stay non-zero.
			imgLayout.addRule(RelativeLayout.CENTER_IN_PARENT, videoAreaLayout.getId());
			videoAreaLayout.addView(this.myPreviewImage, imgLayout);

			this.myVideoView = new VideoView(this);
			this.myVideoView.setId(3);
			RelativeLayout.LayoutParams videoLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			videoLayout.addRule(RelativeLayout.CENTER_IN_PARENT, videoAreaLayout.getId());
			this.myVideoView.setVisibility(View.GONE);
			videoAreaLayout.addView(this.myVideoView, videoLayout);

			this.myPlayButton = new ImageView(this);
			this.myPlayButton.setId(4);
			RelativeLayout.LayoutParams playLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			playLayout.addRule(RelativeLayout.CENTER_IN_PARENT, videoAreaLayout.getId());
			this.myPlayButton.setScaleType(ScaleType.CENTER);
			this.myPlayButton.setImageResource(android.R.drawable.ic_media_play);
			videoAreaLayout.addView(myPlayButton, playLayout);
			
			LinearLayout buttons = new LinearLayout(this);
			buttons.setId(5);
			RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonLayout.addRule(RelativeLayout.CENTER_IN_PARENT, videoAreaLayout.getId());
			buttons.setOrientation(LinearLayout.VERTICAL);
			videoAreaLayout.addView(buttons, buttonLayout);
			
			this.replayButton = new Button(this);
			this.replayButton.setId(6);
			this.replayButton.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			this.replayButton.setText("Replay");
			// Replay and download stay hidden until onCompletion calls showFinalButtons(true).
			this.replayButton.setVisibility(View.GONE);
			
			this.linkButton = new Button(this);
			this.linkButton.setId(7);
			this.linkButton.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			this.linkButton.setText("Download");
			this.linkButton .setVisibility(View.GONE);
			
			buttons.addView(replayButton);
			buttons.addView(linkButton);
				
			if (this.myPlayButton != null) {
				this.myPlayButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						handlePlayer(videopath);
					}
				});
			}
			
			if (this.replayButton != null) {
				this.replayButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						handlePlayer(videopath);
					}
				});
			}
			
			// Without a URL the download button still appears after playback but does nothing when
			// tapped.
			if (!TextUtils.isEmpty(url) && this.linkButton != null) {
				this.linkButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						// getRedirectUrl is read in onPostExecute, on the UI thread, after the
						// tracking task has finished.
						TriggerClickTracking task = new TriggerClickTracking() 
						{
							@Override
							protected void onPostExecute(String result)
							{
								super.onPostExecute(result);
								AdvertisementManager.triggerClickIntent(this.getRedirectUrl(), activity);
							}
						};
						// From Honeycomb on, plain execute() runs tasks one at a time, so the
						// thread pool lets this task run alongside other AsyncTasks.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						{
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
						}
						else
						{
							task.execute(url);
						}
					}
				});
			}
			
			// The preview comes only from AdvertisementManager's drawable cache. On a miss the
			// image view stays empty and only a debug error is logged.
			if (this.myPreviewImage != null && !TextUtils.isEmpty(imgpath))
	    	{
				Drawable drawable = AdvertisementManager.getDrawableCache().get(imgpath);
				
				if(drawable == null)
	    		{
					if (BuildConfig.DEBUG) Logger.e(TAG, "Motility - no Image in Cache");
	    		}
				
				if(drawable != null)
				{
					this.myPreviewImage.setImageDrawable(drawable);
				}
	    	}
		}
		
		// Appended for every video ad, whether or not the player widgets were built.
		this.appendCloseButton(closeButtonAreaLayout);
	}
	
	/**
	 * Acts as a toggle. When the video is idle it shows a cancelable "Buffering" dialog and
	 * prepares the video; when it is playing it stops playback and brings back the play button.
	 * Either way, the replay and download buttons are hidden first.
	 */
	private void handlePlayer(final String videoPath)
	{
		showFinalButtons(false);
		if(this.myVideoView != null)
		{
			if(!this.myVideoView.isPlaying())
			{
				// The dialog is indeterminate, and the onPrepared or onError callback set in
				// initVideoView dismisses it.
				progressDialog = ProgressDialog.show(AdvertisementActivity.this, "", "Buffering video ...", true);
				progressDialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showVideoView(false);
						showPlayButton(true);
						showFinalButtons(false);
					}
				});
				// Cancelling with the back key only resets the visible widgets to the
				// preview-and-play state. The VideoView keeps the URI it was given.
				progressDialog.setCancelable(true);
				this.initVideoView(videoPath);
			}
			else
			{
				this.myVideoView.stopPlayback();
				progressDialog.dismiss();
				this.showPlayButton(true);
			}
		}
	}
	
	/**
	 * true shows the video and hides the preview, and false does the reverse. Each view is skipped
	 * if it was never created.
	 */
	private void showVideoView(boolean visible)
	{
		if(this.myPreviewImage != null)
		{
			this.myPreviewImage.setVisibility(visible? View.GONE: View.VISIBLE);
		}
		if(this.myVideoView != null)
		{
			this.myVideoView.setVisibility(visible? View.VISIBLE: View.GONE);
			if(visible)
			{
				// On Jelly Bean and later nothing more happens. Below that, the video view is also
				// raised above its siblings in the video area.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {}
				else
				{
					this.myVideoView.bringToFront();
				}
			}
		}
	}
	
	/**
	 * Scales the play button vertically about its centre over 300 ms, from 0 to 1 to show it and
	 * from 1 to 0 to hide it. Visibility is set to VISIBLE at the start of the show animation and
	 * to GONE at the end of the hide animation.
	 */
	private void showPlayButton(final boolean show)
	{
		ScaleAnimation fadein = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		fadein.setDuration(300);
		fadein.setFillBefore(false);
		
		ScaleAnimation fadeout = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		fadeout.setDuration(300);
		fadeout.setFillBefore(false);
		// Keeps the collapsed scale after the hide animation, so the button does not flash back
		// before it becomes GONE.
		fadeout.setFillAfter(true);
		
		if (this.myPlayButton != null)
		{
			Animation chosenAnimation = show? fadein : fadeout;
			chosenAnimation.setAnimationListener(new AnimationListener() 
			{
			    public void onAnimationStart(Animation animation) 
			    {
			        if(show)
			        {
			        	myPlayButton.setVisibility(View.VISIBLE);
			        }
			    }

			    public void onAnimationRepeat(Animation animation) { }

			    public void onAnimationEnd(Animation animation) 
			    {
			    	if(!show)
			        {
			        	myPlayButton.setVisibility(View.GONE);
			        }
			    }
			});
			this.myPlayButton.startAnimation(chosenAnimation);
		}
	}
	
	/**
	 * true shows replay, download and the close area. false hides only replay and download, and
	 * the close area is left as it was.
	 */
	private void showFinalButtons(Boolean show)
	{
		if(this.closeButtonAreaLayout != null && show)
		{
			this.closeButtonAreaLayout.setVisibility(View.VISIBLE);
		}
		if(this.replayButton != null)
		{
			this.replayButton.setVisibility(show? View.VISIBLE: View.GONE);
		}
		if(this.linkButton != null)
		{
			this.linkButton.setVisibility(show? View.VISIBLE: View.GONE);
		}
	}
	
	/**
	 * A null path logs in debug builds and leaves the widgets unchanged, which includes the
	 * progress dialog opened by handlePlayer.
	 */
	private void initVideoView(String path)
	{
		if (path != null)
		{
			showPlayButton(false);
			showVideoView(true);
			
			Uri videoUri = Uri.parse(path);
			// Setting the URI starts asynchronous preparation. The listeners below are attached
			// right after it in this same call.
			this.myVideoView.setVideoURI(videoUri);
			// When preparation finishes: close the dialog, attach a new MediaController to the
			// video, start playback and hide the close area for the length of the video.
			this.myVideoView.setOnPreparedListener(new OnPreparedListener() 
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					//Dismiss the progress dialog
					progressDialog.dismiss();
					//Create a new media controller
					mediaController = new MediaController(AdvertisementActivity.this);
					mediaController.setAnchorView(myVideoView);
					//Set the media controller to video view
					myVideoView.setMediaController(mediaController);
					//Start the video
					myVideoView.start();
					
					if(closeButtonAreaLayout != null)
					{
						closeButtonAreaLayout.setVisibility(View.GONE);
					}
				}
			});
			// At the end, the preview image returns, and the replay/download buttons and the close
			// area are shown.
			this.myVideoView.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					showVideoView(false);
					showFinalButtons(true);
				}
			});
			// Any playback error resets to the preview with the play button. Returning true marks
			// the error as handled, so MediaPlayer does not also call the completion listener.
			this.myVideoView.setOnErrorListener(new OnErrorListener(){
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					progressDialog.dismiss();
					showVideoView(false);
					showPlayButton(true);
					showFinalButtons(false);
					return true;
				}
			});
		}
		else if (BuildConfig.DEBUG) Logger.e(TAG, "Motility - path to Video Advertisement is missing.");
	}
	
	/**
	 * private method for creating a hidden webview that loads the redirect target of a click
	 */
	private void handleClickIntent(String url)
	{
		RelativeLayout parentLayout = new RelativeLayout(this);
		parentLayout.setBackgroundResource(android.R.color.background_dark);
		parentLayout.setId(1);
		this.setContentView(parentLayout);
		
		WebView webview = new WebView(this);
		// The WebView stays hidden. The page is loaded only so that RedirectWVC can handle where
		// it navigates.
		webview.setVisibility(View.GONE);
		webview.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		if(!TextUtils.isEmpty(url) && webview != null)
		{
			if (BuildConfig.DEBUG) Logger.d(TAG, "Motility - load Redirect Target Page on Click: "+url);
			RedirectWVC client = new RedirectWVC(500, this.activity);
			webview.setWebViewClient(client);
			webview.setVisibility(View.GONE);
			// A null user agent makes WebSettings use the default one.
			webview.getSettings().setUserAgentString(null);
			webview.getSettings().setJavaScriptEnabled(true);
			// Called before loadUrl so the client is set up for this load. This screen appends no
			// close button.
			client.prepareToLoadUrl();
			webview.loadUrl(url);
			parentLayout.addView(webview);
		}
		else
		{
			if (BuildConfig.DEBUG) Logger.e(TAG, "Motility - Missing URL / Missing WebView");
		}
	}
	
	/**
	 * private method for creating the view to show RichMedia Advertisements  
	 */
	private void createRichMediaView(Bundle extras)
	{	
		// The page loads in a plain WebViewClient, so links open inside this WebView.
		String url = extras.getString("motilityNetworkAdUrl");

		RelativeLayout parentLayout = new RelativeLayout(this);
		parentLayout.setBackgroundResource(android.R.color.background_dark);
		parentLayout.setId(1);
		setContentView(parentLayout);

		WebView webview = new WebView(this);
		webview.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		if(!TextUtils.isEmpty(url) && webview != null)
		{
			if (BuildConfig.DEBUG) Logger.d(TAG, "Motility - load Rich Media Page: "+url);
			webview.setWebViewClient(new WebViewClient());
			webview.getSettings().setUserAgentString(null);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.loadUrl(url);
			parentLayout.addView(webview);
		}
		else
		{
			if (BuildConfig.DEBUG) Logger.e(TAG, "Motility - Missing URL / Missing WebView");
		}
		// The close button goes on even when the URL is missing, so the screen can still be left.
		this.appendCloseButton(parentLayout);
	}

	
	/**
	 * private method for creating the view to show AppWall Advertisements
	 */
	private void createAppWallView(Bundle extras)
	{
		String url = extras.getString("motilityNetworkAdUrl");
		
		RelativeLayout parentLayout = new RelativeLayout(this);
		parentLayout.setBackgroundResource(android.R.color.background_dark);
		parentLayout.setId(1);
		setContentView(parentLayout);
		
		WebView webview = new WebView(this);
		webview.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		if(!TextUtils.isEmpty(url) && webview != null)
		{
			if (BuildConfig.DEBUG) Logger.d(TAG, "Motility - load AppWall Page: "+url);
			WebViewClient client = new WebViewClient() 
			{
				// Stays false until the first page finishes. Until then, navigations such as
				// redirects during the initial load are loaded normally by the WebView.
				private boolean appwallIsShown = false;
				
				@Override
				public void onPageFinished(WebView view, String url) 
				{
					if (BuildConfig.DEBUG) Logger.d(TAG, "Motility - appwall is shown");
					this.appwallIsShown = true;
					super.onPageFinished(view, url);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, final String url) 
				{
					boolean handled = false;
					// After the wall has shown, any link the user follows is stopped and sent
					// through click tracking instead of being loaded here.
					if(this.appwallIsShown)
					{
						view.stopLoading();
						if (BuildConfig.DEBUG) Logger.d(TAG, "Motility - browse appwall wallad target and open in new activity");
						
						TriggerClickTracking task = new TriggerClickTracking() 
						{
							@Override
							protected void onPostExecute(String result)
							{
								super.onPostExecute(result);
								AdvertisementManager.triggerClickIntent(this.getRedirectUrl(), activity);
							}
						};
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						{
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
						}
						else
						{
							task.execute(url);
						}
						// Returning true tells the WebView not to load this URL itself.
						handled = true;
					}
					else
					{
						if (BuildConfig.DEBUG) Logger.d(TAG, "Motility - browse without override");
					}
					return handled;
				}
			};
			webview.setWebViewClient(client);
			webview.getSettings().setUserAgentString(null);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.loadUrl(url);
			parentLayout.addView(webview);
		}
		else
		{
			if (BuildConfig.DEBUG) Logger.e(TAG, "Motility - Missing URL / Missing WebView");
		}
		this.appendCloseButton(parentLayout);
	}
	
	/**
	 * private method for creating the view to show FullSize Advertisements
	 */
	private void createFullsizeBannerView(Bundle extras)
	{
		// The banner can come from two caches keyed by the image path. A missing path, or a miss
		// in both caches, leaves only the dark layout and the close button.
		final String url = extras.getString("motilityNetworkAdUrl");
		String imgpath = extras.getString("motilityNetworkAdImgPath");
		
		RelativeLayout parentLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	parentLayout.setLayoutParams(layoutParams);
		parentLayout.setId(1);
		
		if(!TextUtils.isEmpty(imgpath))
	    {
			if (BuildConfig.DEBUG) Logger.i(TAG, "Motility - create FullSize Advertisement for: "+url);
			Drawable drawable = AdvertisementManager.getDrawableCache().get(imgpath);
			Movie movie = AdvertisementManager.getGifCache().get(imgpath);
			
			if(drawable == null && movie == null)
    		{
				if (BuildConfig.DEBUG) Logger.e(TAG, "Motility - no FullSize Advertisement in Cache");
    		}
			
			View view = null;
			// If both caches hold the path, the GIF movie wins over the static drawable.
			if(movie != null)
			{
				view = new MotilityBannerView(this);
				((MotilityBannerView)view).playMovie(movie);
			}
			else if(drawable != null)
			{
				view = new ImageView(this);
				((ImageView)view).setImageDrawable(drawable);
			}
			
			if(view != null)
			{
				// CENTER_HORIZONTAL and CENTER_VERTICAL get the parent's non-zero id as their
				// value, which RelativeLayout reads as true.
				RelativeLayout.LayoutParams bannerLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				bannerLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, parentLayout.getId());
				bannerLayout.addRule(RelativeLayout.CENTER_VERTICAL, parentLayout.getId());
				
				// Without a URL the banner shows but has no click listener.
				if(!TextUtils.isEmpty(url))
				{
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							TriggerClickTracking task = new TriggerClickTracking() 
							{
								@Override
								protected void onPostExecute(String result)
								{
									super.onPostExecute(result);
									AdvertisementManager.triggerClickIntent(this.getRedirectUrl(), activity);
								}
							};
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
							{
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
							}
							else
							{
								task.execute(url);
							}
						}
					});
				}
				
				parentLayout.addView(view, bannerLayout);
			}
	    }
		
		// Added after the banner, so the close button is laid over it at the top right.
		this.appendCloseButton(parentLayout);
		
		parentLayout.requestLayout();
		// Unlike the other screens, the layout is fully built before it becomes the content view.
		setContentView(parentLayout);
	}
	
	/**
	 * Puts a dialog-style close button at the top right of the given parent. Tapping it finishes
	 * the activity.
	 */
	private void appendCloseButton(RelativeLayout parent)
	{
		ImageButton close = new ImageButton(AdvertisementActivity.this);
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, parent.getId());
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, parent.getId());

		close.setBackgroundResource(android.R.drawable.btn_dialog);
		close.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		parent.addView(close, closeParams);
		// Raises the button above siblings such as a full-size WebView, so it stays tappable.
		close.bringToFront();
	}
}
