/*
 * Wraps one WebView as an in-app browser and ties it to an address bar, favicon view, progress
 * bar, refresh/stop button and bookmark button, all supplied through setters after construction.
 * Page events from the inner WebViewClient and WebChromeClient update the shared current URL,
 * title and favicon, record history, and are forwarded to an IBrowserEvents listener, which must
 * be set before any page loads. Media URLs reach that listener through one download path, fed by
 * WebView downloads, by long presses on images, by media resources seen while loading, and by an
 * injected script that calls back through a JavaScript bridge named "DPB". Many fields are static,
 * so the last constructed instance owns the history, bookmarks, listener and current page state
 * that static callers read. The expected order is constructor, then setters, then start(), with
 * resume() reapplying the user agent.
 */
package net.teldevio.documentsmanager.browser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.filemanager.FFileType;
import net.teldevio.documentsmanager.utils.DrawableBitmapUtils;
import net.teldevio.documentsmanager.utils.InvertedIndex;
import net.teldevio.documentsmanager.utils.ToastUtils;
import net.teldevio.documentsmanager.views.Home;

/** Represent a browser window */
public class Browser {
    /**
     * Static so that the static bookmark helpers can show toasts and send analytics; each
     * constructor call overwrites it.
     */
    private static Home home;
    public static final String TAG = Browser.class.getSimpleName();
    /**
     * Sent once through LocalBroadcastManager at the end of the constructor.
     */
    public static final String ACTION_LOADED = "loaded";
    public static final String ACTION_FAVICON = "favicon";
    /**
     * Favicon of the current page, static so addCurrentToBookmarks can read it: reset to the
     * default on page start and on clear, and replaced by the scaled icon in onReceivedIcon.
     */
    private static Drawable dFavicon;

    private NoZoomControllWebView webview;
    private Drawable dDefaultFavicon;
    private android.widget.EditText eUrl;
    private android.widget.ImageView faviconImageView;
    private android.widget.TextView iBookmark;
    private android.widget.ImageView iRefreshStop;
    private android.widget.ProgressBar bProgress;
    private Drawable dRefresh;
    private Drawable dStop;
    private static History history;
    /**
     * Gates history recording in onReceivedTitle; set true in the constructor and whenever Enter
     * is pressed in the address bar.
     */
    private boolean updateHistory;
    
    private static Bookmarks bookmarks;
    /**
     * Updated by onPageStarted, doUpdateVisitedHistory and onPageFinished, and by loadUrl only for
     * http(s) URLs once it is already non-null.
     */
    private static String currentUrl;
    private static String currentTitle;
    private static boolean privateMode;
    // indicates if the user need to read and approve a msg for downloading
    // youtube videos.
    private boolean youtube_remaind = true;
    /**
     * Used by resume() when the preferences force a phone or desktop site; otherwise
     * currentUserAgent, built in initWebViewClient, is restored.
     */
    private String mobileUserAgentString = "Mozilla/5.0 (Linux; U; Android 2.3.6; en-us; Nexus S Build/GRK39F) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1/TansoDL";
    private String desktopUserAgentString = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/536.11 (KHTML, like Gecko) Chrome/20.0.1132.47 Safari/536.11";
    private String currentUserAgent;
    
    private Typeface font;
    
    private LocalBroadcastManager lbm;
    private static IBrowserEvents browserEventsListener;
    
    /**
     * Searched by search() and replaced with a fresh empty index on reinit().
     */
    InvertedIndex webIndex;
    String[] indexAttributes;

    private static String bookmarkAddedMsg;
    private static String bookmarkDuplicateMsg;
    private String bookmarkRemovedMsg;
    private SharedPreferences prefs;
    private String historyNoPrevMsg;
    private String historyNoNextMsg;
    private int faviconSize;
    
