/*
 * Stand-in for the ShareSDK share/sign-in SDK in this project: the WeChat Moments platform, which the
 * callers name by NAME (ShareSDK.getPlatform, OnekeyShare.setPlatform).
 */
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}
