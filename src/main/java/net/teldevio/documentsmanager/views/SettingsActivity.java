/*
 * Runs the settings screen. onCreate reads the private "dm_preferences" store into checkboxes, a
 * button and a label. Each click handler named in the layout writes one key back with commit() and
 * shows a toast. onStop compares seven checkbox states captured at start with their current states
 * and sends one analytics event per changed setting, plus one for a newly picked download count.
 * The passcode checkbox is never written directly: clicks start a setter or checker activity, and
 * onActivityResult stores what comes back.
 */
package net.teldevio.documentsmanager.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.elrilor.front.CheckPasscodeActivity;
import com.elrilor.front.PasscodeSetterActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.billing.util.BillingActivity;
import net.teldevio.documentsmanager.browser.Browser;
import com.elrilor.front.SessionActivity;
import net.teldevio.documentsmanager.utils.Storage;
import net.teldevio.documentsmanager.utils.Utils;

public class SettingsActivity extends SessionActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public static final String tag = "Settings";	
	private CheckBox 	saveLastVisitedDomain; 
	private CheckBox 	requestDesktopSite;
	private CheckBox 	requestPhoneSite;
	private CheckBox 	largeFilesOnWifi;	
	private CheckBox 	notifications; 
	private CheckBox 	portraitLock;
	private CheckBox 	passcodeLock;	
	private CheckBox 	vibrate;	
	private Button 	 	simultaneousDownloads;	
	private SharedPreferences 	prefs;
	/**
	 * Request code for the passcode checker; the setter is started with request code 1, which
	 * onActivityResult does not test for.
	 */
	private static final int CHECK_PASSCODE_REQUEST = 2;	
	private TextView  storageOption;
	/**
	 * Loaded from preferences in onCreate; the "now" field below stays 0 until the user picks a
	 * value in the dialog, which is why onStop also requires it to be above 0.
	 */
	private int simultaneousDownloadsValueBefore;
	private int simultaneousDownloadsValuenow;
	/**
	 * Index order in both arrays: 0 last visited domains, 1 desktop site, 2 phone site, 3 large
	 * files on wifi, 4 notifications, 5 portrait lock, 6 vibrate. The passcode checkbox is not
	 * tracked.
	 */
	private boolean[] valuesNows;
	private boolean[] valuesBefores;	
	private TextView mBuyButton;
	private TextView mSubscribeButton;
	private ViewGroup buyLayout;	
	/**
	 * Intent extra key; the value "passcode" makes onCreate open the passcode-enabling flow at
	 * once.
	 */
	public static final String ACTION = "action";

	/**
	 * Starts the analytics activity tracking that onStop ends with activityStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		// to get which of the values are changed from initially saved
		valuesNows = new boolean[]{saveLastVisitedDomain.isChecked(), requestDesktopSite.isChecked(), requestPhoneSite.isChecked(),
				  largeFilesOnWifi.isChecked(), notifications.isChecked(), portraitLock.isChecked(), vibrate.isChecked()};
		// Each setting is compared separately, so several events can go out in one stop. Example:
		// vibrate true at start and false now sends action "vibrate" with label "false".
		if (valuesBefores[0] != valuesNows[0]) {
			EasyTracker.getInstance(this).send(MapBuilder
				      .createEvent("settings",     // Category
				                   "save_last_visited_domaines",  // Action
				                   saveLastVisitedDomain.isChecked()+"",        // Label
				                   0L)            // Value
				      .build());
		}
		if (valuesBefores[1] != valuesNows[1]) {
			EasyTracker.getInstance(this).send(MapBuilder
				      .createEvent("settings",     // Category
				                   "force_desktop",  // Action
				                   requestDesktopSite.isChecked()+"",        // Label
				                   0L)            // Value
				      .build());
		}
		if (valuesBefores[2] != valuesNows[2]) {
			EasyTracker.getInstance(this).send(MapBuilder
				      .createEvent("settings",     // Category
				                   "force_mobile",  // Action
				                   requestPhoneSite.isChecked()+"",        // Label
				                   0L)            // Value
				      .build());
		}
		if (valuesBefores[3] != valuesNows[3]) {
			EasyTracker.getInstance(this).send(MapBuilder
				      .createEvent("settings",     // Category
				                   "large_files_on_wifi",  // Action
				                   largeFilesOnWifi.isChecked()+"",        // Label
				                   0L)            // Value
				      .build());
		}
		if (valuesBefores[4] != valuesNows[4]) {
			EasyTracker.getInstance(this).send(MapBuilder
				      .createEvent("settings",     // Category
				                   "notifications",  // Action
				                   notifications.isChecked()+"",        // Label
				                   0L)            // Value
				      .build());
		}
		if (valuesBefores[5] != valuesNows[5]) {
			EasyTracker.getInstance(this).send(MapBuilder
				      .createEvent("settings",     // Category
				                   "portrait_lock",  // Action
				                   portraitLock.isChecked()+"",        // Label
				                   0L)            // Value
				      .build());
		}
		if (valuesBefores[6] != valuesNows[6]) {
			EasyTracker.getInstance(this).send(MapBuilder
				      .createEvent("settings",     // Category
				                   "vibrate",  // Action
				                   vibrate.isChecked()+"",        // Label
				                   0L)            // Value
				      .build());
		}
		// A download count of 0 means no choice was made since start, so nothing is sent. Example:
		// before 4, now 6 sends label "6"; before 4, now 0 sends nothing.
		if (simultaneousDownloadsValueBefore != simultaneousDownloadsValuenow && simultaneousDownloadsValuenow > 0) {
			EasyTracker.getInstance(this).send(MapBuilder
				      .createEvent("settings",     // Category
				                   "simultaneous_downloads",  // Action
				                   "" + simultaneousDownloadsValuenow,        // Label
				                   0L)            // Value
				      .build());
			// Moves the baseline so a later stop of the same instance does not report the same
			// count again.
			simultaneousDownloadsValueBefore = simultaneousDownloadsValuenow;
		}
		// The current states become the new baseline, so a later onStop after the screen returns
		// reports only changes made since this one.
		valuesBefores = valuesNows;
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// crittercism
		Crittercism.initialize(getApplicationContext(), getResources().getString(R.string.crittercism_app_id));
		
		// Both layouts are searched for the same view ids below, including the buy views; in the
		// premium case their container is hidden at the end of onCreate.
		if (!DMApplication.isPremium()) {
			setContentView(R.layout.settings_activity);
		} else {
			setContentView(R.layout.settings_activity_premium);
		}
		
		saveLastVisitedDomain = (CheckBox) findViewById(R.id.saveLastVisitedDomaines);
		// The desktop-site box is bound to the view id forceMobile and the phone-site box to
		// forcePhoneVersion; their click handlers are forceMobile and requestPhoneVersion.
		requestDesktopSite = (CheckBox) findViewById(R.id.forceMobile);
		requestPhoneSite = (CheckBox) findViewById(R.id.forcePhoneVersion);
		largeFilesOnWifi = (CheckBox) findViewById(R.id.largeFilesOnWifi);
		passcodeLock = (CheckBox) findViewById(R.id.passcodeLock);
		vibrate = (CheckBox) findViewById(R.id.vibrate);
		notifications = (CheckBox) findViewById(R.id.notifications);
		portraitLock = (CheckBox) findViewById(R.id.portraitLock);
		simultaneousDownloads = (Button) findViewById(R.id.simultaneousDownloads);
		
		mBuyButton = (TextView) findViewById(R.id.buy_button);
		mSubscribeButton = (TextView) findViewById(R.id.subs_button);
		buyLayout = (ViewGroup) findViewById(R.id.buy_layout);
		
		// Registering here lets a commit of "protectedFolderPasscodeLock", including the ones in
		// onActivityResult, update the passcode checkbox.
		prefs = getSharedPreferences("dm_preferences", android.content.Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Defaults when a key is absent: last visited domains and vibrate start on, the other
		// checkboxes off, and the download count is 4.
		saveLastVisitedDomain.setChecked(prefs.getBoolean("saveLastVisitedDomaines", true));
		int savedSimultaneousDownloads = prefs.getInt("simultaneousDownloads", 4);
		simultaneousDownloadsValueBefore = savedSimultaneousDownloads;
		simultaneousDownloads.setText(savedSimultaneousDownloads + "");
		requestDesktopSite.setChecked(prefs.getBoolean("request_desktop_site", false));
		requestPhoneSite.setChecked(prefs.getBoolean("request_phone_site", false));
		largeFilesOnWifi.setChecked(prefs.getBoolean("largeFilesOnWifi", false));
		notifications.setChecked(prefs.getBoolean("notifications",false));
		portraitLock.setChecked(prefs.getBoolean("portrait_lock",false));
		vibrate.setChecked(prefs.getBoolean("vibrate", true));
		passcodeLock.setChecked(prefs.getBoolean("passcodeLock", false));
		
		/* to store initally saved values(values when screen started)*/
		valuesBefores = new boolean[]{saveLastVisitedDomain.isChecked(), requestDesktopSite.isChecked(), requestPhoneSite.isChecked(),
									  largeFilesOnWifi.isChecked(), notifications.isChecked(), portraitLock.isChecked(), vibrate.isChecked()};
		
		storageOption = (TextView) findViewById(R.id.storageOption);
		// "storage_option" holds an index into the storagetype array (default 1); chooseStorage
		// stores the index of the tapped item, so its list and this array must share one order.
		storageOption.setText(getResources().getTextArray(R.array.storagetype)[prefs.getInt("storage_option", 1)]);
		
		Intent intent = getIntent();
		String action;
	    // The box is checked before the call so that passcodeLock takes its enabling branch and
	    // launches the passcode setter.
	    if(intent.getExtras()!=null && intent.getExtras().getString(ACTION)!=null){
	      action = intent.getExtras().getString(ACTION);
	      if (action!=null && action.equals("passcode")){
	    	  passcodeLock.setChecked(true);
	    	  passcodeLock(passcodeLock);
	      }
	    }
	    
        // The phone-version row is offered only on large and extra-large screens. The two rows
        // below hide each other, so while one opposing site request is on, the other cannot be
        // turned on.
        if (!isTablet(getApplicationContext())) {
        	findViewById(R.id.requestPhoneVersionLinearLayout).setVisibility(View.GONE);
        }
        
        if (prefs.getBoolean("request_desktop_site", false)) {
        	findViewById(R.id.requestPhoneVersionLinearLayout).setVisibility(View.GONE);
        }
        
        if (prefs.getBoolean("request_phone_site", false)) {
        	findViewById(R.id.requestDesktopVersionLinearLayout).setVisibility(View.GONE);
        }
        
		if (!DMApplication.isPremium()) {
			OnClickListener onClickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Records that the purchase flow was started from this screen before the
					// activity closes.
					Editor editor = prefs.edit();
					editor.putString("purchase_source", "settings");
					editor.commit();
					if (v.getId() == R.id.buy_button) {
					      EasyTracker.getInstance(v.getContext()).send(MapBuilder
						      .createEvent("ads",     // Category
						                   "go_premium_settings",  // Action
						                   "click",        // Label
						                   0L)            // Value
						      .build());
					} else if (v.getId() == R.id.subs_button) {
						EasyTracker.getInstance(v.getContext()).send(MapBuilder
								      .createEvent("ads",     // Category
								                   "go_subscription_settings",  // Action
								                   "click",        // Label
								                   0L)            // Value
								      .build());
					}
					
					// The null checks keep equals from failing when the offer flags were never
					// filled in; the flag must be set before finish().
					if (Home.adColonyShowFreeOffer != null && Home.adColonyShowFreeOffer.equals("YES") && Home.adColonyShowInSettingsView != null && Home.adColonyShowInSettingsView.equals("YES")) {
						Home.adColonyIsButtonUsed = true;
					} else {
						Home.adColonyIsButtonUsed = false;
					}
					
					// No purchase is started here: the caller gets RESULT_OK and decides what to
					// do.
					setResult(Activity.RESULT_OK);
					finish();
				}
			};
			mBuyButton.setOnClickListener(onClickListener);
			if (Home.adColonyShowFreeOffer != null && Home.adColonyShowFreeOffer.equals("YES") && Home.adColonyShowInSettingsView != null && Home.adColonyShowInSettingsView.equals("YES")) {
				mBuyButton.setText(getResources().getString(R.string.adcolony_upgrade_for_free));	
			} else {
				mBuyButton.setText(getResources().getString(R.string.product_type_upgrade));				
			}
			mSubscribeButton.setOnClickListener(onClickListener);
			mSubscribeButton.setText(getResources().getString(R.string.product_type_subscribe));
			// Mode picks which upgrade buttons show; a value matching none of the three cases
			// leaves both at their layout visibility.
			int mode = prefs.getInt("upgrade_choices_mode", BillingActivity.PROTUCT_SHOW_BUY_PREMIUM);
			switch (mode) {
				case BillingActivity.PROTUCT_SHOW_BUY_PREMIUM: {
					mSubscribeButton.setVisibility(View.GONE);
					mBuyButton.setVisibility(View.VISIBLE);
					break;
				}
				case BillingActivity.PROTUCT_SHOW_SUBS: {
					mSubscribeButton.setVisibility(View.VISIBLE);
					mBuyButton.setVisibility(View.GONE);
					break;
				}
				case BillingActivity.PROTUCT_SHOW_BOTH: {
					mSubscribeButton.setVisibility(View.VISIBLE);
					mBuyButton.setVisibility(View.VISIBLE);
					break;
				}
			}
			
		} else {
			buyLayout.setVisibility(View.GONE);
		}
	}
	
	public void back(View v) {
		onBackPressed();
	}
	
	@Override
	protected void onResume() {
		// Read on every resume, so the lock chosen on this screen applies the next time it
		// resumes.
		if(prefs.getBoolean("passcodeLock", false)){
			setLoginActivity(new CheckPasscodeActivity());
		}
		else{			
			setLoginActivity(null);
		}
		
		
		super.onResume();
	}
	
	public void clearCache(View button) {
		Log.i(tag, "clearCache");		
	    try{
	        // The WebView databases are deleted by file name. An exception is printed and skipped,
	        // and the analytics event is sent either way.
	        deleteDatabase("webview.db");
	        deleteDatabase("webviewCache.db");
	        Toast.makeText(getApplicationContext(), R.string.cache_successfully_cleared, Toast.LENGTH_SHORT).show();
	    }
	    catch (Exception e){
	        e.printStackTrace();    
	    }
	    EasyTracker.getInstance(this).send(MapBuilder
	    		.createEvent("settings",     // Category
	    				"clear_cache",  // Action
	    				"clear_cache",        // Label
	    				0L)            // Value
	    		.build());
	}
	
	public void clearCookies(View button) {
		Log.i(tag, "clearCookies");
		try{
			// The sync manager must exist before CookieManager is used on older Android versions.
			// As with the cache, the event is sent even if clearing failed.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			Toast.makeText(getApplicationContext(), R.string.cookies_successfully_cleared, Toast.LENGTH_SHORT).show();
	    }
	    catch (Exception e) {
	        e.printStackTrace();    
	    }
	    EasyTracker.getInstance(this).send(MapBuilder
	    		.createEvent("settings",     // Category
	    				"clear_cookies",  // Action
	    				"clear_cookies",        // Label
	    				0L)            // Value
	    		.build());
	}
	
	/**
	 * Masks the size bits of screenLayout; true only for LARGE or XLARGE, false for SMALL, NORMAL
	 * or undefined sizes.
	 */
	public boolean isTablet(Context context) {
	    boolean xlarge = ((context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
	
	public void clearBrowsingHistory(View button) {
		// Unlike the cache and cookie handlers, this one has no try block and sends no analytics
		// event.
		Browser.getHistory().clear();
		Toast.makeText(getApplicationContext(), R.string.browsing_history_successfully_cleared, Toast.LENGTH_SHORT).show();
	}
	
	public void saveLastVisitedDomaines(View button) {
		Log.i(tag, "saveLastVisitedDomaines");
		Editor editor = prefs.edit();
		// The checkbox has already toggled when its click handler runs, so isChecked gives the new
		// state.
		editor.putBoolean("saveLastVisitedDomaines", saveLastVisitedDomain.isChecked()); //checked 		
		editor.commit();
		// Reads the key back right after commit to log what was stored.
		Log.i(tag, "checked:"+ prefs.getBoolean("saveLastVisitedDomaines", false));	
		Toast.makeText(getApplicationContext(), R.string.save_last_visited_domains_successfully_updated, Toast.LENGTH_SHORT).show();
	}
	
	public void forceMobile(View v) {
		SharedPreferences.Editor editor = prefs.edit();
		boolean checked = requestDesktopSite.isChecked();
	    editor.putBoolean("request_desktop_site", checked);
	    editor.commit();
		Toast.makeText(getApplicationContext(), R.string.request_desktop_site_successfully_updated, Toast.LENGTH_SHORT).show();
		// The phone-version row is only toggled on tablets, because on other screens onCreate
		// keeps it hidden.
		if (isTablet(getApplicationContext())) {
			if (checked) { 
				findViewById(R.id.requestPhoneVersionLinearLayout).setVisibility(View.GONE); 
			} 
			else { 
				findViewById(R.id.requestPhoneVersionLinearLayout).setVisibility(View.VISIBLE); 
			}
		}			
	}
	
	public void requestPhoneVersion(View v) {
		SharedPreferences.Editor editor = prefs.edit();
		boolean checked = requestPhoneSite.isChecked();
	    editor.putBoolean("request_phone_site", checked);
	    editor.commit();
		Toast.makeText(getApplicationContext(), R.string.request_phone_site_successfully_updated, Toast.LENGTH_SHORT).show();
		// Unlike forceMobile, this toggles the desktop row regardless of screen size.
		if (checked) { 
			findViewById(R.id.requestDesktopVersionLinearLayout).setVisibility(View.GONE); 
		} 
		else { 
			findViewById(R.id.requestDesktopVersionLinearLayout).setVisibility(View.VISIBLE); 
		}
	}
	
	public void simultaneousDownloads(View button) {
		Log.i(tag, "simultaneousDownloads");
		// Dialog position maps to a count of position + 1, e.g. item 5 is "6".
		final CharSequence[] items = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };  
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.settings_simultaneous_downloads));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int item) {
				// Counts 5 to 10 (items 4 to 9) need confirmation: tapping "6" shows a warning and
				// saves only on confirm. Cancel has a null listener, so nothing changes. Counts 1
				// to 4 are saved at once.
				if (item >= 4) {
					Utils.createConfirmDialog(SettingsActivity.this, 
							getString(R.string.settings_for_optimal_performance), 
							getString(R.string.settings_warning), 
							getString(R.string.settings_set_to) + items[item], 
							new DialogInterface.OnClickListener()                  
		            		{
								public void onClick(DialogInterface dialog, int which) {
									setSimultaneous(item);
								}

								private void setSimultaneous(int item) {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_simultaneous_downloads) + " " + items[item] 
											+ getResources().getString(R.string.settings_successfully_updated), Toast.LENGTH_SHORT).show();
									simultaneousDownloads.setText(items[item]);
									Editor editor = prefs.edit();
									// Updating the "now" field is what lets onStop report the new
									// count.
									simultaneousDownloadsValuenow = Integer.parseInt(items[item].toString());
									editor.putInt("simultaneousDownloads", Integer.parseInt(items[item].toString()));
									editor.commit();
								}
		            		}, 
		            		getString(R.string.cancel), null);
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_simultaneous_downloads) + " " + items[item] 
							+ getResources().getString(R.string.settings_successfully_updated), Toast.LENGTH_SHORT).show();
					simultaneousDownloads.setText(items[item]);
					Editor editor = prefs.edit();
					simultaneousDownloadsValuenow = Integer.parseInt(items[item].toString());
					editor.putInt("simultaneousDownloads", Integer.parseInt(items[item].toString()));
					editor.commit();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void largeFilesOnWifi(View button) {
		Log.i(tag, "largeFilesOnWifi");
		Editor editor = prefs.edit();
		editor.putBoolean("largeFilesOnWifi", largeFilesOnWifi.isChecked()); 
		editor.commit();
		Toast.makeText(getApplicationContext(), R.string.large_files_on_wifi_only_successfully_updated, Toast.LENGTH_SHORT).show();
	}
	
	public void vibrate(View button) {
		Log.i(tag, "vibrate");
		Editor editor = prefs.edit();
		editor.putBoolean("vibrate", vibrate.isChecked()); 
		editor.commit();	
		Toast.makeText(getApplicationContext(), R.string.vibrate_successfully_updated, Toast.LENGTH_SHORT).show();
	}
	
	public void notifications(View button) {
		Log.i(tag, "notifications");
		Editor editor = prefs.edit();
		editor.putBoolean("notifications", notifications.isChecked()); 
		editor.commit();
		Toast.makeText(getApplicationContext(), R.string.notifications_successfully_updated, Toast.LENGTH_SHORT).show();
	}
	
	public void portraitLock(View button) {
		Log.i(tag, "notifications");
		Editor editor = prefs.edit();
		editor.putBoolean("portrait_lock", portraitLock.isChecked()); 
		editor.commit();
		Toast.makeText(getApplicationContext(), R.string.portrait_lock_successfully_updated, Toast.LENGTH_SHORT).show();
	}
	
	public void passcodeLock(View button) {
		Log.i(tag, "passcodeLock");
		// The click has already toggled the box. If it is now checked, the setter starts and the
		// box is unchecked until a result confirms it. If it is now unchecked, the box is
		// rechecked and the cancelable checker starts; only a successful check turns the lock off.
		if(passcodeLock.isChecked()){
			Intent intent = new Intent(getApplicationContext(), PasscodeSetterActivity.class);
			intent.putExtra("passcodeLock", passcodeLock.isChecked());		
			startActivityForResult(intent, 1);						
			passcodeLock.setChecked(false);
			
		}else{
			passcodeLock.setChecked(true);
			Intent intent = new Intent(getApplicationContext(), CheckPasscodeActivity.class);
			intent.putExtra("cancelable", true);			
			startActivityForResult(intent, CHECK_PASSCODE_REQUEST);
									
		}		
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(tag, "onActivityResult");
		// Any result carrying both passcode extras counts as a successful set, whatever its
		// request code. It turns on both the app lock and the protected-folder lock and sets
		// security_mode to 1.
		if(data != null && data.getExtras() != null && data.getExtras().containsKey("passcode") && data.getExtras().containsKey("protectedPasscode")){			
			int passcode = data.getExtras().getInt("passcode");
			int protectedPasscode = data.getExtras().getInt("protectedPasscode");
			Editor editor = prefs.edit();
			editor.putInt("passcodeLockValue", passcode);
			editor.putInt("protectedFolderPasscodeLockValue", protectedPasscode);
			editor.putBoolean("passcodeLock", true);
			editor.putBoolean("protectedFolderPasscodeLock", true);
			editor.putInt("security_mode", 1);
			editor.commit();
			Log.e("DMDebug", "Passcode lock added ...");
			passcodeLock.setChecked(true);
			Log.i(tag, "passcode set");
			Log.i(tag, "protected passcode set");
			Toast.makeText(getApplicationContext(), R.string.passcode_lock_successfully_enabled, Toast.LENGTH_SHORT).show();
		}else{
			// The checker came back OK but with cancel = true, so the lock stays on.
			if(requestCode == CHECK_PASSCODE_REQUEST && resultCode == Activity.RESULT_OK && data.getExtras() != null && data.getExtras().containsKey("cancel") && data.getExtras().getBoolean("cancel")){
				passcodeLock.setChecked(true);
			} else if (requestCode == CHECK_PASSCODE_REQUEST && resultCode == Activity.RESULT_OK) {
				Log.i(tag, "CHECK_PASSCODE_REQUEST");
				Editor editor = prefs.edit();
				editor.putBoolean("passcodeLock", false);
				editor.putBoolean("protectedFolderPasscodeLock", false);
				editor.putInt("security_mode", 1);
				editor.commit();
				Log.e("DMDebug", "Passcode lock removed ...");
				passcodeLock.setChecked(false);
				Toast.makeText(getApplicationContext(), R.string.passcode_lock_successfully_disabled, Toast.LENGTH_SHORT).show();
			}else{
				EasyTracker.getInstance(this).send(MapBuilder
					      .createEvent("passcode",     // Category
					                   "set",  // Action
					                   "canceled",        // Label
					                   0L)            // Value
					      .build());
			}			
		}		
	}
	
	public void chooseStorage(View button) {
		Log.i(tag, "chooseStorage");
		final CharSequence[] items = Storage.getStorageOptions(this); 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_a_storage);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_storage_option) + items[item] 
				     + getResources().getString(R.string.settings_successfully_updated), Toast.LENGTH_SHORT).show();
				storageOption.setText(items[item]);
				Editor editor = prefs.edit();
				// Stores the position of the tapped item, read back in onCreate as an index into
				// the storagetype array.
				editor.putInt("storage_option", item);
				editor.commit();	
			}			
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the protected-folder flag is mirrored into the checkbox; other keys are ignored.
		if (key.equals("protectedFolderPasscodeLock")) {
			passcodeLock.setChecked(prefs.getBoolean("protectedFolderPasscodeLock", false));
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Home.isAdShowenNewLogic = true;
		Home.isInterruptionThirdLogic = true;
	}
	
}
