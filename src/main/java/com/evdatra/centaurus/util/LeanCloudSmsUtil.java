/*
 * Wraps LeanCloud SMS verification. requestSMS asks the service to text a code to a phone number.
 * On success it shows a toast and posts a record with the user id and smsType to the app's server.
 * verifyCode checks a code the user entered and reports true or false through AsyncSmsResult. Both
 * work asynchronously and answer in callbacks.
 */
package com.evdatra.centaurus.util;

import android.content.Context;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.conf.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LeanCloud短信发送
 * 
 */
public class LeanCloudSmsUtil {
	public static final int SMS_TYPE_REG = 1;
	public static final int SMS_TYPE_CHG_PASS = 2;
	
	public static void requestSMS(String phoneNumber,final Integer smsType,final Context ctx){
		AVOSCloud.requestSMSCodeInBackground(phoneNumber, new RequestMobileCodeCallback() {

			@Override
			public void done(AVException e) {
				if (e == null){
				    // 发送成功
					Toast.makeText(ctx, "验证短信已发送", Toast.LENGTH_SHORT).show();
					// The record request has a 5-second timeout and a null callback, so its
					// outcome is ignored. smsType must not be null, because toString is called on
					// it here.
					HttpUtils http = new HttpUtils(5*1000);
					RequestParams params = new RequestParams();
					params.addQueryStringParameter("userId", ""+ SystemUtils.getUserID(ctx));
					params.addQueryStringParameter("smsType", smsType.toString());
					http.send(HttpRequest.HttpMethod.POST, API.API_SMS_RECORD,params,null);
				}else{
					e.printStackTrace();
					try {
						// The exception message is parsed as JSON and its "error" field is shown.
						// If the message is not JSON, a generic failure toast is shown instead.
						JSONObject ret = new JSONObject(e.getMessage());
						Toast.makeText(ctx, ret.optString("error"), Toast.LENGTH_SHORT).show();
					} catch (JSONException e1) {
						e1.printStackTrace();
						Toast.makeText(ctx, "短信接口调用失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		});
	}
	
	public interface AsyncSmsResult{
		void resultProcess(boolean ret);
	}
	
	public static void verifyCode(String code,String mobilePhoneNumber,final AsyncSmsResult asr){
		AVOSCloud.verifyCodeInBackground(code, mobilePhoneNumber, new AVMobilePhoneVerifyCallback() {
			
			@Override
			public void done(AVException e) {
				// Any AVException, including a network failure, is reported as a failed
				// verification.
				if (e ==null){
					asr.resultProcess(true);
				}else{
					e.printStackTrace();
					asr.resultProcess(false);
				}
				
			}
		});
	}
}
