/*
 * Base for the app's activities: each instance registers itself with ActivityUtility on creation
 * and unregisters on destruction, so ActivityUtility can finish all live pages at once. The static
 * helpers (goLogin, showMessageDialog, jumpActivity, dip2px, callPhone) take a Context instead of
 * using this, which lets BaseFragment and other non-activity code call them directly.
 */
package com.evdatra.centaurus.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.user.UserLoginActivity;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.util.ActivityUtility;
import com.evdatra.centaurus.util.IntentUtility;

/**
 * 所有页面的基类: 登录判断、跳转登录、消息对话框、页面跳转和尺寸换算
 */
public class BaseActivity extends FragmentActivity {

	protected String tag = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加入集合,退出应用时统一结束
		ActivityUtility.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 销毁后移出集合
		ActivityUtility.removeActivity(this);
	}

	/**
	 * 判断用户是否已登录
	 */
	public boolean isLogin() {
		// A stored user ID of 0 counts as not logged in; any other value counts as logged in.
		return SystemUtils.getUserID(this) != 0;
	}

	/**
	 * 跳转到登录页面
	 * @param context
	 * @param toWhere 登录后返回的页面(UserLoginActivity.TO_*),为null时登录后只关闭登录页面
	 */
	public static void goLogin(Context context, String toWhere) {
		Intent intent = new Intent(context, UserLoginActivity.class);
		if (toWhere != null) {
			intent.putExtra(UserLoginActivity.TO_WHERE, toWhere);
		}
		context.startActivity(intent);
	}

	/**
	 * 显示只有确定按钮的消息对话框
	 * @param context
	 * @param msg
	 */
	public static void showMessageDialog(Context context, String msg) {
		final Dialog dialog = new MessageDialog(context, R.style.DefaultDialogStyle);
		// show() must come before findViewById: MessageDialog sets its content view in onCreate,
		// which the platform runs on the first show, so the views do not exist earlier.
		dialog.show();
		TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
		msgTextView.setText(msg);
		// Hiding the cancel button leaves only the confirm button, whose listener just dismisses
		// the dialog.
		dialog.findViewById(R.id.cancelButton).setVisibility(View.GONE);
		Button sureButton = (Button) dialog.findViewById(R.id.sureButton);
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 页面跳转
	 * @param context
	 * @param cls 目标页面
	 * @param bundle 传递的参数,可为null
	 */
	public static void jumpActivity(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
	}

	/**
	 * 获取屏幕宽度(像素)
	 */
	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * dp转换为px
	 */
	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
		// plus 0.5 gives 5.0 and so 5, where truncation alone would give 4.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 测量控件当前内容的高度(像素),控件尚未布局时也可用
	 */
	public int getViewHeight(View view) {
		// An UNSPECIFIED spec lets the view report its natural height with no parent limit, which
		// is why this works before layout; the result ignores any height limit the real parent
		// would impose.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return view.getMeasuredHeight();
	}

	/**
	 * 调出拨号界面,不直接拨打
	 */
	public static void callPhone(String phoneNum, Context context) {
		context.startActivity(IntentUtility.invokeCallDialog(phoneNum));
	}
}
