/*
 * Builds the account settings screen: four push-notification switches, feedback and
 * password-change links, a contact row, a version row and a logout button. onCreate loads the
 * cached UserInfo before initView, because each switch's starting state is read from it. It then
 * posts a version request whose result shows or hides the update hint. Each switch posts its type
 * and an open or close flag through pushSetting, and on success asks UserCenterFragment to reload
 * user info. Logout clears the stored login and notice state, signals several list screens through
 * their static handlers, opens MainActivity and finishes. onDestroy unregisters updateUtil's
 * broadcast.
 */
package com.evdatra.centaurus.activity.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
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
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ListItemFragment;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.GetVersionRequestParam;
import com.evdatra.centaurus.model.UserInfo;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.util.PushUtil;
import com.evdatra.centaurus.util.UpdateUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统设置
 */
public class SystemSettingActivity extends BaseActivity {

	/**
	 * Tag passed to SystemUtils.log for the push-setting request and response lines.
	 */
	public static final String TAG = "SystemSettingActivity";

	private TitleBarFragment titleBarFragment;

	// 帮助反馈
	private ListItemFragment feedbackFragment;

	// 密码修改
	private ListItemFragment chgPassFragment;

	// 联系我们
	private ListItemFragment contactGroupFragment;

	@ViewInject(R.id.exitLoginButton)
	private Button exitLoginButton; // 退出登陆

	@ViewInject(R.id.prvNotFoucsMailSwitch)
	private LinearLayout prvNotFoucsMailSwitch; // 所有非关注人私信

	@ViewInject(R.id.commentPushSwitch)
	private LinearLayout commentPushSwitch; // 评论推送

	@ViewInject(R.id.goodPushSwitch)
	private LinearLayout goodPushSwitch; // 点赞推送

	@ViewInject(R.id.prvMailPushSwitch)
	private LinearLayout prvMailPushSwitch; // 所有推送

	@ViewInject(R.id.contactGroupButton)
	private LinearLayout contactGroupButton; // 联系我们

	@ViewInject(R.id.checkAppUpdateButton)
	private LinearLayout checkAppUpdateButton; // 系统信息

	/**
	 * Update hint, made VISIBLE only when the version check reports a newer version; otherwise it
	 * is INVISIBLE, so the row keeps its space.
	 */
	@ViewInject(R.id.updateHitView)
	private LinearLayout updateHitView;

	@ViewInject(R.id.updateVerItemLabel)
	private TextView updateVerItemLabel; // 查找更新文本显示

