/*
 * Answers layout questions for a context: whether resources mark the device as a tablet, and
 * whether a tablet also falls in the large or extra-large screen-size bucket.
 */
package us.bridanix.lighting.utils;

import android.content.Context;
import android.content.res.Configuration;

import us.bridanix.lighting.R;

public class ScreenUtils {

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isLargeScreen(Context context) {
        // The size bucket is masked out of screenLayout and must match exactly, so an extra-large
        // tablet is not reported as large.
        return isTablet(context) && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isXLargeScreen(Context context) {
        return isTablet(context) && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
