/*
 * Stand-in for the ShareSDK share/sign-in SDK in this project: the WeChat platform, which the
 * callers name by NAME (ShareSDK.getPlatform, OnekeyShare.setPlatform).
 */
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";
}
