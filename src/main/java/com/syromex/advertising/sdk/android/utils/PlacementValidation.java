package com.syromex.advertising.sdk.android.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.data.MotilityServiceAccessType;
import com.syromex.advertising.sdk.android.data.PlacementValidationData;

/**
 * This class helps to valdiate a defined view placement of defined resolution
 * 
 */
public final class PlacementValidation {
    
    private static final String TAG = PlacementValidation.class.getSimpleName();
    
    /**
     * validate the view to a device resolution.
     * 
     * @param context application context
     * @param width view width
     * @param height view height
     * @param adType type of the ad to place
     * @return PlacementValidationData with the calculated height and width for the place holder, which can be displayed on the defined screen resolution
     */
    public synchronized static PlacementValidationData validateView(Context context, int width, int height, MotilityServiceAccessType adType) {
        
        // Stays null only when the display metrics cannot be read; every other branch assigns it
        // before setDensityDependendPixel.
        PlacementValidationData res = null;
        
        //log variable
        StringBuilder logoutput = new StringBuilder();
        logoutput.append("Motility - validate View resolution for ("+ adType +") height:width= ");
        logoutput.append(height).append(":").append(width);
        
        if(context == null ||context.getResources() == null || context.getResources().getDisplayMetrics() == null ) {
            Logger.e(TAG, logoutput.append(" Not able to read dimensions").toString());
        } else {
            
            /**
             * define maximal display metrics
             */
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            final float SCALE = metrics.density;
            final int DPI = metrics.densityDpi;
            final int displayWidth = metrics.widthPixels;
            final int displayHeight = metrics.heightPixels;
            
            int minHeight = getMinHeight(displayWidth, displayHeight, adType);
            
            //this will overwrite minheight is > than 5xHeight!!!
            if(height > minHeight) {
                // The placement aspect is 5:1 width to height. A requested height above the
                // minimum is kept only if five times it fits the display width, otherwise it is
                // capped at width/5. For example, on a 1080 wide display a height of 300 gives
                // 1500 >= 1080, so minHeight becomes 216.
                if((int) (height * 5 + 0.5f) < displayWidth) {
                    minHeight = height;
                }else {
                    minHeight= (int) (displayWidth / 5 + 0.5f);
                }
            }
            
            //calculate minimum display size
            int calcMinHeight = ((int) (minHeight + 0.5f));
            int calcMinWidth = ((int) (minHeight * 5 + 0.5f));
            
            /**
             * calculate if values are proper... 
             */
            
            // if minWidth is bigger than display width we have to calculate the min height again to the screen width
            if(calcMinWidth > displayWidth) {
                float scaling = (float)calcMinWidth/(float)displayWidth; //scaling factor
                calcMinWidth = (int) ((calcMinWidth / scaling) + 0.5f);
                calcMinHeight  = (int) ((calcMinHeight/ scaling) + 0.5f);
            }
            
            logoutput.append(" min values for height:width are: ");
            logoutput.append(calcMinHeight).append("x").append(calcMinWidth);
            
            boolean isToSmall = false;
            boolean hasWrongDimensions = false;
            // if width and height is set to fill parent    
            if(width == ViewGroup.LayoutParams.MATCH_PARENT && height == ViewGroup.LayoutParams.MATCH_PARENT) {
                logoutput.append(" thrust match parent but be aware to show default high");
                res = new PlacementValidationData(width, calcMinHeight, isToSmall, hasWrongDimensions); //take match_parent but with calculated minHeight
                
            // if placement is set to wrap content height and width
            } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT && height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                logoutput.append(" calculate wrap content size");
                
                // For a 1080x1920 portrait display, the min size is 960x192, so BANNERSMALL
                // becomes a 1440x1440 square.
                if(adType != null && MotilityServiceAccessType.BANNERSMALL.equals(adType)) {
                    //square banner: width and height both 1.5 times the min width
                    res = new PlacementValidationData((int) ((calcMinWidth * 1.5) + 0.5), (int) ((calcMinWidth * 1.5) + 0.5), isToSmall, hasWrongDimensions);
                } else {
                    res = new PlacementValidationData(calcMinWidth, calcMinHeight, isToSmall, hasWrongDimensions);
                }
                
            // check for wrong values
            } else if (width <= 0 || height <= 0) {
                res = new PlacementValidationData(calcMinWidth, calcMinHeight, isToSmall, hasWrongDimensions);
            // keep done width and calc for height!
            } else {
                
                // if height is defined with a pixel value
                if(height < calcMinHeight) {
                    isToSmall = true;
                }
                //if width is defined with a pixel value. We check of this is to small or to big
                if(width < calcMinWidth) {
                    hasWrongDimensions = true;
                }
                //reset width if it is too small or bigger than displayWidth
                // app slider takes the display width
                if(hasWrongDimensions || width > displayWidth ) {
                    logoutput.append(" resize defined width, because wrong dismensions or greater than display width.");
                    if(MotilityServiceAccessType.APPSLIDER.equals(adType)) {
                        width = displayWidth;
                        res = new PlacementValidationData(width, calcMinHeight, isToSmall, hasWrongDimensions);
                    } else {
                        width = calcMinWidth;
                        res = new PlacementValidationData(width, calcMinHeight, isToSmall, hasWrongDimensions);
                    }
                } else {
                    //set width and height, both are absolut pixel values
                    res = new PlacementValidationData(width, calcMinHeight, isToSmall, hasWrongDimensions);
                }
            }
                
            res.setDensityDependendPixel(SCALE, DPI);
            Logger.i(TAG, logoutput.append(" Placement must be:").append(res.toString()).toString());
        }

        //return density dependent pixels
        return res;
    }
    
    /**
     * The minimum height is a fraction of the display height, using integer division: portrait /10
     * and landscape /7, or /7 and /5 for APPSLIDER. For example, 1920/10 = 192.
     */
    private static int getMinHeight(final int displayWidth,
            final int displayHeight, MotilityServiceAccessType adType) {
        int minHeight = displayHeight / 10;
        // if the display is in landscape mode. The displayHeight is smaller
        // than displayWidth!
        if (displayWidth > displayHeight) {
            minHeight = displayHeight / 7;
        }
        
        if(adType != null && MotilityServiceAccessType.APPSLIDER.equals(adType)) {
            minHeight = displayHeight / 7;
            // if the display is in landscape mode. The displayHeight is smaller
            // than displayWidth!
            if (displayWidth > displayHeight) {
                minHeight = displayHeight / 5;
            }
        }
        return minHeight;
    }
}