    /**
     * Single download entry point: before forwarding every argument unchanged to the listener, it
     * sets the address bar back to the last visited URL from history, honouring private mode.
     */
    private DownloadListener dl = new DownloadListener() {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Log.i("DownloadListener", "onDownloadStart ");
			
        	setTextInAdressBar(history.getLastVisitedUrl(isPrivate()));

			browserEventsListener.onDownload( url,  userAgent,
					 contentDisposition,  mimetype,  contentLength);
		}
	};
	
	/**
	 * Set by checkAudioFiles; the bridge method downloadAllAudio calls it without a null check, so
	 * checkAudioFiles must come first.
	 */
	private OnAudioFilesFindedListener audioFilesFinded;
	/**
	 * Reused across scans: cleared at the start of each downloadAllAudio call, and this same list
	 * instance is handed to the listener.
	 */
	private ArrayList<String> audioFiles = new ArrayList<String>();
	
    /** Creates a new browser object bound to the given web view */
    @SuppressLint("SetJavaScriptEnabled")
    public Browser(Home home, NoZoomControllWebView webview, boolean privateMode, ImageView faviconImageView) {
        // Assigns static state shared by all instances, so a new browser replaces the private
        // flag, activity, history and bookmarks seen by any earlier one.
        this.privateMode = privateMode;
        this.faviconImageView = faviconImageView;
        this.home = home;
        this.webview = webview;
        webIndex = new InvertedIndex() ;
        indexAttributes = new String[] {"title", "url"};
        history = new History(this);
        bookmarks = new Bookmarks(this);
       
        updateHistory = true;
        lbm = LocalBroadcastManager.getInstance(home);						
        prefs = home.getSharedPreferences("dm_preferences", 0);
        youtube_remaind = prefs.getBoolean("youtube_remaind", true);
        // Favicon edge in pixels is 16 scaled by screen density, e.g. a ratio of 2.0 gives 32.
        faviconSize =  (int) (16 * DMApplication.getScreenDensityRatio());


        // The broadcast goes out before the WebView is configured; initWebViewClient runs last.
        lbm.sendBroadcast(new Intent(ACTION_LOADED));
	    webview.requestFocus(View.FOCUS_DOWN);
        initWebViewClient();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewClient() {
    	// Enable on long click to save image.
        webview.setDownloadListener(dl);
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            // Receives the reply to requestFocusNodeHref; the href arrives in the message bundle
            // under "url", and only a non-null value starts the save.
            class MyHandler extends Handler {

                MyHandler() {
                }
                @Override
                public void handleMessage(Message msg) {
                	Bundle data = msg.getData();
                    String url = data.getString("url");
                    if (url != null) {
                        launchImageSaveAs(url);
                    }
                }
            }
            
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = webview.getHitTestResult();
                // For image hits the image URL is already in getExtra(); for UNKNOWN_TYPE the
                // WebView is asked asynchronously for the focused node's link, answered through
                // MyHandler.
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                	launchImageSaveAs(result.getExtra());
                }else if(result.getType() == WebView.HitTestResult.UNKNOWN_TYPE){
                    Message msg = new Message();
                    msg.setTarget(new MyHandler());
                    ((WebView) v).requestFocusNodeHref(msg);
                }
                System.out.println("onLongClick");
                // Returning false leaves the long click unconsumed, so the WebView's own handling
                // still runs.
                return false;
            }
    	
        });

        
        webview.setWebViewClient(new DPBWebViewClient());
        webview.setWebChromeClient(new DPBWebChromeClient());
    	
    	// Allow WebView to access our Java code.
        webview.addJavascriptInterface(new Object() {
        	
        	@JavascriptInterface
        	public void download(final String url){
        		
        		
        		home.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dl.onDownloadStart(	url, "", "", "video/mp4", 0);
						
					}
				});
        	}
        	
        	@JavascriptInterface
        	public void downloadAllAudio(String[] t){
        		audioFiles.clear();
        		for (int i = 0; i < t.length; i++) {
					if(FFileType.getFileTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(t[i])) == FFileType.AUDIO){
						if(!audioFiles.contains(t[i])){
							audioFiles.add(t[i]);
						}
					}
				}

        		home.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						audioFilesFinded.onAudioFilesFinded(audioFiles);
					}
				});
        		
        	}
        	@JavascriptInterface
        	public void audioTagClicked(final String url){
        		home.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dl.onDownloadStart( url, "", "", "audio/mp3", 0);
						
					}
				});
        	}
        	
        	
        	}, "DPB");

       

        WebSettings s = webview.getSettings();
        // Wide viewport with overview mode opens pages zoomed out to the page width.
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSavePassword(true);
        s.setSaveFormData(true);
        s.setSupportMultipleWindows(false);
        // JavaScript is required for the injected media script and the "DPB" bridge.
        s.setJavaScriptEnabled(true);
        s.setPluginState(WebSettings.PluginState.ON);
        // The default agent plus a suffix is kept in currentUserAgent so resume() can restore it
        // when neither force preference is set.
        currentUserAgent = webview.getSettings()
        		.getUserAgentString()+"/TansoDL";
        s.setUserAgentString(currentUserAgent);
        // enable Web Storage: localStorage, sessionStorage
        s.setDomStorageEnabled(true); 
        
        webview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        boolean intercepted = false;
				// ACTION_DOWN has no break, so it falls into the ACTION_UP case; both end with the
				// touched view holding focus.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:{
			        webview.requestFocus(View.FOCUS_DOWN);
				}case MotionEvent.ACTION_UP:
					if(!v.hasFocus()){
			          	v.requestFocus();
			        }
					break;

				}
				
				
				int screenWidth = 0;
				// DMApplication reports portrait dimensions, so in landscape its height serves as
				// the width.
				if(home.getOrientation()==Configuration.ORIENTATION_PORTRAIT){
					screenWidth = DMApplication.getScreenWidth();
				}else{
					// at landscape width and height are inverted
					screenWidth = DMApplication.getScreenHeight();
				}
				float x = event.getX();
				// Edge strips are 7% of the width; at 1080 px that is x < 75.6 or x > 1004.4.
				double leftSwipableArea = screenWidth*0.07;
				double rightSwipableArea = screenWidth - (screenWidth*0.07);
				// In portrait, touches in an edge strip are consumed here and parents are not
				// asked to stay out, leaving the gesture to a parent; any other touch asks parents
				// not to intercept, so the page keeps it.
				if(( x < leftSwipableArea || x > rightSwipableArea 
						)&& home.getOrientation()==Configuration.ORIENTATION_PORTRAIT){
					intercepted = true;
				}else{
					webview.requestDisallowInterceptTouchEvent(true);
				}
				return intercepted;
			}
		});
        
    }

    /** Asks the loaded page for its audio links; the result is delivered to the given listener */
    public void checkAudioFiles(OnAudioFilesFindedListener o){
    	// The page's checkAudioLinks function exists only after onPageFinished has injected the
    	// script, which happens for pages whose URL lacks "youtube".
    	this.audioFilesFinded = o;
		String javascript = 	"javascript:checkAudioLinks();";
		loadUrl(javascript);
    }

	public List<Object> search(String query){
		List<Object> r = null;
		if(!history.isInTempMode() && !bookmarks.isInTempMode()){
			webIndex.reset();
			query = query.replace("\\", "");
			query = query.replace("http://", "");
			query = query.replace("www.", "");
			query = query.replace(".com", "");
			r = webIndex.search(query);
		}
		return r;
	}
	
	public static interface OnAudioFilesFindedListener{
		public void onAudioFilesFinded(ArrayList<String> audioFiles);
	}

	@SuppressLint("NewApi")
	final void launchImageSaveAs(String src){

		class SaveImageAsAsyncTask extends AsyncTask<String, Integer, String> {
			protected String doInBackground(String... args) {
				String result = null;
				try {
					result = FFileType.getMimeType(args[0]);
				} catch (MalformedURLException e) {
				} catch (IOException e) {
				}
				return result;
			}

			protected void onPostExecute(String mimeType) {
				browserEventsListener.onSaveImageAs(src, mimeType,0);
			}
		}
		
		SaveImageAsAsyncTask saveImageAsTask = new SaveImageAsAsyncTask();
		// From HONEYCOMB on, the thread-pool executor lets the lookup run alongside other
		// AsyncTasks instead of the serial default.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			saveImageAsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{src});
		}else{
			saveImageAsTask.execute(new String[]{src});
		}

	}
    
    /** Listen for new press on enter form the edit text and loads the given page if any */
    private void initEditUrl() {
    	
    	// A typeface set through setTypeFace before start() is applied here.
    	if(font != null){
    		eUrl.setTypeface(font);
    	}
        
        eUrl.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                	updateHistory = true;
                    // Enter rewrites the field to a valid URL or a search URL, sends an analytics
                    // event holding the rewritten text when it is a search, and loads it;
                    // returning false leaves the key unconsumed.
                    UrlChecker uq = new UrlChecker(eUrl.getText().toString());
                    eUrl.setText(uq.getValidOrSearchUrl());
                    if(uq.isSearch()){
                        EasyTracker.getInstance(home).send(MapBuilder.createEvent(
                        		"browser", 
                        		"search", 
                        		eUrl.getText().toString(), 
                        		0L
                        ).build());
                    }
                    loadUrl(uq.getValidOrSearchUrl());
                }
                return false;
            }
        });
        
        eUrl.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Notifies on a single inserted character, or on an edit at position 0 that
				// inserts nothing, such as clearing the whole field; other deletions, e.g.
				// backspace at the end, do not notify.
				if(count==1){
					browserEventsListener.onTextChanged(eUrl.getText().toString());
				}else if(start==0 && count==0){
					browserEventsListener.onTextChanged(eUrl.getText().toString());				
				}
			}
        	
        });
    }
    
    public void start() {
        // dDefaultFavicon must be set before start(), or urlEditTExtDefined() is false and the
        // address bar listeners are never installed.
        dFavicon = dDefaultFavicon;
        
        if(urlEditTExtDefined()){
            initEditUrl();
        }
    }

    public void resume() {
    	// Desktop takes precedence when both preferences are set.
    	boolean forceDesktop = prefs.getBoolean("request_desktop_site", false);
    	boolean forcePhone = prefs.getBoolean("request_phone_site", false);
    	if(forceDesktop){
    	    webview.getSettings().setUserAgentString(desktopUserAgentString);
    	}else if(forcePhone){
    	    webview.getSettings().setUserAgentString(mobileUserAgentString);
    	}
    	else{
    	    webview.getSettings().setUserAgentString(currentUserAgent);
    	}
    }

    private boolean bookmarksButtonsDefined(){
        return iBookmark != null;
    }
    
    
    private boolean urlEditTExtDefined(){
        // The address bar also needs a favicon because setTextInAdressBar refreshes the favicon
        // view along with the text.
        return eUrl != null && dFavicon != null;
    }
    
    private boolean refreshStopDefined(){
        return dRefresh !=null && dStop != null;
    }

    /** Loads a new url, See {@link WebView#loadUrl(String)} */
    public void loadUrl(final String url) {
        // Null is ignored; "javascript:" and "about:blank" loads leave currentUrl unchanged
        // because they do not start with "http".
        if(url == null){
            return;
        }
        if(currentUrl != null &&  url.startsWith("http")){
            currentUrl = url;
        }
        // Posted to the UI thread so callers on other threads, such as bridge methods, may load
        // URLs.
        home.runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
		        webview.loadUrl(url);
			}
		} );
 
    }

    public boolean goBack() {
    	// Returns true whenever the WebView reported it could go back, even if goBack() then
    	// threw.
    	boolean success = false;
        if (webview.canGoBack()){
            try {
            	webview.goBack();
			} catch (Exception e) {
				e.printStackTrace();
			}
            success = true;
        }
        return success;
    }
    
    public void next(){
        if (webview.canGoForward()){
            webview.goForward();
        }
    }
    
    /** Returns the history object associated with this browser */
    public static History getHistory() {
        // Static, so it returns the history of the most recently constructed browser.
        return history;
    }
    
    /** Whether the next webview state should be included in the history or not */
    public void setUpdateHistory(boolean updateHistory) {
        this.updateHistory = updateHistory;
    }
    
    public static Bookmarks getBookmarks(){
        return bookmarks;
    }
    
    /** Loads a blank page and refreshes the search index, bookmarks, history and user agent */
    public void reinit()  {
    	// Order: blank page, default favicon view, new empty index, refreshed bookmarks and
    	// history, then the user agent reapplied.
    	loadUrl("about:blank");
        setFavicon();
    	webIndex = new InvertedIndex();
    	bookmarks.refresh();
    	history.refresh();
    	resume();
    }
    
    public void clear(){
        // Calls the WebView directly, skipping loadUrl's null check and UI-thread posting, so it
        // must run on the UI thread.
        webview.loadUrl("about:blank");
        dFavicon = dDefaultFavicon;
		setFavicon();
    }
    
	private void createYoutubeDialog() {
		// Cleared first so the dialog shows at most once per instance; only the positive button
		// persists false, and the negative button just dismisses, so the next construction reads
		// true again.
		youtube_remaind = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(home);
		builder.setTitle(home.getResources().getString(R.string.browser_download_denied));
		builder.setMessage(home.getResources().getString(R.string.browser_download_denied_youtube));
	
		builder.setPositiveButton(
				home.getResources().getString(R.string.browser_download_denied_youtube_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						SharedPreferences.Editor editor = prefs.edit(); 
						editor.putBoolean("youtube_remaind", false);
						editor.commit();
					}
				});
		
		builder.setNegativeButton(
				home.getResources().getString(R.string.browser_download_denied_youtube_remind),
				null);
		
		// A dialog is only shown while the activity is not finishing.
		if(!home.isFinishing()){
			builder.create().show();
		}

	}
        
    private class DPBWebViewClient extends WebViewClient{
  
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		boolean alreadyManaged = false;
			if (url.startsWith("https://play.google.com/")) {
				String[] parts = url.split("\\?");
				if (parts.length >= 2) {
					alreadyManaged = true;
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(
									"market://details?" + parts[1])));
				}
			}else if(url.startsWith("dpb")){
				alreadyManaged = true;
				home.upgradeButttonClicked();
			}else if (url != null && url.startsWith("market://")) {
				alreadyManaged = true;
				view.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
    		
    		return alreadyManaged;
    		
    		

        }
    
    	@Override
    	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            currentUrl = url;
            if(currentUrl.equals("about:blank")){
                eUrl.setText("");
            }else if(!currentUrl.equalsIgnoreCase(eUrl.getText().toString())){
            		setTextInAdressBar(url);
            }
    	}
    	
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(url.equals("about:blank")){
                eUrl.setText("");
            }
            currentUrl = url;
            browserEventsListener.onPageFinished(url, Browser.this);

            if(view.getTitle() != null){
                currentTitle = view.getTitle();
            }
            
            setRefreshButton(view.getUrl());

		    if(youtube_remaind && 
		    		(url.startsWith("http://m.youtube.com/") || 
		    		 url.startsWith("http://www.youtube.com/")||
		    		 url.startsWith("http://youtube.com/"))){
		    	createYoutubeDialog();
		    }

	    	if (!(url != null && url.contains("youtube"))) {
	    		
	    		
	    		// Defines checkAudioLinks, which collects every link href followed by each audio
	    		// tag's currentSrc and sends them to DPB.downloadAllAudio; click handlers on video
	    		// and audio tags are removed before being re-added, so rerunning on every
	    		// DOMSubtreeModified never stacks duplicates, and one immediate run covers
	    		// existing tags.
	    		String javascript = 
	    			"javascript:function checkAudioLinks(){"
	    			+"\tvar urls = new Array();"
	    			+"\tvar i;"
	    			+"\tfor(i=0;i<document.links.length;i++){"
	    			+"\t\turls[i]=document.links[i].href;"
	    			+"\t}"
	    			+"\tvar audios = document.getElementsByTagName('audio');"
	    			+"\tif(audios){"
	    			+"\t\tfor(var j=0;j<audios.length;j++){"
	    			+"\t\t\turls[i+j] = audios[j].currentSrc;"
	    			+"\t\t}"
	    			+"\t}"

	    			+"\tDPB.downloadAllAudio(urls);"
	    			+"}"
	    			
	    			// find video tags and add a click event listener to it
	    			+"function onHTML5VideoTagClicked(event){"
	    			+"\tDPB.download(event.target.currentSrc);"
	    			+"}"
	    			
	    			// find audio tags and add a click event listener to it
	    			+"function onHTML5AudioTagClicked(eventA){"
	    			+"\tDPB.audioTagClicked(eventA.target.currentSrc);"
	    			+"}"
	    			
	    			+"function onDOMSubtreeModifiedListener() {"
	    			+"\tvar videos = document.getElementsByTagName('video');"
	    			+"\tif(videos){"
	    			+"\t\tfor(var i=0;i<videos.length;i++){"
	    			+"\t\t\tvar video = videos[i];"
	    			+"\t\t\tvideo.removeEventListener ('click', onHTML5VideoTagClicked, false);"
	    			+"\t\t\tvideo.addEventListener('click', onHTML5VideoTagClicked, false);"
	    			+"\t\t}"
	    			+"\t}"
	    			+"\tvar audios = document.getElementsByTagName('audio');"
	    			+"\tif(audios){"
	    			+"\t\tfor(var i=0;i<audios.length;i++){"
	    			+"\t\t\tvar audio = audios[i];"
	    			+"\t\t\taudio.removeEventListener('click', onHTML5AudioTagClicked, false);"
	    			+"\t\t\taudio.addEventListener('click', onHTML5AudioTagClicked, false);"
	    			+"\t\t}"
	    			+"\t}"
	    			+"}"
	    			+"document.addEventListener('DOMSubtreeModified', onDOMSubtreeModifiedListener, false);"
	    			+"onDOMSubtreeModifiedListener();";
		    	// The "javascript:" URL runs in the loaded page and, lacking an "http" prefix,
		    	// leaves currentUrl unchanged.
		    	loadUrl(javascript);
	    	}
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Title and favicon are reset so values from the previous page are not stored in
            // history or bookmarks.
            currentTitle = null;
            currentUrl = url;
            dFavicon = dDefaultFavicon;
	        browserEventsListener.onPageStarted(url);
	        
			showProgressBar();
			// Starts at 5 so the bar shows movement before the first progress callback.
			updateProgressBar(5);
			
			setStopButton();
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
        	super.onLoadResource(view, url);
        	// From KITKAT on, any resource whose extension maps to a video or audio MIME type,
        	// e.g. "clip.mp4" to video/mp4, is offered for download, but only when the WebView has
        	// no forward history.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        		final String type = MimeTypeMap.getFileExtensionFromUrl(url);
        		final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
        		System.out.println("url:"+mime+" "+url);
        		if(mime != null && (mime.contains("video") || mime.contains("audio"))){
        			
        			if(!webview.canGoForward()){
        			class MyAsyncTask extends AsyncTask<String, Integer, Long> {


						@Override
        	    		protected Long doInBackground(String... args) {
                	    	String src = args[0];
        	    			long file_size = 0;
        	    			
        	    			URL urlTemp = null;
        	    			try {
        	    				urlTemp = new URL(src);

        	    			} catch (MalformedURLException e) {
        	    				e.printStackTrace();
        	    			}
        	    			try {
        	    				URLConnection urlConnection = urlTemp.openConnection();
        	    				urlConnection.connect();

        	    				// Opens a connection just to read Content-Length.
        	    				file_size = urlConnection.getContentLength();
        	    			} catch (Exception e) {
        	    				e.printStackTrace();
        	    			}
        	            	// An unknown length of -1 becomes 0; any exception also leaves 0.
        	            	return file_size != -1 ? file_size : 0;

        	    		}

        	    		protected void onPostExecute(Long size) {
        	    			// Runs on the UI thread with the URL and MIME type captured from
        	    			// onLoadResource.
        	    			dl.onDownloadStart(	url, "", "", mime, size);
        	    		}
        	    	}
        			MyAsyncTask task = new MyAsyncTask();
        			// Uses the default executor, unlike launchImageSaveAs, so on HONEYCOMB and
        			// later these size lookups run one at a time.
        			task.execute(new String[]{url});
        			
        			}
        			
        		}
        	}
        }
        
    }
    
    private class DPBWebChromeClient extends WebChromeClient{
        private CustomViewCallback callback; 
    	
    	@Override
		public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
			// Progress is floored at 10, above the 5 set at page start, e.g. 3 shows as 10; at 100
			// the bar is hidden.
			updateProgressBar(Math.max(10, newProgress));
			if(newProgress==100){
				hideProgressBar();
			}
		}
    	
		@Override
		public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
	    	// History is written only while updateHistory is true, with the favicon as a 32x32
	    	// bitmap and the private flag; about:blank is never recorded, and the created item is
	    	// passed to the listener.
	    	if(updateHistory){
                Bitmap d = DrawableBitmapUtils.convertDrawableToBitmap(dFavicon, 32, 32);
                currentTitle = title;
                if(!currentUrl.equals("about:blank")){
	                History.HistoryItem i = history.addOrUpdate(title, currentUrl, d, isPrivate());
					browserEventsListener.onHistoryItemCreated(i);
                }
	    	}
		}

		@Override
		public void	onReceivedIcon(WebView view, Bitmap icon) {
            // Empty icons are ignored; scaling runs on a new thread, and setFavicon posts the view
            // update back to the UI thread. With faviconSize 32 the icon becomes 32x32,
            // unfiltered.
            if(icon != null && icon.getWidth() > 0 && icon.getHeight() > 0){
                new Thread(new Runnable() {
		            @Override
                    public void run () {
		                Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, faviconSize, faviconSize, false);
		                dFavicon = DrawableBitmapUtils.convertBitmapToDrawable( home, scaledIcon );
					    setFavicon();
                    }
                }).start();
				
			}
        }
		
        @Override
        public void onShowCustomView(View view,  CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            home.onShowCustomView(view, callback);
        }
       
        @Override
        public void onHideCustomView() {
            home.onHideCustomView();
        }
        
    }

	/**
	 * No-op unless both the address bar and a favicon exist; the text is posted so other threads
	 * may call it.
	 */
	private void setTextInAdressBar(final String url) {
		if(urlEditTExtDefined()){
		    setFavicon();
			eUrl.post(new Runnable(){
		
				@Override
				public void run() {
				    eUrl.setText(url);
				}
			});
		}
	}
	
    private void setFavicon() {
        // Posted through eUrl's message queue, so eUrl must be set before any favicon update.
        eUrl.post(new Runnable() {
            @Override
            public void run () {
                faviconImageView.setImageDrawable(dFavicon);
            }
        });
    }
	
	private void showProgressBar(){
		// These progress helpers do nothing when no bar was set.
		if(bProgress != null){
			bProgress.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideProgressBar(){
		if(bProgress != null){
			bProgress.setVisibility(View.GONE);
		}
	}
	
	private void updateProgressBar(int progress){
		if(bProgress != null){
			bProgress.setProgress(progress);
		}
	}
	
	/**
	 * The click reloads the URL captured when the page finished, not a later currentUrl; both
	 * drawables must be set and the URL non-null.
	 */
	private void setRefreshButton(final String url) {
		if(refreshStopDefined() && url != null){
			iRefreshStop.setImageDrawable(dRefresh);
			iRefreshStop.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					loadUrl(url);
					
				}
			});
		}
		
	}
	
	/**
	 * Turns the button into stop while loading; replaced by refresh in onPageFinished.
	 */
	private void setStopButton() {
		if(refreshStopDefined()){
			iRefreshStop.setImageDrawable(dStop);
			iRefreshStop.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					webview.stopLoading();
				}
			});
		}
		
	}

    /**
     * A click bookmarks the current page only when its URL is not bookmarked yet and title, URL
     * and icon are all available; otherwise nothing happens.
     */
    public void enableBookmarking() {
        if(bookmarksButtonsDefined()){
            iBookmark.setOnClickListener( new View.OnClickListener() {

                public void onClick(View v) {
                    Bitmap icon = DrawableBitmapUtils.convertDrawableToBitmap(dFavicon, 32, 32);
                    Bookmarks.BookmarkItem i = bookmarks.findByUrl(currentUrl);
                    if(i == null){
                        if(currentTitle != null && currentUrl != null && icon != null){
                            createBookmark(currentTitle, currentUrl, icon, privateMode);
                        }
                    }
                }
            });
        }
    }

	/**
	 * Static helper using the shared current favicon; when any condition fails, not only on a
	 * duplicate, the duplicate message is shown if one was set.
	 */
	public static void addCurrentToBookmarks(String title, String url) {
        Bitmap icon = DrawableBitmapUtils.convertDrawableToBitmap(dFavicon, 32, 32);
        Bookmarks.BookmarkItem i = bookmarks.findByUrl(url);
        if(i == null && title != null && url != null && icon != null){
            createBookmark(title, url, icon, privateMode);
        }else{
			if(bookmarkDuplicateMsg != null){
				ToastUtils.displayShort(home, bookmarkDuplicateMsg );
			}
		}
	}

	public static String getCurrentTitle() {
		return currentTitle;
	}
	
	public static String getCurrentUrl() {
		return currentUrl;
	}

    /**
     * Creates the item, shows the added toast when a message was set, sends an analytics event,
     * and passes the item to the listener.
     */
    private static void createBookmark(String title, String url, Bitmap icon, boolean forcePrivate) {
        Bookmarks.BookmarkItem i = bookmarks.create(title, url, icon, forcePrivate);
        if(bookmarkAddedMsg != null){
			ToastUtils.displayShort(home, bookmarkAddedMsg );
		}
        EasyTracker.getInstance(home).send(MapBuilder.createEvent("browser", "bookmarks", "create", 0L).build());
		browserEventsListener.onBookmarkItemCreated(i);
    }

    /**
     * Recurses into subdirectories first so they may be empty when deletion is tried; only entries
     * older than numDays are deleted and counted, e.g. for 7 the cutoff is now minus 604,800,000
     * ms. A directory still holding newer files fails to delete and is not counted.
     */
    public static int clearCacheFolder(File dir, int numDays) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                for (File child:dir.listFiles()) {
                    //first delete subdirectories recursively
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, numDays);
                    }
                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first

                    if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            }
            catch(Exception e) {
                Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return deletedFiles;
    }

    /**
     * Deletes everything below dir regardless of age and returns the number of entries removed;
     * dir itself stays.
     */
    public static int clearCacheFolder(File dir) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                for (File child:dir.listFiles()) {
                    //first delete subdirectories recursively
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child);
                    }
                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.delete()) {
                        deletedFiles++;
                    }
                }

            }
            catch(Exception e) {
                Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return deletedFiles;
    }

    /**
     * Must be set before start() for the address bar listeners to be installed.
     */
    public void setEditUrl(EditText eUrl) {
        this.eUrl = eUrl;
    }
    
    public String getAddressBarText(){
    	return eUrl.getText().toString();
    }

    public void setdStop(Drawable dStop) {
        this.dStop = dStop;
    }

    public void setiBookmark(TextView iBookmark) {
        this.iBookmark = iBookmark;
    }

    public void setiRefreshStop(ImageView iRefreshStop) {
        this.iRefreshStop = iRefreshStop;
    }

    public void setdRefresh(Drawable dRefresh) {
        this.dRefresh = dRefresh;
    }

    public void setdDefaultFavicon(Drawable dDefaultFavicon) {
        this.dDefaultFavicon = dDefaultFavicon;
    }
    
    public void setProgressBar(ProgressBar pb){
    	bProgress = pb;
    }
    
    public String getBookmarkAddedMsg() {
		return bookmarkAddedMsg;
	}
    
    public void setBookmarkAddedMsg(String bookmarkAddedMsg) {
		Browser.bookmarkAddedMsg = bookmarkAddedMsg;
	}
    
    public void setBookmarkDuplicateMsg(String bookmarkduplicateMsg) {
    	bookmarkDuplicateMsg = bookmarkduplicateMsg;
	}
    public String getBookmarkDuplicateMsg() {
		return bookmarkDuplicateMsg;
	}
    
	public String getBookmarkRemovedMsg() {
		return bookmarkRemovedMsg;
	}
	
	public void setBookmarkRemovedMsg(String bookmarkRemoved) {
		this.bookmarkRemovedMsg = bookmarkRemoved;
	}

	public String getHistoryNoPrevMsg() {
		return historyNoPrevMsg;
	}

	public void setHistoryNoPrevMsg(String historyNoPrevMsg) {
		this.historyNoPrevMsg = historyNoPrevMsg;
	}

	public String getHistoryNoNextMsg() {
		return historyNoNextMsg;
	}

	public void setHistoryNoNextMsg(String historyNoNextMsg) {
		this.historyNoNextMsg = historyNoNextMsg;
	}

	public int getFaviconSize() {
		return faviconSize;
	}

	public void setFaviconSize(int faviconSize) {
		this.faviconSize = faviconSize;
	}
    /**
     * Static, so one listener serves every instance; page callbacks call it without null checks.
     */
    public void setBrowserEvents(IBrowserEvents	l){
        browserEventsListener = l;
    }

    /**
     * The flag is static, so it changes private mode for every instance, both for history
     * recording and for new bookmarks.
     */
    public void setPrivate(boolean p){
        privateMode = p;
    }

	public void setTypeFace(Typeface font) {
		this.font = font;
	}
	
	public boolean isPrivate(){
        return privateMode;
    }

    /**
     * Package-private accessor returning the owning activity.
     */
    Context getContext(){
        return home;
    }

}
