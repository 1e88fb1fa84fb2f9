package com.syromex.advertising.sdk.android.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.utils.MotilityDBAdapter;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This support class should run some background task from time to time when 
 * the application is running. It always runs on the first time (no idfa
 * stored yet), otherwise at most every 5 Minutes.
 * 
 * The task stores the idfa from google play services and sets if the user
 * is allowed to do interest based advertising  
 *
 */
public class BackgroundSupport {

	private static final String TAG = BackgroundSupport.class.getSimpleName();
	
	/**
	 * 5 * 60 * 1000 = 300000 ms, i.e. 5 minutes.
	 */
	private static final long bgTimeout = 5 * 60 * 1000;
	/**
	 * Static, so it guards the lastBgCheck preference across all callers in this process.
	 */
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private static final String IDFA = "idfa";
	private static final String IDFACHECK = "idfa.checked";
	
	
	public static void registerOrCheckBackgroundTasks(final Context ctx) {
	
		// is there something to do?
		if (!canRun(ctx)) {
			Logger.w(TAG, "Motility - Setting up background tasks - has to wait yet!");
		} else {
			/////// ADTRACKING ID READ BACKGROUND MAINTENANCE //////
			final AdIdTask tsk = new AdIdTask() {
				
				@Override
				protected void onPostExecute(String s) {
					// Nothing is stored for an empty id. The first-run state then persists, and
					// every later call runs the task again.
					if(!TextUtils.isEmpty(getTheAdvertisingId()) && getAdTrackingEnabled() != null) {
						final MotilityDBAdapter db = new MotilityDBAdapter(ctx);
						db.open();
						// Existing entries are updated and missing ones are written, so each key
						// holds a single value.
						if (db.readBoolean(IDFACHECK) != null) {
							db.updateObject(getAdTrackingEnabled(), IDFACHECK);
						} else {
							db.writeObject(getAdTrackingEnabled(), IDFACHECK);
						}
						
						if (db.readString(IDFA) != null) {
							db.updateObject(getTheAdvertisingId(), IDFA);
						} else {
							db.writeObject(getTheAdvertisingId(), IDFA);
						}
						db.close();
					}
				}
			};
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ctx);
			} else {
				tsk.execute(ctx);
			}
		}
	}
	
	private static boolean canRun(final Context ctx) {
		
		boolean canRun = false;
		
		MotilityDBAdapter db = new MotilityDBAdapter(ctx);
		db.open();
		// A run counts as the first until an idfa has been stored; the first run does not set
		// lastBgCheck.
		boolean isFirstRun = (db.readString(IDFA) == null); 
		db.close();
		
		// on the first run always run, otherwise only after the timeout
		if (!isFirstRun) {
			// read if this is necessary now
			final SharedPreferences prefs = ctx.getSharedPreferences("motility", 0);
			lock.readLock().lock();
			// A missing key reads as 0, so nextRun is 300000 ms after the epoch, which is already
			// past, and the task runs.
			final long lastCheck = prefs.getLong("lastBgCheck", 0);
			lock.readLock().unlock();
			final long nextRun = lastCheck + bgTimeout;
			final long now = System.currentTimeMillis();
			long timeDiff = nextRun - now;
			if (timeDiff  <= 0) {
				lock.writeLock().lock();
				// Stamped before the task starts, so a failed lookup still waits the full 5
				// minutes.
				prefs.edit().putLong("lastBgCheck", System.currentTimeMillis()).commit();
				lock.writeLock().unlock();
				canRun =  true;
			}
		} else {
			canRun = true;
		}
		
		return canRun;
	}
}
