package com.selvitro.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.selvitro.browser.startpage.StartPageFragment;
import com.selvitro.browser.wzreg.ServerDescription;
import com.selvitro.browser.wzreg.ServersList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** The start, and the auth request with its server list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void opensWithToolbarStartTabBannerAndAsksPermissions() {
        MainActivity a = Host.start(false).get();
        assertNotNull(a.getSupportActionBar());
        assertEquals("", ((TextView) a.findViewById(R.id.urlEditor)).getText().toString());
        assertEquals("1", ((TextView) a.findViewById(R.id.tabControl)).getText().toString());
        // proxy and VPN are off: the menu button is greyscale
        assertNotNull(((ImageView) a.findViewById(R.id.mainMenu)).getColorFilter());
        AdView banner = a.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", banner.getText().toString());
        assertTrue(Host.shown(a) instanceof StartPageFragment);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    /** The server keeps one id per device description, so the id tells what AuthTask sent. */
    @Test
    public void authSendsDeviceInfoAndKeepsItsToken() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("359881030314356");
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.org", "com.google"));
        SharedPreferences th = app.getSharedPreferences("th", 0);

        String deviceId = launchAndAuth(true);
        String token = th.getString("token", "");
        assertFalse(token.isEmpty());
        assertEquals(3, ServersList.getInstance().getServersCount());

        // the saved token goes back and comes back with the same id
        assertEquals(deviceId, launchAndAuth(true));
        assertEquals(token, th.getString("token", ""));

        // refused permissions: no device information, another id
        th.edit().clear().commit();
        MainActivity a = Host.start(false).get();
        Host.answerPermissions(a, PackageManager.PERMISSION_DENIED);
        Host.settle(() -> !th.getString("id", "").isEmpty());
        assertNotEquals(deviceId, th.getString("id", ""));

        // both already granted: the device information is sent again without a token
        th.edit().clear().commit();
        assertEquals(deviceId, launchAndAuth(true));

        // an "&" in the phone number stays in the phone number the server gets
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setLine1Number("0170&1234");
        th.edit().clear().commit();
        String reserved = launchAndAuth(true);
        shadowOf(phone).setLine1Number("0170");
        th.edit().clear().commit();
        assertNotEquals(reserved, launchAndAuth(true));
    }

    /** No answer keeps the saved token and id; a refusal wipes them, and the next start registers again. */
    @Test
    public void failedAuthKeepsTokenUntilRefusedThenRegistersAgain() throws IOException {
        SharedPreferences th = app.getSharedPreferences("th", 0);
        th.edit().putString("token", "never-issued").putString("id", "u0").commit();
        // proxy mode on, with a proxy that is down: no answer comes
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        ProxySwitcher.getInstance().setProxy(app, "de.proxy.browser-vendor.example", String.valueOf(closedPort));
        ServerDescription own = startWithOwnListAndAuth();
        ProxySwitcher.getInstance().cancelProxy(app);
        assertSame(own, ServersList.getInstance().getCurrentServerDescr());
        assertEquals("never-issued", th.getString("token", ""));
        assertEquals("u0", th.getString("id", ""));

        // the server refuses the token
        own = startWithOwnListAndAuth();
        assertSame(own, ServersList.getInstance().getCurrentServerDescr());
        assertEquals("", th.getString("token", ""));
        assertEquals("", th.getString("id", ""));

        assertFalse(launchAndAuth(true).isEmpty());
        assertEquals(32, th.getString("token", "").length());
        assertEquals(3, ServersList.getInstance().getServersCount());
    }

    private ServerDescription startWithOwnListAndAuth() {
        Host.start(true);
        ServerDescription own = new ServerDescription();
        own.name = "Own";
        ServersList.getInstance().setServersList(Collections.singletonList(own));
        // AuthTask runs on the serial executor: what is queued after it runs once it has finished
        AtomicBoolean authDone = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> authDone.set(true));
        Host.settle(authDone::get);
        Host.idle();
        return own;
    }

    private String launchAndAuth(boolean grant) {
        SharedPreferences th = app.getSharedPreferences("th", 0);
        String before = th.getString("token", "");
        th.edit().putString("id", "").commit();
        Host.start(grant);
        Host.settle(() -> ServersList.getInstance().getServersCount() > 0);
        assertTrue(before.isEmpty() || before.equals(th.getString("token", "")));
        return th.getString("id", "");
    }
}
