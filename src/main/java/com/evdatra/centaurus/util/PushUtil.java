/*
 * Posts the device's push client id from PushManager to the server's device-update API. The user
 * id, the device type "android" and a fixed client type go with it.
 */
package com.evdatra.centaurus.util;

import android.content.Context;

import com.igexin.sdk.PushManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.evdatra.centaurus.conf.API;

public class PushUtil {
	/**
	 * 将当前设备的个推id提交到服务器
	 * @param userId 用户id
	 * @param ctx 上下文
	 */
	public static void updatePushState(Integer userId,Context ctx){
		HttpUtils http = new HttpUtils(5*1000);
		RequestParams params = new RequestParams();
		// A null userId is concatenated and sent as the text "null".
		params.addQueryStringParameter("userId", ""+userId);
		params.addQueryStringParameter("deviceToken", PushManager.getInstance().getClientid(ctx));
		params.addQueryStringParameter("deviceType","android");
		params.addQueryStringParameter("clientType","parsec01");
		// The request has a 5-second timeout and a null callback, so the response and any failure
		// are ignored.
		http.send(HttpRequest.HttpMethod.POST, API.API_DEVICE_UPDATE,params,null);
	}
}
