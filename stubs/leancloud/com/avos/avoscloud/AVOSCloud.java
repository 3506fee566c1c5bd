/*
 * Stand-in for the LeanCloud SMS code service in this project: no SMS is sent. A request issues a
 * six-digit random code for the phone and keeps it (a test reads it with getLastSmsCode); a
 * verification succeeds only for the last code issued to that phone. Callbacks run on the main
 * thread, since the callers update the UI.
 */
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;

public class AVOSCloud {
	private static final HashMap<String, String> codes = new HashMap<String, String>();
	private static final SecureRandom random = new SecureRandom();

	public static void requestSMSCodeInBackground(String phone, final RequestMobileCodeCallback callback) {
		String code = String.format("%06d", random.nextInt(1000000));
		synchronized (codes) {
			codes.put(phone, code);
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.done(null);
			}
		});
	}

	public static void verifyCodeInBackground(String code, String phone, final AVMobilePhoneVerifyCallback callback) {
		String issued;
		synchronized (codes) {
			issued = codes.get(phone);
		}
		// A matching code stays valid until a new one is requested for that phone, unlike
		// LeanCloud's codes, which lapse after a set time.
		final AVException e = issued != null && issued.equals(code) ? null : error("验证码错误");
		post(new Runnable() {
			@Override
			public void run() {
				callback.done(e);
			}
		});
	}

	/** Test hook: the last code issued to phone, or null. */
	public static String getLastSmsCode(String phone) {
		synchronized (codes) {
			return codes.get(phone);
		}
	}

	private static AVException error(String message) {
		try {
			return new AVException(new JSONObject().put("error", message).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
