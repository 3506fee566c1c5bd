/*
 * Stand-in for the ShareSDK share/sign-in SDK in this project: the signed-in user of one platform
 * (id, name, icon); empty until a sign-in completes.
 */
package cn.sharesdk.framework;

public class PlatformDb {
	String userId;
	String userName;
	String userIcon;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}
}
