/*
 * Handles the first step of password recovery: checking the entered phone number or email,
 * requesting an SMS code, then verifying the typed code. The same button does both jobs. Its first
 * valid click sends the code and installs a new listener that verifies it. A verified code opens
 * UserModifyPasswordActivity with the phone number and closes this screen.
 */
package com.evdatra.centaurus.activity.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.LeanCloudSmsUtil;

public class FindPassActivity extends BaseActivity {
	@ViewInject(R.id.phoneEditText)
	private EditText phoneEditText;
	@ViewInject(R.id.authCodeEditText)
	private EditText authCodeEditText;
	@ViewInject(R.id.getAuthCodeButton)
	private Button getAuthCodeButton;

	/**
	 * Set only when the entered value passes the pattern check; the verify step reuses it, so
	 * edits to the field after requesting a code are not sent.
	 */
	private String phone = "";
	private String authCode = "";
	/**
	 * Invoked by LeanCloudSmsUtil.verifyCode with whether the code matched.
	 */
	LeanCloudSmsUtil.AsyncSmsResult smsResult = new LeanCloudSmsUtil.AsyncSmsResult() {
		@Override
		public void resultProcess(boolean isSuccess) {

			if (isSuccess) {
				// 验证码正确则跳转到修改密码页面
				Toast.makeText(FindPassActivity.this, "验证成功", Toast.LENGTH_SHORT).show();

				Bundle bundle = new Bundle();
				bundle.putString("user_phone", phone);
				jumpActivity(FindPassActivity.this, UserModifyPasswordActivity.class, bundle);
				// Finished so that going back from the password form does not return here.
				FindPassActivity.this.finish();
				// 验证码错误
			} else {
				Toast.makeText(FindPassActivity.this, "验证失败,请重新输入短信验证码", Toast.LENGTH_SHORT).show();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass);
		ViewUtils.inject(this);
		((TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment)).setTitleLabel("找回密码");
		FontUtils.setFont(getWindow().getDecorView());
	}

	/**
	 * Accepts an 11-digit number starting 13, 14, 15, 17 or 18, or an email-like address; anything
	 * else only shows an error on the field.
	 */
	@OnClick(R.id.getAuthCodeButton)
	private void getAuthCodeButtonOnClick(View view) {
		String loginName = phoneEditText.getText().toString();
		// 验证输入的是否是正确的手机号或邮箱
		if (!loginName.matches("^(13|15|18|14|17)\\d{9}$")
				&& !loginName
						.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
			phoneEditText.setError("请输入正确的手机号");

		} else {
			// 通过leancloud后接口请求获取验证码
			phone = phoneEditText.getText().toString();
			// 发送成功后再次从输入框获取输入的验证码与leancloud反馈的验证码进行对比
				/***** 发送验证码 */
			LeanCloudSmsUtil.requestSMS(phone,
					LeanCloudSmsUtil.SMS_TYPE_CHG_PASS, getBaseContext());
				/***** 发送验证码结束 */
			// 把按钮的状态变为验证
			getAuthCodeButton.setText("点击验证");
			// Replaces the injected click handler, so every later click verifies the code instead
			// of requesting another one.
			getAuthCodeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(authCodeEditText.getText())) {
						authCodeEditText.setError("请输入短信验证码!");
					} else {
						authCode = authCodeEditText.getText().toString();
						LeanCloudSmsUtil.verifyCode(authCode, phone, smsResult);
					}
				}
			});
		}
	}

}
