/*
 * Stand-in for the ShareSDK share/sign-in SDK in this project: the Sina Weibo platform, which the
 * callers name by NAME (ShareSDK.getPlatform, OnekeyShare.setPlatform).
 */
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
