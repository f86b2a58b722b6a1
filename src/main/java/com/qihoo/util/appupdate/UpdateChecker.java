/*
 * An upgrade-check thread. It builds a query from this package's name, version code and APK MD5
 * plus device values from SystemInfo, adds a checksum over them, and sends it. It then parses the
 * JSON reply into AppInfo. In test mode it waits and shows the update UI. With no upgrade it
 * clears the stored version and prompt type. Otherwise, unless the app is store-signed or the
 * dialog activity class is present, it reconciles the cached APK file with the recorded download
 * state. Then it either downloads or installs (updateType bit 0x01) or records the version and
 * prompt type (bit 0x02). Any Throwable goes to AppUpdater.handleException.
 */
package com.qihoo.util.appupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.qihoo.util.DebugLogger;
import com.qihoo.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级检查任务：提交升级查询，解析结果，并处理静默下载、安装和升级提示
 */

public final class UpdateChecker extends Thread {
    /**
     * Static, so it is shared by all UpdateChecker instances; each startDownload call replaces it.
     */
    private static AppUpdater downloadTask = null;
    private String packageName = null;
    private Class<?> targetActivity = null;
    /**
     * 主程序的Context
     */
    private Context context = null;

    private AppInfo updateInfo = null;

    /**
     * Chooses the st value sent in the query and which silent-download path run takes.
     */
    private boolean fromAppStore = false;

    /**
     * isDaemon is applied before start; a daemon thread does not keep the JVM alive on its own.
     */
    public UpdateChecker(final Context context, final String packageName, final Class<?> targetActivity, final boolean fromAppStore, final boolean isDaemon) {
        this.context = context;
        this.packageName = packageName;
        this.targetActivity = targetActivity;
        this.fromAppStore = fromAppStore;
        setDaemon(isDaemon);
    }

