/*
 * Unbound Service whose onCreate opens a DbUtils database for this context and a default HttpUtils
 * client in package-visible fields; onBind returns null.
 */
package com.evdatra.centaurus.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;

public class BaseService extends Service {
	DbUtils db;
	HttpUtils httpUtils;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		db = DbUtils.create(this);
		httpUtils = new HttpUtils();
	}
}
