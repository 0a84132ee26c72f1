package com.selvitro.browser;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The interstitial ad's timing, checked at start and on every tab switch. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private final SharedPreferences ads = RuntimeEnvironment.getApplication().getSharedPreferences("ads", 0);

    @Test
    public void shownOnATabSwitch90sAfterItsInitAndThenNotFor2h() {
        // a fresh install keeps no start time: the first start sets the ad up and stores one
        ActivityController<MainActivity> c = Host.start(false);
        assertTrue(ads.getLong("laststart", 0) > ago(5));
        Host.pick(c.get(), R.id.menu_show_history);
        switchTabs(c);
        assertNull(ShadowDialog.getLatestDialog());

        ads.edit().putLong("laststart", ago(91)).commit();
        switchTabs(c);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        long shown = ads.getLong("lastshow", 0);
        assertTrue(shown > ago(5));
        ad.dismiss();

        ads.edit().putLong("laststart", ago(91)).putLong("lastshow", ago(3600)).commit();
        switchTabs(c);
        assertSame(ad, ShadowDialog.getLatestDialog());

        ads.edit().putLong("lastshow", ago(2 * 3600 + 1)).commit();
        switchTabs(c);
        assertNotSame(ad, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opening history while it is open switches to its tab. */
    private static void switchTabs(ActivityController<MainActivity> c) {
        Host.pick(c.get(), R.id.menu_show_history);
    }

    private static long ago(int seconds) {
        return System.currentTimeMillis() - seconds * 1000L;
    }
}
