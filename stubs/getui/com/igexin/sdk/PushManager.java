/*
 * Stand-in for the Getui push SDK in this project: no push service is behind it. initialize()
 * gives this install a client id (random, kept in SharedPreferences) and broadcasts it to the
 * app's push receiver (extras action 10002 and clientid); messages (action 10001, payload bytes)
 * come only from a test, through sendTestMessage.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	/** The action the app's manifest gives its push receiver (GetUIReceiver). */
	private static final String ACTION = "com.igexin.sdk.action.centaurus";
	private static final String PREFS = "push_stand_in";
	private static final String KEY_CLIENT_ID = "clientid";

	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		Intent intent = newIntent(context, 10002);
		intent.putExtra("clientid", getClientid(context));
		context.sendBroadcast(intent);
	}

	/** This install's client id, given on first use and kept from then on. */
	public synchronized String getClientid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String cid = prefs.getString(KEY_CLIENT_ID, null);
		// Unlike the Getui SDK, whose client id comes from its server after registration and is
		// null until then, this stub makes the id on the first call and never returns null.
		if (cid == null) {
			cid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_CLIENT_ID, cid).commit();
		}
		return cid;
	}

	/** Test hook: delivers a push message with this payload to the app's push receiver. */
	public static void sendTestMessage(Context context, byte[] payload) {
		Intent intent = newIntent(context, 10001);
		intent.putExtra("payload", payload);
		context.sendBroadcast(intent);
	}

	private static Intent newIntent(Context context, int action) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", action);
		return intent;
	}
}
