// Stand-in for the ad network's SDK entry point (play-services-ads is not served): nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
