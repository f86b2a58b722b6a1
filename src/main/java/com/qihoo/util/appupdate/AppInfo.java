/*
 * Holds the update details for one app, parsed from a JSON object with short keys, and carries
 * them between components as a Parcelable. The JSON constructor fills the fields and substitutes
 * defaults for a missing store URL or channel name. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order. Fields they skip, opType and updateType, come back as
 * 0 after a round trip through a Parcel.
 */
package com.qihoo.util.appupdate;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public final class AppInfo implements Parcelable {

	// 正常是false
	public boolean isNewVersion = false;
	public long versionCode = 0;

	public String versionName;
	public boolean isPatchUpdate = false;
	public long size = 0;
	private long patchUpdateSize = 0;
	public String updateComment;

	public String downloadUrl; // 请求下载url

	private String packageName;

	private String appStoreDownloadUrl;
	public String appstoreChannelName;

	public int opType;

	public int updateType; // 默认值为0

	/**
	 * Reads fields in exactly the order writeToParcel writes them, with booleans stored as ints
	 * where 1 means true; adding or reordering a field on one side without the other shifts every
	 * value read after it.
	 */
	AppInfo(Parcel parcel) {
		isNewVersion = parcel.readInt() == 1;
		versionCode = parcel.readLong();
		isPatchUpdate = parcel.readInt() == 1;
		size = parcel.readLong();
		patchUpdateSize = parcel.readLong();
		updateComment = parcel.readString();

		versionName = parcel.readString();
		downloadUrl = parcel.readString();

		packageName = parcel.readString();

		appStoreDownloadUrl = parcel.readString();
		appstoreChannelName = parcel.readString();
	}

	/* package */AppInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeInt(isNewVersion ? 1 : 0);
		parcel.writeLong(versionCode);
		parcel.writeInt(isPatchUpdate ? 1 : 0);
		parcel.writeLong(size);
		parcel.writeLong(patchUpdateSize);
		parcel.writeString(updateComment);

		parcel.writeString(versionName);
		parcel.writeString(downloadUrl);

		parcel.writeString(packageName);

		parcel.writeString(appStoreDownloadUrl);
		parcel.writeString(appstoreChannelName);

	}

	public static final Parcelable.Creator<AppInfo> CREATOR = new AppInfoCreator();

	public AppInfo(JSONObject json) {
		opType = json.optInt("op");
		// Only a value of exactly 1 counts as true; a missing key makes optInt return 0, so absent
		// or any other number means false.
		isNewVersion = json.optInt("nv") == 1;
		versionCode = json.optLong("vc");
		versionName = json.optString("vn");
		isPatchUpdate = json.optInt("pu") == 1;
		size = json.optLong("sz");
		patchUpdateSize = json.optLong("puz");
		updateComment = json.optString("uc");
		downloadUrl = json.optString("durl");

		// A null fallback lets a missing key come back as null rather than an empty string, and
		// the TextUtils.isEmpty checks below treat null and "" alike when applying defaults.
		appStoreDownloadUrl = json.optString("adurl", null);
		appstoreChannelName = json.optString("ch", null);

		updateType = json.optInt("ty", 0);

		if (TextUtils.isEmpty(appStoreDownloadUrl)) {
			appStoreDownloadUrl = "http://channel.appstore.example/channel/getUrl?src=440001&app=appbox";
		}
		// The default channel name equals the src parameter inside the default store URL above, so
		// the two defaults stay consistent when both keys are absent.
		if (TextUtils.isEmpty(appstoreChannelName))
			appstoreChannelName = "440001";

		String downloadTarLsl = json.optString("lsl"); // lsl下载url
		String downloadTarLsl1 = json.optString("lsl1"); // lsl1下载url
		String apkMd5 = json.optString("apkmd5");
		String downloadTarMd5 = json.optString("smd5");
	}

	/**
	 * Builds a multi-line debug string of the parcelled fields; opType and updateType are not
	 * included.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("AppInfo[");
		sb.append("\n\tisNewVersion:").append(isNewVersion);
		sb.append("\n\t,versionCode:").append(versionCode);
		sb.append("\n\t,isPatchUpdate:").append(isPatchUpdate);
		sb.append("\n\t,size:").append(size);
		sb.append("\n\t,patchUpdateSize:").append(patchUpdateSize);
		sb.append("\n\t,updateComment:").append(updateComment);
		sb.append("\n\t,versioName:").append(versionName);
		sb.append("\n\t,downloadUrl:").append(downloadUrl);
		sb.append("\n\t,packageName:").append(packageName);
		sb.append("\n\t,appStoreDownloadUrl:").append(appStoreDownloadUrl);
		sb.append("\n\t,appstoreChannelName:").append(appstoreChannelName);
		sb.append("\n\t");
		return sb.toString();
	}
}
