package com.syromex.advertising.sdk.android.tasks;

import android.os.AsyncTask;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.utils.AdvertisementManager;

import java.net.URI;

/**
 * this asynchron class TriggerMediationNotification which tries to fire a notification beacon.
 *
 */
public class TriggerMediationNotification extends AsyncTask<URI, Void, String>{

    /** this TAG scope will be used for logging in this class.*/
    private static final String TAG = TriggerMediationNotification.class.getSimpleName();

    @Override
    protected String doInBackground(URI... params) {
        // Each non-null beacon is traced in array order, and null entries are skipped.
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                URI beaconUrl = params[i];
                if (beaconUrl != null) {
                    final String redirectTarget = AdvertisementManager.traceRedirects(beaconUrl.toString(), 0);
                    // The redirect target is only logged. Following the redirect chain is what
                    // fires the beacon.
                    Logger.i(TAG, "Motility - TriggerMediationNotification for:" + beaconUrl.toString() + " - tracing mediation beacon notification to:" + redirectTarget);
                }
            }
        }
        // Always null; callers get no result from this task.
        return null;
    }
}