    @Override
    public final void run() {
        try {
            DebugLogger.log();
            DebugLogger.log();
            // 组织查询信息“升级查询”
            final Context appContext = context;
            final String thisPkgName = SystemInfo.getPackageName(context);
            final boolean isTest = AppUpdater.isTestMode(context);
            String queryString = null;
            // If the MD5 or version code is unavailable, queryString stays null, and
            // DebugLogger.request is still called with it.
            String thisPkgMD5 = DebugLogger.getApkMd5(appContext, thisPkgName);
            if (thisPkgMD5 != null) {
                int thisVersionCode = SystemInfo.getVersionCode(appContext, thisPkgName);
                if (thisVersionCode != -1) {
                    String thisPkgVc = String.valueOf(thisVersionCode);
                    String m2 = SystemInfo.getM2(appContext);
                    String aid = SystemInfo.getAid(appContext);
                    String m = SystemInfo.getM(appContext);
                    String md = SystemInfo.getMd();
                    String v = "";
                    // st is 3 for a non-store launch. From the store, it is 1 when the daemon
                    // package is installed and 0 when it is not. v is the store package's version
                    // only in the store case and is empty otherwise.
                    int st = 3;
                    if (!fromAppStore) {
                        st = 3;
                    } else {
                        v = AppUpdater.getPackageVersion(appContext, "com.qihoo.appstore");
                        st = 0;
                        if (!AppUpdater.isPackageInstalled(appContext, "com.qihoo.daemon")) {
                            st = 0;
                        } else {
                            st = 1;
                        }
                    }

                    // The checksum input is the field values concatenated without separators, in
                    // query order, with the same "5.0.1" literal as sv and without t. Changing any
                    // field, its order or that literal changes mk.
                    String mk = DebugLogger.checksum(aid + m2 + thisPkgName + thisPkgVc + Build.VERSION.SDK_INT + thisPkgMD5 + m + "5.0.1" + st + md + v);

                    StringBuilder builder = new StringBuilder();
                    builder.append("aid=").append(aid);
                    builder.append("&m2=").append(m2);
                    builder.append("&pn=").append(thisPkgName);
                    builder.append("&vc=").append(thisPkgVc);
                    builder.append("&os=").append(Build.VERSION.SDK_INT + "");
                    builder.append("&md5=").append(thisPkgMD5);
                    builder.append("&m=").append(m);
                    builder.append("&sv=").append("5.0.1");
                    builder.append("&st=").append(st);
                    builder.append("&md=").append(md);
                    // t is sent only in test mode and is not part of mk.
                    if (isTest) {
                        builder.append("&t=").append("2");
                    }
                    builder.append("&v=").append(v);
                    builder.append("&mk=").append(mk);
                    queryString = builder.toString();
                }
            }

            // debug out
            StringBuilder buff = new StringBuilder();
            buff.append(" data ").append(queryString);

            DebugLogger.log();

            // 提交查询
            String url = "https://update.example/upgrade";
            String response = DebugLogger.request(url, queryString, 10, 5000, 5000, 2);

            // debug out
            buff = new StringBuilder();
            buff.append(" --Update Response -- ").append(response);
            DebugLogger.log();

            // A null response or a JSONException ends the run with no further action.
            if (response != null) { // 提交异常或解析失败都会退出
                try {
                    // 解析
                    updateInfo = new AppInfo(new JSONObject(response));
                } catch (JSONException e) {
                    return;
                }


                // Test mode takes precedence over the reply's version and operation type. After an
                // 8 s wait, the last argument to showUpdate is "" when the store app is running
                // and "NO" when it is not.
                if (AppUpdater.isTestMode(context)) {
                    // 等待8秒后再检查应用商店
                    DebugLogger.log();
                    Thread.sleep(8000);
                    if (AppUpdater.isAppRunning(appContext, "com.qihoo.appstore")) {
                        DebugLogger.log();
                        AppUpdater.showUpdate(appContext, updateInfo, packageName, targetActivity, "");
                    } else {
                        DebugLogger.log();
                        AppUpdater.showUpdate(appContext, updateInfo, packageName, targetActivity, "NO");
                    }

                } else if (!updateInfo.isNewVersion || updateInfo.opType == 0) {
                    // 无升级, 清理缓存版本信息
                    DebugLogger.log();

                    SharedPreferences.Editor edit = context.getSharedPreferences("jg_app_update_settings_random", Context.MODE_PRIVATE).edit();
                    edit.putLong("update_new_vc", -1);
                    edit.putLong("update_show_type", -1);
                    // commit writes synchronously, which is acceptable on this background thread.
                    edit.commit();
                } else {
                    // 有升级

                    // 如果是应用商店签名，什么都不做
                    boolean isAppStoreSign = AppUpdater.isAppStoreSigned(appContext, appContext.getPackageName());
                    // A store-signed app only logs here and skips every download or prompt step.
                    if (isAppStoreSign) {
                        DebugLogger.log();
                    } else {
                        // 集成了升级提示界面时不做处理
                        try {
                            // Class.forName throws when the class is absent, and the catch then
                            // continues; when it is present, run returns at once.
                            Class<?> cls = Class.forName("com.qihoo.updatesdk.lib.UpdateTipDialogActivity");
                            if (cls != null) {
                                DebugLogger.log();
                                return;
                            }
                        } catch (Exception e) {
                            // 未集成该界面，继续处理
                        }

                        String apkPath = AppUpdater.getApkPath(appContext);
                        File apkFile = new File(apkPath);

                        boolean isNeedReDownload = false;
                        // The cached file is checked only when there is write permission, the SD
                        // card is ready and the file exists.
                        if (DebugLogger.hasPermission(appContext, "android.permission.WRITE_EXTERNAL_STORAGE", appContext.getPackageName())) {
                            // 有读写sdcard的权限
                            if (AppUpdater.isSdCardReady()) {
                                // SD卡状态正常
                                if (apkFile.exists()) {
                                    buff = new StringBuilder();
                                    buff.append("-- 全量更新 --新版本APK存在于 ").append(apkPath).append(" 大小为 : ").append(apkFile.length());
                                    DebugLogger.log();

                                    // 判断Apk的有效性
                                    if (AppUpdater.isApkValid(appContext, apkPath) && !AppUpdater.isApkComplete(appContext, apkPath)) {
                                        // 删除跟下载相关的配置信息
                                        isNeedReDownload = true;
                                    } else {
                                        // 看一下XML里记录的长度和实际下载的长度是不是一样
                                        boolean lengthEqual = (apkFile.length() == AppUpdater.getDownloadedLength(appContext));
                                        buff = new StringBuilder();
                                        buff.append("-- 全量更新 --").append("XML里记录的长度和APK实际下载长度是否一致 : ").append(lengthEqual).append(" apkPath : ").append(apkPath);
                                        DebugLogger.log();
                                        if (!lengthEqual) {
                                            // 长度不一致，删除跟下载相关的配置信息
                                            isNeedReDownload = true;
                                        }
                                    }
                                    // Deleting the file and zeroing the stored download info and
                                    // version code makes the next download start from offset 0.
                                    if (isNeedReDownload) {
                                        DebugLogger.log();
                                        apkFile.delete();
                                        // 将下载相关信息清空，进行重新下载
                                        AppUpdater.saveDownloadInfo(appContext, 0, 0, 0, 0);
                                        // 将版本号设置为0
                                        AppUpdater.saveVersionCode(appContext, 0);
                                    }
                                }
                            }
                        }
                        /**
                         * 在SD卡被卸载或者发生意外情况，导致APK文件消失,需要清空已下载的APK信息
                         */
                        if (!apkFile.exists()) {
                            DebugLogger.log();
                            AppUpdater.saveDownloadInfo(appContext, 0, 0, 0, 0);
                            AppUpdater.saveVersionCode(appContext, 0);
                        }
                        /**
                         * 服务器的newVersionCode比XML里记录的VersionCode大时
                         * 删除缓存的APK文件
                         */
                        if (0 != AppUpdater.getSavedVersionCode(appContext) && updateInfo.versionCode > AppUpdater.getSavedVersionCode(appContext)) {
                            DebugLogger.log();
                            AppUpdater.clearDownloadInfo(appContext);
                        }

                        // 静默下载
                        if ((updateInfo.updateType & 0x01) == 1) {
                            try {
                                // From the store: wait 8 s, then install a complete local APK;
                                // otherwise show the update with an empty last argument.
                                if (fromAppStore) {  // 来自应用商店

                                    Thread.sleep(8000);
                                    DebugLogger.log();
                                    if (checkLocalApkState() == 1) {  // 下载完整，直接安装
                                        DebugLogger.log();
                                        chmodAndInstall(AppUpdater.getApkPath(appContext));
                                    } else {
                                        AppUpdater.showUpdate(appContext, updateInfo, packageName, targetActivity, "");
                                    }
                                } else {  // 来自非应用商店
                                    // checkLocalApkState returns only 1 or -1, so these two cases
                                    // cover every result.
                                    int state = checkLocalApkState();
                                    // 检查apk
                                    switch (state) {
                                        case -1:  // 未下载或下载中，本地不存在
                                            DebugLogger.log();

                                            // 状态不满足时取消下载
                                            int internalState = AppUpdater.getStorageState(appContext);
                                            // Downloading goes ahead only when
                                            // AppUpdater.getStorageState returns 1.
                                            if (internalState != 1) {
                                                // 取消下载
                                                DebugLogger.log();
                                            } else {
                                                // SD卡不可用，取消下载
                                                if (!AppUpdater.isSdCardReady()) {
                                                    DebugLogger.log();
                                                } else {
                                                    // 获取下载文件的过程
                                                    DebugLogger.log();
                                                    // ==== 下载过程 ====
                                                    long contentLength = getRemoteApkSize(updateInfo.downloadUrl);
                                                    // -1 is what getRemoteApkSize returns when the
                                                    // request fails or the length is unknown.
                                                    if (contentLength == -1) {
                                                        // 未能获取APK长度
                                                        DebugLogger.log();
                                                    } else {
                                                        // 判断SD卡剩余空间
                                                        boolean isEnough = false;
                                                        File sdcardDir = Environment.getExternalStorageDirectory();
                                                        StatFs stf = new StatFs(sdcardDir.getPath());
                                                        long blockSize = stf.getBlockSize();
                                                        long blockCount = stf.getAvailableBlocks();
                                                        buff = new StringBuilder();
                                                        buff.append("-- 全量更新 --SD卡剩余空间  :").append(blockCount * blockSize / 1024 / 1024); // Trace
                                                        DebugLogger.log();
                                                        // Compared in whole megabytes after integer
                                                        // division, and free space must be strictly greater.
                                                        // For example, 100 MB free against a 94.5 MB APK
                                                        // gives 100 > 94 + 5, which is enough.
                                                        if (blockCount * blockSize / 1024 / 1024 > contentLength / 1024 / 1024 + 5) {
                                                            isEnough = true;
                                                        }
                                                        // 文件长度与记录的下载结束位置不符时，清除存储的下载信息
                                                        if (contentLength != AppUpdater.getDownloadEnd(appContext) + 1) {
                                                            AppUpdater.clearDownloadInfo(appContext);
                                                        }
                                                        // 拥有读写权限，SD卡可用且空间足够时下载
                                                        if (DebugLogger.hasPermission(appContext, "android.permission.WRITE_EXTERNAL_STORAGE", appContext.getPackageName())
                                                                && AppUpdater.isSdCardReady()
                                                                && isEnough
                                                                ) {
                                                            DebugLogger.log();
                                                            // Downloads only when permission, a ready SD card
                                                            // and enough space all hold; otherwise nothing is
                                                            // fetched in this pass.
                                                            startDownload(updateInfo.downloadUrl, AppUpdater.getApkPath(appContext), contentLength);
                                                        }
                                                        // APK有效时启动下载状态线程
                                                        if (AppUpdater.isApkValid(appContext, AppUpdater.getApkPath(appContext))) {
                                                            DebugLogger.log();
                                                            Thread reportThread = new DownloadThread(appContext, appContext.getPackageName(), 66);
                                                            if (reportThread.getState() == Thread.State.NEW) {
                                                                reportThread.start();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case 1: // 下载完整，可以直接安装
                                            DebugLogger.log();
                                            // Waits 8 s before installing a complete local APK.
                                            Thread.sleep(8000);
                                    /* start install apkfile */
                                            chmodAndInstall(AppUpdater.getApkPath(appContext));
                                            break;
                                    }
                                }
                            } catch (InterruptedException e) {
                                // 被中断时放弃本次处理
                            }
                        } else if ((updateInfo.updateType & 0x02) == 2) {
                            // 记录新版本号和提示方式
                            DebugLogger.log();

                            SharedPreferences.Editor edit = context.getSharedPreferences("jg_app_update_settings_random", Context.MODE_PRIVATE).edit();
                            edit.putLong("update_new_vc", updateInfo.versionCode);
                            edit.putLong("update_show_type", updateInfo.updateType);
                            edit.commit();
                        }
                    }
                }
            }
        } catch (Throwable e) {

            // Catches Throwable, which covers errors as well as exceptions, and hands it to
            // handleException together with the current thread.
            AppUpdater.handleException(Thread.currentThread(), e, true);
        }
    }

    /**
     * A recorded download end of 0 means a first download: it stores (0, 0, contentLength − 1, -1)
     * and starts at offset 0. Otherwise it resumes from the recorded downloaded length. It then
     * saves the update's version code, which is the value run later compares against the server's.
     */
    private synchronized void startDownload(String downloadUrl, String saveFileName, long contentLength) {
        if (AppUpdater.getDownloadEnd(context) == 0) {
            // 首次下载
            DebugLogger.log();
            AppUpdater.saveDownloadInfo(context, 0, 0, contentLength - 1, -1);

            downloadTask = new AppUpdater(context, 0, contentLength, 0, downloadUrl, saveFileName);
            downloadTask.download();

        } else {
            // 断点下载使用
            DebugLogger.log();
            downloadTask = new AppUpdater(context, 0, contentLength, AppUpdater.getDownloadedLength(context), downloadUrl, saveFileName);
            downloadTask.download();
        }
        // 记录需要下载apk的versionCode
        AppUpdater.saveVersionCode(context, updateInfo.versionCode);
    }

    /**
     * 静默下载得到完整的apk进行安装
     *
     * @param toPath apk存放路径
     */
    private void chmodAndInstall(String toPath) {
        try {
            // Mode 644 lets other processes, such as the package installer, read the file while
            // only the owner can write it.
            String command = "chmod 644 " + toPath; // 安装程序可读，只有本应用可写
            Runtime runtime = Runtime.getRuntime();
            // Runtime.exec does not wait for the command to finish, so the 2 s sleep below gives
            // chmod time to complete.
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // When the APK can be installed, showUpdate gets the file path. Otherwise the download
        // info is cleared and a DownloadThread with code 44 is started.
        if (AppUpdater.canInstallApk(context, toPath)) {
            AppUpdater.showUpdate(context, updateInfo, packageName, targetActivity, toPath);
        } else {
            AppUpdater.clearDownloadInfo(context);
            DebugLogger.log();
            Thread reportThread = new DownloadThread(context, context.getPackageName(), 44);
            if (reportThread.getState() == Thread.State.NEW) {
                reportThread.start();
            }
        }
    }

    /**
     * Returns the Content-Length of a GET with a 5 s connect timeout. It returns -1 on any
     * exception, and HttpURLConnection.getContentLength also gives -1 when the length is missing
     * or does not fit in an int. The connection is always disconnected.
     */
    private static long getRemoteApkSize(String url) {
        HttpURLConnection httpConnection = null;
        URL downloadDataUrl = null;
        long size = -1;
        try {
            downloadDataUrl = new URL(url);
            httpConnection = (HttpURLConnection) downloadDataUrl.openConnection();
            httpConnection.setConnectTimeout(5000);
            httpConnection.setRequestMethod("GET");
            size = httpConnection.getContentLength();
            StringBuilder buffer = new StringBuilder();
            buffer.append("--获取APK大小-- ").append("待下载的APK的大小为 ").append(size);
            DebugLogger.log();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return size;
    }

    /**
     * Returns 1 only when there is write permission, the SD card is ready, and the APK at the
     * stored path exists, is valid and is complete; in every other case it returns -1.
     */
    private int checkLocalApkState() {
        if (DebugLogger.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE", context.getPackageName())
                && AppUpdater.isSdCardReady()) {
            String apkPath = AppUpdater.getApkPath(context);
            File apkFile = new File(apkPath);
            if (apkFile.exists()
                    && AppUpdater.isApkValid(context, apkPath)
                    && AppUpdater.isApkComplete(context, apkPath)) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }
}
