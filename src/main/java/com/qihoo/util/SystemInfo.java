/*
 * Reads device and package facts from Android, and turns the Android ID, alone or joined with
 * Build.SERIAL, into MD5 checksums used in reports.
 */
package com.qihoo.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备与应用信息
 */
public final class SystemInfo {

    private SystemInfo() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 包的versionCode，未安装时为-1
     */
    public static int getVersionCode(Context context, String pkg) {
        try {
            // Any lookup failure, not just an unknown package, maps to -1, which AppUpdater treats
            // as not installed.
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    public static String getAid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getM(Context context) {
        return DebugLogger.checksum(getAid(context));
    }

    public static String getM2(Context context) {
        return DebugLogger.checksum(getAid(context) + Build.SERIAL);
    }

    public static String getMd() {
        return Build.MODEL;
    }
}
