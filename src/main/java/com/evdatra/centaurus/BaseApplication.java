/*
 * Holds one process-wide instance, set in onCreate, through which other code reaches the shared
 * HTTP, bitmap and database helpers and a cached copy of the logged-in user. getUserInfo reads
 * from SystemUtils only on first use or when reload is true, and clearUserInfoCache empties the
 * cache so the next call reads storage again.
 */
package com.evdatra.centaurus;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.model.UserInfo;
import com.evdatra.centaurus.util.ActivityUtility;

/**
 * 应用程序入口，持有全局共享的网络、图片、数据库工具和当前登录用户信息
 */
public class BaseApplication extends Application {

	/**
	 * Null until onCreate runs, so getInstance returns null if called before the application is
	 * created.
	 */
	private static BaseApplication instance;

	public HttpUtils httpUtils;
	public BitmapUtils bitmapUtils;
	public DbUtils dbUtils;

	/** 裁剪、旋转页面处理后的图片，由调用页面取走后置空 */
	public Bitmap cropedImageBitMap;

	/** 登录用户信息缓存 */
	private UserInfo userInfo;

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		httpUtils = new HttpUtils();
		bitmapUtils = new BitmapUtils(this);
		dbUtils = DbUtils.create(this);
	}

	/**
	 * 获取登录用户信息
	 * @param reload true时重新从本地存储读取,否则使用缓存
	 * @return 未登录时为null
	 */
	public UserInfo getUserInfo(boolean reload) {
		// A null result is never kept as a cached answer: the null check sends every later call
		// back to storage until a user is found.
		if (reload || userInfo == null) {
			userInfo = SystemUtils.getUserInfo(this);
		}
		return userInfo;
	}

	/**
	 * 清除登录用户信息缓存
	 */
	public void clearUserInfoCache() {
		userInfo = null;
	}

	/**
	 * 结束指定的Activity
	 * @param activity
	 */
	public void finishActivity(Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}

	/**
	 * 退出应用程序,结束全部Activity
	 */
	public void exit() {
		ActivityUtility.finishAllActivity();
	}
}
