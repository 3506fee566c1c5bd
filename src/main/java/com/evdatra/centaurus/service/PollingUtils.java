/*
 * Schedules a service so that it is started repeatedly, through one AlarmManager entry per service
 * class and action.
 */
package com.evdatra.centaurus.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 轮询服务工具: 用AlarmManager按固定间隔重复启动服务
 */
public class PollingUtils {

	/**
	 * 开启轮询服务,立即启动一次,之后每隔seconds秒启动一次
	 * @param context
	 * @param seconds 间隔秒数
	 * @param cls 服务类
	 * @param action 服务的Action
	 */
	public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		// Request code 0 with FLAG_UPDATE_CURRENT means repeated calls for the same class and
		// action reuse one PendingIntent. setRepeating then replaces the earlier alarm instead of
		// adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The first trigger is now, in elapsed time. ELAPSED_REALTIME does not wake the device, so
		// alarms that fall due during sleep fire on wake. The interval is in milliseconds, so 60
		// seconds becomes 60000.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), seconds * 1000, pendingIntent);
	}
}
