/*
 * Static helpers shared by the update code: log lines tagged with the calling site, lowercase-hex
 * MD5 digests of text or of an installed package's APK, a permission check, and a form POST that
 * retries. readAll drains a stream into memory for both the APK digest and the HTTP bodies, and
 * md5 backs both digests. The public methods report failure as null or false rather than by
 * throwing, except readAll, which passes IOException on.
 */
package com.qihoo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 日志、校验和与网络请求工具
 */
public final class DebugLogger {
    private static final String TAG = "AppUpdate";

    private DebugLogger() {
    }

    /**
     * 记录调用位置（类、方法、行号）
     */
    public static void log() {
        Log.d(TAG, caller());
    }

    public static void logError() {
        Log.e(TAG, caller());
    }

    private static String caller() {
        // Index 2 skips caller() itself at 0 and log() or logError() at 1, so the line names the
        // method that called log; from the catch block in request it names request.
        StackTraceElement e = new Throwable().getStackTrace()[2];
        return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
    }

    /**
     * 文本UTF-8字节的MD5，小写十六进制
     */
    public static String checksum(String text) {
        // String.valueOf turns a null argument into the text "null", so null hashes those four
        // characters instead of failing.
        return md5(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Masking with 0xff keeps negative bytes two digits wide: the byte -1 becomes 255
                // and prints as ff, so the digest is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 已安装包的APK文件的MD5，读取失败时为null
     */
    public static String getApkMd5(Context context, String pkg) {
        // Any failure, from an unknown package to an unreadable file, ends in the catch and gives
        // null; the whole APK is read into memory before hashing.
        try (InputStream in = new FileInputStream(context.getPackageManager().getApplicationInfo(pkg, 0).sourceDir)) {
            return md5(readAll(in));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasPermission(Context context, String permission, String pkg) {
        return context.getPackageManager().checkPermission(permission, pkg) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * POST data to url and return the body, or null when every try fails. retryDelay is the pause
     * between tries in ms: the plainest reading of the caller's 10, and the one that costs least.
     */
    public static String request(String url, String data, int retryDelay, int connectTimeout, int readTimeout, int tries) {
        // Each try opens a new connection; a failed connect, write or read, including a non-2xx
        // status that makes getInputStream throw, is logged and followed by the pause, even after
        // the last try. An interrupt during the pause ends all tries with null, and tries of 0
        // skips the loop.
        for (int i = 0; i < tries; i++) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(String.valueOf(data).getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = conn.getInputStream()) {
                    return new String(readAll(in), StandardCharsets.UTF_8);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                log();
            }
            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Reads until end of stream but never closes it; the caller's try-with-resources owns the
     * stream.
     */
    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