	/**
	 * onCreate replaces this with the application's cached user info, fetched with
	 * getUserInfo(true), before initView reads it.
	 */
	private UserInfo userInfo = new UserInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_setting);
		ViewUtils.inject(this);
		FontUtils.setFont(getWindow().getDecorView());
		// 获取用户信息
		this.userInfo = BaseApplication.getInstance().getUserInfo(true);

		// Serialized by JsonUtil and sent as the single "json" body field of the version request
		// posted at the end of onCreate.
		GetVersionRequestParam getVersionRequestParam = new GetVersionRequestParam();

		// 创建参数
		RequestParams params = new RequestParams();

		// 向参数中添加json参数
		params.addBodyParameter("json",
				JsonUtil.object2Json(getVersionRequestParam));

		// Must run after userInfo is loaded, because it sets each switch's checked state from
		// userInfo.
		initView();

		// 检查是否有新版本
		updateUtil = new UpdateUtil(SystemSettingActivity.this, false);
		// Listener that toggles updateHitView according to the isHasNewVersion result it is given.
		updateUtil.setHasNewVersion(new UpdateUtil.HasNewVersion() {

			@Override
			public void hasNewVersion(boolean isHasNewVersion) {
				// 有新版本
				if (isHasNewVersion) {
					updateHitView.setVisibility(View.VISIBLE);
				}
				// 没有新版本就不显示版本更新提示
				else {
					updateHitView.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Posts the version request on the application's shared HttpUtils, with
		// updateUtil.callback as the response handler.
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
				API.API_GET_VERSION, params, updateUtil.callback);
	}

	private void initView() {

		titleBarFragment = (TitleBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title_bar_fragment);
		titleBarFragment.setTitleLabel("系统设置");

		// 所有非关注人的私信推送功能
		((TextView) prvNotFoucsMailSwitch
				.findViewById(R.id.itemLabelTextView))
				.setText("所有非关注人的私信");

		final SwitchButton prvNotFoucsMailSwitchPower = (SwitchButton) prvNotFoucsMailSwitch
				.findViewById(R.id.setSwitchButton);

		final TextView prvNotFoucsMailSwitchLabel = (TextView) prvNotFoucsMailSwitch
				.findViewById(R.id.itemLabelTextView);

		// setChecked runs before the listener is attached, so restoring the saved state does not
		// trigger a push-setting request.
		prvNotFoucsMailSwitchPower.setChecked(this.userInfo
				.isPushSwitchNotAttent());
		prvNotFoucsMailSwitchPower
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// Checked maps to FLAG_OPEN (0) and unchecked to FLAG_CLOSE (1); the
							// other three switches follow the same pattern, each with its own type
							// constant.
							pushSetting(SET_TYPE_NO_ATTENT, FLAG_OPEN);
						} else {
							pushSetting(SET_TYPE_NO_ATTENT, FLAG_CLOSE);
						}

					}
				});

		// 评论推送功能
		((TextView) commentPushSwitch.findViewById(R.id.itemLabelTextView))
				.setText("评论推送");

		final SwitchButton commentSwitchPower = (SwitchButton) commentPushSwitch
				.findViewById(R.id.setSwitchButton);

		final TextView commentSwitchLabel = (TextView) commentPushSwitch
				.findViewById(R.id.itemLabelTextView);
		commentSwitchPower.setChecked(this.userInfo.isPushSwitchEvaluate());
		commentSwitchPower
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							pushSetting(SET_TYPE_EVALUATE, FLAG_OPEN);
						} else {
							pushSetting(SET_TYPE_EVALUATE, FLAG_CLOSE);
						}
					}
				});

		// 点赞推送功能
		((TextView) goodPushSwitch.findViewById(R.id.itemLabelTextView))
				.setText("点赞推送");

		final SwitchButton goodsPushSwitchPower = (SwitchButton) goodPushSwitch
				.findViewById(R.id.setSwitchButton);

		final TextView goodsPushSwitchLabel = (TextView) goodPushSwitch
				.findViewById(R.id.itemLabelTextView);

		goodsPushSwitchPower.setChecked(this.userInfo.isPushSwitchPraise());

		goodsPushSwitchPower
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							pushSetting(SET_TYPE_PRAISE, FLAG_OPEN);
						} else {
							pushSetting(SET_TYPE_PRAISE, FLAG_CLOSE);
						}
					}
				});

		// 所有推送
		((TextView) prvMailPushSwitch.findViewById(R.id.itemLabelTextView))
				.setText("所有推送");

		final SwitchButton prvMailPushSwitchPower = (SwitchButton) prvMailPushSwitch
				.findViewById(R.id.setSwitchButton);

		final TextView prvMailPushSwitchLabel = (TextView) prvMailPushSwitch
				.findViewById(R.id.itemLabelTextView);

		// The all-push switch starts from isPushSwitchAllPush and is sent as its own type,
		// AllPush; nothing here changes the other three switches when it flips.
		prvMailPushSwitchPower.setChecked(this.userInfo.isPushSwitchAllPush());
		prvMailPushSwitchPower
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							pushSetting(SET_TYPE_ALL_PUSH, FLAG_OPEN);
						} else {
							pushSetting(SET_TYPE_ALL_PUSH, FLAG_CLOSE);
						}

					}
				});

		// 联系我们
		contactGroupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callPhone("0000-1234567", SystemSettingActivity.this);
			}
		});

		// 帮助反馈跳转
		feedbackFragment = (ListItemFragment) getSupportFragmentManager()
				.findFragmentById(R.id.feedbackFragment);
		feedbackFragment.setItemText("提意见");
		// Tapping opens UserEvaluateActivity with no extras, and the row's icon is hidden.
		feedbackFragment.setItemClick(UserEvaluateActivity.class, null);
		feedbackFragment.hideItemIcon();

		// 密码修改跳转
		chgPassFragment = (ListItemFragment) getSupportFragmentManager()
				.findFragmentById(R.id.chgPassFragment);
		chgPassFragment.setItemText("密码修改");
		chgPassFragment.setItemClick(UserModifyPasswordActivity.class, null);
		chgPassFragment.hideItemIcon();

		// 系统信息的点击事件
		checkAppUpdateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemSettingActivity.this,
						SystemInfoActivity.class);
				// Passes whatever updateUtil.getNewVersion() holds when tapped, which depends on
				// whether the version request has been answered.
				intent.putExtra("version_info", updateUtil.getNewVersion());
				startActivity(intent);
			}
		});

	}

	/**
	 * 退出登录
	 * 
	 * @param view
	 */
	@OnClick(R.id.exitLoginButton)
	public void exitLoginButtonOnClick(View view) {
		// Logout goes through a confirmation dialog; nothing is cleared until the user taps the
		// sure button.
		showExitLoginSureDialog();
	}

	/**
	 * 显示退出登陆确认对话框
	 */
	private void showExitLoginSureDialog() {
		final Dialog dialog = new MessageDialog(SystemSettingActivity.this,
				R.style.DefaultDialogStyle);
		// The dialog is shown first, and the message text and buttons are then looked up on it by
		// id.
		dialog.show();
		((TextView) dialog.findViewById(R.id.msgTextView)).setText("您确定要退出登录吗？");
		Button sureButton = (Button) dialog.findViewById(R.id.sureButton);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

		sureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 注销推送
				PushUtil.updatePushState(0,
						SystemSettingActivity.this);
				exitLogined();
				dialog.dismiss();
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Clears stored login info, the new private-mail and new-message flags and the cached user
	 * info, sends push state 0, signals every list screen whose static reload handler is set, and
	 * opens MainActivity with tab_id 100.
	 */
	private void exitLogined() {
		// 清空本地用户信息
		SystemUtils.clearUserLoginInfo(SystemSettingActivity.this);
		// 清空本地服务器通告信息
		SystemUtils.setHasNewPrvMailState(SystemSettingActivity.this, false);
		SystemUtils.setHasNewMsgState(SystemSettingActivity.this, false);
		BaseApplication.getInstance().clearUserInfoCache();
		// 注销推送
		PushUtil.updatePushState(0,
				SystemSettingActivity.this);

		// 刷新关注
		if (null != SimilarCollocationListFragment.reloadDataHandler) {
			// Each reloadDataHandler is static and may be null, so every send is guarded; all of
			// them get message 100 except SetFocusGroupActivity, which gets 0.
			SimilarCollocationListFragment.reloadDataHandler.sendEmptyMessage(100);
		}
		if (null != AttenCollocationListFragment.reloadDataHandler) {
			AttenCollocationListFragment.reloadDataHandler.sendEmptyMessage(100);
		}

		if (null != SetFocusGroupActivity.reloadDataHandler) {
			SetFocusGroupActivity.reloadDataHandler
					.sendEmptyMessage(0);
		}

		if (null != MyFocusGroupFragment.reloadDataHandler) {
			MyFocusGroupFragment.reloadDataHandler.sendEmptyMessage(100);
		}

		if (null != AllGroupFragment.reloadDataHandler) {
			AllGroupFragment.reloadDataHandler.sendEmptyMessage(100);
		}

		// 跳转到主页面
		Intent intent = new Intent(SystemSettingActivity.this,
				MainActivity.class);
		intent.putExtra("tab_id", 100);
		this.startActivity(intent);
	}

	/**
	 * Values sent as the type field of the push-setting JSON, one per switch.
	 */
	private static final String SET_TYPE_NO_ATTENT = "NotAttent";
	private static final String SET_TYPE_EVALUATE = "Evaluate";
	private static final String SET_TYPE_PRAISE = "Praise";
	private static final String SET_TYPE_ALL_PUSH = "AllPush";

	/**
	 * 0 means open and 1 means closed, matching the flag description on pushSetting.
	 */
	private static final int FLAG_OPEN = 0;
	private static final int FLAG_CLOSE = 1;

	/**
	 * push设置
	 * 
	 * @param type
	 *            设置类型
	 * @param flag
	 *            设置状态 0是开启,1是不开启
	 * 
	 */
	private void pushSetting(String type, int flag) {
		// Example: turning comment push off sends type Evaluate and flag 1 with the stored user
		// id, serialized by JsonUtil into the "json" body field.
		RequestParams ajaxParams = new RequestParams();
		PushSetRequestParam requestParam = new PushSetRequestParam();
		requestParam.setUserId(SystemUtils
				.getUserID(SystemSettingActivity.this));
		requestParam.setType(type);
		requestParam.setFlag(flag);
		SystemUtils.log(TAG, "PUSH设置参数:" + JsonUtil.object2Json(requestParam));
		ajaxParams.addBodyParameter("json",
				JsonUtil.object2Json(requestParam));

		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
				API.UPDATE_PUSH_SETTING, ajaxParams,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure only shows the http_error_hint toast.
						Toast.makeText(SystemSettingActivity.this,
								getString(R.string.http_error_hint),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						SystemUtils.log(TAG,
								"推送设置返回:" + responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							// getInt throws JSONException when status is missing; the catch below
							// only prints it.
							int status = jsonObject.getInt("status");
							if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								// After a successful update, the user-center screen is asked to
								// reload user info if its static handler is set.
								if (null != UserCenterFragment.reloadUserInfoHandler) {
									UserCenterFragment.reloadUserInfoHandler
											.sendEmptyMessage(0);
								}
							} else {
								// A non-success status shows a retry-later toast.
								Toast.makeText(SystemSettingActivity.this,
										"操作失败,请稍候再试", Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * push设置请求参数
	 */
	class PushSetRequestParam {
		/**
		 * Request body fields: userId from SystemUtils.getUserID, type from the SET_TYPE
		 * constants, flag 0 or 1.
		 */
		private int userId;
		private String type;
		private int flag;

		public int getUserId() {
			return userId;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public int getFlag() {
			return flag;
		}

		public void setFlag(int flag) {
			this.flag = flag;
		}
	}

	// 更新版本工具类
	private UpdateUtil updateUtil;

	@Override
	protected void onDestroy() {
		// Unregisters updateUtil's broadcast before super.onDestroy; this relies on onCreate
		// having created updateUtil.
		updateUtil.unRegistBroadcast();
		super.onDestroy();
	}

}
