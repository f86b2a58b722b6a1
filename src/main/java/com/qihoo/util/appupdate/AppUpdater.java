/*
 * Static helpers keep all update state in one private preferences file: the saved version code,
 * the download record (start, downloaded length, last byte index, state) and a test-mode flag. An
 * instance is one resumable download: download() requests the missing byte range, writes it into
 * the APK file at the same offset and records progress after every chunk, so a later instance can
 * continue from the stored length. isApkComplete, isApkValid and canInstallApk then judge the file
 * on disk, and showUpdate or startAppStore hand off to an activity or the store.
 */
package com.qihoo.util.appupdate;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.qihoo.util.DebugLogger;
import com.qihoo.util.SystemInfo;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 升级工具：设置、APK文件状态、启动界面，以及可断点续传的APK下载任务
 */
public final class AppUpdater {
    private static final String PREFS = "jg_app_update_settings_random";
    private static final String APP_STORE = "com.qihoo.appstore";

    private final Context context;
    private final long start;
    /**
     * Total size of the file; the stored end is always contentLength - 1, the last byte index.
     */
    private final long contentLength;
    /**
     * Bytes written so far after start; it grows during download() and is the value persisted, so
     * it tracks what is on disk.
     */
    private long downloaded;
    private final String url;
    private final String saveFileName;

    public AppUpdater(Context context, long start, long contentLength, long downloaded, String url, String saveFileName) {
        this.context = context;
        this.start = start;
        this.contentLength = contentLength;
        this.downloaded = downloaded;
        this.url = url;
        this.saveFileName = saveFileName;
    }

