package com.selvitro.browser;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Does the Android host's part that Robolectric leaves out, then launches the app. */
public class Host {
    public static ActivityController<MainActivity> start(boolean grantPermissions) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(FacebookInitProvider.class)
                .create("com.selvitro.browser.FacebookInitProvider");
        if (grantPermissions)
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the main looper, and the clock that background loopers wait on, until the condition
     * holds: background work answers through them.
     */
    public static void settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not reached in time");
    }
}
