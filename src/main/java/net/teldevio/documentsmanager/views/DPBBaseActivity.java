package net.teldevio.documentsmanager.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Map;

import net.teldevio.documentsmanager.billing.util.BillingActivity;

/**
 * Base activity built on the billing activity.
 * 
 * Decides from the session and download counts whether ads are shown and
 * forwards referral information from the launching {@link Uri} to analytics.
 */
public abstract class DPBBaseActivity extends BillingActivity {

    /** Defines after how many sessions ads start being shown **/
    public static final int MAX_SESSION_BEFORE_ADDS = 1;

    /** Defines after how many downloads ads start being shown **/
    public static final int MAX_DOWNLOADS_BEFORE_ADDS = 1;

    private AsyncTask<Void, Void, Void> mRegisterTask;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// set ads visibility from the session count
	prefs = getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
	// Both counters default to 0 when unset, so a fresh install starts below the thresholds.
	int sessionCount = prefs.getInt("SESSION_COUNT_PREFS_NAME", 0);

	int downloadsCount = prefs.getInt("DOWNLOADS_COUNT_PREFS_NAME", 0);

	// Runs only on a fresh start, not on recreation after a configuration change. With both
	// thresholds at 1, ads are enabled once each count reaches 1.
	if (savedInstanceState == null) {
	    if (sessionCount >= MAX_SESSION_BEFORE_ADDS && downloadsCount >= MAX_DOWNLOADS_BEFORE_ADDS) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("SHOW_ADDS_PREFS_NAME", true);
		editor.commit();
	    } else {
		// Otherwise the session count becomes 1, so on the next fresh start only the downloads
		// count can keep ads off.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("SESSION_COUNT_PREFS_NAME", 1);
		editor.commit();
	    }
	}

	// Campaign tracking: referral metadata from the launching URI
	final Intent intent = getIntent();
	Uri uri = intent.getData();
	// Only launches that carry a data URI send a campaign app view.
	if (null != uri) {
	    EasyTracker.getInstance(this).send(MapBuilder.createAppView().setAll(getReferrerMapFromUri(uri)).build());
	}
    }

    /**
     * Utility to acquire referral information from a {@link Uri}, either its
     * utm_<params> or its authority as a referral source.
     * 
     * @param uri
     *            source of referral information.
     * @return Map with the campaign parameters from supplied {@link Uri}.
     */
    Map<String, String> getReferrerMapFromUri(Uri uri) {
	MapBuilder paramMap = new MapBuilder();

	// If no URI, return an empty map.
	if (null == uri) {
	    return paramMap.build();
	}

	// utm_source decides the path. With it, the campaign parameters are parsed from the full URI;
	// without it, the authority is reported as a referral source. A URI with neither yields an
	// empty map.
	if (uri.getQueryParameter("utm_source") != null) {
	    paramMap.setCampaignParamsFromUrl(uri.toString());
	} else if (uri.getAuthority() != null) {
	    paramMap.set("&cm", "referral");
	    paramMap.set("&cs", uri.getAuthority());
	}
	return paramMap.build();
    }

}
