/*
 * Tests the main menu popup and the proxy features: menu rows and the reload button, proxy mode on
 * and off against the current server, the country dialog with its cached flags and a choice kept
 * in preferences, the flag download task, path checks on server names, and full mode hiding the
 * proxy rows. ServersList and ProxySwitcher are process-wide and the proxy lives in JVM system
 * properties, so Host.start resets the list and several tests switch the proxy off before they
 * end. via shows through the Via header whether a request went through the proxy.
 */
package com.selvitro.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.widget.LikeView;
import com.selvitro.browser.wzreg.DownloadCountryFlagTask;
import com.selvitro.browser.wzreg.ServerDescription;
import com.selvitro.browser.wzreg.ServersList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

/** The main menu, proxy mode, the country dialog and full mode. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void menuRowsFollowTheMenuAndReloadReloadsTheTab() {
        MainActivity a = Host.start(false).get();
        Tab tab = TabsTest.enter(a, "example.com");
        // With full mode off at start, both proxy rows appear, between the top row and the
        // full-mode row.
        assertEquals(Arrays.asList(R.id.top_item, R.id.menu_mode, R.id.menu_country_select, R.id.menu_full_mode,
                R.id.menu_new_tab, R.id.menu_close_tabs, R.id.menu_show_history, R.id.menu_show_tabs), Host.openMenu(a));
        LikeView like = Host.row(R.id.top_item).findViewById(R.id.page_like_btn);
        // Typing the bare domain gives the like button the www form of the address as its object
        // id.
        assertEquals("http://www.example.com", ReflectionHelpers.getField(like, "objectId"));
        assertEquals("History", ((TextView) Host.row(R.id.menu_show_history).findViewById(R.id.menu_item_text)).getText());
        assertTrue(Host.popup().isShowing());
        // Reload is a button inside the top row, not a row of its own; one click reloads the tab
        // once and closes the popup.
        Host.row(R.id.top_item).findViewById(R.id.menu_reload_btn).performClick();
        assertEquals(1, shadowOf(tab.getWebView()).getReloadInvocations());
        assertFalse(Host.popup().isShowing());
    }

    @Test
    public void proxyModeCarriesTrafficThroughTheCurrentServer() throws Exception {
        ActivityController<MainActivity> c = Host.start(false);
        MainActivity a = c.get();
        ImageView button = a.findViewById(R.id.mainMenu);
        // no server list yet: proxy mode does not switch on, and the button stays grey
        Host.pick(a, R.id.menu_mode);
        assertFalse(ProxySwitcher.getInstance().isProxyEnabled());
        assertNotNull(button.getColorFilter());
        // The pending permission request is answered before the wait for the server list.
        Host.answerPermissions(a, PackageManager.PERMISSION_DENIED);
        Host.settle(() -> ServersList.getInstance().getServersCount() > 0);
        // The list has arrived but the proxy is still off, so the answer carries no Via header.
        assertNull(via());

        // With the list loaded, the second pick switches proxy mode on for the current server,
        // index 0, the de one.
        Host.pick(a, R.id.menu_mode);
        assertFalse(Host.popup().isShowing());
        assertEquals("de.proxy.browser-vendor.example", System.getProperty("https.proxyHost"));
        assertNull(button.getColorFilter());
        // The stub proxy adds its Via header, so plain HTTP now goes through it.
        assertEquals("1.1 stub-proxy", via());
        HttpURLConnection tunnelled = (HttpURLConnection) new URL("https://api.browser-vendor.example/get-token?platform=android").openConnection();
        // An HTTPS request still completes with 200 while https.proxyHost is set.
        assertEquals(200, tunnelled.getResponseCode());
        tunnelled.disconnect();

        // turning the phone keeps the proxy and the button's colour, before any server list arrives
        a = c.recreate().get();
        button = a.findViewById(R.id.mainMenu);
        // recreate keeps the process, so the system properties are unchanged, and the new
        // activity's button shows the switched-on state.
        assertEquals("1.1 stub-proxy", via());
        assertNull(button.getColorFilter());

        Host.pick(a, R.id.menu_mode);
        assertNull(System.getProperty("http.proxyHost"));
        assertNotNull(button.getColorFilter());
        assertNull(via());
        // The saved switch is checked too, since ProxySwitcher.init reads it on the next start.
        assertFalse(ProxySwitcher.getInstance().hasProxySwitchedOn(a));
    }

    @Test
    public void countryDialogShowsCachedFlagsAndTheChoiceOutlivesTheProcess() throws Exception {
        MainActivity a = Host.start(true).get();
        Host.settle(() -> ServersList.getInstance().getServersCount() > 0);
        // Switching proxy mode on here gives the later restart a switched-on proxy to apply again.
        Host.pick(a, R.id.menu_mode);
        ListView list = countries(a);
        // Cache files follow the adapter's rule: name, underscore, country code and .png, in the
        // files dir.
        File germany = new File(a.getFilesDir(), "Germany_de.png");
        File netherlands = new File(a.getFilesDir(), "Netherlands_nl.png");
        // The class-name check is needed because the placeholder AsyncDrawable is also a
        // BitmapDrawable; only a finished load replaces it.
        Host.settle(() -> germany.exists() && netherlands.exists() && flag(list, 0) instanceof BitmapDrawable
                && !flag(list, 0).getClass().getName().contains("AsyncDrawable"));
        assertEquals("Germany", ((TextView) list.getChildAt(0).findViewById(R.id.country_name)).getText());
        // Only row 0, the current server, carries the check mark.
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.country_selected_img)).getDrawable());
        assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.country_selected_img)).getDrawable());

        // Picking row 1 makes Netherlands current and stores its index under current in the proxy
        // preferences.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Host.idle();
        assertEquals(1, ServersList.getInstance().getCurrentServerNum());
        assertEquals("Netherlands", ServersList.getInstance().getCurrentServerDescr().name);
        assertEquals(1, a.getSharedPreferences("proxy", 0).getInt("current", -1));

        // a flag in the files dir is read from there, not downloaded again
        try (FileOutputStream out = new FileOutputStream(germany)) {
            // A 2x2 PNG written over the cached flag; the next wait checks for its 2-pixel width.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ListView again = countries(a);
        Host.settle(() -> flag(again, 0) instanceof BitmapDrawable
                && ((BitmapDrawable) flag(again, 0)).getBitmap().getWidth() == 2);

        // the next start re-applies the switched-on proxy with the chosen server, once the list arrives
        ActivityController<MainActivity> c = Host.start(true);
        MainActivity next = c.get();
        // Once the list arrives, the stored choice, Netherlands, sets the proxy host.
        Host.settle(() -> ServersList.getInstance().getServersCount() > 0);
        assertEquals("nl.proxy.browser-vendor.example", System.getProperty("http.proxyHost"));
        assertTrue(ProxySwitcher.getInstance().isProxyEnabled());

        // the dialog, re-created with its activity, still takes a choice and closes
        countries(next);
        // Recreating with the dialog open restores it under its tag, so it is found again instead
        // of being opened by a new pick.
        next = c.recreate().get();
        DialogFragment dialog = (DialogFragment) next.getSupportFragmentManager().findFragmentByTag("ProxySrvList");
        ListView restored = find(dialog.getDialog().getWindow().getDecorView());
        // Waits for the restored dialog's list to lay out its three rows.
        Host.settle(() -> restored.getChildCount() == 3);
        restored.performItemClick(restored.getChildAt(0), 0, 0);
        Host.idle();
        // The restored dialog still stores the choice and dismisses itself.
        assertEquals(0, next.getSharedPreferences("proxy", 0).getInt("current", -1));
        assertNull(next.getSupportFragmentManager().findFragmentByTag("ProxySrvList"));
        // Switching the proxy off keeps the system properties and preferences from reaching later
        // tests.
        ProxySwitcher.getInstance().cancelProxy(next);
    }

    /** Decoded for real: a flag answer that is no image leaves no file behind. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFlagAnswerThatIsNoImageLeavesNoFile() {
        File notAFlag = new File(app.getFilesDir(), "Nowhere_xx.png");
        // The task runs on its own, outside any list, against a URL that answers with JSON instead
        // of a PNG.
        AsyncTask<String, Void, Bitmap> task = new DownloadCountryFlagTask(new ImageView(app))
                .execute("https://www.browser-vendor.example/api/newPage.json", notAFlag.getPath());
        // FINISHED is reached after either completion or cancellation.
        Host.settle(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(notAFlag.exists());
    }

    @Test
    public void aServerNameLeavingTheFilesDirGetsThePlaceholder() {
        MainActivity a = Host.start(false).get();
        // The '..' makes the cache path resolve above the files dir, so isInsideDir rejects it and
        // loadBitmap is never called.
        ServersList.getInstance().setServersList(Collections.singletonList(server("../escape", "de")));
        ListView list = countries(a);
        Host.settle(() -> list.getChildCount() == 1);
        Bitmap shown = ((BitmapDrawable) flag(list, 0)).getBitmap();
        // The shown bitmap was decoded from the placeholder resource.
        assertEquals(shadowOf(shown).getCreatedFromResId(), R.drawable.permission_images);
        // Nothing was written where the escaped path points, the files dir's parent.
        assertFalse(new File(a.getFilesDir().getParentFile(), "escape_de.png").exists());
    }

    @Test
    public void fullModeDropsProxyRowsAndReappliesTheProxyWhenOff() {
        // Stores a switched-on proxy and full mode before the activity starts, as a previous run
        // would leave them.
        ProxySwitcher.getInstance().setProxy(app, "de.proxy.browser-vendor.example", "3128");
        ProxySwitcher.getInstance().startVPN(app);
        MainActivity a = Host.start(false).get();
        // This server's host differs from the stored de host, so the next checks show which proxy
        // is in force.
        ServersList.getInstance().setServersList(Collections.singletonList(server("Own", "de")));
        assertEquals("de.proxy.browser-vendor.example", System.getProperty("http.proxyHost"));
        assertNull(((ImageView) a.findViewById(R.id.mainMenu)).getColorFilter());
        // With full mode on, the mode and country rows are left out.
        assertEquals(Arrays.asList(R.id.top_item, R.id.menu_full_mode, R.id.menu_new_tab, R.id.menu_close_tabs,
                R.id.menu_show_history, R.id.menu_show_tabs), Host.openMenu(a));

        // Turning full mode off applies the current server's proxy, this list's host, and brings
        // the mode row back.
        Host.pick(a, R.id.menu_full_mode);
        assertFalse(ProxySwitcher.getInstance().isVPNEnabled(a));
        assertEquals("own.proxy.browser-vendor.example", System.getProperty("https.proxyHost"));
        assertTrue(Host.openMenu(a).contains(R.id.menu_mode));

        Host.pick(a, R.id.menu_full_mode);
        assertTrue(ProxySwitcher.getInstance().isVPNEnabled(a));
        assertNull(((ImageView) a.findViewById(R.id.mainMenu)).getColorFilter());
        ProxySwitcher.getInstance().cancelProxy(a);
    }

    /**
     * Every server built here shares one host and port; only the name and country code vary.
     */
    private static ServerDescription server(String name, String code) {
        ServerDescription s = new ServerDescription();
        s.name = name;
        s.countryCode = code;
        s.host = "own.proxy.browser-vendor.example";
        s.port = "3128";
        return s;
    }

    /**
     * Opens the country dialog from the menu, finds it by its ProxySrvList tag and searches its
     * window's views for the list.
     */
    private static ListView countries(MainActivity a) {
        Host.pick(a, R.id.menu_country_select);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ProxySrvList");
        return find(dialog.getDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first: returns the first ListView met, or null when the subtree has none.
     */
    private static ListView find(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static Drawable flag(ListView list, int row) {
        View item = list.getChildAt(row);
        // Null when the row is not laid out yet, so wait conditions can poll before rows exist.
        return item == null ? null : ((ImageView) item.findViewById(R.id.country_flag_img)).getDrawable();
    }

    private static String via() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.browser-vendor.example/api/images/via.png").openConnection();
        try {
            // The host answers 200 either way; only the Via header tells a proxied request from a
            // direct one, and null means direct.
            assertEquals(200, c.getResponseCode());
            return c.getHeaderField("Via");
        } finally {
            c.disconnect();
        }
    }
}