    /**
     * 从 start + downloaded 下载到 contentLength - 1，边下边记录已下载长度，完整时标记完成
     */
    public void download() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // The range runs from the first missing byte to the last: with start 0, downloaded 100
            // and contentLength 1000 it sends bytes=100-999, and the seek below puts those bytes
            // at offset 100.
            conn.setRequestProperty("Range", "bytes=" + (start + downloaded) + "-" + (contentLength - 1));
            try (InputStream in = conn.getInputStream();
                 RandomAccessFile file = new RandomAccessFile(saveFileName, "rw")) {
                file.seek(start + downloaded);
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    file.write(buf, 0, n);
                    downloaded += n;
                    // Progress is committed after every chunk read with state -1, so an
                    // interrupted download leaves a record whose length equals the bytes on disk.
                    saveDownloadInfo(context, start, downloaded, contentLength - 1, -1);
                }
            } finally {
                conn.disconnect();
            }
            // Only a download that reached the full size is marked 1; a stream that ends early
            // leaves state -1 for a later resume.
            if (start + downloaded == contentLength) {
                saveDownloadInfo(context, start, downloaded, contentLength - 1, 1);
            }
        } catch (Exception e) {
            DebugLogger.logError();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isTestMode(Context context) {
        return prefs(context).getBoolean("test_mode", false);
    }

    public static String getPackageVersion(Context context, String pkg) {
        int vc = SystemInfo.getVersionCode(context, pkg);
        return vc == -1 ? "" : String.valueOf(vc);
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        return SystemInfo.getVersionCode(context, pkg) != -1;
    }

    public static boolean isAppRunning(Context context, String pkg) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matches the process name exactly, so a package running under a differently named
                // process is not found.
                if (pkg.equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAppStoreSigned(Context context, String pkg) {
        return context.getPackageManager().checkSignatures(pkg, APP_STORE) == PackageManager.SIGNATURE_MATCH;
    }

    public static void showUpdate(Context context, AppInfo info, String packageName, Class<?> activity, String apkPath) {
        Intent intent = new Intent(context, activity);
        // Needed because the context may be an Application rather than an Activity, and Android
        // requires a new task when starting an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("UpdateAppInfo", info);
        intent.putExtra("package_name", packageName);
        intent.putExtra("new_apk_path", apkPath);
        context.startActivity(intent);
    }

    /**
     * 发送应用商店统计，并在应用商店中打开该包；未安装应用商店时打开下载地址
     */
    public static void startAppStore(Context context, AppInfo info, String packageName, boolean unused) {
        // The report thread starts before the intent is built, so it runs whether or not an
        // activity opens.
        new InfoReportThread(context, info).start();
        Intent intent;
        // With the store installed, setPackage pins the market link to it; otherwise whatever
        // handles the download URL receives it.
        if (isPackageInstalled(context, APP_STORE)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.setPackage(APP_STORE);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl));
        }
        context.startActivity(intent);
    }

    public static void saveVersionCode(Context context) {
        saveVersionCode(context, SystemInfo.getVersionCode(context, context.getPackageName()));
    }

    public static void saveVersionCode(Context context, long versionCode) {
        // commit writes before returning and reports success, unlike apply.
        prefs(context).edit().putLong("saved_vc", versionCode).commit();
    }

    public static long getSavedVersionCode(Context context) {
        return prefs(context).getLong("saved_vc", 0);
    }

    public static String getApkPath(Context context) {
        // For package com.example the path is the external storage directory plus
        // appupdate/com.example.apk.
        return new File(Environment.getExternalStorageDirectory(), "appupdate/" + context.getPackageName() + ".apk").getPath();
    }

    public static boolean isSdCardReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static int getStorageState(Context context) {
        File dir = new File(getApkPath(context)).getParentFile();
        // Returns 1 when the APK's directory exists or could be created, 0 otherwise; mkdirs also
        // creates missing parents.
        return dir.exists() || dir.mkdirs() ? 1 : 0;
    }

    /**
     * state: -1 下载中，1 下载完成，0 重置
     */
    public static void saveDownloadInfo(Context context, long start, long downloaded, long end, int state) {
        prefs(context).edit()
                .putLong("download_start", start)
                .putLong("download_length", downloaded)
                .putLong("download_end", end)
                .putInt("download_state", state)
                .commit();
    }

    public static long getDownloadedLength(Context context) {
        return prefs(context).getLong("download_length", 0);
    }

    public static long getDownloadEnd(Context context) {
        return prefs(context).getLong("download_end", 0);
    }

    public static void clearDownloadInfo(Context context) {
        new File(getApkPath(context)).delete();
        // State 0 with all lengths 0 is the reset record; with the file deleted and the saved
        // version 0, nothing is left to resume.
        saveDownloadInfo(context, 0, 0, 0, 0);
        saveVersionCode(context, 0);
    }

    private static PackageInfo archiveInfo(Context context, String path) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        // An archive that can't be parsed or belongs to another package counts as absent.
        return info != null && context.getPackageName().equals(info.packageName) ? info : null;
    }

    public static boolean isApkValid(Context context, String path) {
        return archiveInfo(context, path) != null;
    }

    public static boolean isApkComplete(Context context, String path) {
        // Complete means state 1 and a file exactly end + 1 bytes long: with end 999 the file must
        // hold 1000 bytes.
        return prefs(context).getInt("download_state", 0) == 1 && new File(path).length() == getDownloadEnd(context) + 1;
    }

    public static boolean canInstallApk(Context context, String path) {
        PackageInfo info = archiveInfo(context, path);
        // Strictly newer only: an APK at the installed version code is refused.
        return info != null && info.versionCode > SystemInfo.getVersionCode(context, context.getPackageName());
    }

    public static String fetchUrlContent(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // A non-2xx status makes getInputStream throw, which like any other failure returns
            // null.
            try (InputStream in = conn.getInputStream()) {
                return new String(DebugLogger.readAll(in), StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void handleException(Thread thread, Throwable e, boolean unused) {
        // Only logs the throwable with the thread's name; the boolean is not read.
        Log.e("AppUpdate", "uncaught in " + thread.getName(), e);
    }
}
