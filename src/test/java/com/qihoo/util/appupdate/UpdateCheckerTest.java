/*
 * Drives UpdateChecker end to end against the stub server: offer rewrites the one-line catalogue
 * the server answers from, download fakes an earlier download record and file, and Device.check
 * runs one check to completion. Assertions read the preferences file directly, the APK on disk,
 * the next started activity and the server's logged lines, covering no update, prompt only, quiet
 * download, resume, install, store and test modes, stale downloads and store-signed apps.
 */
package com.qihoo.util.appupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.qihoo.util.DebugLogger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * read wraps IOException so it can run in this static initializer; a missing target/update.apk
     * fails class loading.
     */
    private static final byte[] NEW_APK = read("target/update.apk");
    private static Path catalogue;
    private static int port;
    private Application app;
    private SharedPreferences prefs;
    private File apk;

    @BeforeClass
    public static void startServer() throws Exception {
        catalogue = Files.createTempFile("catalogue", ".txt");
        port = Device.startServer(catalogue);
    }

    @Before
    public void setUp() {
        Device.serverLines.clear();
        app = Device.setUp(port);
        // Same file name as AppUpdater's private PREFS, so tests can read keys it has no getter
        // for.
        prefs = app.getSharedPreferences("jg_app_update_settings_random", Context.MODE_PRIVATE);
        apk = new File(AppUpdater.getApkPath(app));
    }

    /** The server's catalogue offers this package at vc with that type and op. */
    private static void offer(int vc, int ty, int op) throws Exception {
        // Fields in order: package, vc, version name 2.0, ty, op, APK path and the notes text.
        Files.writeString(catalogue, "com.qihoo.util.appupdate " + vc + " 2.0 " + ty + " " + op + " target/update.apk Fixes\n");
    }

    private void download(byte[] data, int state, long savedVc) throws Exception {
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), data);
        // Records start 0 and the bytes written as downloaded, with end always the last index of
        // the full APK, so a shorter data array looks like a cut download.
        AppUpdater.saveDownloadInfo(app, 0, data.length, NEW_APK.length - 1, state);
        AppUpdater.saveVersionCode(app, savedVc);
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Path.of(path));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void noNewVersionOrOpZero_clearsTheRecordedVersion() throws Exception {
        // Round one offers vc 1 with op 1, round two vc 2 with op 0; both must count as nothing to
        // offer.
        for (int[] entry : new int[][] {{1, 1}, {2, 0}}) {
            // Both keys are preset to nonzero values each round; reading -1 back with a default of
            // 0 proves the check wrote them.
            prefs.edit().putLong("update_new_vc", 7).putLong("update_show_type", 2).commit();
            offer(entry[0], 2, entry[1]);
            Device.check(app, false);
            assertEquals(-1, prefs.getLong("update_new_vc", 0));
            assertEquals(-1, prefs.getLong("update_show_type", 0));
        }
        assertNotNull("the server accepted the query's mk over TLS", Device.awaitServerLine("https upgrade com.qihoo.util.appupdate vc 1 st 3 v  ->", 1000));
    }

    @Test
    public void promptKind_recordsVersionAndShowType() throws Exception {
        offer(2, 2, 1);
        Device.check(app, false);
        assertEquals(2, prefs.getLong("update_new_vc", 0));
        assertEquals(2, prefs.getLong("update_show_type", 0));
        // Show type 2 only records the offer; no activity starts.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void quietDownload_fetchesTheApkAndReports66() throws Exception {
        offer(2, 1, 1);
        Device.check(app, false);
        assertArrayEquals(NEW_APK, Files.readAllBytes(apk.toPath()));
        assertEquals(2, AppUpdater.getSavedVersionCode(app));
        // A quiet download leaves the full APK, version 2 saved, and a record that passes
        // isApkComplete.
        assertTrue(AppUpdater.isApkComplete(app, apk.getPath()));
        assertNotNull(Device.awaitServerLine("action=66", 5000));
    }

    @Test
    public void cutDownload_resumesWithRangeAtTheRecordedOffset() throws Exception {
        offer(2, 1, 1);
        // 100 bytes on disk, state -1 and a saved version 2 that matches the offer, so the checker
        // must resume rather than restart.
        download(Arrays.copyOf(NEW_APK, 100), -1, 2);
        Device.check(app, false);
        // The server logs the Range it received; bytes=100- up to the last index shows the resume
        // began at the recorded length.
        assertNotNull(Device.awaitServerLine("apk com.qihoo.util.appupdate bytes=100-" + (NEW_APK.length - 1), 1000));
        assertArrayEquals(NEW_APK, Files.readAllBytes(apk.toPath()));
        assertEquals(NEW_APK.length, AppUpdater.getDownloadedLength(app));
    }

    @Test
    public void downloadedApk_opensTheDialogWithItsPath_orIsClearedAs44WhenNotInstallable() throws Exception {
        offer(2, 1, 1);
        download(NEW_APK, 1, 2);
        Device.check(app, false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(apk.getPath(), intent.getStringExtra("new_apk_path"));
        assertEquals("com.qihoo.util.appupdate", intent.getStringExtra("package_name"));
        assertEquals(2, ((AppInfo) intent.getParcelableExtra("UpdateAppInfo")).versionCode);
        // The downloaded file must not be writable by other users.
        assertFalse("other apps can't replace it", Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));

        // the installed app is already at the downloaded APK's version
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        // With the installed app at version 2, canInstallApk refuses the same APK, so the check
        // deletes it, resets the saved version and reports 44 instead of opening the dialog.
        offer(3, 1, 1);
        download(NEW_APK, 1, 3);
        Device.check(app, false);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(apk.exists());
        assertEquals(0, AppUpdater.getSavedVersionCode(app));
        assertNotNull(Device.awaitServerLine("action=44", 5000));
    }

    @Test
    public void fromAppStore_sendsStoreStateAndVersion_andOpensTheDialog() throws Exception {
        for (String pkg : new String[] {"com.qihoo.appstore", "com.qihoo.daemon"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.versionCode = 300;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        offer(2, 1, 1);
        Device.check(app, true);
        // A store check logs st 1 and v 300, the version both installed packages were given, and
        // the dialog gets an empty APK path.
        assertNotNull(Device.awaitServerLine("st 1 v 300 ->", 1000));
        assertEquals("", shadowOf(app).getNextStartedActivity().getStringExtra("new_apk_path"));
    }

    @Test
    public void testMode_opensTheDialogWithNoWhenTheStoreIsNotRunning() throws Exception {
        prefs.edit().putBoolean("test_mode", true).commit();
        offer(1, 2, 1);
        Device.check(app, false);
        // Test mode adds t 2 to the logged query; with the store not running the dialog gets NO as
        // its APK path.
        assertNotNull(Device.awaitServerLine(" t 2 ->", 1000));
        assertEquals("NO", shadowOf(app).getNextStartedActivity().getStringExtra("new_apk_path"));

        ActivityManager.RunningAppProcessInfo store = new ActivityManager.RunningAppProcessInfo();
        store.processName = "com.qihoo.appstore";
        // Once a process named com.qihoo.appstore runs, the same check passes an empty path.
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(store));
        Device.check(app, false);
        assertEquals("", shadowOf(app).getNextStartedActivity().getStringExtra("new_apk_path"));
    }

    @Test
    public void staleDownloads_areDeletedAndTheirRecordsReset() throws Exception {
        offer(2, 2, 1);
        // Case 0 has 50 bytes on disk against a recorded 40, case 1 is the whole file still marked
        // in progress, and case 2 is marked complete but saved for version 1 while 2 is offered;
        // each must be deleted and reset.
        byte[][] data = {Arrays.copyOf(NEW_APK, 50), NEW_APK, NEW_APK};
        int[] state = {-1, -1, 1};
        long[] savedVc = {2, 2, 1};
        for (int i = 0; i < 3; i++) {
            download(data[i], state[i], savedVc[i]);
            if (i == 0) {
                AppUpdater.saveDownloadInfo(app, 0, 40, NEW_APK.length - 1, -1); // wrong length
            }
            Device.check(app, false);
            assertFalse("case " + i, apk.exists());
            assertEquals(0, AppUpdater.getDownloadedLength(app));
            assertEquals(0, AppUpdater.getSavedVersionCode(app));
        }
    }

    @Test
    public void appStoreSignedApp_getsNothing() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.qihoo.appstore";
        store.signatures = new Signature[] {new Signature("01")};
        shadowOf(app.getPackageManager()).installPackage(store);
        // Giving the app the store's signature makes checkSignatures match; update_new_vc keeping
        // its default 0 shows the check recorded nothing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = store.signatures;
        offer(2, 2, 1);
        Device.check(app, false);
        assertEquals(0, prefs.getLong("update_new_vc", 0));
    }

    @Test
    public void checksumAndRequest() throws Exception {
        // A fixed expected digest pins md5's lowercase hex output.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DebugLogger.checksum("abc"));
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port is closed again before use, so both tries, 10 ms apart, are refused and
            // request gives null.
            closed = socket.getLocalPort();
        }
        assertNull(DebugLogger.request("http://127.0.0.1:" + closed + "/upgrade", "pn=x", 10, 5000, 5000, 2));
    }
}
