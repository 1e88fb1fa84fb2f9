/*
 * Holds process-wide state. onCreate sends a one-time tracking registration, caches screen metrics
 * in static fields, stores itself in a static field and creates a file index. Static getters turn
 * those cached values into pixel sizes and read premium and ad state from the "dm_preferences"
 * shared preferences. Static helpers that call getApplication() need onCreate to have run first,
 * because until then the application field is null and the screen fields are 0.
 */
package net.teldevio.documentsmanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.fiksu.asotracking.FiksuTrackingManager;

import java.util.Date;

import net.teldevio.documentsmanager.download.DownloadService;
import net.teldevio.documentsmanager.utils.InvertedIndex;

public class DMApplication extends Application {
    public static String TAG = DMApplication.class.getSimpleName();
    private static Application application = null;
    public static boolean billingSupported;
    /**
     * These stay 0 until setScreen runs, and while they do the density ratios and margins are also
     * 0.
     */
    private static int screenDensity = 0;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private InvertedIndex fileManagerIndex;

    public static final String ANALYTICS_ID = "";

    public static final int GRID_COLS = 3;
    public static final int AD_MARGIN = 52;
    public static final int BOTTOM_MARGIN = 40;
    public static final int THUMB_SIZE = 60;

    public static final int PROTECTED = 1;
    public static long timeBuyPremiumDialog = 0;

    @SuppressLint("NewApi")
    private void setScreen() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        screenDensity = metrics.densityDpi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);

            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
    }

    public static void setBillingSupported(boolean value) {
        billingSupported = value;
    }

    public static boolean isBillingSupported() {
        return billingSupported;
    }

    public static int getScreenDensity() {
        return screenDensity;
    }

    /**
     * 160 dpi is the Android baseline, so 480 dpi gives 3.0 and 240 dpi gives 1.5.
     */
    public static float getScreenDensityRatio() {
        return screenDensity / 160f;
    }

    /**
     * Integer division truncates, so 240 dpi gives 1 and 120 dpi gives 0.
     */
    public static int getIntScreenDensityRatio() {
        return screenDensity / 160;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getBottomMenuMargin() {
        // Converts 40 dp to pixels; at 480 dpi, 40 × 3.0 = 120 px, and the ad margin is 52 × 3.0 =
        // 156 px.
        return Math.round(BOTTOM_MARGIN * getScreenDensityRatio());
    }

    public static int getAdMargin() {
        return Math.round(AD_MARGIN * getScreenDensityRatio());
    }

    public static boolean isPremium() {
        SharedPreferences prefs = getApplication().getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        // An unset key reads as false.
        return prefs.getBoolean("is_premium", false);
    }

    public static void setPremium(boolean value) {
        SharedPreferences prefs = getApplication().getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_premium", value);
        editor.commit();
    }

    public static boolean showPremiumAd() {
        SharedPreferences prefs = getApplication().getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        SharedPreferences sessionPrefs = getApplication().getSharedPreferences("session_preferences_name", Context.MODE_PRIVATE);

        int downloadCount = prefs.getInt("DOWNLOADS_COUNT_PREFS_NAME", 0);
        long now = new Date().getTime();
        long lastAd = now - sessionPrefs.getLong("time_name", now);

        // All four conditions must hold, and the last is more than 30 minutes (1,800,000 ms) since
        // "time_name". A time 40 minutes old gives 2,400,000 and returns true. A missing time
        // defaults to now, which gives 0, so no ad.
        if (downloadCount >= 1 && isBillingSupported() && !isPremium() && lastAd > 30 * 60 * 1000) {
            return true;
        }

        return false;
    }

    public static Application getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FiksuTrackingManager.initialize(this);
        final SharedPreferences prefs =
                getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        boolean isRegistrationSent = prefs.getBoolean("is_fiksu_registration_done", false);

        // The flag is stored right after the upload, so later launches skip it.
        if (!isRegistrationSent) {
            FiksuTrackingManager.uploadRegistrationEvent(this, "");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_fiksu_registration_done", true);
            editor.commit();
        }

        setScreen();
        // From here on, the static preference and keyboard helpers can reach this instance.
        application = this;
        fileManagerIndex = new InvertedIndex();
    }

    public boolean isStorageInternal() {
        final SharedPreferences prefs = getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        // Storage counts as internal only when option 0 is stored, and the default is 1.
        int storageOption = prefs.getInt("storage_option", 1);

        return storageOption == 0;
    }

    public InvertedIndex getFileManagerIndex() {
        return fileManagerIndex;
    }

    public int getThumbnailSize() {
        // Width split into three grid columns; 1080 px gives 360 px.
        return getScreenWidth() / GRID_COLS;
    }

    public boolean isDownloadServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // Compares each running service's full class name with DownloadService and returns on the
        // first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    public String getDownloadServiceName() {
        return DownloadService.class.getSimpleName();
    }

    public static void showKeyboard(View bind, boolean show) {
        InputMethodManager imm =
                (InputMethodManager) getApplication().getSystemService(INPUT_METHOD_SERVICE);
        // Hiding uses bind's window token, while showing asks for an implicit keyboard on bind
        // itself.
        if (!show) {
            imm.hideSoftInputFromWindow(bind.getWindowToken(), 0);
        } else {
            imm.showSoftInput(bind, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
