package com.selvitro.browser;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Proxy and full (VPN) mode switches. The proxy is this process's HTTP and HTTPS proxy, set through
 * the JVM proxy properties that HttpURLConnection and OkHttp read. The switches, and the last proxy
 * set, are kept in the "proxy" preferences; full mode is only that switch, since the device-wide
 * tunnel is the system's VPN service.
 */
public class ProxySwitcher {
    private static final String PREFS_NAME = "proxy";
    private static final String SWITCHED_ON_KEY = "switched_on";
    private static final String VPN_KEY = "vpn";
    private static final String HOST_KEY = "host";
    private static final String PORT_KEY = "port";
    private static final String[] PROTOCOLS = {"http", "https"};

    private static ProxySwitcher instance;
    private boolean mProxyEnabled = false;

    /**
     * Applies the last proxy set again while the switch is on, and clears it while the switch is
     * off. MainActivity sets the current server's proxy once the server list arrives.
     */
    public static void init(Context context) {
        instance = new ProxySwitcher();
        if (instance.hasProxySwitchedOn(context))
            instance.setProxy(context, prefs(context).getString(HOST_KEY, null), prefs(context).getString(PORT_KEY, null));
        else
            instance.applyProperties(null, null);
    }

    public static ProxySwitcher getInstance() {
        if (instance == null)
            instance = new ProxySwitcher();
        return instance;
    }

    public boolean isProxyEnabled() {
        return mProxyEnabled;
    }

    public boolean hasProxySwitchedOn(Context context) {
        return prefs(context).getBoolean(SWITCHED_ON_KEY, false);
    }

    public void setProxy(Context context, String host, String port) {
        applyProperties(host, port);
        mProxyEnabled = true;
        prefs(context).edit().putBoolean(SWITCHED_ON_KEY, true)
                .putString(HOST_KEY, host).putString(PORT_KEY, port).apply();
    }

    public void cancelProxy(Context context) {
        applyProperties(null, null);
        mProxyEnabled = false;
        prefs(context).edit().putBoolean(SWITCHED_ON_KEY, false).apply();
    }

    public boolean isVPNEnabled(Context context) {
        return prefs(context).getBoolean(VPN_KEY, false);
    }

    public void startVPN(Context context) {
        prefs(context).edit().putBoolean(VPN_KEY, true).apply();
    }

    public void stopVPN(Context context) {
        prefs(context).edit().putBoolean(VPN_KEY, false).apply();
    }

    /** A null host clears the proxy, so connections go direct. */
    private void applyProperties(String host, String port) {
        for (String protocol : PROTOCOLS) {
            if (host == null) {
                System.clearProperty(protocol + ".proxyHost");
                System.clearProperty(protocol + ".proxyPort");
            } else {
                System.setProperty(protocol + ".proxyHost", host);
                System.setProperty(protocol + ".proxyPort", port);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
