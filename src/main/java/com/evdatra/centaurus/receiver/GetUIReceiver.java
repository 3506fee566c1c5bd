/*
 * Handles push broadcasts in two cases. Action 10001 carries a JSON payload: it sets a persisted
 * new-mail or new-message flag, signals the matching UserCenterFragment handler, and may post a
 * status-bar notification. Action 10002 carries the client ID, which is posted to the server
 * together with the stored user ID. Notification IDs come from the shared static counter
 * SystemConfig.NOTIFICATION_ID.
 */
package com.evdatra.centaurus.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.NotificationActivity;
import com.evdatra.centaurus.activity.user.UserCenterFragment;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.util.NoticeType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息推送 信息接收类
 * 
 * 
 */
public class GetUIReceiver extends BroadcastReceiver {
	private final String TAG = "GetUIReceiver";
	/**
	 * Reassigned on every onReceive so showNotification and clearNotification can reach system
	 * services; it holds only the latest broadcast's context.
	 */
	Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		Bundle bundle = intent.getExtras();
		switch (bundle.getInt("action")) {
		case 10001:// 接收消息
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				String data = new String(payload);
				try {
					JSONObject msg = new JSONObject(data);
					String noticeType = msg.optString("noticeType");
					// Each NoticeType value is tested with contains, so a notice type matches when
					// it is any substring of that value, not only when it is equal to it.
					if (NoticeType.Invite.getValue().contains(noticeType) // 邀请
							|| NoticeType.ExpertReply.getValue().contains(noticeType) // 专家解答
							|| NoticeType.PrivateMsg.getValue().contains(noticeType) // 私信
							|| NoticeType.ApplicationMsg.getValue().contains(noticeType)) { // 申请
						// 设置新信件标记
						SystemUtils.setHasNewPrvMailState(context, true);

						// The static handler is null when no UserCenterFragment has set one; then
						// only the persisted flag records the new mail.
						if (UserCenterFragment.newMailFlagHandler != null) {
							Message m = new Message();
							m.obj = true;
							UserCenterFragment.newMailFlagHandler.sendMessage(m);
						}
					} else {
						// 设置新消息标记
						SystemUtils.setHasNewMsgState(context, true);
						if (UserCenterFragment.newMsgFlagHandler != null) {
							Message m = new Message();
							m.obj = true;
							UserCenterFragment.newMsgFlagHandler.sendMessage(m);
						}
					}

					// The notification is skipped when the payload names a positive userId other
					// than the logged-in user. A missing or non-positive userId (optInt yields 0),
					// or the user's own ID, leads to a notification, but only if a non-null title
					// is present.
					if (msg.optInt("userId") > 0 && msg.optInt("userId") != SystemUtils.getUserID(mContext)) {

					} else {
						if (!msg.isNull("title")) {
							showNotification(msg.optString("title"), data);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 10002:// 获取手机ID
			String cid = bundle.getString("clientid");
			try {
				// 5000 is the timeout passed to HttpUtils. With a null callback the POST's outcome
				// is never observed, and any exception is only printed.
				HttpUtils httpTool = new HttpUtils(5000);
				RequestParams params = new RequestParams();
				params.addQueryStringParameter("userId", String.valueOf(SystemUtils.getUserID(context))); // 用户ID
				params.addQueryStringParameter("deviceToken", cid);
				params.addQueryStringParameter("deviceType", "android");
				params.addQueryStringParameter("clientType", "parsec01");
				httpTool.send(HttpRequest.HttpMethod.POST, API.API_DEVICE_UPDATE,
						params, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	private void showNotification(String message, String jsonData) {
		// Advancing the counter first gives each notification a fresh ID. That ID doubles as the
		// PendingIntent request code, so FLAG_UPDATE_CURRENT does not overwrite an earlier
		// notification's extras.
		SystemConfig.NOTIFICATION_ID++;
		SystemUtils.log(TAG, "通知栏消息ID:" + SystemConfig.NOTIFICATION_ID);
		NotificationManager mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.logo, message, System.currentTimeMillis());
		n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;// 声音+指示灯
		n.ledARGB = Color.BLUE;
		n.ledOnMS = 2000;

		Intent notificationIntent = new Intent(mContext, NotificationActivity.class);
		notificationIntent.putExtra("push_msg_content", jsonData);
		notificationIntent.putExtra("notification_msg_id", SystemConfig.NOTIFICATION_ID);
		PendingIntent contentItent = PendingIntent.getActivity(mContext, SystemConfig.NOTIFICATION_ID,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The legacy Notification, with its sound, lights and LED settings, is turned into a
		// Builder so the app-name title, message text and tap intent can be added.
		n = Notification.Builder.recoverBuilder(mContext, n).setContentTitle(mContext.getResources().getString(R.string.app_name)).setContentText(message).setContentIntent(contentItent).build();
		mNM.notify(SystemConfig.NOTIFICATION_ID, n);
	}

	/**
	 * 清除通知栏消息
	 */
	@SuppressWarnings("unused")
	private void clearNotification() {
		NotificationManager mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the notification carrying the counter's current value, which is the one
		// most recently posted by showNotification.
		mNM.cancel(SystemConfig.NOTIFICATION_ID);
	}
}
