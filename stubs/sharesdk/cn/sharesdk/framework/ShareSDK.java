/*
 * Stand-in for the ShareSDK share/sign-in SDK in this project: hands out the platforms by name.
 * No service is behind it; a test decides who is signed in on a platform and whether a share
 * completes, with the two static test hooks below (by default: nobody, and no).
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
	private static final HashMap<String, String[]> testUsers = new HashMap<String, String[]>();
	private static boolean testShareCompletes;

	/** Nothing to set up: there is no service to connect to. */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		// A new Platform is made per call, so its PlatformDb starts empty; ShareSDK returns the
		// platform it holds, keeping the signed-in user.
		return new Platform(name);
	}

	/**
	 * Test hook: the user a sign-in on platformName gives (its PlatformDb id, name and icon).
	 * A null id takes the user away again.
	 */
	public static synchronized void setTestUser(String platformName, String id, String name, String icon) {
		if (id == null) {
			testUsers.remove(platformName);
		} else {
			testUsers.put(platformName, new String[] { id, name, icon });
		}
	}

	/** Test hook: whether a share completes (true) or ends in onError (false, the default). */
	public static synchronized void setTestShareCompletes(boolean completes) {
		testShareCompletes = completes;
	}

	static synchronized String[] getTestUser(String platformName) {
		return testUsers.get(platformName);
	}

	static synchronized boolean shareCompletes() {
		return testShareCompletes;
	}
}
