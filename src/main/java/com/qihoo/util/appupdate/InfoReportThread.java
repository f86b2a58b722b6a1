/*
 * A background thread that sends one query carrying the values from SystemInfo.getM and getM2, the
 * AppInfo's appstoreChannelName, and fixed func, param and testmode values. The response is
 * ignored. Any exception, including a null AppInfo, is caught and logged, so the thread ends
 * quietly.
 */
package com.qihoo.util.appupdate;

import android.content.Context;

import com.qihoo.util.DebugLogger;
import com.qihoo.util.SystemInfo;

/**
 * 向应用商店信息接口发送一次请求
 */
final class InfoReportThread extends Thread {

    private Context context = null;
    private AppInfo info = null;

    InfoReportThread(final Context context, final AppInfo info) {
        super();
        this.context = context;
        this.info = info;
    }

    @Override
    public final void run() {
        try {
            StringBuilder buffer = new StringBuilder("http://info.example/query?");
            // The values are appended exactly as SystemInfo returns them.
            String m = SystemInfo.getM(context);
            buffer.append("m=").append(m);
            String m2 = SystemInfo.getM2(context);
            buffer.append("&m2=").append(m2);
            buffer.append("&chpart=").append(info.appstoreChannelName);
            buffer.append("&func=").append("2");
            buffer.append("&param=").append("1");
            buffer.append("&testmode=").append("1");
            String data = buffer.toString();
            // The call runs on this thread, and its result is not used.
            AppUpdater.fetchUrlContent(data);
        } catch (Exception e) {
            DebugLogger.logError();
        }
    }
}
