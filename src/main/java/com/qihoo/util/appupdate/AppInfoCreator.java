package com.qihoo.util.appupdate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator that routes through AppInfo's package constructor; newArray backs typed arrays.
 */
final class AppInfoCreator implements Parcelable.Creator<AppInfo> {

	@Override
	public AppInfo createFromParcel(Parcel parcel) {
		return new AppInfo(parcel);
	}

	@Override
	public AppInfo[] newArray(int i) {
		return new AppInfo[i];
	}
}
