package com.syromex.advertising.apps.android.baseutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class DeviceUtils {
    /**
     * One player is shared by all previews; playRemoteFile replaces it on each audio preview.
     */
    private static MediaPlayer mediaPlayer;
    private static final String TAG = DeviceUtils.class.getSimpleName();

    /**
     * Get Telephony Manager
     * 
     * @param context :
     *            context
     * 
     * @return TelephonyManager object
     */
    public static TelephonyManager getTelephonyManager(final Context context) {
        TelephonyManager returnValue = null;
        try {
            // Any failure here, including a null context, gives null instead of an exception. The
            // getters below then report "not available" or null.
            returnValue = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (final Exception e) {
            Logger.e(TAG, "TelephonyManager is not initialized");
        }
        return returnValue;
    }

    /**
     * Get MSISDN of application user if available and provider supports it
     * 
     * @param context
     *            Android Context
     * 
     * @return String the msisdn data or "not available" if not available
     */
    public static String getMSISDN(final Context context) {
        // Unlike getIMSI and getIMEI, this returns a sentinel string, not null, when no number is
        // known.
        String returnValue = "not available";
        final TelephonyManager telMgr = DeviceUtils.getTelephonyManager(context);
        if (telMgr != null)
            if (telMgr.getLine1Number() != null)
                returnValue = telMgr.getLine1Number();

        return returnValue;
    }

    /**
     * Get IMSI of application user if available (sim card installed)
     * 
     * @param context
     *            Android Context
     * 
     * @return String the imsi data or null if not available
     */
    public static String getIMSI(final Context context) {
        String returnValue = null;
        final TelephonyManager mgr = DeviceUtils.getTelephonyManager(context);
        if (mgr != null)
            if (mgr.getSubscriberId() != null)
                returnValue = mgr.getSubscriberId();

        return returnValue;
    }

    /**
     * Get IMEI (Hardware) of application user if available (independent if sim
     * card installed or not)
     * 
     * @param context
     *            Android Context
     * 
     * @return String the imei data or null if not available
     */
    public static String getIMEI(final Context context) {
        String returnValue = null;
        final TelephonyManager mgr = DeviceUtils.getTelephonyManager(context);
        if (mgr != null)
            if (mgr.getDeviceId() != null)
                returnValue = mgr.getDeviceId();

        return returnValue;
    }

    /**
     * Get Operator data of SIM or network operator if available if a SIM card
     * is installed
     * 
     * @param context
     *            android context
     * @param forSIM
     *            boolean value if SIM Operator data (true) or Network data
     *            (false)
     * @return the string with operator information
     */
    public static String getOperatorData(final Context context, final Boolean forSIM) {
        String returnValue = "not available";
        final TelephonyManager mgr = DeviceUtils.getTelephonyManager(context);

        if (mgr != null)
        // operator data is only read when the SIM card is ready,
        // otherwise "not available" is returned
        if (TelephonyManager.SIM_STATE_READY == mgr.getSimState()) {
            // forSIM is unboxed, so it must not be null. The one-argument overload reads all six
            // operator values, and only one of them is used here.
            if (forSIM)
                returnValue = DeviceUtils.getOperatorData(context).getSimOperatorString();
            else
                returnValue = DeviceUtils.getOperatorData(context).getNetworkOperatorString();
        }

        return returnValue;
    }

    /**
     * Get Operator data of SIM and network operator if a SIM card
     * is installed and ready
     * 
     * @param context
     *            android context
     * @return the operator data or null if not available
     */
    public static OperatorData getOperatorData(final Context context) {
        OperatorData returnValue = null;
        final TelephonyManager mgr = DeviceUtils.getTelephonyManager(context);

        if (mgr != null)
        // operator data is only read when the SIM card is ready,
        // otherwise null is returned
        if (TelephonyManager.SIM_STATE_READY == mgr.getSimState()) {
            // The object is only created when the SIM is ready; callers get null otherwise.
            returnValue = new OperatorData();
            returnValue.setSimOperatorName(mgr.getSimOperatorName());
            returnValue.setSimOperatorId(mgr.getSimOperator());
            returnValue.setSimOperatorIso(mgr.getSimCountryIso());
            returnValue.setNetOperatorName(mgr.getNetworkOperatorName());
            returnValue.setNetOperatorId(mgr.getNetworkOperator());
            returnValue.setNetOperatorIso(mgr.getNetworkCountryIso());
        }

        return returnValue;
    }

    /**
     * Sets the application locale to a locale derived from the sim
     * country-code if a sim is available and locale was not already set to a
     * valid SIM locale.
     * 
     * @param context android context
     */
    public static void setApplicationLocale(final Context context)
    {
        final TelephonyManager mgr = DeviceUtils.getTelephonyManager(context);
        // A subscriber id is required as well as the country ISO, so the locale is only changed
        // when a SIM is present.
        if (mgr != null
                && mgr.getSimCountryIso() != null 
                && mgr.getSubscriberId() != null)
        {
            try
            {
                String simCountry = mgr.getSimCountryIso();
                // The locale is only replaced when its country differs from the SIM's. A locale
                // already matching the SIM is kept.
                if (!isLocaleForSimCountry(context, simCountry))
                {
                    // The first locale listed for the country is taken. An empty list leaves the
                    // configuration untouched.
                    final List<Locale> locales = LocationUtils.languagesByCountry(simCountry);
                    if (!locales.isEmpty())
                    {
                        Configuration config = context.getResources().getConfiguration();
                        // This changes the configuration of this context's Resources and applies
                        // it there.
                        config.locale = locales.get(0);
                        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
                        Logger.i(TAG, "set locale to simLocale: " + locales.get(0));
                    }
                }
            }
            catch (Exception ex)
            {
                Logger.e(TAG, "Failed to set locale to sim locale" , ex);
                //no fallback is required - use default locale fallback in that case
            }
            
        }
    }
    
    private static boolean isLocaleForSimCountry(Context context, String countryIso)
    {
        boolean returnValue = false;
        Locale currentLocale = context.getResources().getConfiguration().locale;
        // Case is ignored because the SIM country code comes in lower case while Locale countries
        // are upper case, e.g. "de" against "DE".
        returnValue = currentLocale.getCountry().equalsIgnoreCase(countryIso);
        return returnValue;
    }
    
    @Deprecated
    public static String getApplicationCountry(final Context context)
    {
        String returnValue = null;
        
        // Fallback order: SIM country, then network country, then configured country. The result
        // is null when all three are empty.
        ApplicationLocationData location = LocationUtils.getApplicationLocation(context);
        if (!TextUtils.isEmpty(location.getSimCountryIso()))
            returnValue = location.getSimCountryIso();
        else if (!TextUtils.isEmpty(location.getNetworkCountryIso()))
            returnValue = location.getNetworkCountryIso();
        else if (!TextUtils.isEmpty(location.getConfigCountryIso()))
            returnValue = location.getConfigCountryIso();
        
        return returnValue;
    }
    
    
    /**
     * Checks if the specified Permission is known
     * by the device and if it is available by the context.
     * 
     * @param permission to check
     * @param context android context
     * @return true if the permission is granted
     */
    public static boolean checkPermission(final String permission, final Context context) 
    {
      boolean returnValue = false;
      // Only names containing "android.permission" are checked. Other names, null or empty names,
      // and a null context all give false.
      if (context != null
              && !TextUtils.isEmpty(permission)
              && permission.contains("android.permission"))
      {
          // The permission counts as granted if either the IPC caller or this app itself holds it.
          final int res = context.checkCallingOrSelfPermission(permission);
          if (res == PackageManager.PERMISSION_GRANTED)
              returnValue = true;
          else
              returnValue = false;
      }
      
      return returnValue;
    }
    
    /**
     * Get Special Information about the device.
     * @param context android context
     * @return the device information as text
     */
    public static String getDeviceInfo(final Context context)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("model: " + android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL + " \n");
        sb.append("android:" + android.os.Build.VERSION.RELEASE + "\n");
        // Without a context, only the model and the OS version are reported.
        if (context != null)
        { 
            sb.append("connectionType:" + ConnectionUtils.getNetworkType(context) + "\n");
            // The configuration reports 0 for mcc and mnc when they are undefined.
            sb.append("mcc:" + context.getResources().getConfiguration().mcc + "\n");
            sb.append("mnc:" + context.getResources().getConfiguration().mnc + "\n");
    
            //append any telephony manager related information
            TelephonyManager mgr = DeviceUtils.getTelephonyManager(context);
            if (mgr != null)
            {
                try
                {
                    sb.append("sim operator:" + mgr.getSimOperator() + "\n");
                    sb.append("sim country: " + mgr.getSimCountryIso() + "\n");
                    sb.append("network operator:" + mgr.getNetworkOperatorName() + "\n");
                    sb.append("network country: " + mgr.getNetworkCountryIso() + "\n");
                } catch (Exception e)
                {
                    Logger.d(TAG, "failed to get information from TelephonyManager");
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Share a Text Message to the device by just showing the intent chooser
     * for applications handling plain text.
     * 
     * @param context android context
     * @param title to be used for chooser
     * @param subject to be used for chooser
     * @param bodytext to be used for body
     */
    public static RequestUtilityState shareTextMessage(final Context context, final String title, final String subject, final String bodytext)
    {
        RequestUtilityState returnState = RequestUtilityState.SUCCESS;
        if (context != null
                && !TextUtils.isEmpty(title)
                && !TextUtils.isEmpty(bodytext))
        {
            //share via standard share dialog
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, title);
            // An empty subject falls back to the title.
            if (TextUtils.isEmpty(subject))
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
            else
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, bodytext);
    
            // A handling app is looked up first, since startActivity throws
            // ActivityNotFoundException when none exists.
            if (DeviceUtils.isIntentSafe(context, intent))
            {
                Logger.d(TAG, "start intent chooser to show" + bodytext);
                context.startActivity(Intent.createChooser(intent, "Send :" + title));
            }
            else
                returnState = RequestUtilityState.SHAREFAIL;
        }
        else
            returnState = RequestUtilityState.SHAREFAIL;
        
        return returnState;
    }
    
    /**
     * Start a Video player if available on the device
     * to play a video from the device transferred according
     * to the given URL.
     * 
     * @param context android context
     * @param pathToVideoItem relative address or url of the item resource
     * @param title string to display before the choser window
     * @return the request utility state
     */
    public static RequestUtilityState startVideo(final Context context, final String pathToVideoItem, final String title)
    {
        RequestUtilityState returnValue = RequestUtilityState.SUCCESS;
        // An empty path or title is reported as FILENOTFOUND.
        if (!TextUtils.isEmpty(pathToVideoItem) && !TextUtils.isEmpty(title))
        {
            try
            {
                final Uri uri = Uri.parse(pathToVideoItem);
                // The MIME type comes only from the URL's extension, e.g. "clip.mp4" gives
                // "video/mp4". A missing or unknown extension gives FILENOTFOUND even if the file
                // exists.
                String extension = MimeTypeMap.getFileExtensionFromUrl(pathToVideoItem);
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (TextUtils.isEmpty(mimetype))
                    returnValue = RequestUtilityState.FILENOTFOUND;
                else
                {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK lets the player be started from a context that is not an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(uri, mimetype);
                    if (DeviceUtils.isIntentSafe(context, intent))
                    {
                        Logger.d(TAG, "start intent chooser to play" + pathToVideoItem);
                        context.startActivity(Intent.createChooser(intent, title));
                    }
                    else
                        returnValue = RequestUtilityState.NOPLAYER;
                }
            } catch (Exception e)
            {
                Logger.e(TAG, "Failed to start preview for url:" + pathToVideoItem ,e);
                returnValue = RequestUtilityState.NOPREVIEW;
            }
        }
        else
            returnValue = RequestUtilityState.FILENOTFOUND;
            
        return returnValue;
    }
    
    /**
     * Start a Media player if available on the device
     * for file extention supported by MediaPlayer.
     * to play a audio file from the device transferred according
     * to the given URL.
     * If is Audio ==false all other file types that are supported 
     * by available application on the device 
     * will be tried to play.
     * 
     * @param context android context
     * @param pathToFile relative address or url of the item resource
     * @param isAudio indicates if an audio file is provided or not
     * @param title string to display before the choser window
     * @return the request utility state
     */
    public static RequestUtilityState startPreview(final Context context, final String pathToFile, final Boolean isAudio, final String title)
    {
        RequestUtilityState returnValue = RequestUtilityState.SUCCESS;
        if (!TextUtils.isEmpty(pathToFile) && !TextUtils.isEmpty(title))
        {
            String url = pathToFile;
            if (url != null)
            {
                try
                { 
                    // isAudio is unboxed here. A null value throws inside the try and ends as
                    // NOPREVIEW.
                    if (isAudio)
                    {
                        Toast.makeText(context, R.string.synchronize_file, Toast.LENGTH_LONG).show();
                        // Playback errors are only shown as a toast inside playRemoteFile; the
                        // returned state stays SUCCESS.
                        playRemoteFile(context, url);
                    }
                    else
                    {
                        Logger.d(TAG, "looking for app to open " + url);
                        final Uri uri = Uri.parse(url);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        
                        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        Logger.d(TAG, "looking for app to open " + url + " | mimetype:" + mimetype + " | extention:" + extension);
                        
                        // setDataAndType sets both values at once, since setData and setType each
                        // clear the other. The type is null for an unknown extension, which leaves
                        // only the URI to match.
                        intent.setDataAndType(uri ,mimetype);
                        if (DeviceUtils.isIntentSafe(context, intent))
                        {
                            Logger.d(TAG, "start intent chooser to play" + url);
                            context.startActivity(Intent.createChooser(intent, title));
                        }
                        else
                        {
                            Logger.d(TAG, "no app found to open to open " + url);
                            returnValue = RequestUtilityState.NOPLAYER;
                        }
                    }
                } catch (Exception e) 
                {
                    returnValue = RequestUtilityState.NOPREVIEW;
                    Logger.d(TAG, "Error when retrieving a resource: " + e.getLocalizedMessage());
                }
            }
        }
        else
            returnValue = RequestUtilityState.FILENOTFOUND;
            
        return returnValue;
    }
    
    /**
     * To stop the preview
     */
    public static void stopPreview()
    {
        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
    
    /**
     * This method should be used to make sure that there is an Application to
     * handle the intent
     */
    private static boolean isIntentSafe(final Context context, final Intent intent) {
        // Flags 0 means activities without the default category also count as handlers.
        return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }
    
    /**
     * Sets the specified image as wallpaper, so that it will be displayed as Desktop Background Image
     * 
     * @param context android context
     * @param pathToImageFile relative or absolute path to the image file
     * @return the request utility state and any value besides RequestUtilityState.SUCCESS means FAIL
     */
    public static RequestUtilityState setAsWallpaper(final Context context, final String pathToImageFile)
    {
        RequestUtilityState resultValue = RequestUtilityState.SUCCESS;
        if (TextUtils.isEmpty(pathToImageFile))
        {
            Logger.d(TAG, "Missing path to Image File");
            resultValue = RequestUtilityState.FILENOTFOUND;
        }
        else
        {
            Logger.d(TAG, "enter set image as wallpaper :" + pathToImageFile);
            final File imgFile = new File(pathToImageFile);
            if (!imgFile.exists())
            {
                Logger.d(TAG, "Image file not found on SDCARD :" + imgFile.getAbsolutePath());
                resultValue = RequestUtilityState.FILENOTFOUND;
            } 
            else
            {
                Logger.d(TAG, "try to set image as wallpaper :" + imgFile.getAbsolutePath());
                try
                {
                    final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                    int targetWidth = -1;
                    int targetHeight = -1;
                    
                    // Target size sources, in order: the wallpaper manager's desired minimum, then
                    // the display metrics, then the activity's default display.
                    if (wallpaperManager != null 
                            && (wallpaperManager.getDesiredMinimumWidth() > 0
                            || wallpaperManager.getDesiredMinimumHeight() > 0))
                    {
                        targetWidth = wallpaperManager.getDesiredMinimumWidth();
                        targetHeight = wallpaperManager.getDesiredMinimumHeight();
                        Logger.d(TAG, "calculated target size by WallpaperManager: " 
                                +  targetWidth + "x" + targetHeight);
                     }
                    else if (metrics != null 
                            && (metrics.widthPixels > 0 
                            || metrics.heightPixels > 0))
                    {
                        targetWidth = metrics.widthPixels;
                        targetHeight = metrics.heightPixels;
                        Logger.d(TAG, "calculated target size by DisplayMetrics: " 
                                +  targetWidth + "x" + targetHeight);
                    }
                    else if (context instanceof Activity)
                    {
                        // This is only reached when neither earlier source gave a positive size.
                        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
                        targetWidth = display.getWidth(); 
                        targetHeight = display.getHeight();
                        Logger.d(TAG, "calculated target size by WindowManager: " 
                                +  targetWidth + "x" + targetHeight);
                    }
                    
                    // decodeFile returns null for a file that is not a decodable image, which
                    // yields FAIL.
                    Bitmap originalFileAsBitmap = BitmapFactory.decodeFile(pathToImageFile);
                    if (originalFileAsBitmap != null)
                    {
                        final int width = originalFileAsBitmap.getWidth();
                        final int height = originalFileAsBitmap.getHeight();
                        
                        // Each target source above is accepted when only one dimension is
                        // positive, so both dimensions are checked again here. The -1 defaults
                        // also lead to the unscaled original.
                        if (targetHeight > 0 
                                && targetWidth > 0)
                        {
                            float scaleWidth = ((float) targetWidth) / width;
                            float scaleHeight = ((float) targetHeight) / height;
                            // Of the two ratios, the larger one is used, so the shrunken image
                            // still covers the target in both dimensions and keeps its aspect
                            // ratio. A ratio of 1 or more falls through to the original, so images
                            // are never enlarged. Example: a 1440x1280 target and a 2880x1920
                            // image give 0.5 and 0.667, so the height branch scales the image to
                            // 1920x1280.
                            Logger.d(TAG, "calculated scaling: " 
                                    + scaleWidth + "x" + scaleHeight);

                            //not scale up images !
                            if (scaleWidth > scaleHeight 
                                    && scaleWidth < 1)
                            {
                                int targetW = Math.round(width * scaleWidth);
                                int targetH = Math.round(height* scaleWidth);
                                Logger.d(TAG, "calculated - a resized Image scaled by width"
                                                + targetW
                                                + "x"
                                                + targetH 
                                                + " from " 
                                                + width 
                                                + "x" 
                                                + height);
                                // Filtering is off, so scaling is done without bilinear smoothing.
                                final Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalFileAsBitmap, targetW, targetH, false);
                                wallpaperManager.setBitmap(resizedBitmap);
                            }
                            else if (scaleWidth < scaleHeight 
                                    && scaleHeight < 1)
                            {
                                int targetW = Math.round(width * scaleHeight);
                                int targetH = Math.round(height* scaleHeight);
                                Logger.d(TAG, "calculated - a resized Image scaled by height:" 
                                        + targetW
                                        + "x"
                                        + targetH 
                                        + " from " 
                                        + width 
                                        + "x" 
                                        + height);
                                final Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalFileAsBitmap, targetW, targetH, false);
                                wallpaperManager.setBitmap(resizedBitmap);
                            }
                            else 
                            {
                                // This branch is also reached when both ratios are exactly equal.
                                // An image with the target's aspect ratio is then set at its
                                // original size, even if it is larger.
                                Logger.d(TAG, "set Wallpaper without calculated target size - as original Image" 
                                        + width 
                                        + "x" + height);
                                wallpaperManager.setBitmap(originalFileAsBitmap);
                            }
                        }
                        else
                        {
                            Logger.d(TAG, "set Wallpaper without calculated target size - as original Image" 
                                    + width 
                                    + "x" 
                                    + height);
                            wallpaperManager.setBitmap(originalFileAsBitmap);
                        }
                        Logger.d(TAG, "wallpaper set ");
                    }
                    else
                    {
                        Logger.d(TAG, "failed do get originalFileAsBitmap");
                        resultValue = RequestUtilityState.FAIL;
                    }
                } catch (Exception e)
                {
                    Logger.e(TAG, "failed to set wallapaper" ,e);
                    resultValue = RequestUtilityState.FAIL;
                }
            }
        }

        return resultValue;
    }
    
    public static Map<String, String> parseParameterMap(final String strUrl, final String callerTag)
    {
        String logTag;
        // The caller tag only extends the log tag, so the log shows which caller parsed the URL.
        if (callerTag != null)
            logTag = TAG + "." + callerTag;
        else
            logTag = TAG;

        Logger.d(logTag, "parseParameterMap from url:" + strUrl);
        final Map<String, String> params = new HashMap<String, String>();

        if (strUrl != null)
        {
            try
            {
                // A malformed URL makes URI.create throw IllegalArgumentException, which yields an
                // empty map rather than an exception.
                final List<NameValuePair> list = URLEncodedUtils.parse(URI.create(strUrl), "UTF-8");
                if (list != null
                        && !list.isEmpty()
                        && list.size() > 0)
                {
                    for (final NameValuePair nvp : list)
                    {
                        // A repeated name keeps only its last value.
                        params.put(nvp.getName(), nvp.getValue());
                        Logger.d(logTag, nvp.getName() + ":" + nvp.getValue());
                    }
                }
            }
            catch (final IllegalArgumentException e)
            {
                Logger.e(logTag, "not possible to parse ParameterMap for: " + strUrl, e);
            }
        }
        return params;
    }
    
    public static String combineParamsAndUrl(final String url, final List<NameValuePair> params)
    {
        // url must not be null.
        final StringBuilder encodedUrl = new StringBuilder(url);
        if (params != null && !params.isEmpty())
        {
            // Names and values are form-encoded as UTF-8, so a space becomes "+".
            final String query = URLEncodedUtils.format(params, "UTF-8");
            if (query != null && query.length() > 0)
            {
                if (!DeviceUtils.parseParameterMap(url, null).isEmpty())
                    encodedUrl.append("&");
                else
                    encodedUrl.append("?");

                encodedUrl.append(query);
            }
        }
        return encodedUrl.toString();
    }

    public static String combineParamsAndUrl(final String url, final Map<String, String> params)
    {
        final List<NameValuePair> newParams = new ArrayList<NameValuePair>();
        // params must not be null. The query order follows the map's iteration order, which a
        // HashMap does not fix.
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            newParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        return DeviceUtils.combineParamsAndUrl(url, newParams);

    }

    /**
     * Sets the given file as one of the device's ring tones.
     * The file shall be playable by the MediaPlayer (*.mp3,*.mid,etc.)
     * 
     * @param context android context
     * @param pathToRingtoneFile relative or absolute path to the ringtone file
     * @param useType values contained in <b>RingtoneManager.TYPE_RINGTONE</b> for ringtone
     * ,<b>RingtoneManager.TYPE_NOTIFICATION</b> for notification
     * ,<b>RingtoneManager.TYPE_ALARM</b> for alarm
     * @param title the title to be used in the Ringtone manager of the device
     * @param artist the artist to be set for the ringtone item
     * @return the request Utility State
     */
    public static RequestUtilityState setAsRintone(final Context context, final String pathToRingtoneFile
                                                  , final int useType
                                                  , final String title
                                                  , final String artist)
    {
        RequestUtilityState returnValue = RequestUtilityState.SUCCESS;
        
        Logger.d(TAG, "enter set as Ringtone");
        if (TextUtils.isEmpty(pathToRingtoneFile))
        {
            returnValue = RequestUtilityState.FILENOTFOUND;
        }
        else
        {
            final File rtFile = new File(pathToRingtoneFile);
            if (!rtFile.exists())
            {
                Logger.d(TAG, "Ringtone file not found :" + rtFile.getAbsolutePath());
                returnValue = RequestUtilityState.FILENOTFOUND;
            }
            else
            {
                Logger.d(TAG, "prepare content values ");
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, pathToRingtoneFile);
                
                // The defaults keep the title and artist columns non-empty.
                values.put(MediaStore.MediaColumns.TITLE, (TextUtils.isEmpty(title) ? "no title" : title));
                values.put(MediaStore.MediaColumns.SIZE, rtFile.length());
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getFileExtensionFromUrl(pathToRingtoneFile));
                values.put(MediaStore.Audio.Media.ARTIST, (TextUtils.isEmpty(artist) ? "unknown artist" : artist));
                
                // This is 0 when the duration cannot be computed.
                values.put(MediaStore.Audio.Media.DURATION, getDuration(pathToRingtoneFile));
                // At most one of the three flags is true. A useType matching none of the constants
                // registers the file with all three false.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, useType == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, useType == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, useType == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                
                //direct set operation
                boolean succeed = setDeviceRingtone(useType, context, values, pathToRingtoneFile);
            
                // The first attempt registers the file where it is. Only if that fails is the file
                // copied into a type-specific folder on external storage and registered from
                // there.
                if (!succeed)
                {
                    Logger.d(TAG, "try to copy ringtone and set again");
                    File copiedRt = copyRingtone(rtFile, useType);
                    if (copiedRt != null)
                    {
                        // The data path must point at the copy before the retry, because
                        // setDeviceRingtone deletes and inserts rows by that path.
                        values.put(MediaStore.MediaColumns.DATA, copiedRt.getAbsolutePath());
                        
                        //second time set operation
                        succeed = setDeviceRingtone(useType, context, values, copiedRt.getAbsolutePath());
                    }
                }
                
                if (!succeed)
                {
                    returnValue = RequestUtilityState.FAIL;
                }
            }
        }
        return returnValue;
    }

    /**
     * Computes the duration of the resource according to given path
     * @param pathToRingtoneFile for which the duration shall be computed
     * @return the duration in ms (can be 0 in case of failure)
     */
    private static int getDuration(final String pathToRingtoneFile)
    {
        Logger.d(TAG, "starting compute duration");
        int millis = 0;
        try
        {
            MediaPlayer player = new MediaPlayer();

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            player.setDataSource(pathToRingtoneFile);
            player.prepare();

            // The duration is in milliseconds; it stays 0 if preparing fails.
            millis = player.getDuration(); 

            player.release();
            
            Logger.d(TAG, "computed duration:" + millis);
            
        } catch (IllegalStateException | IOException e)
        {
           Logger.e(TAG, "Could not compute duration");
        }
        
        return millis;
    }

    /**
     * Inserts or Replaces a MetaInformation for the specified filePath in the MediaStore.
     * Afterwards the device ringtone will be set according 2 the provided Type.
     * Important to use this method in doubt if the intended item has been set
     * 
     * @param useType values contained in <b>RingtoneManager.TYPE_RINGTONE</b> for ringtone
     * ,<b>RingtoneManager.TYPE_NOTIFICATION</b> for notification
     * ,<b>RingtoneManager.TYPE_ALARM</b> for alarm
     * @param context to be used to get Contentresolver
     * @param values corresponding to the meta data for the ringtone
     * @param filePath for which the MetaInformation shall be set to the media store
     * @return true if succeeded
     */
    private static boolean setDeviceRingtone(final int useType, final Context context, final ContentValues values, final String filePath)
    {
        boolean succeeded = false;
        try
        {
            Logger.d(TAG, "getContentUriForPath: " + filePath);
            // The platform picks the external or the internal audio content URI, depending on
            // whether the path lies under external storage.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
            Logger.d(TAG, "got: " + uri);
            if (uri != null)
            {
                Logger.d(TAG, "remove old media for uri ");
                // Any existing row for the same path is removed first, so a file can be set again
                // without leaving two media store entries for it.
                context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { filePath });

                Uri newUri = context.getContentResolver().insert(uri, values);
                Logger.d(TAG, "got new URI " + newUri);
                if (newUri != null)
                {
                    Logger.d(TAG, "setActualDefaultRingtoneUri");
                    // This runs after the insert, so if it throws, the new media store row stays
                    // while false is returned.
                    RingtoneManager.setActualDefaultRingtoneUri(context, useType, newUri);
                    
                    succeeded = true;
                }
                else
                    Logger.e(TAG, "invalid new uri ");
            }
            else
                Logger.e(TAG, "invalid uri ");
            
        } catch (Exception ex)
        {
            Logger.e(TAG, "failed to set tone" , ex);
        }
        
        return succeeded;
    }
    
    /**
     * Copies a ringtone to a local sdcard folder according to the provided type
     * 
     * @param source the ringtone file to be copied
     * @param useType the type to be used
     * @return the file where the source ringtone has been copied to
     */
    private static File copyRingtone(final File source, final int useType)
    {
        File folder = null;
        switch (useType)
        {
            // Types other than the three constants fall back to the ringtones folder.
            case RingtoneManager.TYPE_RINGTONE:
                folder = new File(Environment.getExternalStorageDirectory() + "/ringtones");
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                folder = new File(Environment.getExternalStorageDirectory() + "/notifications");
                break;
            case RingtoneManager.TYPE_ALARM:
                folder = new File(Environment.getExternalStorageDirectory() + "/alarms");
                break;
            default:
                folder = new File(Environment.getExternalStorageDirectory() + "/ringtones");
                break;
        }

        File out = null;
        // mkdir creates only the last folder level, so the external storage root must already
        // exist. If the folder cannot be made, null is returned and no second attempt follows.
        if (folder != null && (folder.exists() || folder.mkdir()))
        {
            Logger.d(TAG, "copy ringtone to folder" + folder.getAbsolutePath());
            // The source file name is kept, so a file of that name already in the folder is
            // overwritten.
            out = new File(folder, source.getName());
            try
            {
                final FileInputStream fis = new FileInputStream(source);
                final int size = fis.available();
                final byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();

                final FileOutputStream fos = new FileOutputStream(out);
                fos.write(buffer);
                fos.close();
            } catch (FileNotFoundException e)
            {
                Logger.e(TAG, "failed to copy ringtone" , e);
                out = null;
            } catch (IOException e)
            {
                Logger.e(TAG, "failed to copy ringtone" , e);
                out = null;
            }
        }
        
        return out;
    }
    
    /**
     * Starts the media player (OnErrorListener and
     * OnCompletionListener are used)
     * 
     * @param context android context
     * @param mediaFilePath the path of the audio file
     */
    private static void playRemoteFile(final Context context, final String mediaFilePath)
    {
        Logger.d(TAG, "initialize media player:");
        Logger.d(TAG, "MediaFile:" + mediaFilePath);

        if (mediaFilePath != null)
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        Logger.e(TAG, "What:" + what + ", Extra:" + extra);
                        Toast.makeText(context, R.string.error_media_player, Toast.LENGTH_SHORT).show();
                        mediaPlayer.release();
                        // Returning false makes the player also call the completion listener.
                        return false;
                    }
                });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        Logger.d(TAG, "Ready to start player");
                    }
                });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        //nothing
                    }
                });
            
            try
            {
                mediaPlayer.setDataSource(mediaFilePath);
                Logger.d(TAG, "Prepare ...");
                // prepare() blocks until the source is ready, so start() can follow directly.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException ex)
            {
                Logger.e(TAG, "START MEDIA PLAYER Failed " +ex.getMessage() ,ex);
                Toast.makeText(context, R.string.error_media_player, Toast.LENGTH_SHORT).show();
                mediaPlayer.release();
                // The field is cleared after release, so stopPreview does not touch the released
                // player.
                mediaPlayer = null;
            }
        }
    }
    
    /**
     * Gets the first available Google-Account of the Account-Manager available
     * on the device. If the first account is no valid Mail-Address
     * null will be returned.
     * 
     * @param context any context to get the AccountManager, e.g. Application
     * @return an email address within the accounts in the device
     */
    public static String getGoogleAccountEmail(final Context context)
    {
        String returnValue = null;
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        
        // Only the first Google account is checked, so a later account with a valid address is not
        // returned. No accounts gives null.
        if (accounts.length > 0 
                && emailPattern.matcher(accounts[0].name).matches())
            returnValue = accounts[0].name;
        
        return returnValue;
    }
    
    /**
     * Utility State Enumeration
     */
    public static enum RequestUtilityState
    {
        SUCCESS("successful"),
        
        FAIL("failure"),
        
        SHAREFAIL("no_share_possible"),
        
        NOPLAYER("no_content_player_available"),
        
        FILENOTFOUND("no_file_available"),
        
        NOPREVIEW("no_preview_available");
        
        /**
         * The value is a message key such as "no_file_available", not text meant for display.
         */
        private String msgkey;
        
        RequestUtilityState(final String messagekey)
        {
            this.msgkey = messagekey;
        }
        
        public String getDisplayName()
        {
            return this.msgkey;
        }
    }
}
