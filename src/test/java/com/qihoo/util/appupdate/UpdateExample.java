/*
 * Runs the app's update check under Robolectric against the update server at the given port, then
 * reports what the user would see. Up to two checks run. A first check that starts no activity but
 * leaves the APK on disk is followed by a second check. A check that starts no activity ends the
 * run, printing the stored preferences. Otherwise the started AppUpdateActivity is built, and its
 * dialog's title, message and buttons are printed. The chosen button is clicked and the resulting
 * activity start is printed.
 */
package com.qihoo.util.appupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: plays the app that embeds the library, against a running stubs/UpdateServer.java.
 * Properties: port (8089), button (upgrade, later, close), fromAppStore, testMode.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    @Test
    public void run() throws Exception {
        Application app = Device.setUp(Integer.getInteger("port", 8089));
        // commit writes synchronously, so test_mode is stored before the first check reads it;
        // Boolean.getBoolean gives true only when -DtestMode=true.
        app.getSharedPreferences("jg_app_update_settings_random", Context.MODE_PRIVATE).edit()
                .putBoolean("test_mode", Boolean.getBoolean("testMode")).commit();
        for (int check = 1; check <= 2; check++) {
            Device.check(app, Boolean.getBoolean("fromAppStore"));
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // activities it started itself; null means none.
            Intent intent = shadowOf(app).getNextStartedActivity();
            File apk = new File(AppUpdater.getApkPath(app));
            // A first check may only download the APK without showing a dialog, so a second check
            // is run to reach the dialog.
            if (intent == null && check == 1 && apk.exists()) {
                System.out.println("check 1: downloaded " + apk + " (" + apk.length() + " bytes); checking again");
                continue;
            }
            if (intent == null) {
                SharedPreferences prefs = app.getSharedPreferences("jg_app_update_settings_random", Context.MODE_PRIVATE);
                // update_new_vc equal to -1 is printed as nothing new; any other value, including
                // the default 0 when the key is absent, as no dialog.
                System.out.println("check " + check + ": " + (prefs.getLong("update_new_vc", 0) == -1 ? "nothing new" : "no dialog") + "; preferences " + prefs.getAll());
                return;
            }
            System.out.println("check " + check + ": started " + intent.getComponent().getClassName() + " with APK path \"" + intent.getStringExtra("new_apk_path") + "\"");
            AppUpdateActivity activity = Robolectric.buildActivity(AppUpdateActivity.class, intent).setup().get();
            UpdateDialogLayout dialog = Device.dialogLayout();
            System.out.println("title:   " + dialog.getTitleView().getText());
            System.out.println("comment: " + dialog.getMessageView().getText());
            StringBuilder button = new StringBuilder();
            // The positive button's label is the concatenation of its visible children; a hidden
            // child adds nothing.
            for (int i = 0; i < dialog.positiveButtonRow.getChildCount(); i++) {
                View part = dialog.positiveButtonRow.getChildAt(i);
                button.append(part.getVisibility() == View.VISIBLE ? ((TextView) part).getText() : "");
            }
            System.out.println("button:  " + button + (dialog.laterButton.getVisibility() == View.VISIBLE ? " | " + dialog.laterButton.getText() : ""));
            // Any value other than later or close clicks the positive button row.
            String press = System.getProperty("button", "upgrade");
            System.out.println("pressing " + press);
            (press.equals("later") ? dialog.laterButton : press.equals("close") ? dialog.closeIcon : dialog.positiveButtonRow).performClick();
            // Runs the work the click posted to the main looper, so any activity it starts is
            // recorded before it is read below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            System.out.println("started: " + (started == null ? "nothing" : started.getAction() + " " + started.getDataString() + (started.getType() == null ? "" : " " + started.getType())));
            System.out.println("activity finishing: " + activity.isFinishing());
            Thread.sleep(2000); // the reports' threads reach the server
            // The run stops after the first dialog, so a second check never follows a shown
            // dialog.
            return;
        }
    }
}
