package com.qihoo.util.appupdate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Creator that routes through AppInfo's package constructor; newArray backs typed arrays.
 */
final class AppInfoCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel parcel) {
		return new AppInfo(parcel, (byte) 0);
	}

	@Override
	public Object[] newArray(int i) {
		return new AppInfo[i];
	}
}
