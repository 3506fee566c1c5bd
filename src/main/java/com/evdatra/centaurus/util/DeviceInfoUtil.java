/*
 * A null or empty ANDROID_ID both take the fallback. Because each such call makes a fresh UUID,
 * the result is stable across calls only where ANDROID_ID exists.
 */
package com.evdatra.centaurus.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备信息
 */
public class DeviceInfoUtil {

	/**
	 * 设备唯一标识: 系统的ANDROID_ID,取不到时生成随机UUID(由调用者保存)
	 */
	public static String getDeviceUniqueID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
		}
		return id;
	}
}
