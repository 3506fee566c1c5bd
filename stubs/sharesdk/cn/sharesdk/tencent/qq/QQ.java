/*
 * Stand-in for the ShareSDK share/sign-in SDK in this project: the QQ platform, which the
 * callers name by NAME (ShareSDK.getPlatform, OnekeyShare.setPlatform).
 */
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
