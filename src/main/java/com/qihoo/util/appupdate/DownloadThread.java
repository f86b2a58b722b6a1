/*
 * Sends one report to the update server on its own thread: the package name, the two device
 * checksums from SystemInfo and the action code go into a GET query, and the reply is ignored.
 */
package com.qihoo.util.appupdate;

import android.content.Context;

import com.qihoo.util.DebugLogger;
import com.qihoo.util.SystemInfo;

/**
 * 向升级服务器发送一次动作统计（1、4、8、11、12、44、66）
 */
final class DownloadThread extends Thread {

    private Context context = null;
    private String packageName = null;
    private int action = 0;

    DownloadThread(final Context context, final String packageName, final int action) {
        super();
        this.context = context;
        this.packageName = packageName;
        this.action = action;
    }

    @Override
    public final void run() {
        try {
            StringBuilder buffer = new StringBuilder("http://update.example/report?");
            buffer.append("pn=").append(packageName);
            buffer.append("&m=").append(SystemInfo.getM(context));
            buffer.append("&m2=").append(SystemInfo.getM2(context));
            buffer.append("&action=").append(action);
            // fetchUrlContent returns null rather than throwing on network failure, so the catch
            // only sees errors raised while building the query.
            AppUpdater.fetchUrlContent(buffer.toString());
        } catch (Exception e) {
            DebugLogger.logError();
        }
    }
}
