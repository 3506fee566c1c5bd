/*
 * Signs a user in either with a phone number or email plus password posted to the login API, or
 * through a third-party account authorised by ShareSDK and then posted to the third-party login
 * API. After a successful password login, the login name and the returned ssid are stored, the
 * push state is updated, a profile request is started, and the activity finishes. When the profile
 * arrives, logined() sends a message to the static reload handlers of other screens. It may then
 * open MainActivity on a tab chosen by the TO_WHERE extra. Third-party results arrive in
 * onComplete, which hands them to handleMessage and then to completeThridLogin.
 */
package com.evdatra.centaurus.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.activity.MainActivity;
import com.evdatra.centaurus.activity.collocation.AttenCollocationListFragment;
import com.evdatra.centaurus.activity.collocation.SimilarCollocationListFragment;
import com.evdatra.centaurus.activity.group.AllGroupFragment;
import com.evdatra.centaurus.activity.group.MyFocusGroupFragment;
import com.evdatra.centaurus.activity.group.SetFocusGroupActivity;
import com.evdatra.centaurus.common.OnLoginListener;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.util.AppUtil;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.util.PushUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler.Callback is implemented so that onComplete can call handleMessage directly as its
 * dispatcher. PlatformActionListener receives the ShareSDK authorisation callbacks registered in
 * authorize().
 */
