/*
 * Each getter catches RuntimeException, which covers the SecurityException Android throws when a
 * permission is missing, and answers "" instead of failing.
 */
package com.sunmi.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The device's serial number and IMEI, or "" where the platform refuses them.
 */
public final class DeviceInfo {

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String msn() {
        try {
            return Build.getSerial();
        } catch (RuntimeException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String imei(Context context) {
        try {
            // getSystemService can return null where there is no telephony service; the resulting
            // NullPointerException is a RuntimeException too and also gives "".
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (RuntimeException e) {
            return "";
        }
    }
}
