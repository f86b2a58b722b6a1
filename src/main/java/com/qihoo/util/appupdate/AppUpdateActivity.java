/*
 * Shows the update prompt as a Dialog on top of an invisible, dialog-themed activity, then acts on
 * the user's choice. onCreate takes an AppInfo, a package name and a saved-APK path from the
 * intent extras. An empty path selects flag 0, which shows the download size and hides the later
 * button; any other path selects flag 1, which offers to install the saved package and shows the
 * later button. Each click dismisses the dialog and starts a DownloadThread with an action code
 * chosen by the button and the flag. Dismissing the dialog or pausing the activity finishes it.
 */
package com.qihoo.util.appupdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.qihoo.util.DebugLogger;

public class AppUpdateActivity extends Activity implements
		DialogInterface.OnDismissListener, View.OnClickListener {

	/**
	 * Static, so the value from the most recent onCreate is shared by every instance and is what
	 * startDownload passes on.
	 */
	private static String packageName = null;
	private AppInfo appInfo;
	private Dialog dialog;
	private String titleText;
	private String updateCommentText;
	private UpdateDialogLayout dialogLayout;
	private String apkPath = null;

	@Override
	protected void onCreate(Bundle bundle) {
		// The theme is set before super.onCreate so that it applies to this activity's window.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			super.setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		else
			super.setTheme(android.R.style.Theme_Dialog);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// An alpha of 0 hides the activity's own window, so only the separate Dialog built in
		// showUpdateDialog is seen.
		lp.alpha = 0; // transperent
		getWindow().setAttributes(lp);
		super.onCreate(bundle);
		DebugLogger.log();
		Intent intent = getIntent();
		Bundle myBundle = intent.getExtras();
		if (myBundle != null) {
			appInfo = myBundle.getParcelable("UpdateAppInfo");
			if (appInfo != null) {
				packageName = myBundle.getString("package_name");
				apkPath = myBundle.getString("new_apk_path");
				// The flag drives both the later button and the positive button's text:
				// new_apk_path "" gives 0, and any non-empty path gives 1.
				int newApkFlag = 0;
				if (apkPath.equals(""))
					newApkFlag = 0;
				else
					newApkFlag = 1;
				showUpdateDialog(appInfo, newApkFlag);
			}
		}
	}

	private void showUpdateDialog(final AppInfo info,int newApkFlag) {
		titleText = "发现新版本, " + info.versionName + "来啦";
		updateCommentText = info.updateComment;
		appInfo = info;
		dialogLayout = new UpdateDialogLayout(this);
		switch (newApkFlag) {
			case 0:
				DebugLogger.log();// 发现新版本未下载最新apk
				dialogLayout.laterButton.setVisibility(View.GONE);
				break;
			case 1:
				DebugLogger.log();// 发现新版本且有最新apk
				dialogLayout.laterButton.setVisibility(View.VISIBLE);
				dialogLayout.laterButton.setOnClickListener(this);
				break;
		}
		dialogLayout.setDialogTopBanner(null);
		dialogLayout.getTitleView().setText(titleText);
		dialogLayout.getMessageView().setText(updateCommentText);
		dialogLayout.closeIcon.setOnClickListener(this);
		dialogLayout.getWifiButton().setVisibility(View.GONE);
		dialogLayout.getWifiButton().setOnClickListener(this);
		// Sizes of up to 1024 bytes print as bytes, up to 10240 print as whole KB by integer
		// division, and larger ones print as MB with two decimals, or as GB above 900 MB. For
		// example, 5000 gives "4KB", 3145728 gives "3.00M" and 1073741824 gives "1.00G".
		String bytes = "";
		if (info.size <= 1024L)// <1K
			bytes = info.size + "B";
		else if (info.size <= 1024L * 10)// <10K 取整
			bytes = info.size / 1024L + "KB";
		else {
			float size = info.size * 1.0F / 1024 / 1024; // MB
			String unit = "M";
			if (size > 900) {
				size = size / 1024;
				unit = "G";
			}
			bytes = String.format("%.2f", size) + unit;
		}
		// The same string is passed twice; only the third argument is shown, and only under flag
		// 0.
		dialogLayout.setPositiveButtonText(newApkFlag, bytes, bytes);
		dialogLayout.positiveButtonRow.setOnClickListener(this);

		// set styles
		int dp5 = AppUpdater.dpToPx(this, 5f);
		ButtonStyler buttonStyler = ButtonStyler.getInstance(this);

		dialogLayout.getTitleView().setTextColor(buttonStyler.themeColor);

		dialogLayout.getMessageView().setTextColor(ButtonStyler.lighten(dialogLayout.getMessageView().getCurrentTextColor()));
		ButtonStyler.getInstance(this).applyRoundedStyle(dialogLayout.positiveButtonRow,
				dp5, dp5, dp5, dp5);
		ButtonStyler.getInstance(this).applyButtonStyle(dialogLayout.getWifiButton(),
				dp5, dp5, dp5, dp5);

		ButtonStyler.applyCornerRadii(dialogLayout.getBodyLayout(),
				Color.WHITE, 0, 0, dp5, dp5);

		dialog = new Dialog(this);
		dialog.setOnDismissListener(this);
		// Back presses do not close the dialog, so the buttons, the close icon or finishing the
		// activity are the ways out.
		dialog.setCancelable(false);

		Window window = dialog.getWindow();

		// A transparent background keeps only the rounded views from UpdateDialogLayout visible,
		// not a default dialog frame.
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setFormat(PixelFormat.TRANSLUCENT);

		// This request has to come before setContentView, because Android rejects window features
		// requested after content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogLayout);
		if (dialog != null && !dialog.isShowing())
			dialog.show();
	}

	@Override
	protected void onPause() {
		// Leaving for the installer, the app store or any other activity closes this prompt
		// instead of keeping it in the back stack.
		super.onPause();
		// 切换到其他Activity的时候关闭此Activity
		finish();
	}

	@Override
	protected void onDestroy() {
		// 结束时关闭仍在显示的对话框，不留下它的窗口
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		DebugLogger.log();
		// Every dismissal, including the one at the start of each onClick branch, ends the
		// activity.
		finish();
	}

	/**
	 * Hands the action code and the static package name to a new DownloadThread and starts it
	 * while it is still unstarted.
	 */
	private void startDownload(int whichAction) {

		Thread downloadThread = new DownloadThread(
				this,
				packageName,
				whichAction);
		if (downloadThread.getState() == Thread.State.NEW) {
			downloadThread.start();
		}
	}

	@Override
	public void onClick(View view) {
		// Action codes sent: with no saved APK, the close icon sends 1 and the upgrade button
		// sends 4 for a patch or 8 for a full package. With a saved APK, the close icon sends 12
		// and the upgrade button sends 11. The later button, shown only under flag 1, sends 12.
		if (view == dialogLayout.closeIcon) {
			//右上角关闭
			if (apkPath.equals("")) {
				DebugLogger.log();// 发现新版本未下载最新apk
				dialog.dismiss();
				startDownload(1);
			} else {
				DebugLogger.log();// 发现新版本且有最新apk
				dialog.dismiss();
				startDownload(12);
			}
		} else if (view == dialogLayout.positiveButtonRow) {
			//立即升级
			dialog.dismiss();
			AppUpdater.saveVersionCode(this);

			if (apkPath.equals("")) {
				DebugLogger.log();// 发现新版本未下载最新apk
				AppUpdater.startAppStore(this, appInfo, packageName, false);

				if (appInfo.isPatchUpdate) {
					startDownload(4);// 增量
					DebugLogger.log();
				} else {
					startDownload(8);// 全量
					DebugLogger.log();
				}
			} else {
				startDownload(11);// 跳到已有最新全量包安装界面
				DebugLogger.log();// 跳到已有最新全量包安装界面

				// Opens the saved file with the APK MIME type so that the system package installer
				// handles it.
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.parse("file://" + apkPath),
						"application/vnd.android.package-archive");
				new StringBuilder("-- 全量更新 --请求系统安装APK... apkPath : ")
						.append(apkPath);
				DebugLogger.log();
				startActivity(it);

			}
		} else if (view == dialogLayout.laterButton) {
			//稍后再说
			DebugLogger.log();
			dialog.dismiss();
			startDownload(12);
		}
	}
}
