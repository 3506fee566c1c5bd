/*
 * Both methods ask PackageManager for package info and treat NameNotFoundException as the answer:
 * 0 for this app's version code, and false for the installed-app check.
 */
package com.evdatra.centaurus.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用程序信息
 */
public class AppUtil {

	/**
	 * 获取当前应用的版本号(versionCode),取不到时为0
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 判断手机上是否安装了指定包名的应用
	 */
	public static boolean isPkgInstalled(Context context, String packageName) {
		try {
			// Flags 0 is enough here, since only whether the package exists matters and not its
			// details.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
