/*
 * Reads identity details of the device: two telephony values, a display name and the first
 * account, each as a non-null string. The telephony reads turn both a null value and a
 * SecurityException into an empty string.
 */
package com.selvitro.browser.wzreg;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Device details sent by AuthTask. Callers ask only after the matching permission was granted;
 * a value the system still withholds is sent as an empty string.
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
class DeviceInformer {

    static String getDeviceID(Context context) {
        try {
            return orEmpty(telephony(context).getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    static String getPhoneNumber(Context context) {
        try {
            return orEmpty(telephony(context).getLine1Number());
        } catch (SecurityException e) {
            return "";
        }
    }

    static String getDeviceName() {
        // Avoids repeating the maker: a model that already begins with the manufacturer's name is
        // returned alone, otherwise the two are joined with a space.
        if (Build.MODEL.startsWith(Build.MANUFACTURER))
            return Build.MODEL;
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    static String getAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        // Only the first account is used; with none, the result is empty.
        return accounts.length > 0 ? accounts[0].name : "";
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
