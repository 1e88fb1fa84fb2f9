/*
 * Hosts a three-page pager (file list, web browser, downloads) and layers the ad and upgrade flows
 * for non-premium users on top of it. onCreate builds the pager, fetches an upgrade-dialog
 * interval from a server and reads interstitial settings from a Tag Manager container. onResume
 * then uses the logic code chosen there (101, 102 or 103) to decide whether to show an
 * interstitial, an upgrade dialog or nothing. The flows share state through instance fields,
 * static flags (which the static launch helpers at the end also set) and the "dm_preferences"
 * store. Its "show_openx_video" key steers the OpenX video across pause, stop and resume, and
 * "addcolony_offer_state" tracks a timed premium trial granted by AdColony rewards. Back presses,
 * rotation and the soft keyboard are routed to whichever page is showing.
 */
package net.teldevio.documentsmanager.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.elrilor.front.CheckPasscodeActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.TagManager;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.ixravel.openxlib.lib.OpenXVideoInterstitialListener;
import com.ixravel.openxlib.lib.OpenXVideoVASTInterstitial;
import com.elrilor.io.NetJSONTask;
import com.elrilor.io.NetTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.utils.OrientationManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as listener for browser full-screen changes, device rotation, preference edits, and
 * AdColony and OpenX video events; each callback is implemented further down and mostly mutates
 * the shared flags declared below.
 */