public class UserLoginActivity extends BaseActivity implements Handler.Callback,
		PlatformActionListener {

	public static final String TAG = "UserLoginActivity";

	@ViewInject(R.id.backButton)
	private FrameLayout backButton;

	@ViewInject(R.id.passwordEditText)
	private EditText passwordEditText;

	@ViewInject(R.id.regButton)
	private TextView regButton;

	@ViewInject(R.id.loginButton)
	private Button loginButton;

	@ViewInject(R.id.phoneOrMailEditText)
	private EditText phoneOrMailEditText;

	@ViewInject(R.id.findbackPassButton)
	private TextView findbackPassButton;


	/**
	 * Destination key copied from the TO_WHERE extra. It stays empty unless the caller set it, and
	 * then logined() starts nothing. It is passed on unchanged to the register screen.
	 */
	private String toWhere = "";

	/**
	 * Extra key and its accepted values. In logined() each value maps to a MainActivity tab_id,
	 * from 1 for TO_MASTER up to 6 for TO_MY_FOCUS_GROUP.
	 */
	public static final String TO_WHERE = "to_where";
	public static final String TO_MASTER = "to_master_index";
	public static final String TO_POST_COLLOCATION = "to_post_collocation";
	public static final String TO_USER_CENTER = "to_user_center";
	public static final String TO_MY_SIMILAR = "to_my_similar";
	public static final String TO_MY_ATTEN = "to_my_atten";
	public static final String TO_MY_FOCUS_GROUP = "to_my_focus_group";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login);
		// Must run after setContentView so that the @ViewInject fields and @OnClick handlers bind
		// to the inflated layout. initView reads those fields, so it has to come after this.
		ViewUtils.inject(this);
		FontUtils.setFont(this.getWindow().getDecorView());
		initView();

	}

	private void initView() {
		// 返回的页面类型
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.containsKey(TO_WHERE)) {
			toWhere = bundle.getString(TO_WHERE);
			SystemUtils.log(TAG, "登录后返回:" + toWhere);
		}
		// Prefills the account field with the name saved by setLoginName after an earlier
		// successful password login.
		String lastLoginUserName = SystemUtils.getUserLoginName(this);
		if (!TextUtils.isEmpty(lastLoginUserName)){
			phoneOrMailEditText.setText(lastLoginUserName);
		}
	}

	@OnClick(R.id.backButton)
	public void back(View v) {
		this.finish();
	}

	/**
	 * 点击登陆
	 * 
	 * @param view
	 */
	@OnClick(R.id.loginButton)
	public void loginButtonOnClick(View view) {

		String phoneOrMail = this.phoneOrMailEditText.getText().toString();
		// Accepts an 11-digit mobile number starting with 13, 14, 15, 17 or 18: 13812345678
		// matches as 13 followed by nine digits. It also accepts an email whose domain ends in a
		// 2–4 letter suffix or a bracketed numeric form. Anything else puts an error on the field
		// and stops.
		if (!phoneOrMail.matches("^(13|15|18|14|17)\\d{9}$")// 手机验证
				&& !phoneOrMail
						.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"))// 邮件验证
		{
			this.phoneOrMailEditText.setError("请输入正确的手机号或邮箱地址");
			return;
		}

		// The password is only checked for being empty. Its length and content are left to the
		// server.
		if (TextUtils.isEmpty(this.passwordEditText.getText())) {
			this.passwordEditText.setError("请输入密码!");
			return;
		}
		String password = passwordEditText.getText().toString();

		login(phoneOrMail, password);

	}

	/**
	 * Serialises a LoginRequestParam with JsonUtil.object2Json and posts it as the single "json"
	 * body field. The callback runs later, so this method returns before the outcome is known.
	 */
	public void login(String phoneOrMail, String password) {
		LoginRequestParam loginRequestParam = new LoginRequestParam();
		loginRequestParam.setLoginName(phoneOrMail);
		loginRequestParam.setPwd(password);

		RequestParams params = new RequestParams();
		params.addBodyParameter("json",
				JsonUtil.object2Json(loginRequestParam));

		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.POST_USER_LOGIN,
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						Toast.makeText(UserLoginActivity.this, "登录中...",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						SystemUtils.log(UserLoginActivity.TAG, "登录返回:"
								+ responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							// Only a status equal to API_RESPONSE_STATE_SUCCESS counts as a login.
							// Any other status shows the server's msg text in a dialog. A
							// malformed body or a missing key is only printed.
							if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								SystemUtils.setLoginName(UserLoginActivity.this , loginRequestParam.getLoginName());
								SystemUtils.setLoginUserID(UserLoginActivity.this, jsonObject
										.getJSONObject("user").getInt("ssid"));
								PushUtil.updatePushState(jsonObject.getJSONObject("user").getInt("ssid"),UserLoginActivity.this);
								// The profile request is asynchronous, so finish() below runs
								// before its callback. The reloads and navigation in logined()
								// happen only inside that later callback.
								loadUserInfo();

								finish(); // 退出登录
							} else {
								showMessageDialog(UserLoginActivity.this,
										jsonObject.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showMessageDialog(UserLoginActivity.this, "网络异常,请检查后重试");
					}
				});
	}

	/**
	 * Holds the two values that JsonUtil.object2Json turns into the password-login request body.
	 */
	class LoginRequestParam {
		private String loginName;
		private String pwd;

		public String getLoginName() {
			return loginName;
		}

		public void setLoginName(String loginName) {
			this.loginName = loginName;
		}

		public String getPwd() {
			return pwd;
		}

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}
	}

	/**
	 * 点击注册按钮
	 * 
	 * @param view
	 */
	@OnClick(R.id.regButton)
	public void regButtonOnClick(View view) {
		// Forwards toWhere so the register flow keeps the post-login destination. This screen then
		// finishes, so it is not left behind the register screen.
		Intent intent = new Intent(this, UserRegisterActivity.class);
		intent.putExtra(TO_WHERE, toWhere);
		startActivity(intent);
		this.finish();
	}

	/**
	 * 登陆成功后做的操作
	 */
	private void logined() {
		// Each static handler is null-checked because the screen that owns it may not exist. The
		// what values (100, or 0 for SetFocusGroupActivity) are simply what those handlers are
		// sent.
		if (UserCenterFragment.reloadUserInfoHandler != null)
			UserCenterFragment.reloadUserInfoHandler.sendEmptyMessage(100);
		if (SimilarCollocationListFragment.reloadDataHandler != null)
			SimilarCollocationListFragment.reloadDataHandler
					.sendEmptyMessage(100);
		if (AttenCollocationListFragment.reloadDataHandler != null)
			AttenCollocationListFragment.reloadDataHandler.sendEmptyMessage(100);
		if (SetFocusGroupActivity.reloadDataHandler != null)
			SetFocusGroupActivity.reloadDataHandler.sendEmptyMessage(0);
		if (MyFocusGroupFragment.reloadDataHandler != null)
			MyFocusGroupFragment.reloadDataHandler.sendEmptyMessage(100);
		if (AllGroupFragment.reloadDataHandler != null)
			AllGroupFragment.reloadDataHandler.sendEmptyMessage(100);

		// At most one branch matches. An empty or unlisted toWhere matches none, so no activity is
		// started.
		if (toWhere.equals(TO_MASTER)) {
			SystemUtils.log(null, "登录前点击了主屏搭配师按钮");
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("tab_id", 1);
			startActivity(intent);
		} else if (toWhere.equals(TO_POST_COLLOCATION)) {
			SystemUtils.log(null, "登录前点击了主屏秀搭配按钮");
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("tab_id", 2);
			startActivity(intent);
		} else if (toWhere.equals(TO_USER_CENTER)) {
			SystemUtils.log(null, "登录前点击了用户中心");
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("tab_id", 3);
			startActivity(intent);
		} else if (toWhere.equals(TO_MY_SIMILAR)) {
			SystemUtils.log(null, "登录前点击了与我相似的搭配按钮");
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("tab_id", 4);
			startActivity(intent);
		} else if (toWhere.equals(TO_MY_ATTEN)) {
			SystemUtils.log(null, "登录前点击了我关注的按钮");
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("tab_id", 5);
			startActivity(intent);
		} else if (toWhere.equals(TO_MY_FOCUS_GROUP)) {
			SystemUtils.log(null, "登录前点击我关注兴趣小组列表");
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("tab_id", 6);
			startActivity(intent);
		}
	}

	@OnClick(R.id.loginForQQButton)
	public void loginForQQButtonOnClick(View view) {
		Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
		authorize(qq);
	}

	@OnClick(R.id.loginForWeixinButton)
	public void loginForWeixinButtonOnClick(View view) {
		// WeChat authorisation is attempted only when the com.tencent.mm package is installed.
		// Otherwise a toast asks for the client to be installed.
		if (AppUtil.isPkgInstalled(this, "com.tencent.mm")) {
			Platform weixin = ShareSDK.getPlatform(this, Wechat.NAME);
			authorize(weixin);
		} else {
			Toast.makeText(this, "请先安装微信客户端!", Toast.LENGTH_SHORT).show();
		}

	}

	@OnClick(R.id.sinaweiboLoginButton)
	public void sinaweiboLoginButton(View view) {
		Platform sinaWeibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		authorize(sinaWeibo);
	}

	/**
	 * 授权操作
	 * 
	 * @param plat
	 */
	private void authorize(Platform plat) {
		Toast.makeText(this, "正在等待第三方平台授权登录", Toast.LENGTH_SHORT).show();
		// This listener is registered before showUser(null) requests the authorised account's
		// profile. The outcome then arrives at onComplete, onError or onCancel on this activity.
		plat.SSOSetting(false);
		plat.setPlatformActionListener(this);
		plat.showUser(null);
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		System.out.println("第三方平台名称:" + platform.getName() + "  "
				+ Wechat.NAME);
		System.out.println("userID:" + platform.getDb().getUserId());
		System.out.println("userName:" + platform.getDb().getUserName());
		System.out.println("icon:" + platform.getDb().getUserIcon());

		// Wraps the platform in a Message with arg1 = 1, the only value handleMessage acts on. The
		// message is passed straight to handleMessage instead of being posted to a Handler.
		Message msg = new Message();
		msg.obj = platform;
		msg.arg1 = 1;
		this.handleMessage(msg);
		// Runs after handleMessage has copied the user ID, name and icon out of PlatformDb into
		// the request parameters. Those values are already captured before the account is removed.
		platform.removeAccount();
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		t.printStackTrace();
		if (action == 8) {
			Toast.makeText(this, "授权发生错误", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCancel(Platform platform, int action) {
		if (action == 8) {
			Toast.makeText(this, "授权取消", Toast.LENGTH_SHORT).show();
		}
	}

	private OnLoginListener signupListener;

	public void setOnLoginListener(OnLoginListener l) {
		signupListener = l;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The platform name selects a branch, and every branch sends the PlatformDb user ID, name
		// and icon with thirdPartyType 2. An unrecognised platform sends nothing. Returns false,
		// which tells a Handler the message was not consumed.
		if (msg.arg1 == 1) {
			Platform platform = (Platform) msg.obj;
			PlatformDb pdb = platform.getDb();
			if (platform.getName().equals(Wechat.NAME)) { // 微信
				completeThridLogin(pdb.getUserId(), 2, pdb.getUserName(),
						pdb.getUserIcon());
			} else if (platform.getName().equals(SinaWeibo.NAME)) { // 新浪微博
				completeThridLogin(pdb.getUserId(), 2, pdb.getUserName(),
						pdb.getUserIcon());
			} else if (platform.getName().equals(QQ.NAME)) { // QQ
				completeThridLogin(pdb.getUserId(), 2, pdb.getUserName(),
						pdb.getUserIcon());
			}
		}
		return false;
	}

	/**
	 * Sends the third-party identity as four plain form fields, not the single "json" field that
	 * login() uses.
	 */
	public void completeThridLogin(String thirdPartyId, int thirdPartyType,
			String nickName, String headImgUrl) {

		RequestParams ajaxParams = new RequestParams();
		ajaxParams.addBodyParameter("thirdPartyId", thirdPartyId);
		ajaxParams.addBodyParameter("thirdPartyType", String.valueOf(thirdPartyType));
		ajaxParams.addBodyParameter("nickName", nickName);
		ajaxParams.addBodyParameter("head", headImgUrl);

		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
				API.POST_THRID_LOGIN, ajaxParams,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						Toast.makeText(UserLoginActivity.this, "正在完成登录,请稍候...",
								Toast.LENGTH_SHORT).show();
						super.onStart();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						SystemUtils.log(null, "第三方平台登录提交结果:" + result);

						try {
							JSONObject jsonObject = new JSONObject(result);
							// On success only the user ID is stored, and logined() runs before
							// finish(), so the reloads and navigation start while the activity is
							// still alive. A non-success status shows nothing.
							if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								SystemUtils.setLoginUserID(
										UserLoginActivity.this, jsonObject
												.getJSONObject("user").getInt(
														"ssid"));
								logined();

								Toast.makeText(UserLoginActivity.this,
										getString(R.string.login_success),
										Toast.LENGTH_SHORT).show();
								finish(); // 退出登录
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(
								UserLoginActivity.this,
								getResources().getString(
										R.string.http_fail_hint),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@OnClick(R.id.findbackPassButton)
	private void findbackPassButtonOnClick(View view) {
		Intent intent = new Intent(this, FindPassActivity.class);
		startActivity(intent);
	}

	/**
	 * Requests the profile for SystemUtils.getUserID, wrapped as {"ssid": id} in the "json" field.
	 * On success the raw response is saved through setUserInfo before logined() runs.
	 */
	private void loadUserInfo() {
		RequestParams params = new RequestParams();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("ssid", String.valueOf(SystemUtils.getUserID(this)));
		params.addBodyParameter("json", JsonUtil.toJson(paramMap));

		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.GET_USER_INFO,
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						SystemUtils.log(null, "取得用户信息：" + result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								SystemUtils.setUserInfo(getBaseContext(), result);

								logined();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// A failed request and a non-success status both end silently, so logined() is
					// never reached and no reload or navigation follows.
					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

}
