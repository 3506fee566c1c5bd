/*
 * Changes a password in one of two modes, chosen by the launching intent. Normal mode asks for the
 * old password, while find-password mode, entered when a user_phone extra is present, hides that
 * field. submitClick validates the fields, builds a JSON body with oldpwd, newpwd and username,
 * and posts it. CommonRequestCallBack passes the reply to ddi.displayData, which shows the
 * server's message and closes the screen on success.
 */
package com.evdatra.centaurus.activity.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.common.CommonRequestCallBack;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.util.FontUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码页面
 */
public class UserModifyPasswordActivity extends BaseActivity {

	@ViewInject(R.id.modifypwd_oldpwd)
	EditText oldpwd;

	@ViewInject(R.id.modifypwd_newpwd)
	EditText newpwd;

	@ViewInject(R.id.modifypwd_repeatpwd)
	EditText repeatpwd;

	private String userPhone = "";
	/**
	 * Set only when user_phone is supplied. It hides the old-password field and changes which
	 * oldpwd and username values are sent.
	 */
	private boolean isFindPass = false;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_user_modify_pwd);
		ViewUtils.inject(this);
		FontUtils.setFont(this.getWindow().getDecorView());
		// 用户登录手机号
		Bundle bn = this.getIntent().getExtras();
		if (bn != null) {
			if (bn.containsKey("user_phone")) {
				userPhone = bn.getString("user_phone");
				isFindPass = true;
			}
		}

		if (isFindPass)
			oldpwd.setVisibility(View.GONE);

		TitleBarFragment titleBar = (TitleBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title_bar_fragment);
		titleBar.setTitleLabel("修改密码");
	}

	/**
	 * Checks run in order and stop at the first failure. First the old password must be present
	 * (normal mode only), then the new one must be at least 6 characters, so "abc12" with length 5
	 * fails. Finally it must exactly match the repeat field.
	 */
	public void submitClick(View view) throws JSONException {
		if (!isFindPass && oldpwd.getText().length() == 0) {
			oldpwd.setError("原密码不能为空");
		} else if (newpwd.getText().length() < 6) {
			newpwd.setError("密码不能小于6位");
		} else if (!newpwd.getText().toString()
				.contentEquals(repeatpwd.getText().toString())) {
			repeatpwd.setError("两次输入的密码不一致");
		} else {
			// Uses its own HttpUtils with a 5000 ms timeout instead of the shared application
			// instance.
			HttpUtils http = new HttpUtils(5000);
			RequestParams params = new RequestParams();
			JSONObject json = new JSONObject();
			// The old-password field is hidden in find-password mode, so a fixed literal is sent
			// as oldpwd there.
			if (isFindPass)
				json.put("oldpwd", "FiNdPaSs");
			else
				json.put("oldpwd", oldpwd.getText().toString());
			json.put("newpwd", newpwd.getText().toString());

			// 用户登录名
			if (!TextUtils.isEmpty(userPhone) && userPhone.length() > 0) {
				json.put("username", userPhone);
			} else {
				json.put("username",SystemUtils.getUserLoginName(getApplicationContext()));
			}

			params.addBodyParameter("json", json.toString());
			http.send(HttpRequest.HttpMethod.POST, API.API_USER_MODIFY_PWD, params,
					new CommonRequestCallBack(ddi, this, getFragmentManager(),
							true, API.API_USER_MODIFY_PWD));
		}
	}

	CommonRequestCallBack.DisplayDataInterface ddi = new CommonRequestCallBack.DisplayDataInterface() {
		@Override
		public void processFail(HttpException t, String strMsg) {
		}

		@Override
		public void displayData(String json, boolean isCache, String url) {
			try {
				JSONObject obj = new JSONObject(json);
				// optInt gives 0 when status is missing. Both branches show msg, but only a
				// success status closes the screen. A non-JSON reply shows the parse exception's
				// message instead.
				if (obj.optInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
					Toast.makeText(getApplicationContext(),
							obj.optString("msg"), Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(),
							obj.optString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Clears all three fields, including the old-password field that is hidden in find-password
	 * mode.
	 */
	public void resetClick(View view) {
		oldpwd.setText("");
		newpwd.setText("");
		repeatpwd.setText("");
	}
}
