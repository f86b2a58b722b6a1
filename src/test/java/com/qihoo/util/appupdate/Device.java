/*
 * Test fixture that plays the phone and the network for the update tests. startServer launches the
 * stub server in a child JVM and copies its output lines into serverLines, which awaitServerLine
 * polls; setUp points the HTTP and HTTPS proxies at that server and fakes storage and the Android
 * ID; check runs an UpdateChecker to the end, and dialogLayout finds the dialog the activity
 * shows.
 */
package com.qihoo.util.appupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The embedding app's side, shared by the example and the tests: a phone's device, the server, a check. */
final class Device {
    /**
     * A copy-on-write list lets the reader thread append while a test thread iterates, without
     * ConcurrentModificationException.
     */
    static final List<String> serverLines = new CopyOnWriteArrayList<>();

    /** Starts stubs/UpdateServer.java on a free loopback port with the given catalogue and returns the port. */
    static int startServer(Path catalogue) throws Exception {
        int port;
        // Binding port 0 picks a free port; the socket closes again so the child process can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Running java on a .java file runs the source directly; redirectErrorStream merges stderr
        // into the lines read below.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/UpdateServer.java", String.valueOf(port), catalogue.toString()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    serverLines.add(line);
                }
            } catch (Exception e) {
                // the server ended
            }
        });
        // A daemon reader never keeps the test JVM alive after the server ends.
        reader.setDaemon(true);
        reader.start();
        // Waits up to 30 s for the server to say it is listening before any test sends requests.
        awaitServerLine("listening", 30000);
        return port;
    }

    /** The first server line since the start that holds text, waiting up to ms; null if none came. */
    static String awaitServerLine(String text, long ms) throws InterruptedException {
        // Polls every 50 ms and rescans from the first line, so a line from earlier in the run
        // still matches; tests clear serverLines before waiting for a repeated line.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (String line : serverLines) {
                if (line.contains(text)) {
                    return line;
                }
            }
        }
        return null;
    }

    /** A phone as the app sees it: SD card mounted with 1 GB free, an Android ID, the server as proxy, trusting its key. */
    static Application setUp(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        // HTTPS requests go through the next port up, port + 1.
        System.setProperty("https.proxyPort", String.valueOf(port + 1));
        System.setProperty("javax.net.ssl.trustStore", "target/stub.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        // A fixed Android ID keeps the reported checksums the same from run to run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        return app;
    }

    /** Starts the checker as an app does and waits for it. */
    static void check(Application app, boolean fromAppStore) throws InterruptedException {
        UpdateChecker checker = new UpdateChecker(app, app.getPackageName(), AppUpdateActivity.class, fromAppStore, false);
        checker.start();
        // join makes every effect of the check, including preference writes and started
        // activities, visible before the test asserts.
        checker.join();
    }

    /** The dialog's content that AppUpdateActivity shows. */
    static UpdateDialogLayout dialogLayout() {
        shadowOf(Looper.getMainLooper()).idle();
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static UpdateDialogLayout find(View view) {
        if (view instanceof UpdateDialogLayout) {
            return (UpdateDialogLayout) view;
        }
        // Depth-first; the instanceof test in the loop condition skips children of views that
        // aren't groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            UpdateDialogLayout found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