public class Home extends DPBBaseActivity implements
		FragmentBrowser.OnFullScreenListener, OrientationManager.OrientationChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener, AdColonyAdListener, AdColonyV4VCListener, AdColonyAdAvailabilityListener, OpenXVideoInterstitialListener {

	public static final String TAG = Home.class.getSimpleName();

	public static final int BUY_PREMIUM_REQ_CODE = 21212;
	public static final int SUBSCRIBE_TO_PREMIUM_REQ_CODE = 31313;

    private FrameLayout interstitialLayout;
	private CustomViewPager pager;
	private HomeFragmentPagerAdapter mPagerAdapter;

	private AdView adView;
	private InterstitialAd interstitial;

	/**
	 * Opened in onCreate under "dm_preferences"; every persistent flag of the ad, OpenX and
	 * AdColony flows in this class is read and written through this one store.
	 */
	private SharedPreferences prefs;
	/**
	 * Mirror of the "portrait_lock" preference, refreshed by onSharedPreferenceChanged so that
	 * registerOrientationChange always decides with the current value.
	 */
	private boolean portraitLock;
	private OrientationManager orientationManager;

	/**
	 * Tags by which getFragFiles, getFragBrowser and getFragDownloads find the pager's fragments;
	 * the lookups only succeed after the matching setters have stored a tag.
	 */
	private String fFilesTag;
	private String fBrowserTag;
	private String fDownloadsTag;

	/**
	 * URL taken from a VIEW intent at creation; getItem hands it to the browser fragment as its
	 * "url" argument once, then resets it to empty so a later re-creation of that page does not
	 * load it again.
	 */
	private String externalUrl = "";

	/**
	 * Kept by onShowCustomView while the browser's full-screen custom view replaces the layout;
	 * onBackPressed notifies it and then drops it.
	 */
	private WebChromeClient.CustomViewCallback callback;

	private boolean isCustomViewShown;
	/**
	 * Page indexes: the adapter adds its fragment classes at these positions, and getItem,
	 * getPageWidth, onPageSelected and onBackPressed all switch on them.
	 */
	public static final int FILE_MANAGER = 0;
	public static final int WEB_BROWSER = 1;
	public static final int DOWNLOAD_MANAGER = 2;
	private LinearLayout bannerView;
	/**
	 * Static so the anonymous layout listener in onCreate can read and update them; keyboardShown
	 * keeps showBottomBar from running again on every layout pass while the keyboard state has not
	 * changed.
	 */
	private static View activityRootView;
	private static int heightDiff = 0;
	private static int treshold = 0;
	private static boolean keyboardShown = false;
	/**
	 * bannerNormalLp is captured from the inflated XML in onCreate; bannerFullScreenLp is built
	 * lazily from it on the first full-screen switch and reused afterwards.
	 */
	private LayoutParams bannerNormalLp;
	private LayoutParams bannerFullScreenLp;
	/**
	 * Records whether the browser was already full screen when the device turned to landscape, so
	 * the return to portrait only leaves full screen when rotation caused it.
	 */
	private boolean isFullScreen;
	private int orientation;
	/**
	 * From "show_overlay" (default true); while true, showInterstitial does nothing and the banner
	 * is not re-shown after an OpenX video. Several onResume branches clear it just before forcing
	 * an interstitial.
	 */
	boolean isQuikTour;
	public static final String SERVER_URL = "http://api.vendor.example";
	/**
	 * Milliseconds that must pass since DMApplication.timeBuyPremiumDialog before logic 101 may
	 * show the upgrade dialog; defaults to 2000 and is replaced by the server's "duration" seconds
	 * times 1000.
	 */
	private int intervaDuration;
	/**
	 * Stops upgrade dialogs from stacking: set when one opens, cleared by its negative button and
	 * cancel, and by its positive button only under logic 102.
	 */
	private boolean isBuyDialogShown;
	private Intent intent;

	/**
	 * Set by showCleanerApp when it has to send the user to the store instead of launching the
	 * app.
	 */
	public static String packageNameToInstall;

	/**
	 * openXIsSkipAllowed gates both the skip label and the back key while the OpenX video plays;
	 * the countdown timer sets it true once durationBeforeSkip seconds have elapsed.
	 */
	private boolean openXIsSkipAllowed;
	private OpenXVideoVASTInterstitial mVideoView;
	private TextView openXSkipTextView;
	private CountDownTimer openXCountDownTimer;
	
	private Container container;
	public static final String CONTAINER_ID = "GTM-XXXXXX";
	/**
	 * Ad policy followed by onResume: 101, 102 or 103. A null container, or one without this key
	 * (leaving 0), falls back to 101.
	 */
	private int interstitialsWhichLogic;
	/**
	 * Static, so it outlives a single activity; set once an interstitial opens, closes or leaves
	 * the app. Under 101 it stops showInterstitial until onCreate resets it; 102 and 103 ignore
	 * it.
	 */
	public static boolean isAdShowen;
	/**
	 * Percent bands for logic 102's random draw: draws below the "none" value show nothing, the
	 * next band as wide as the "upgrade" value shows the upgrade dialog, and higher draws show an
	 * interstitial.
	 */
	private int interstitialsPercentNone;
	private int interstitialsPercentUpgrade;
	private int interstitialsPercentInterstitial;
	/**
	 * What logic 102 does when an interstitial fails to load: 201 counts it as shown, 202 shows
	 * the upgrade dialog; onInterstitialFailedNewLogic takes no action for 203 or any other value.
	 */
	private int interstitialsNotAvailableLogic;
	public static final int INTERSTITIALS_WHICH_LOGIC_101 = 101;
	public static final int INTERSTITIALS_WHICH_LOGIC_102 = 102;
	public static final int INTERSTITIALS_WHICH_LOGIC_103 = 103;
	public static final int INTERSTITIALS_NOT_AVAILABLE_LOGIC_SKIP = 201;
	public static final int INTERSTITIALS_NOT_AVAILABLE_LOGIC_SHOW_UPGRADE = 202;
	public static final int INTERSTITIALS_NOT_AVAILABLE_LOGIC_KEEP_TIMER = 203;
	/**
	 * Seconds since "interstitials_displayed_time" after which a 102 resume counts as a new
	 * session and may draw again.
	 */
	private int interstitialsIntervalNewSession;
	/**
	 * Under 102, true blocks the timed draw in onResume. It is set when an ad or upgrade dialog
	 * appears and by the static launch helpers, and cleared again at the end of each 102 resume
	 * unless the upgrade dialog is still open.
	 */
	public static boolean isAdShowenNewLogic;

	/**
	 * Logic 103 state: interstitialsApploadNumber counts interstitials still forced on successive
	 * resumes, interstitialsSessionNumber counts per-session ones and is refilled from
	 * interstitialsContainerSessionNumber, and the two booleans pick which branch the next resume
	 * takes.
	 */
	public boolean isAdShowenThirdLogic;
	public int interstitialsApploadNumber;
	private int interstitialsSessionPercentNone;
	private int interstitialsSessionPercentUpgrade;
	private int interstitialsSessionPercentInterstitial;
	private int interstitialsSessionNumber;
	private int interstitialsContainerSessionNumber;
	private boolean isAdSessionThirdLogic;
	/**
	 * Set by the static launch helpers so that the next 103 resume does nothing except clear it.
	 */
	public static boolean isInterruptionThirdLogic;
	
	/**
	 * True once a reward video was started from the upgrade offer; while set, onResume skips the
	 * interstitial logic entirely.
	 */
	public static boolean adColonyIsShowing;
	private boolean isAdColonyAvailable;
	private AdColonyV4VCAd v4vc_ad;
	/**
	 * String switches compared against "YES"; adColonyShowFreeOffer together with
	 * adColonyIsButtonUsed decides whether the upgrade button offers a reward video.
	 */
	public static String adColonyShowInFilesView;
	public static String adColonyShowInDownloadsView;
	public static String adColonyShowFreeOffer;
	public static boolean adColonyIsButtonUsed;
	public static String adColonyShowInSettingsView;
	/**
	 * Length of the AdColony premium trial in hours; onResume's trial handling runs only when it
	 * is above zero.
	 */
	private int adColonyFreeOfferDurationHours;
	/**
	 * The activity itself, kept so that dialog builders inside listener callbacks get an activity
	 * context.
	 */
	private final Context context = this;

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	/**
	 * Runs once per instance, and its order matters: preferences are opened before any flag is
	 * read, setContentView before findViewById, and the first page is chosen before the page
	 * listener is attached, so that choice runs no page-switch side effects.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Crittercism.initialize(getApplicationContext(), getResources().getString(R.string.crittercism_app_id));

		interstitialLayout = new FrameLayout(this);

		prefs = getSharedPreferences("dm_preferences",
				Context.MODE_PRIVATE);
		portraitLock = prefs.getBoolean("portrait_lock", false);

		prefs.registerOnSharedPreferenceChangeListener(this);

		orientation = this.getResources().getConfiguration().orientation;
		// Opens the WebView favicon store in the app's private "icons" directory before the
		// browser page can start loading pages.
		WebIconDatabase.getInstance().open(
				this.getDir("icons", Context.MODE_PRIVATE).getPath());

		setContentView(R.layout.main);

		bannerView = (LinearLayout) findViewById(R.id.bannerView);

		// The banner area starts visible only for free users; onResume fills it with a new AdView.
		if (DMApplication.isPremium()) {
			bannerView.setVisibility(View.GONE);

		} else {
			bannerView.setVisibility(View.VISIBLE);

		}

		pager = (CustomViewPager) super.findViewById(R.id.pager);
		mPagerAdapter = new HomeFragmentPagerAdapter(
				super.getSupportFragmentManager());

		// Three pages mean any page has at most two others, so a limit of 3 keeps all three
		// fragments attached and the tag lookups keep finding them.
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(mPagerAdapter);

		activityRootView = findViewById(R.id.homeContainer);

		// toggles the bottom bar when the soft keyboard appears or disappears
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						// The root view height minus the container height grows when the keyboard
						// resizes the window. The threshold is 150 times the integer density
						// ratio; at ratio 2 it is 300 px, so a 700 px difference hides the bar,
						// 100 px shows it again, and exactly 300 changes nothing.
						heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
						treshold = 150 * DMApplication
								.getIntScreenDensityRatio();

						if (heightDiff > treshold) {

							if (!keyboardShown) {
								showBottomBar(false);
							}

						} else if (heightDiff < treshold) {

							if (keyboardShown) {
								showBottomBar(true);
							}
						}
					}
				});

		// At launch the browser fragment does not exist yet, so a VIEW intent's URL is only stored
		// here and passed in later by getItem.
		intent = getIntent();
		if (intent != null) {

			String action = intent.getAction();
			if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {

				Uri data = intent.getData();

				if (data != null) {
					externalUrl = data.toString();
				}

			}
		}

		// A "show_downloads" extra opens the downloads page, otherwise the browser; passing false
		// jumps straight to the page without animation.
		if (intent != null && intent.getExtras() != null
				&& intent.getExtras().containsKey("show_downloads")) {

			pager.setCurrentItem(DOWNLOAD_MANAGER, false);
		} else {
			pager.setCurrentItem(WEB_BROWSER, false);
		}

		// Attached after the initial setCurrentItem, so only user swipes and later programmatic
		// page changes run these side effects.
		pager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				switch (position) {

				// Leaving the browser for the files page: downloads stop refreshing, rotation
				// tracking is switched off and the screen is pinned to portrait. "&cd" (the screen
				// name) is set only for this one hit and cleared so later hits do not inherit it.
				case FILE_MANAGER:
					if (getFragDownloads() != null) {
						getFragDownloads().setRefreshable(false);
					}

					getFragFiles().hideKeyboard();
					getFragBrowser().showLeftGradient(true);

					EasyTracker easyTracker = EasyTracker
							.getInstance(getApplicationContext());
					easyTracker.set("&cd", "FileSystem");
					easyTracker.send(MapBuilder.createAppView().build());
					easyTracker.set("&cd", null);

					orientationManager.setOrientationChangedListener(null);
					Home.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

					// Below Honeycomb, swiping is enabled on the two side pages and disabled while
					// the browser page is showing.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
						pager.setPagingEnabled(true);

					break;
				case WEB_BROWSER:
					if (getFragDownloads() != null) {
						getFragDownloads().setRefreshable(false);
					}
					getFragBrowser().hideKeyboard();
					getFragBrowser().showLeftGradient(false);
					getFragBrowser().showRightGradient(false);

					// Only the browser page may follow device rotation, and only when
					// portrait_lock is off.
					registerOrientationChange();

					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
						pager.setPagingEnabled(false);
					break;
				// The downloads page refreshes only while it is selected; the other two cases
				// switch refreshing off again.
				case DOWNLOAD_MANAGER:
					getFragDownloads().setRefreshable(true);
					getFragBrowser().showRightGradient(true);

					EasyTracker easyTracker2 = EasyTracker
							.getInstance(getApplicationContext());
					easyTracker2.set("&cd", "Downloads");
					easyTracker2.send(MapBuilder.createAppView().build());
					easyTracker2.set("&cd", null);

					orientationManager.setOrientationChangedListener(null);
					Home.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
						pager.setPagingEnabled(true);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

				// Dragging hides both edge gradients; onPageSelected shows the matching one again
				// when a side page is reached.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					getFragBrowser().showLeftGradient(false);
					getFragBrowser().showRightGradient(false);
				}

			}
		});

		// Captured right after inflation and before any full-screen switch, so it holds the XML
		// params that onFullScreen restores.
		bannerNormalLp = (LayoutParams) bannerView.getLayoutParams();

		// Must exist before the first page change, because onPageSelected and
		// registerOrientationChange call into it.
		orientationManager = new OrientationManager(this);
		isQuikTour = prefs.getBoolean("show_overlay", true);

		// Shows a notification dialog if this launch intent carries one; onNewIntent does the same
		// for later intents.
		notifyFromIntent(intent);
		
		// Starts from the interval cached by an earlier launch and keeps it until the request
		// below answers.
		intervaDuration = prefs.getInt("show_sliding_banner_or_dialog_interval_duration", 2000);

		// A reply such as {"ad":{"duration":5}} yields 5000 ms, which is also stored for the next
		// launch; a JSON error or a network failure leaves the current value in place.
		NetJSONTask task = new NetJSONTask(
				new NetTask.OnProcessListener() {

					@Override
					public void onSuccess(Object result) {
						JSONObject obj = (JSONObject) result;
						try {
							JSONObject item = obj.getJSONObject("ad");
							intervaDuration = item.getInt("duration") * 1000;

							SharedPreferences.Editor edit = prefs.edit();
							edit.putInt("show_sliding_banner_or_dialog_interval_duration",
                                    intervaDuration);
							edit.commit();
						} catch (JSONException e) {

							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error) {

					}
				});

		task.execute(new HttpGet(SERVER_URL + "/dpb/banner_params?id="
				+ "android_dialog_upgrade_aggressive"));

		openXSkipTextView = (TextView)findViewById(R.id.textViewOpenX);
		mVideoView = (OpenXVideoVASTInterstitial) findViewById(R.id.videoViewOpenX);

		// Skipping starts allowed; only onVideoInterstitialPrepared turns it off while a countdown
		// runs.
		openXIsSkipAllowed = true;
		openXIsUsed = false;
		// For free users the video view stays visible but shrunk to one pixel at the top;
		// onVideoInterstitialPrepared later resizes it to fill the parent.
		if (!(DMApplication.isPremium())){
			LayoutParams params = (LayoutParams) mVideoView.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.height = 1;
			params.width = 1;
			params.setMargins(0, 0, 0, 0);

			mVideoView.setLayoutParams(params);
			mVideoView.setVisibility(View.VISIBLE);
			// Resetting "show_openx_video" to 2 on every creation means a pending 1 or 3 from an
			// earlier instance does not carry into this instance's first onResume.
			Editor edit= prefs.edit();
			edit.putInt("show_openx_video", 2);
			edit.commit();
			// Ignored while the skip countdown runs; otherwise closes the video, restores portrait
			// and the pager, shows the banner unless the tour is pending, and resets the video
			// state to 2.
			openXSkipTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (openXIsSkipAllowed) {
						Home.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mVideoView.setVisibility(View.INVISIBLE);
						openXSkipTextView.setVisibility(View.INVISIBLE);

						pager.setVisibility(View.VISIBLE);
						if (!isQuikTour) {
							bannerView.setVisibility(View.VISIBLE);
						}
						openXIsSkipAllowed = true;
						openXIsUsed = false;
						SharedPreferences.Editor edit= prefs.edit();
						edit.putInt("show_openx_video", 2);
						edit.commit();

					}
				}
			});
		}else {
			mVideoView.setVisibility(View.GONE);
			openXSkipTextView.setVisibility(View.GONE);
			SharedPreferences.Editor edit= prefs.edit();
			edit.putInt("show_openx_video", 2);
			edit.commit();
		}

		// get() waits until the container has been opened, so this step can delay the rest of
		// onCreate.
		TagManager tagManager = TagManager.getInstance(this);
		ContainerOpener.ContainerFuture futureContainer =
                ContainerOpener.openContainer(tagManager, CONTAINER_ID, ContainerOpener.OpenType.PREFER_NON_DEFAULT, null);
		container = futureContainer.get();

		if (container != null){
			Log.i("TAG MANAGER", "TAG MANAGER container not null");

			// Each key is parsed only when the container returns a non-empty string; a missing key
			// leaves the field at 0, and a non-numeric value makes parseInt throw
			// NumberFormatException out of onCreate.
			if(container.getString("INTERSTITIALS_WHICH_LOGIC").length()>0){
				interstitialsWhichLogic = Integer.parseInt(container.getString("INTERSTITIALS_WHICH_LOGIC"));
			}
			if(container.getString("INTERSTITIALS_PERCENT_NONE").length()>0){
				interstitialsPercentNone = Integer.parseInt(container.getString("INTERSTITIALS_PERCENT_NONE"));
			}
			if(container.getString("INTERSTITIALS_PERCENT_UPGRADE").length()>0){
				interstitialsPercentUpgrade = Integer.parseInt(container.getString("INTERSTITIALS_PERCENT_UPGRADE"));
			}
			if(container.getString("INTERSTITIALS_PERCENT_INTERSTITIAL").length()>0){
				interstitialsPercentInterstitial = Integer.parseInt(container.getString("INTERSTITIALS_PERCENT_INTERSTITIAL"));
			}
			if(container.getString("INTERSTITIALS_NOT_AVAILABLE_LOGIC").length()>0){
				interstitialsNotAvailableLogic = Integer.parseInt(container.getString("INTERSTITIALS_NOT_AVAILABLE_LOGIC"));
			}
			if(container.getString("INTERSTITIALS_INTERVAL_TO_CONSIDER_NEW_SESSION").length()>0){
				interstitialsIntervalNewSession = Integer.parseInt(container.getString("INTERSTITIALS_INTERVAL_TO_CONSIDER_NEW_SESSION"));
			}
			if(container.getString("THIRD_LOGIC_APPLOAD_CONSECUTIVE_INTERSTITIALS").length()>0){
				interstitialsApploadNumber = Integer.parseInt(container.getString("THIRD_LOGIC_APPLOAD_CONSECUTIVE_INTERSTITIALS"));
			}
			if(container.getString("THIRD_LOGIC_SESSION_PERCENT_NONE").length()>0){
				interstitialsSessionPercentNone = Integer.parseInt(container.getString("THIRD_LOGIC_SESSION_PERCENT_NONE"));
			}
			if(container.getString("THIRD_LOGIC_SESSION_PERCENT_UPGRADE").length()>0){
				interstitialsSessionPercentUpgrade = Integer.parseInt(container.getString("THIRD_LOGIC_SESSION_PERCENT_UPGRADE"));
			}
			if(container.getString("THIRD_LOGIC_SESSION_PERCENT_INTERSTITIALS").length()>0){
				interstitialsSessionPercentInterstitial = Integer.parseInt(container.getString("THIRD_LOGIC_SESSION_PERCENT_INTERSTITIALS"));
			}
			if(container.getString("THIRD_LOGIC_SESSION_CONSECUTIVE_INTERSTITIALS").length()>0){
				// The container value is copied so that interstitialsSessionNumber can be refilled
				// after a session's quota is spent.
				interstitialsSessionNumber = Integer.parseInt(container.getString("THIRD_LOGIC_SESSION_CONSECUTIVE_INTERSTITIALS"));
				interstitialsContainerSessionNumber = interstitialsSessionNumber;
			}
		}else {
			Log.i("TAG MANAGER", "TAG MANAGER container Null");
			interstitialsWhichLogic = INTERSTITIALS_WHICH_LOGIC_101;
			isAdShowen =false;
		}
		
		if (interstitialsWhichLogic == 0) {
			Log.i("TAG MANAGER", "TAG MANAGER interstitialsWhichLogic == 0");
			interstitialsWhichLogic = INTERSTITIALS_WHICH_LOGIC_101;
			isAdShowen=false;
		}

		// isAdShowen is static, so under 101 clearing it gives each new activity instance one
		// fresh chance at an interstitial.
		if (interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_101) {
			isAdShowen = false;
		}
		// Under 102 with the tour still pending, the first resume's timed draw is blocked.
		if (interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_102 && isQuikTour) {
			isAdShowenNewLogic = true;
		}
		// Under 103, a user past the first run (interstitials_first_time above 0) who still has
		// the tour pending gets no forced app-load interstitials; the next resume goes straight to
		// the random session draw.
		if (interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_103) {
			int firstTime = prefs.getInt("interstitials_first_time", -1);
			if (firstTime > 0 && isQuikTour) {
				interstitialsApploadNumber = 0;
				isAdShowenThirdLogic = true;
			}
		}
		
		// AdColony is configured only for free users with the offer set to "YES", and the reward
		// and availability listeners are added only then; non-tablets are pinned to portrait.
		if (!DMApplication.isPremium() && adColonyShowFreeOffer != null && adColonyShowFreeOffer.equals("YES")) {
			AdColony.configure(this, "version:" + getPackageName() + ",store:google", getResources().getString(R.string.adcolony_app_id), getResources().getString(R.string.adcolony_zone_id));
			
			if(!AdColony.isTablet())
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			  AdColony.addV4VCListener(this);
			  AdColony.addAdAvailabilityListener(this);
			  
		}
		
	}

	/**
	 * Replaces the whole layout with the browser's full-screen view; onBackPressed is the place in
	 * this class that notifies the callback and puts activityRootView back.
	 */
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

		this.callback = callback;
		isCustomViewShown = true;
		setContentView(view);

	}

	public void onHideCustomView() {
	}

	/**
	 * Shows a one-button dialog only when both "notification_title" and "notification_message"
	 * extras are present.
	 */
	private void notifyFromIntent(Intent intent) {

		if (intent != null && intent.getExtras() != null
				&& intent.getExtras().containsKey("notification_message")
				&& intent.getExtras().containsKey("notification_title")) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder.setTitle(intent.getExtras().getString(
					"notification_title"));

			alertDialogBuilder.setMessage(intent.getExtras().getString(
					"notification_message"));
			alertDialogBuilder.setPositiveButton(R.string.ok, null);

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	/**
	 * Both branches request portrait and differ only in whether rotations reach
	 * onOrientationChanged, which itself releases the lock when the device turns back to portrait.
	 */
	public void registerOrientationChange() {

		if (!portraitLock) {
			orientationManager.setOrientationChangedListener(this);
			Home.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			orientationManager.setOrientationChangedListener(null);
			Home.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	/**
	 * The login gate is chosen from "passcodeLock" on every start; the ad paths in
	 * showInterstitial and onResume only run when no gate is set or isLoggedIn is true.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (prefs.getBoolean("passcodeLock", false)) {
			this.setLoginActivity(new CheckPasscodeActivity());
		} else {
			this.setLoginActivity(null);
		}
	}

	/**
	 * Stops rotation callbacks, pauses the banner and AdColony; notifyDataSetChanged makes the
	 * pager re-query its adapter.
	 */
	@Override
	public void onPause() {

		orientationManager.disable();
		mPagerAdapter.notifyDataSetChanged();

		if (adView != null) {
			adView.pause();
		}

		super.onPause();
		AdColony.pause();
	}

	@Override
	public void onDestroy() {

		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}

	/**
	 * A "dpband" URI opens the upgrade flow; any other VIEW intent loads its URL in the browser,
	 * which unlike in onCreate already exists here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent.getData() != null && intent.getData().getScheme() != null
				&& intent.getData().getScheme().equalsIgnoreCase("dpband")) {

			String path = intent.getData().getPath();
			if (path != null)
				path = path.replace("/", "");

			upgradeButttonClicked();

		} else {

			String action = intent.getAction();
			if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {

				Uri data = intent.getData();

				if (data != null && getFragBrowser() != null
						&& getFragBrowser().getBrowser() != null) {

					String url = data.toString();
					getFragBrowser().getBrowser().loadUrl(url);
				}
			}
		}

		notifyFromIntent(intent);

	}
	
	/**
	 * Builds a new InterstitialAd on every call and shows it from onAdLoaded, so the ad appears
	 * asynchronously, possibly after the caller has moved on. Nothing happens while the tour is
	 * pending, while a login gate exists and the user is not logged in, or under 101 once an ad
	 * has been shown.
	 */
	public void showInterstitial(){

		if (!isAdShowen || interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_102 || interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_103) {

			if ((loginActivity != null && isLoggedIn)
					|| loginActivity == null) {

				if (!isQuikTour) {

						// Create the interstitial.
						interstitial = new InterstitialAd(this);
						interstitial.setAdUnitId(getString(R.string.admob_interstial_unit_id));

						interstitial
								.setAdListener(new com.google.android.gms.ads.AdListener() {

									@Override
									public void onAdLoaded() {

										// onAdLoaded can fire before the ad is ready to display;
										// showing only when isLoaded is true keeps show() from
										// being called on an unready ad.
										if (interstitial.isLoaded()) {
											interstitial.show();
										}
									}

									@Override
									public void onAdFailedToLoad(int errorCode) {
										// Clearing isAdShowen lets 101 try again on the next
										// resume; the 102 and 103 not-available policies then run.
										isAdShowen = false;
										onInterstitialFailedNewLogic();
									}

									@Override
									public void onAdClosed() {
										isAdShowenNewLogic = true;
										isAdShowen = true;
										// Under 103, a close with no app-load interstitials left
										// sends the next resume to the non-random branch, which
										// continues a running session chain. Once both counts
										// reach zero, the session count is refilled and the chain
										// ends.
										if (interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_103) {

											if (interstitialsApploadNumber == 0) {
												isAdShowenThirdLogic = false ;
											}
											
											if (interstitialsSessionNumber == 0 && interstitialsApploadNumber == 0) {
												interstitialsSessionNumber = interstitialsContainerSessionNumber;
												isAdSessionThirdLogic = false;
											}
										}
									}

									@Override
									public void onAdLeftApplication() {
										isAdShowenNewLogic = true;
										isAdShowen = true;
									}

									@Override
									public void onAdOpened() {

										// Opening also clears the inherited lock flag.
										lock = false;
										isAdShowenNewLogic = true;
										isAdShowen = true;
									}
								});

						AdRequest request = new AdRequest.Builder()
								.addTestDevice(
										getString(R.string.adMobTestDeviceID))
								.build();

						interstitial.loadAd(request);

				}
			}
		}
	}

	public void showUpgradeDialog() {

		if (DMApplication.timeBuyPremiumDialog == 0) {
			DMApplication.timeBuyPremiumDialog = prefs.getLong("show_sliding_banner", -1);
		}

		long currentTime = new Date().getTime();
		System.out.println("calc) delta=" + (currentTime - DMApplication.timeBuyPremiumDialog));

		if (!(isBuyDialogShown)
				&& !(DMApplication.isPremium())
				&& (DMApplication.timeBuyPremiumDialog > 0 && currentTime
						- DMApplication.timeBuyPremiumDialog > intervaDuration
					|| interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_102 || interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_103)
				) {

			// Records "dialog" as the purchase source before any offer is chosen.
			Editor googleAnalyticsEditor = prefs.edit();
			googleAnalyticsEditor.putString("purchase_source", "dialog");
			googleAnalyticsEditor.commit();

			isBuyDialogShown = true;
			isAdShowenNewLogic = true;
			
			// "upgrade_choices_mode" picks the offer. In the both-offers mode the offer alternates
			// on "last_upgrade_choices_mode" and the new value is stored; only the two
			// single-offer modes send a "show" event.
			final int mode = prefs.getInt("upgrade_choices_mode", PROTUCT_SHOW_BUY_PREMIUM);
			final int lastMode = prefs.getInt("last_upgrade_choices_mode", PROTUCT_SHOW_BUY_PREMIUM);

			String type;
            switch (mode) {
                case PROTUCT_SHOW_BUY_PREMIUM:
                    type = getString(R.string.product_type_upgrade);
                    EasyTracker easyTracker = EasyTracker.getInstance(this);
                    easyTracker.send(MapBuilder.createEvent("ads", "go_premium_dialog", "show", 0l)
                            .build());
                    break;
                case PROTUCT_SHOW_SUBS:
                    type = getString(R.string.product_type_subscribe);
                    EasyTracker easyTracker2 = EasyTracker.getInstance(this);
                    easyTracker2.send(MapBuilder.createEvent("ads", "go_subscription_dialog", "show", 0l)
                            .build());
                    break;
                case PROTUCT_SHOW_BOTH:
                    // alternate between upgrade and subscription offers
                    switch (lastMode) {
                        case PROTUCT_SHOW_BUY_PREMIUM:
                            type = getString(R.string.product_type_subscribe);

                            Editor editor = prefs.edit();
                            editor.putInt("last_upgrade_choices_mode", PROTUCT_SHOW_SUBS);
                            editor.commit();
                            break;
                        case PROTUCT_SHOW_SUBS:
                            type = getString(R.string.product_type_upgrade);

                            Editor editor2 = prefs.edit();
                            editor2.putInt("last_upgrade_choices_mode", PROTUCT_SHOW_BUY_PREMIUM);
                            editor2.commit();
                            break;
                        default:
                            type = getString(R.string.product_type_upgrade);
                            break;
                    }
                    break;
                default:
                    type = getString(R.string.product_type_upgrade);
                    break;
            }

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			String message;
			// "cancel_purchase_count" is only read here: at four or more, the discount wording
			// replaces the standard message.
			if (prefs.getInt("cancel_purchase_count", 0) < 4) {
				message = getString(R.string.unlock_the_premium_version_today);
			} else {
				message = getString(R.string.limited_time_offer_discount_on_premium);
			}
			alertDialog
					.setTitle(type + getString(R.string.home_today))
					.setMessage(
							message + "\n" + 
							"\n-" + getString(R.string.home_no_ads) + 
							"\n-" + getString(R.string.home_unlimited_downloads) + 
							"\n-" + getString(R.string.home_better_performance) +
							"\n-" + getString(R.string.home_stunning_glossy_skin) + 
							"\n")
					.setPositiveButton(type + getString(R.string.home_now),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
                                    // In the both-offers mode neither case matches, so this button
                                    // starts no purchase flow. Outside 102 the flags stay set, so
                                    // this instance shows no further upgrade dialog.
                                    switch (mode) {
                                        case PROTUCT_SHOW_BUY_PREMIUM:
                                            EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
                                            easyTracker.send(MapBuilder.createEvent("ads", "go_premium_dialog", "click", 0l)
                                                    .build());
                                            onUpgradeAppButtonClicked(null);
                                            break;
                                        case PROTUCT_SHOW_SUBS:
                                            EasyTracker easyTracker2 = EasyTracker.getInstance(getApplicationContext());
                                            easyTracker2.send(MapBuilder.createEvent("ads", "go_subscription_dialog", "click", 0l)
                                                    .build());
                                            subscribeButttonClicked();
                                            break;
                                    }
									
									if (interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_102) {
										isBuyDialogShown = false;
										isAdShowenNewLogic = false;

									}
									
								}
							});
			alertDialog.setNegativeButton(getResources().getString(R.string.no_thanks),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								int which) {

                            switch (mode) {
                                case PROTUCT_SHOW_BUY_PREMIUM:
                                    EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
                                    easyTracker.send(MapBuilder.createEvent("ads", "go_premium_dialog", "no_thanks", 0l)
                                            .build());
                                    break;
                                case PROTUCT_SHOW_SUBS:
                                    EasyTracker easyTracker2 = EasyTracker.getInstance(getApplicationContext());
                                    easyTracker2.send(MapBuilder.createEvent("ads", "go_subscription_dialog", "no_thanks", 0l)
                                            .build());
                                    break;
                            }

							// Declining clears both flags, so the next eligible resume can show
							// ads or the dialog again.
							isBuyDialogShown = false;
							isAdShowenNewLogic = false;

						}
					});
			alertDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

                    switch (mode) {
                        case PROTUCT_SHOW_BUY_PREMIUM:
                            EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
                            easyTracker.send(MapBuilder.createEvent("ads", "go_premium_dialog", "cancel", 0l)
                                    .build());
                            break;
                        case PROTUCT_SHOW_SUBS:
                            EasyTracker easyTracker2 = EasyTracker.getInstance(getApplicationContext());
                            easyTracker2.send(MapBuilder.createEvent("ads", "go_subscription_dialog", "cancel", 0l)
                                    .build());
                            break;
                    }

					// Cancelling via back or an outside touch resets the same flags as "no thanks"
					// and sends its own "cancel" event.
					isBuyDialogShown = false;
					isAdShowenNewLogic = false;

				}
			});
			alertDialog.create().show();
			alertDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					isBuyDialogShown = false;
					isAdShowenNewLogic = false;
					
				}
			});
		}

	}

	/**
	 * Recreates the banner on every resume for free users, then runs at most one ad path: the
	 * OpenX video when "show_openx_video" is 1, otherwise (value 2, no AdColony video running) the
	 * interstitial logic chosen in onCreate. A value of 3, left by onStop, runs neither. The
	 * AdColony trial handling at the end runs for premium users too.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		AdColony.resume(this);
		
		orientationManager.enable();

		if (!DMApplication.isPremium()) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(getResources().getString(R.string.AD_UNIT_ID));
			bannerView.removeAllViews();
			bannerView.addView(adView);
			
			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(getResources().getString(R.string.adMobTestDeviceID)).build();
			adView.loadAd(adRequest);

			// Reads the state written by onCreate, onStop and the video callbacks; a missing key
			// counts as 2.
			final int showOpenxVideo = prefs.getInt("show_openx_video", 2);
			Log.i("OPENX OnResume","showOpenxVideo " + showOpenxVideo);
			if (showOpenxVideo == 1){

				if ((loginActivity != null && isLoggedIn)
						|| loginActivity == null) {

					openXIsUsed = true;
					mVideoView.LoadInterstitial(7, true, this);
					mVideoView.start();
				}




			}else if (showOpenxVideo == 2 && !adColonyIsShowing){


				// Under 101, every resume tries an interstitial and the upgrade dialog back to
				// back, each subject to its own guards.
				if (interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_101) { 
					showInterstitial();

					showUpgradeDialog();
				}else if (interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_102) {
				// Under 102, "interstitials_first_time" moves -1 → 0 → 1: the first resume only
				// writes 0, the second forces an interstitial and stores the time, and later
				// resumes use the timed draw.
				int firstTime = prefs.getInt("interstitials_first_time", -1);
				if (firstTime > 0) {
					long interstitialsDisplayedTime = prefs.getLong("interstitials_displayed_time", 0);
					long currentTime = new Date().getTime();
					// A draw needs no blocking flag and more than interstitialsIntervalNewSession
					// seconds since the stored time; with 600 s, a resume five minutes later does
					// nothing. The time is stored after every draw, even one that showed nothing.
					if (!isAdShowenNewLogic && currentTime - interstitialsDisplayedTime > interstitialsIntervalNewSession * 1000) {
						for (int i = 0; i<1; i++) {
							// Math.ceil of random()*100 gives 1 to 100 in practice. With none=20
							// and upgrade=30: 1–19 show nothing, 20–50 the upgrade dialog, 51–100
							// an interstitial.
							int percent = (int) Math.ceil(Math.random() * 100);
							if (percent >= interstitialsPercentNone) {
								if (percent >= interstitialsPercentNone && percent <= (interstitialsPercentNone + interstitialsPercentUpgrade)) {
									showUpgradeDialog();
								}else {
									// Clearing the tour flag lets showInterstitial pass its tour
									// check.
									isQuikTour = false;
									showInterstitial();
								}
							}
						}
						SharedPreferences.Editor edit= prefs.edit();
						edit.putLong("interstitials_displayed_time", new Date().getTime());
						edit.commit();
					}
				}else if (firstTime == 0) {
					isQuikTour = false;
					showInterstitial();
					SharedPreferences.Editor edit= prefs.edit();
					edit.putInt("interstitials_first_time", 1);
					edit.putLong("interstitials_displayed_time", new Date().getTime());
					edit.commit();
				}else {
					SharedPreferences.Editor edit= prefs.edit();
					edit.putInt("interstitials_first_time", 0);
					edit.commit();
				}
				// Together these two checks clear isAdShowenNewLogic whenever no upgrade dialog is
				// open, whatever isAdShowen is.
				if (isAdShowen && isAdShowenNewLogic && !isBuyDialogShown) {
					isAdShowenNewLogic = false;
				}
				if (!isAdShowen && isAdShowenNewLogic && !isBuyDialogShown) {
					isAdShowenNewLogic = false;
				}

			}else if (interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_103) {

				// Under 103, resumes are skipped once after a launch helper ran, and otherwise act
				// only when "interstitials_first_time" is above 0, a value this class writes only
				// in the 102 branch.
				if (!isInterruptionThirdLogic){
					int firstTime = prefs.getInt("interstitials_first_time", -1);
					if (firstTime > 0) {

						// With app-load=2 and session=2, and each ad closing before the next
						// resume: resumes 1–2 show forced ads, resume 3 only arms the draw, and
						// resume 4 draws. An interstitial draw opens a chain that shows one more
						// ad at resume 5; then the count refills and resume 6 re-arms.
						if (interstitialsApploadNumber > 0) {
							isQuikTour = false;
							interstitialsApploadNumber--;
							isAdShowenThirdLogic = false;
							showInterstitial();

						}else if (isAdShowenThirdLogic) {
							isAdSessionThirdLogic = false;

							for (int i = 0; i<1; i++) {
								int percent = (int) Math.ceil(Math.random() * 100);
								// Same bands as under 102, using the session percents; the
								// interstitial band shows an ad only while session quota remains
								// and the app-load quota is spent, and it marks a session chain.
								if (percent >= interstitialsSessionPercentNone) {
									if (percent >= interstitialsSessionPercentNone && percent <= (interstitialsSessionPercentNone + interstitialsSessionPercentUpgrade)) {
										showUpgradeDialog();
									}else if (interstitialsSessionNumber > 0 && interstitialsApploadNumber == 0){
										isAdSessionThirdLogic = true;
										interstitialsSessionNumber--;
										isQuikTour = false;
										showInterstitial();
									}
								}
							}
						}else {
							isAdShowenThirdLogic = true;
							if (isAdSessionThirdLogic) {
								if (interstitialsSessionNumber > 0 && interstitialsApploadNumber == 0) {
									interstitialsSessionNumber--;
									isQuikTour = false;
									showInterstitial();
								}
							}
						}
					}
				}else {
					isInterruptionThirdLogic =false;
				}

			}
		}
		}else {
			// Premium users get an empty banner area.
			bannerView.removeAllViews();
		}
		
		// Trial states: 1 (just rewarded) shows the confirmation and moves to 2; 2 waits until the
		// configured hours have passed (24 hours = 86 400 000 ms after "addcolony_trial_time")
		// while premium is set, then revokes premium and moves to 3; 3 shows the expiry message
		// and returns to 0.
		if ( adColonyShowFreeOffer != null && adColonyFreeOfferDurationHours > 0) {
			int state = prefs.getInt("addcolony_offer_state", 0);
			Log.d("AdColony", "addcolony_offer_state " + state);

			if (state == 1) {

				adColonyIsShowing = false;
				
				showMessage(getString(R.string.adcolony_unlock_confirmation, Integer.valueOf(adColonyFreeOfferDurationHours)));
				Editor edit= prefs.edit();
				edit.putInt("addcolony_offer_state", 2);
				edit.commit();
			} else if (state == 2) {

				long startTime = prefs.getLong("addcolony_trial_time", 0);
				long currentTime = new Date().getTime();
				
				if (currentTime - startTime > 3600000 * adColonyFreeOfferDurationHours && DMApplication.isPremium()) {
					Editor edit=prefs.edit();
					edit.putInt("addcolony_offer_state", 3);
					edit.commit();

					DMApplication.setPremium(false);

					// Finishing and starting a new Home reruns onCreate, so the banner, video view
					// and ad settings are rebuilt for the changed premium state.
					Intent homeIntent = new Intent(this, Home.class);
					finish();
					startActivity(homeIntent);

				}

			} else if (state == 3) {
				adColonyIsShowing = false;
				showMessage(getString(R.string.adcolony_unlock_expired, Integer.valueOf(adColonyFreeOfferDurationHours)));

				Editor edit= prefs.edit();
				edit.putInt("addcolony_offer_state", 0);
				edit.commit();
			}
		}
	}
	
	/**
	 * Static, so the back key, onStop and the skip label all see whether a video is on screen.
	 */
	public static boolean openXIsUsed;
	
	/**
	 * If a video was on screen, it is paused, the countdown stops, the skip label appears and
	 * state 3 is stored. The next resume then runs no ad path, and a later
	 * onVideoInterstitialPrepared resumes playback with skipping allowed.
	 */
	@Override
	protected void onStop() {
		if (openXIsUsed) {
			try {
				mVideoView.pause();
				if (openXCountDownTimer != null) {
					openXCountDownTimer.cancel();	
				}
				
				openXSkipTextView.setTextSize(30);
				openXSkipTextView.setText(getResources().getString(R.string.openx_skip_title_button));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			Editor edit= prefs.edit();
			edit.putInt("show_openx_video", 3);
			edit.commit();
		}
		super.onStop();
	}

	public String getfFilesTag() {
		return fFilesTag;
	}

	public void setfFilesTag(String fFilesTag) {
		this.fFilesTag = fFilesTag;
	}

	public String getfBrowserTag() {
		return fBrowserTag;
	}

	public void setfBrowserTag(String fBrowserTag) {
		this.fBrowserTag = fBrowserTag;
	}

	public String getfDownloadsTag() {
		return fDownloadsTag;
	}

	public void setfDownloadsTag(String fDownloadsTag) {
		this.fDownloadsTag = fDownloadsTag;
	}

	/**
	 * Looks the page up by the tag given to setfBrowserTag; the two getters below do the same for
	 * their pages and may return null before a tag is set.
	 */
	public FragmentBrowser getFragBrowser() {

		return (FragmentBrowser) getSupportFragmentManager()
				.findFragmentByTag(fBrowserTag);

	}

	public FragmentFiles getFragFiles() {

		return (FragmentFiles) getSupportFragmentManager().findFragmentByTag(
				fFilesTag);

	}

	public FragmentDownloads getFragDownloads() {

		return (FragmentDownloads) getSupportFragmentManager()
				.findFragmentByTag(fDownloadsTag);

	}


	public CustomViewPager getViewPager() {

		return pager;

	}

	/**
	 * Both overloads hand the download to the downloads fragment, which must already be attached.
	 */
	void enqueueUrl(String url, String contentType) {
		getFragDownloads().enqueueUrl(url, contentType);
	}

	void enqueueUrl(String url, String name, String contentType) {
		getFragDownloads().enqueueUrl(url, name, contentType);
	}

	/**
	 * Leaves browser full screen first and restores ads that full screen hid; adView is only
	 * touched for free users, for whom onResume has already created it.
	 */
	public void goToFileManager() {

		if (getFragBrowser().isFullScreen()) {
			getFragBrowser().goNormalMode();
		}

		if (!DMApplication.isPremium() && adView.getVisibility() == View.GONE) {
			showAds(true);
		}


		pager.setCurrentItem(FILE_MANAGER);
	}

	void goToDownloadManager() {

		if (getFragBrowser().isFullScreen()) {
			getFragBrowser().goNormalMode();
		}

		if (!DMApplication.isPremium() && adView.getVisibility() == View.GONE) {
			showAds(true);
		}


		if (getFragBrowser().isFullScreen()) {
			getFragBrowser().goNormalMode();
		}
		pager.setCurrentItem(DOWNLOAD_MANAGER);

	}

	/**
	 * Hides the edge gradients before switching, since onPageSelected does not hide them for the
	 * browser page.
	 */
	public void goToBrowser() {

		getFragBrowser().showRightGradient(false);
		getFragBrowser().showLeftGradient(false);
		pager.setCurrentItem(WEB_BROWSER);

	}

	/**
	 * Drops the managed dialogs with ids 0, 1 and 2, so none of them reappears after a
	 * configuration change.
	 */
	void removeDialogs() {
		removeDialog(2);
		removeDialog(1);
		removeDialog(0);
	}

	/**
	 * Checks run in this order: a video on screen absorbs the key (closing only once skipping is
	 * allowed), then a custom full-screen view is closed, then the current page decides. The
	 * browser either goes back or asks to quit, downloads returns to the browser, and files either
	 * goes back or returns to the browser.
	 */
	@Override
	public void onBackPressed() {

		if (openXIsUsed) {
			if (openXIsSkipAllowed) {
				Home.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				mVideoView.setVisibility(View.INVISIBLE);
				openXSkipTextView.setVisibility(View.INVISIBLE);

				pager.setVisibility(View.VISIBLE);
				if (!isQuikTour) {
					bannerView.setVisibility(View.VISIBLE);
				}

				Editor edit= prefs.edit();
				edit.putInt("show_openx_video", 2);
				edit.commit();
				openXIsUsed = false;
			}
		}else{

			removeDialogs();

			if (isCustomViewShown) {

				if (callback != null) {
					try {
						callback.onCustomViewHidden();
					} catch (NullPointerException e){
						Log.e("callback.onCustomViewHidden", "NullPointerException");
					}
				}

				isCustomViewShown = false;
				callback = null;
				// Restores the layout that onShowCustomView replaced; without this the custom view
				// would stay on screen.
				setContentView(activityRootView);
			} else if (pager.getCurrentItem() == WEB_BROWSER) {
				if (!getFragBrowser().onBackPressed()) {
					quit();
				}
			} else if (pager.getCurrentItem() == DOWNLOAD_MANAGER) {
				pager.setCurrentItem(WEB_BROWSER);
			} else if (pager.getCurrentItem() == FILE_MANAGER) {
				if (!getFragFiles().onBackPressed()) {
					pager.setCurrentItem(WEB_BROWSER);
				}
			} else {
				super.onBackPressed();
			}
		}

	}

	/**
	 * Close application
	 */
	public void quit() {

		// The confirmation uses the dialog_confirm_delete layout as its body; OK logs the event
		// and finishes the activity, Cancel logs and clears managed dialogs.
		LayoutInflater li = LayoutInflater.from(Home.this);
		View deleteView = li.inflate(R.layout.dialog_confirm_delete, null);

		String msg = getResources().getString(R.string.quit_app_desc);

		AlertDialog d = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.quit_app_title))
				.setMessage(msg)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setView(deleteView)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
												int whichButton) {
								EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
								easyTracker.send(MapBuilder.createEvent("app", "close_application", "yes", 0l)
										.build());

								finish();

							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
												int whichButton) {
								EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
								easyTracker.send(MapBuilder.createEvent("app", "close_application", "no", 0l)
										.build());

								removeDialogs();

							}
						}).create();

		d.show();

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Applies an in-session upgrade right away: banner hidden and emptied, browser back to normal
	 * mode, and the files page relaid out without ads.
	 */
	public void switchToPremium() {
		showAds(false);
		bannerView.removeAllViews();
		getFragBrowser().goNormalMode();
		getFragFiles().adaptLayoutForAdds(false);
	}

	/**
	 * adView may still be null before the first onResume, so only the container is changed then.
	 */
	public void showAds(boolean state) {
		bannerView.setVisibility(state ? View.VISIBLE : View.GONE);

		if (adView != null) {
			adView.setVisibility(state ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Free users only: full screen pins the banner to the parent's bottom with zero margins, built
	 * once from a copy of the normal params; normal mode restores the captured XML params.
	 */
	@Override
	public void onFullScreen(boolean mode) {
		if (!DMApplication.isPremium()) {
			if (mode) {
				if (bannerFullScreenLp == null) {
					bannerFullScreenLp = new LayoutParams(
							(MarginLayoutParams) bannerNormalLp);
					bannerFullScreenLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					bannerFullScreenLp.setMargins(0, 0, 0, 0);
				}

				bannerView.setLayoutParams(bannerFullScreenLp);
			} else {
				bannerView.setLayoutParams(bannerNormalLp);
			}
		}
	}

	/**
	 * With false (keyboard up) the banner is pinned to the bottom, the browser is laid out below
	 * R.id.bar and premium users lose bottomMenu. With true, normal mode returns only if the
	 * browser is not full screen, and only then is keyboardShown cleared.
	 */
	@SuppressLint("NewApi")
	public void showBottomBar(boolean mode) {

		if (!mode) {

			LayoutParams bannerParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			findViewById(R.id.bannerView).setLayoutParams(bannerParams);
			findViewById(R.id.bannerView).setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams browserParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			browserParams.addRule(RelativeLayout.BELOW, R.id.bar);
			findViewById(R.id.web_browser_layout).setLayoutParams(browserParams);

			if (DMApplication.isPremium()) {
				findViewById(R.id.bottomMenu).setVisibility(View.GONE);
			}

			keyboardShown = true;

		} else {
			if (!getFragBrowser().isFullScreen()) {
				getFragBrowser().goNormalMode();
				keyboardShown = false;
			}
		}

	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * While "show_openx_video" is 1 the screen is held in landscape. Otherwise portrait releases
	 * the orientation request and leaves full screen unless the browser was already full screen
	 * before turning; landscape records that state and enters full screen.
	 */
	@Override
	public void onOrientationChanged(int orie) {

		if (getFragBrowser() != null) {
			
			final int showOpenxVideo = prefs.getInt("show_openx_video", 2);
			if (showOpenxVideo == 1){
			    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else {
				orientation = orie;
				if (orie == Configuration.ORIENTATION_PORTRAIT) {
					Home.this
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					if (!isFullScreen) {
						getFragBrowser().goNormalMode();
					}
				} else if (orie == Configuration.ORIENTATION_LANDSCAPE) {

					isFullScreen = getFragBrowser().isFullScreen();
					if (!getFragBrowser().isFullScreen()) {
						getFragBrowser().goFullScreenMode();
					}
				}
			}

		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Only the "portrait_lock" key is acted on; the new value is applied to rotation tracking
		// at once.
		if ("portrait_lock".equals(key)) {
			portraitLock = prefs.getBoolean("portrait_lock", false);
			registerOrientationChange();
		}

		System.out.println("portraitLock=" + portraitLock);
	}

	/**
	 * With the free offer "YES" and its button in use, this offers a reward video (played only
	 * when AdColony reports availability and views remain), a purchase, or a refusal; otherwise it
	 * goes straight to the purchase flow. A new reward ad object with this activity as listener is
	 * built each time.
	 */
	public void upgradeButttonClicked() {

		if (adColonyShowFreeOffer != null && adColonyShowFreeOffer.equals("YES") && adColonyIsButtonUsed) {

			v4vc_ad = new AdColonyV4VCAd(getResources().getString(R.string.adcolony_zone_id)).withListener(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.unlock_the_premium_version_today));
			builder.setMessage(getResources().getString(R.string.adcolony_alert_invite,
					Integer.valueOf(adColonyFreeOfferDurationHours),
					Integer.valueOf(v4vc_ad.getRemainingViewsUntilReward())));
			builder.setPositiveButton(getResources().getString(R.string.adcolony_watch_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (isAdColonyAvailable && v4vc_ad.getRemainingViewsUntilReward() > 0) {
								v4vc_ad.show();
								adColonyIsShowing = true;
								EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
								easyTracker.send(MapBuilder.createEvent("ads", "adcolony", "watch_video", 0l)
										.build());
							} else {
								showMessage(getResources().getString(R.string.adcolony_video_not_ready));
							}
						}
					});
			builder.setNeutralButton(getResources().getString(R.string.buy),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							adColonyIsShowing = false;
							onUpgradeAppButtonClicked(null);
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.no_thanks),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							adColonyIsShowing = false;
							EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
							easyTracker.send(MapBuilder.createEvent("ads", "adcolony", "no_thanks", 0l)
									.build());
						}
					});
			builder.create().show();
		} else {
			onUpgradeAppButtonClicked(null);
		}
	}

	public void subscribeButttonClicked() {
		onInfiniteGasButtonClicked(null);
	}

	/**
	 * 102 with 201 counts the failure as a shown ad and unblocks the next draw; 202 shows the
	 * upgrade dialog. 103 always shows the dialog, zeroes the app-load quota, arms the draw and
	 * refills the session count; 101 does nothing here.
	 */
	public void onInterstitialFailedNewLogic() {
		if (interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_102) {
			if (interstitialsNotAvailableLogic == INTERSTITIALS_NOT_AVAILABLE_LOGIC_SKIP) {
				isAdShowenNewLogic = false;
				isAdShowen = true;
			}else if (interstitialsNotAvailableLogic == INTERSTITIALS_NOT_AVAILABLE_LOGIC_SHOW_UPGRADE) {
				if (!Home.this.isFinishing()) {
					showUpgradeDialog();
				}
				
			}
		}else if (interstitialsWhichLogic == INTERSTITIALS_WHICH_LOGIC_103) {
			if (!Home.this.isFinishing()) {
				showUpgradeDialog();
			}
			
			interstitialsApploadNumber = 0;
			isAdShowenThirdLogic = true;
			interstitialsSessionNumber = interstitialsContainerSessionNumber;
		}
	}
	
	//==================ADcolony==========
		
		private void showMessage( String message ) {
			  // Plain one-button message dialog built on the stored activity context.
			  AlertDialog.Builder builder = new AlertDialog.Builder(context);

			  builder.setMessage(message);
			  builder.setPositiveButton(R.string.ok, null);
			  builder.show();
			}
		
		/**
		 * On success, stores the trial start and state 1, sets premium and restarts the activity
		 * so onResume shows the confirmation in the premium layout; on failure only an error
		 * message appears.
		 */
		@Override
	  	public void onAdColonyV4VCReward(AdColonyV4VCReward v4vc_reward)
	  	{
	  		if ( v4vc_reward.success())
	  		{
	  			SharedPreferences.Editor edit = prefs.edit();
	  			edit.putLong("addcolony_trial_time", new Date().getTime());
	  			edit.putInt("addcolony_offer_state", 1);
	  			edit.commit();
	  			
	  			DMApplication.setPremium(true);
	  			
	  			Intent homeIntent = new Intent(this, Home.class);
				finish();
				startActivity(homeIntent);
	  			
	  		}
	  		else
	  		{
	  			showMessage(getResources().getString(R.string.adcolony_video_error));
	  		}
	  	}
		
		@Override
		public void onAdColonyAdStarted(AdColonyAd ad)
		{
			
			Log.d("AdColony", "onAdColonyAdStarted");
		}

		@Override
		public void onAdColonyAdAttemptFinished(AdColonyAd ad)
		{
			Log.d("AdColony", "onAdColonyAdAttemptFinished");

			// If the video played but more views are needed for the reward, the offer dialog is
			// rebuilt on the UI thread, where dialogs must be created.
			if ((ad.shown() && v4vc_ad != null && v4vc_ad.getRemainingViewsUntilReward() > 0))
			{
				this.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						try {
							upgradeButttonClicked();
						} catch (Exception e) {
							Log.e("AdColony", "upgradeButttonClicked() failed", e);
						}
					}
				});
			}
		}
		@Override
		public void onAdColonyAdAvailabilityChange(boolean available, String zone_id)
		{
			Log.d("AdColony", "available " + available);
			// Read by the offer dialog's watch button before it tries to play.
			isAdColonyAvailable = available;
		}
		//===========================OpenX======================
	@Override
	public void onVideoInterstitialCompletion() {
		// Restores portrait, the pager and the banner (unless the tour is pending) and resets the
		// state to 2 so the next resume runs the interstitial logic.
		Log.i("OPENX", "onVideoInterstitialCompletion");
		openXIsSkipAllowed = true;
		openXIsUsed = false;
		Home.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mVideoView.setVisibility(View.INVISIBLE);
		openXSkipTextView.setVisibility(View.INVISIBLE);

		pager.setVisibility(View.VISIBLE);
		if (!isQuikTour) {
			bannerView.setVisibility(View.VISIBLE);
		}

		Editor edit= prefs.edit();
		edit.putInt("show_openx_video", 2);
		edit.commit();

	}

	@Override
	public boolean onVideoInterstitialFailure(int what, int extra) {
		// Same cleanup as completion, then onResume is called directly so that, with the state now
		// 2, the interstitial logic runs at once.
		Log.i("OPENX", "onVideoInterstitialFailure");
		openXIsSkipAllowed = true;
		openXIsUsed = false;
		Home.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mVideoView.setVisibility(View.INVISIBLE);
		openXSkipTextView.setVisibility(View.INVISIBLE);

		pager.setVisibility(View.VISIBLE);
		if (!isQuikTour) {
			bannerView.setVisibility(View.VISIBLE);
		}

		Editor edit= prefs.edit();
		edit.putInt("show_openx_video", 2);
		edit.commit();
		onResume();
		return true;
	}

	@Override
	public void onVideoInterstitialPrepared() {

		Log.i("OPENX", "onVideoInterstitialPrepared");
		
		// State 3 means onStop interrupted the video, so playback resumes with skipping allowed.
		// Otherwise this is the first display: log the impression, hide the pager and banner, go
		// landscape at full size, and block skipping for durationBeforeSkip seconds.
		final int showOpenxVideo = prefs.getInt("show_openx_video", 2);
		if (showOpenxVideo  == 3) {
			mVideoView.start();
			openXSkipTextView.setTextSize(30);
			openXSkipTextView.setText(getResources().getString(R.string.openx_skip_title_button));

			openXIsSkipAllowed = true;
		}else {
			mVideoView.logImpression();

			mVideoView.setMediaController(null);
			openXIsUsed = true;
			openXIsSkipAllowed = false;
			Home.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			pager.setVisibility(View.INVISIBLE);
			bannerView.setVisibility(View.INVISIBLE);

			mVideoView.setVisibility(View.VISIBLE);
			openXSkipTextView.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			params.setMargins(0, 0, 0, 0);

			mVideoView.setLayoutParams(params);

			if (mVideoView.videoInfo.durationBeforeSkip > 0) {
				// Ticks every second and shows whole seconds left (remaining millis divided by
				// 1000); onFinish enables skipping. A value of 0 or less enables it immediately
				// instead.
				openXCountDownTimer = new CountDownTimer(mVideoView.videoInfo.durationBeforeSkip * 1000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						openXSkipTextView.setText(getResources().getString(R.string.openx_skip_counter_message) + " " + millisUntilFinished / 1000 + " " + getResources().getString(R.string.openx_skip_seconds));

					}

					@Override
					public void onFinish() {
						openXSkipTextView.setTextSize(30);
						openXSkipTextView.setText(getResources().getString(R.string.openx_skip_title_button));

						openXIsSkipAllowed = true;

					}
				};
				openXCountDownTimer.start();

			} else {
				openXSkipTextView.setTextSize(30);
				openXSkipTextView.setText(getResources().getString(R.string.openx_skip_title_button));

				openXIsSkipAllowed = true;

			}


		}
	}

	@Override
	public boolean onVideoInterstitialTouch(View view, MotionEvent event) {
		Log.i("OPENX", "onVideoInterstitialTouch");

		boolean result = true;
		// Only a non-empty click-through URL turns a touch into a click: it is opened, the first
		// tracking URL and videoInfo.clickUrl are requested when that first tracking entry is
		// non-empty, the video closes and false is returned. Other touches return true.
		if (mVideoView.vastData.getClickThroughUrl() != null && mVideoView.vastData.getClickThroughUrl().length() > 0){

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoView.vastData.getClickThroughUrl()));
			startActivity(browserIntent);


			if (mVideoView.vastData.getClickTrackingUrl().get(0) != null && ((String) mVideoView.vastData.getClickTrackingUrl().get(0)).length() > 0){
				// the tracking requests go off the UI thread, as the video's own load does
				new Thread(new Runnable() {
					@Override
					public void run() {
		        try {
			        HttpClient httpclient = new DefaultHttpClient();
			        HttpGet httpget = new HttpGet((String) mVideoView.vastData.getClickTrackingUrl().get(0));
			        httpclient.execute(httpget);
				} catch (Exception e) {
					Log.w("OpenX Send TrackingUrl() ", e);
				}
		        try {
			        HttpClient httpclient = new DefaultHttpClient();
			        HttpGet httpget = new HttpGet(mVideoView.videoInfo.clickUrl);
			        httpclient.execute(httpget);
				} catch (Exception e) {
					Log.w("OpenX Send TrackingUrl() ", e);
				}
					}
				}).start();
				
			}
			Editor edit= prefs.edit();
			edit.putInt("show_openx_video", 2);
			edit.commit();
			Home.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mVideoView.setVisibility(View.INVISIBLE);
			openXSkipTextView.setVisibility(View.INVISIBLE);

			pager.setVisibility(View.VISIBLE);
			if (!isQuikTour) {
				bannerView.setVisibility(View.VISIBLE);
			}
			openXIsSkipAllowed = true;
			openXIsUsed = false;

			result = false;
		}
		return result;
	}

	/**
	 * Create injected fragments
	 */
	public class HomeFragmentPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Holds one class per page at the page-index positions, so getCount returns 3; getItem
		 * builds fragments by position itself rather than from this list.
		 */
		private List<Class> fragments = new ArrayList<Class>();

		public HomeFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
			fragments.add(FILE_MANAGER, FragmentFiles.class);
			fragments.add(WEB_BROWSER, FragmentBrowser.class);
			fragments.add(DOWNLOAD_MANAGER, FragmentDownloads.class);
		}

		/**
		 * FragmentPagerAdapter calls this only when no fragment exists for a position, so the URL
		 * hand-off happens when the browser page is created. The downloads page receives the
		 * activity's launch extras, such as "show_downloads".
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch (position) {

			case FILE_MANAGER:

				f = Fragment.instantiate(Home.this,
						FragmentFiles.class.getName());

				break;

			case WEB_BROWSER: {
				f = Fragment.instantiate(Home.this,
						FragmentBrowser.class.getName());

				if (externalUrl != "") {
					Bundle b = new Bundle();

					b.putString("url", externalUrl);

					f.setArguments(b);
					// Cleared after use so a re-created browser page starts without the launch
					// URL.
					externalUrl = "";
				}

			}
				break;

			case DOWNLOAD_MANAGER:

				f = Fragment.instantiate(Home.this,
						FragmentDownloads.class.getName(), getIntent()
								.getExtras());

				break;

			}

			return f;
		}

		/**
		 * Side pages take 90% of the width, so part of the neighbouring page stays visible beside
		 * them.
		 */
		@Override
		public float getPageWidth(int position) {
			switch (position) {
			case FILE_MANAGER:
			case DOWNLOAD_MANAGER:

				return (float) 0.9;

			case WEB_BROWSER:
				return 1;

			default:
				return 1;
			}

		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
	
	/**
	 * Shows the banner once the tour finishes, for free users only.
	 */
	public void showBannerAfterTour(){
		if (!DMApplication.isPremium()) {
			bannerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the static flags so the return to Home runs no 102 draw and skips one 103 resume. If
	 * the app is installed it is launched with a "from" extra of package/source; otherwise its
	 * store listing opens with referrer parameters and its package name is remembered.
	 */
	public static void showCleanerApp(Context context, String source){

		Home.isAdShowenNewLogic = true;
		Home.isInterruptionThirdLogic = true;

		if (Home.appInstalled(context, "com.ixravel.thecleaner")) {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.ixravel.thecleaner");
			intent.putExtra("from", context.getPackageName() + "/" + source);
			context.startActivity(intent);
		} else {
			Home.packageNameToInstall = "com.ixravel.thecleaner";
			String link = "market://details?id=com.ixravel.thecleaner&referrer=utm_source%3D" + context.getPackageName() + "%26utm_medium%3D" + source;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(link));
			context.startActivity(intent);
		}

	}
	/**
	 * Same flag handling as showCleanerApp, but the path and type are passed as the launch data;
	 * FLAG_ACTIVITY_NEW_TASK lets callers pass a context that is not an activity.
	 */
	public static void showCastboxApp(Context context, String path, String type){
		Log.i("Castbox Method",""+path);
		Home.isAdShowenNewLogic = true;
		Home.isInterruptionThirdLogic = true;

		if (Home.appInstalled(context, "com.ixravel.castbox")) {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.ixravel.castbox");
			intent.setDataAndType(Uri.parse(path), type);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			String link = "market://details?id=com.ixravel.castbox&referrer=utm_source%3D" + context.getPackageName();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(link));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * exception is the only signal this check uses.
	 */
	public static boolean appInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
}
