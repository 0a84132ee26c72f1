package com.selvitro.browser;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;

import com.facebook.internal.FacebookInitProvider;
import com.squareup.picasso.Picasso;
import com.selvitro.browser.wzreg.ServersList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Does the Android host's part that Robolectric leaves out, launches the app and works its UI. */
public class Host {
    public static ActivityController<MainActivity> start(boolean grantPermissions) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(FacebookInitProvider.class)
                .create("com.selvitro.browser.FacebookInitProvider");
        String[] asked = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS};
        if (grantPermissions)
            shadowOf(app).grantPermissions(asked);
        else
            shadowOf(app).denyPermissions(asked);
        // the framework's clock is Robolectric's, which starts in the past; a device has one wall clock
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // the server list and Picasso's memory cache are process-wide: a new process has neither
        ServersList.getInstance().setServersList(null);
        ServersList.getInstance().setCurrentServerNum(0);
        try {
            Field picasso = Picasso.class.getDeclaredField("singleton");
            picasso.setAccessible(true);
            picasso.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs what the main looper has due, with a frame's time for layout. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Runs the main looper, and the clock that background loopers wait on, until the condition
     * holds: background work answers through them.
     */
    public static void settle(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.nanoTime() < end);
        throw new AssertionError("condition not reached in time");
    }

    /** Answers the activity's last permission request the way the system's dialog does. */
    public static void answerPermissions(Activity a, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                Activity.RESULT_OK, answer);
        idle();
    }

    /** The page the tabs container shows. */
    public static Fragment shown(MainActivity a) {
        idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getId() == R.id.tabs_container && !f.isHidden())
                return f;
        return null;
    }

    /** Opens the main menu popup and gives its rows' item ids. */
    public static List<Integer> openMenu(MainActivity a) {
        a.findViewById(R.id.mainMenu).performClick();
        idle();
        List<Integer> ids = new ArrayList<>();
        for (View row : rows())
            ids.add((Integer) row.getTag());
        return ids;
    }

    /**
     * Robolectric's WebView keeps a 0x0 frame (its setFrame goes to a provider that does nothing),
     * where a device's fills its tab: the shown Tab's WebView gets the container's bounds, so that
     * its screenshot can be taken.
     */
    public static void layOutTab(MainActivity a) {
        Fragment page = shown(a);
        if (page instanceof Tab) {
            View container = a.findViewById(R.id.tabs_container);
            try {
                for (String edge : new String[]{"mRight", "mBottom"}) {
                    Field field = View.class.getDeclaredField(edge);
                    field.setAccessible(true);
                    field.setInt(((Tab) page).getWebView(),
                            edge.equals("mRight") ? container.getWidth() : container.getHeight());
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the main menu and clicks the row of the given item. */
    public static void pick(MainActivity a, int itemId) {
        openMenu(a);
        layOutTab(a);
        row(itemId).performClick();
        idle();
    }

    /** The open main menu's row of the given item. */
    public static View row(int itemId) {
        for (View row : rows())
            if (row.getTag().equals(itemId))
                return row;
        throw new AssertionError("no menu row " + itemId);
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static List<View> rows() {
        RecyclerView list = (RecyclerView) popup().getContentView();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }
}
