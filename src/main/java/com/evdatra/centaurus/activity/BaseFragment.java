/*
 * Gives fragments the same helpers as BaseActivity by delegating to its static methods. isLogin
 * passes the application instance as the Context, so it does not depend on the fragment being
 * attached to an activity.
 */
package com.evdatra.centaurus.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.conf.SystemUtils;

/**
 * 所有Fragment的基类,提供与BaseActivity相同的辅助方法
 */
public class BaseFragment extends Fragment {

	/**
	 * 判断用户是否已登录
	 */
	public boolean isLogin() {
		return SystemUtils.getUserID(BaseApplication.getInstance()) != 0;
	}

	public void goLogin(Context context, String toWhere) {
		BaseActivity.goLogin(context, toWhere);
	}

	public void showMessageDialog(Context context, String msg) {
		BaseActivity.showMessageDialog(context, msg);
	}

	public void jumpActivity(Context context, Class<?> cls, Bundle bundle) {
		BaseActivity.jumpActivity(context, cls, bundle);
	}

	/**
	 * 获取屏幕宽度(像素)
	 */
	public int getScreenWidth() {
		// Unlike isLogin, getResources() requires the fragment to be attached to an activity.
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int dip2px(Context context, float dpValue) {
		return BaseActivity.dip2px(context, dpValue);
	}
}
