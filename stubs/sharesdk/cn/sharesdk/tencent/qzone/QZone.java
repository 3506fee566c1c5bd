/*
 * Stand-in for the ShareSDK share/sign-in SDK in this project: the QZone platform, which the
 * callers name by NAME (ShareSDK.getPlatform, OnekeyShare.setPlatform).
 */
package cn.sharesdk.tencent.qzone;

public class QZone {
	public static final String NAME = "QZone";
}
