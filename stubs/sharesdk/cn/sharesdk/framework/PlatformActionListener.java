/*
 * Stand-in for the ShareSDK share/sign-in SDK in this project: the listener a Platform reports an
 * action's end to (a sign-in or a share), with the three calls the app's screens handle.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
