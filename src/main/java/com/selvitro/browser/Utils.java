/*
 * Maps screen density to a bucket name and converts dp to pixels, both read from the context's
 * display metrics.
 */
package com.selvitro.browser;

import android.content.Context;
import android.util.DisplayMetrics;

public class Utils {

    /**
     * The density bucket name used in resource and flag file names, e.g. "hdpi" for 240 dpi.
     */
    public static String getDensity(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Buckets are checked upward with <=, so a dpi between two buckets takes the higher one:
        // 200 dpi passes medium's 160 and lands in hdpi.
        if (dpi <= DisplayMetrics.DENSITY_LOW)
            return "ldpi";
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM)
            return "mdpi";
        if (dpi <= DisplayMetrics.DENSITY_HIGH)
            return "hdpi";
        if (dpi <= DisplayMetrics.DENSITY_XHIGH)
            return "xhdpi";
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH)
            return "xxhdpi";
        return "xxxhdpi";
    }

    public static int convertDpToPixels(Context context, int dp) {
        // Rounds to the nearest pixel: at density 1.5, 10 dp gives 15 and 3 dp gives 4.5, which
        // rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
