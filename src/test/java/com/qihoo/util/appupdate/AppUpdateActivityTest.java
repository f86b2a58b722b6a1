/*
 * Runs AppUpdateActivity under Robolectric the way an app would, by replaying the intent
 * showUpdate starts, against the stub server started once for the class. Each test opens the
 * dialog, clicks a button through press, and checks the dialog text, the next started activity and
 * the action line the server logged; two more check size formatting and the AppInfo parcel round
 * trip.
 */
package com.qihoo.util.appupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateActivityTest {
    private static int port;
    private Application app;
    private ActivityController<AppUpdateActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        port = Device.startServer(Files.createTempFile("catalogue", ".txt"));
    }

    @Before
    public void setUp() {
        // Lines from earlier tests would satisfy awaitServerLine, so each test starts with an
        // empty list.
        Device.serverLines.clear();
        app = Device.setUp(port);
    }

    private static AppInfo info(String json) throws Exception {
        // Every AppInfo gets the same base fields, and json supplies the extra ones, such as
        // "sz":800.
        return new AppInfo(new JSONObject("{\"nv\":1,\"vc\":2,\"vn\":\"2.0\",\"uc\":\"Fixes\",\"durl\":\"http://update.example/apk/x\"," + json + "}"));
    }

    /** Opens the dialog from the intent that showUpdate starts. */
    private UpdateDialogLayout open(AppInfo info, String apkPath) {
        AppUpdater.showUpdate(app, info, "com.qihoo.util.appupdate", AppUpdateActivity.class, apkPath);
        // getNextStartedActivity takes the intent off Robolectric's queue, so each open consumes
        // the one showUpdate just started.
        controller = Robolectric.buildActivity(AppUpdateActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return Device.dialogLayout();
    }

    private void press(View view) {
        view.performClick();
        // Idling the main looper runs the work the click posted before the check that the activity
        // is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void upgradeWithoutApk_opensDownloadUrlOrStore_andReports() throws Exception {
        UpdateDialogLayout dialog = open(info("\"sz\":800"), "");
        assertEquals("发现新版本, 2.0来啦", dialog.getTitleView().getText().toString());
        assertEquals("Fixes", dialog.getMessageView().getText().toString());
        assertEquals(View.GONE, dialog.laterButton.getVisibility());
        press(dialog.positiveButtonRow);
        // Without the store installed, upgrade saves a version code of 1, views the durl address
        // directly, and both the action 8 report and the info query reach the server.
        assertEquals(1, AppUpdater.getSavedVersionCode(app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://update.example/apk/x", started.getDataString());
        assertNotNull(Device.awaitServerLine("action=8", 5000));
        assertNotNull(Device.awaitServerLine("report http://info.example/query?", 5000));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.qihoo.appstore";
        // Installing a package named com.qihoo.appstore switches the same button to the market
        // link and the report to action 4.
        shadowOf(app.getPackageManager()).installPackage(store);
        press(open(info("\"pu\":1"), "").positiveButtonRow);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.qihoo.appstore", started.getPackage());
        assertEquals("market://details?id=com.qihoo.util.appupdate", started.getDataString());
        assertNotNull(Device.awaitServerLine("action=4", 5000));
    }

    @Test
    public void withApk_installReports11_laterAndCloseReport12() throws Exception {
        UpdateDialogLayout dialog = open(info("\"sz\":800"), "/sdcard/new.apk");
        // A non-empty apkPath turns the positive button into an install button and shows the later
        // button.
        assertEquals("已有安装包, 直接安装", ((TextView) dialog.positiveButtonRow.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, dialog.laterButton.getVisibility());
        press(dialog.positiveButtonRow);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("file:///sdcard/new.apk", started.getDataString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertNotNull(Device.awaitServerLine("action=11", 5000));

        press(open(info("\"sz\":800"), "/sdcard/new.apk").laterButton);
        assertNotNull(Device.awaitServerLine("action=12", 5000));
        // Cleared because the earlier action=12 line would otherwise satisfy the next wait.
        Device.serverLines.clear();
        press(open(info("\"sz\":800"), "/sdcard/new.apk").closeIcon);
        assertNotNull(Device.awaitServerLine("action=12", 5000));
        Device.serverLines.clear();
        press(open(info("\"sz\":800"), "").closeIcon);
        // contains would also match action=11 or action=12, so endsWith proves the close without
        // an APK reported exactly action 1.
        assertTrue(Device.awaitServerLine("action=1", 5000).endsWith("action=1"));
    }

    @Test
    public void pause_endsTheActivity() throws Exception {
        open(info("\"sz\":800"), "");
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void sizeText_inBytesKilobytesMegabytesAndGigabytes() throws Exception {
        long[] sizes = {800, 5000, 20480, 1073741824L};
        // 5000 bytes shows as 4KB, so kilobytes are truncated, while 20480 bytes, about 0.0195 MB,
        // shows as 0.02M with two decimals, and 1073741824 bytes is exactly 1.00G.
        String[] texts = {"800B", "4KB", "0.02M", "1.00G"};
        for (int i = 0; i < sizes.length; i++) {
            UpdateDialogLayout dialog = open(info("\"sz\":" + sizes[i]), "");
            assertEquals(texts[i], ((TextView) dialog.positiveButtonRow.getChildAt(2)).getText().toString());
        }
    }

    @Test
    public void appInfo_fromJsonAndThroughParcelUnchanged() throws Exception {
        AppInfo info = info("\"pu\":1,\"sz\":631,\"puz\":90,\"op\":1,\"ty\":2,\"ch\":\"77\"");
        assertEquals(2, info.updateType);
        assertEquals(1, info.opType);
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinding to 0 makes createFromParcel read from the first written byte; equal toString
        // output then shows the fields survived.
        parcel.setDataPosition(0);
        AppInfo copy = AppInfo.CREATOR.createFromParcel(parcel);
        assertEquals(info.toString(), copy.toString());
        assertTrue(copy.isNewVersion && copy.isPatchUpdate);
        assertEquals("77", copy.appstoreChannelName);
    }
}
