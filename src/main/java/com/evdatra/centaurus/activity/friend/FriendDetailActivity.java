/*
 * Shows another user's profile and lets the signed-in viewer follow, unfollow, block or unblock
 * private messages from that user, or open a message dialog with them. onCreate reads "user_id"
 * from the extras, initView wires the title bar and the four list-item fragments, and loadUserInfo
 * posts a request whose success handler keeps the raw JSON, parses it into userInfo and calls
 * renderUserInfo to fill the views and attach listeners that depend on the friend and blacklist
 * flags. Relationship actions all go through postFocusUser. On success it rewrites the affected
 * button's label and listener so the next tap sends the inverse action, then signals
 * UserCenterFragment's static handler.
 */
package com.evdatra.centaurus.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.evdatra.centaurus.activity.pub.SinglerPicBrowseActivity;
import com.evdatra.centaurus.activity.user.UserCenterFragment;
import com.evdatra.centaurus.activity.user.UserCloakroomActivity;
import com.evdatra.centaurus.activity.user.UserDialogsActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ListItemFragment;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserInfo;
import com.evdatra.centaurus.model.UserOperation;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.view.CircularImage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 朋友详情(用户微详情)
 */
public class FriendDetailActivity extends BaseActivity {

	private static final String TAG = "FriendDetailActivity";

	private TitleBarFragment titleBarFragment;
	/* 进度指示器 */
	private ParsecProgressDialog parsecProgressDialog;
	/**
	 * The wardrobe and detail items get their click targets in renderUserInfo because they need
	 * loaded data; the group and recent items are bound in initView with the incoming extras.
	 */
	private ListItemFragment friendWardrobeItemFragment, friendDetailItemFragment, friendGroupItemFragment,
			friendRecentItemFragment;

	/* 用户ID */
	private int userID;

	/* 用户基本信息 */
	private UserInfo userInfo = new UserInfo();

	/* 工具菜单 */
	@ViewInject(R.id.menuView)
	private LinearLayout menuView;

	/* 昵称 */
	@ViewInject(R.id.userNickNameTextView)
	private TextView userNickNameTextView;
	/* 头像 */
	@ViewInject(R.id.userHeadImageView)
	private CircularImage userHeadImageView;
	/* 背景 */
	@ViewInject(R.id.userBgImageView)
	private ImageView userBgImageView;

	/* 积分 */
	@ViewInject(R.id.userScoreTextView)
	private TextView userScoreTextView;

	/* 签名 */
	@ViewInject(R.id.userSignTextView)
	private TextView userSignTextView;

	/* 关注他按钮 */
	@ViewInject(R.id.focusButton)
	private Button focusButton;

	/* 给他发私信按钮 button */
	@ViewInject(R.id.sendMailButton)
	private Button sendMailButton;

	/* 屏蔽私信按钮 */
	@ViewInject(R.id.shiledPrvMailButton)
	private LinearLayout shiledPrvMailButton;

	/* 当前用户对屏蔽私信按钮的操作文字 */
	@ViewInject(R.id.shiledPrvMailButtonLabel)
	private TextView shiledPrvMailButtonLabel;

	boolean isFocusedFriend = false;

	/* Params extras. */
	Bundle bundle;

	/* 统计数据开始 */
	/* 关注他数 */
	@ViewInject(R.id.focusHeTotalTextView)
	private TextView focusHeTotalTextView;

	/* 他关注数 */
	@ViewInject(R.id.heFocusTotalTextView)
	private TextView heFocusTotalTextView;

	/* 赞数 */
	@ViewInject(R.id.clickGoodTotalTextView)
	private TextView clickGoodTotalTextView;
	/* 统计数据结束 */

	/* 数据区 */
	@ViewInject(R.id.dataScrollView)
	private ScrollView dataScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ViewUtils.inject resolves the @ViewInject ids against the inflated layout, so it must
		// follow setContentView; FontUtils then walks the same decor view.
		setContentView(R.layout.activity_friend_detail);
		ViewUtils.inject(this);
		// 字体设置
		FontUtils.setFont(this.getWindow().getDecorView());

		bundle = getIntent().getExtras();
		// With no extras or no "user_id" key there is nothing to load, so the activity closes; the
		// return keeps initView and loadUserInfo from running on a finishing activity.
		if ((bundle == null) || (!bundle.containsKey("user_id"))) {
			Toast.makeText(this, "参数异常", Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else {
			userID = bundle.getInt("user_id");
		}
		// initView must run before loadUserInfo because the request's onStart shows
		// parsecProgressDialog, which initView creates.
		initView();
		handler();
		loadUserInfo();
	}

	/**
	 * 初始化界面
	 * 
	 */
	private void initView() {
		parsecProgressDialog = new ParsecProgressDialog(this);
		titleBarFragment = (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
		titleBarFragment.setTitleLabel("用户详情");

		// The "more" button and its menu exist only for a logged-in viewer; anonymous viewers
		// never see the tool menu.
		if (isLogin()) {
			titleBarFragment.showCustomButton();
			titleBarFragment.setCustomBtnIcon(R.drawable.best_more);
			titleBarFragment.getCustomButton().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showHideMoreView();
				}
			});
		}

		// 他的衣橱
		friendWardrobeItemFragment = (ListItemFragment) getSupportFragmentManager().findFragmentById(
				R.id.friendWardrobeItemFragment);
		friendWardrobeItemFragment.setItemIcon(R.drawable.mywardrobe);
		friendWardrobeItemFragment.setItemText("TA的衣橱");

		// 详细资料
		friendDetailItemFragment = (ListItemFragment) getSupportFragmentManager().findFragmentById(
				R.id.friendDetailItemFragment);
		friendDetailItemFragment.setItemIcon(R.drawable.user_detail);
		friendDetailItemFragment.setItemText("详细资料");

		// TA的关注兴趣小组
		friendGroupItemFragment = (ListItemFragment) getSupportFragmentManager().findFragmentById(
				R.id.friendGroupItemFragment);
		friendGroupItemFragment.setItemIcon(R.drawable.user_group);
		friendGroupItemFragment.setItemText("TA关注的兴趣小组");
		// The activity's own extras are passed on, so FriendFocusGroupActivity and
		// FriendDynamicActivity receive the same "user_id".
		friendGroupItemFragment.setItemClick(FriendFocusGroupActivity.class, bundle);

		// TA的动态
		friendRecentItemFragment = (ListItemFragment) getSupportFragmentManager().findFragmentById(
				R.id.friendRecentItemFragment);
		friendRecentItemFragment.setItemIcon(R.drawable.user_recent);
		friendRecentItemFragment.setItemText("TA的动态");
		friendRecentItemFragment.setItemClick(FriendDynamicActivity.class, bundle);
	}

	/**
	 * 菜单响应操作
	 * 
	 */
	public void handler() {
	}

	/**
	 * 显示/隐藏工具菜单
	 * 
	 */
	public void showHideMoreView() {
		// isShown is true only if the menu and all its ancestors are visible. Hiding is immediate,
		// while showing plays the fade animation.
		if (menuView.isShown()) {
			SystemUtils.log("FriendDetailActivity", "隐藏菜单");
			menuView.setVisibility(View.GONE);
		} else {
			SystemUtils.log("FriendDetailActivity", "显示菜单");
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade);
			menuView.setAnimation(anim);
			menuView.setVisibility(View.VISIBLE);
		}
	}

	/* 用户详细信息Json */
	private String userInfoJson;

	/**
	 * 显示用户基本信息
	 * 
	 */
	public void renderUserInfo() {
		// This local bundle shadows the field and carries only "user_id" for the cloakroom screen.
		final Bundle bundle = new Bundle();
		bundle.putInt("user_id", userID);
		// The update marker appears when the loaded flag is set and is cleared after the user taps
		// into the wardrobe.
		if (userInfo.isReadClothesRoomFlag()) {
			friendWardrobeItemFragment.showUpdateFlag();
		}
		friendWardrobeItemFragment.getItemButtonView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				jumpActivity(FriendDetailActivity.this, UserCloakroomActivity.class, bundle);
				friendWardrobeItemFragment.hideUpdateFlag();
			}
		});
		// Block/unblock and unfollow are offered only when the viewer is logged in and already a
		// friend. Otherwise the block button just shows the "follow first" dialog, and the focus
		// button keeps its @OnClick handler, which sends a follow.
		if (isLogin() && userInfo.isMyFriend()) {
			if (userInfo.isBlacklist()) {
				// In the non-blacklisted branch the label keeps its layout text; only the listener
				// is set.
				shiledPrvMailButtonLabel.setText("接收私信");
				shiledPrvMailButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						postFocusUser(SystemConfig.USER_OPERATION_CANCEL_BLACK_LIST);
					}
				});
			} else {
				shiledPrvMailButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						postFocusUser(SystemConfig.USER_OPERATION_BLACK_LIST);
					}
				});
			}
			// The block button becomes visible only in the friend branch; postFocusUser never
			// changes its visibility later.
			shiledPrvMailButton.setVisibility(View.VISIBLE);
			focusButton.setText("取消关注");
			// A View holds a single click listener, so this replaces the injected
			// focusButtonOnClick handler; a tap now sends CANCEL_FOCUS instead of FOCUS.
			focusButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postFocusUser(SystemConfig.USER_OPERATION_CANCEL_FOCUS);
				}
			});
		} else {
			shiledPrvMailButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showMessageDialog(FriendDetailActivity.this, "请先关注TA");
				}
			});
		}
		// The detail item stays unbound until a successful load has stored the raw response;
		// FriendInfoActivity receives that whole JSON string under "json".
		if (!TextUtils.isEmpty(userInfoJson)) {
			Bundle userInfoBundle = new Bundle();
			userInfoBundle.putString("json", userInfoJson);
			friendDetailItemFragment.setItemClick(FriendInfoActivity.class, userInfoBundle);
		}
		// 昵称
		userNickNameTextView.setText(userInfo.getNickName());
		// 头像
		if (!TextUtils.isEmpty(userInfo.getIconUrl())) {
			// A final copy is needed so the anonymous listener can capture the URL for the
			// full-size picture viewer.
			final String userHeadPicUrl = userInfo.getIconUrl();
			BaseApplication.getInstance().bitmapUtils.display(userHeadImageView, userInfo.getIconUrl());
			userHeadImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FriendDetailActivity.this, SinglerPicBrowseActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("photo_url", userHeadPicUrl);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		} else {
			// With no icon URL the default head image is shown and no viewer listener is attached.
			userHeadImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_head));
		}

		// 积分
		userScoreTextView.setText(String.valueOf(userInfo.getScore()));

		// 签名
		if (!TextUtils.isEmpty(userInfo.getIntro())) {
			userSignTextView.setText(userInfo.getIntro());
		}

		// 关注他数
		focusHeTotalTextView.setText(String.valueOf(userInfo.getCareMeTotal()));

		// 他关注数
		heFocusTotalTextView.setText(String.valueOf(userInfo.getMyCareTotal()));

		// 赞数
		clickGoodTotalTextView.setText(String.valueOf(userInfo.getGoodTotal()));
		// The data area is revealed only after every field has been filled, so a failed or
		// non-success load leaves it hidden.
		dataScrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * 加载用户详细信息
	 * 
	 */
	private void loadUserInfo() {
		// ssid is the viewed user's id. When logged in, friendId and watcherId both carry the
		// viewer's own id; anonymously, watcherId is -1 and friendId keeps its default 0.
		GetUserInfoAPIParam userInfoAPIParam = new GetUserInfoAPIParam();
		userInfoAPIParam.setSsid(userID);
		if (isLogin()) {
			userInfoAPIParam.setFriendId(SystemUtils.getUserID(this));
			userInfoAPIParam.setWatcherId(SystemUtils.getUserID(this));
		} else {
			userInfoAPIParam.setWatcherId(-1);
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("json", JsonUtil.object2Json(userInfoAPIParam));
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
				API.GET_USER_INFO, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// The progress dialog is dismissed on both failure and success, so it
						// never stays on screen after a response.
						parsecProgressDialog.dismiss();
						showMessageDialog(FriendDetailActivity.this, getString(R.string.http_error_hint));
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						SystemUtils.log(tag, "获取好友用户详情:" + responseInfo.result);
						parsecProgressDialog.dismiss();
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							int status = json.getInt("status");
							// Any other status leaves userInfo at its empty default with no
							// message shown; a malformed body only prints a stack trace.
							if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								// 保存用户详细信息JSON
								userInfoJson = responseInfo.result;
								// 读取用户信息
								userInfo = SystemUtils.readUserInfoJson(responseInfo.result);
								renderUserInfo();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						parsecProgressDialog.show();
					}
				});
	}

	@OnClick(R.id.sendMailButton)
	public void sendMailButtonOnClick(final View v) {
		// Messaging requires both login and an existing follow. The dialog screen gets the other
		// user's id, nickname and icon URL, taken from the loaded userInfo.
		if (isLogin()) {
			if (userInfo.isMyFriend()) {
				Bundle bundle = new Bundle();
				bundle.putInt("OTHER_USER_ID", userID);
				bundle.putString("OTHER_NICKNAME", userInfo.getNickName());
				bundle.putString("OTHER_USER_HEADICON", userInfo.getIconUrl());
				Intent intent = new Intent(FriendDetailActivity.this, UserDialogsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Toast.makeText(FriendDetailActivity.this, "请先关注TA,再给TA发私信", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(FriendDetailActivity.this, "请登录后再给用户发私信", Toast.LENGTH_SHORT).show();
			goLogin(FriendDetailActivity.this, null);
		}
	}

	/**
	 * 关注他
	 * 
	 * @param v
	 *            :关注他按钮
	 */
	@OnClick(R.id.focusButton)
	public void focusButtonOnClick(final View v) {
		if (isLogin()) {
			// Following oneself is refused locally, by comparing the stored viewer id with the
			// profile's id, so no request is sent.
			if (SystemUtils.getUserID(this) == userID) {
				Toast.makeText(this, "您不能关注您自己", Toast.LENGTH_SHORT).show();
			} else {
				postFocusUser(SystemConfig.USER_OPERATION_FOCUS);
			}
		} else {
			Toast.makeText(this, "请您先登录", Toast.LENGTH_SHORT).show();
			goLogin(FriendDetailActivity.this, null);
		}
	}

	/**
	 * Sends one relationship operation, whose actionType is one of the
	 * SystemConfig.USER_OPERATION_* values. On a success status it updates userInfo and the
	 * matching button so the UI mirrors the new state.
	 */
	private void postFocusUser(final int actionType) {
		// 接收私信/屏蔽私信操作时，前置条件是建立了好友关系
		if (actionType == SystemConfig.USER_OPERATION_BLACK_LIST || actionType == SystemConfig.USER_OPERATION_CANCEL_BLACK_LIST) {
			// Example: after a successful CANCEL_FOCUS, isMyFriend becomes false, so a later tap
			// on the still-bound block button stops here with the dialog instead of posting.
			if (!userInfo.isMyFriend()) {
				showMessageDialog(this, "请先关注TA");
				return;
			}
		}

		// The request pairs the viewer's id (my_id) with the viewed user's id (other_id); the
		// server response decides nothing beyond its status code.
		UserOperation userOperation = new UserOperation();
		userOperation.setMy_id(SystemUtils.getUserID(this));
		userOperation.setOther_id(userID);
		userOperation.setActionType(actionType);

		RequestParams params = new RequestParams();
		params.addBodyParameter("json", JsonUtil.object2Json(userOperation));
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
				API.POST_USER_OPERATION,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(FriendDetailActivity.this, getString(R.string.http_error_hint),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							int status = json.getInt("status");
							// Each case flips state and rebinds the listener to the inverse
							// action. For example, a FOCUS success sets the friend flag, relabels
							// the button and makes the next tap send CANCEL_FOCUS. Failures and
							// non-success statuses leave labels and listeners unchanged.
							if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								switch (actionType) {
								case SystemConfig.USER_OPERATION_FOCUS:
									userInfo.setMyFriend(true);
									focusButton.setText("取消关注");
									focusButton.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											postFocusUser(SystemConfig.USER_OPERATION_CANCEL_FOCUS);
										}
									});
									break;
								case SystemConfig.USER_OPERATION_CANCEL_FOCUS:
									userInfo.setMyFriend(false);
									focusButton.setText("关注TA");
									focusButton.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											postFocusUser(SystemConfig.USER_OPERATION_FOCUS);
										}
									});
									break;
								case SystemConfig.USER_OPERATION_BLACK_LIST:
									shiledPrvMailButtonLabel.setText("接受私信");
									shiledPrvMailButton.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											postFocusUser(SystemConfig.USER_OPERATION_CANCEL_BLACK_LIST);
										}
									});
									break;
								case SystemConfig.USER_OPERATION_CANCEL_BLACK_LIST:
									shiledPrvMailButtonLabel.setText("屏蔽私信");
									shiledPrvMailButton.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											postFocusUser(SystemConfig.USER_OPERATION_BLACK_LIST);
										}
									});
									break;
								default:
									break;
								}
								// 通知我的详情重新加载用户信息
								if (UserCenterFragment.reloadUserInfoHandler != null) {
									UserCenterFragment.reloadUserInfoHandler.sendEmptyMessage(0);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Unlike loadUserInfo, operations show no progress dialog, so the user can tap
					// again before a response arrives.
					@Override
					public void onStart() {
					}
				});
	}

	/**
	 * Request body for loadUserInfo, serialized by JsonUtil.object2Json; it holds the three ids
	 * set there and nothing else.
	 */
	class GetUserInfoAPIParam {
		private int ssid;
		private int friendId;
		private int watcherId;

		public int getSsid() {
			return ssid;
		}

		public void setSsid(int ssid) {
			this.ssid = ssid;
		}

		public int getFriendId() {
			return friendId;
		}

		public void setFriendId(int friendId) {
			this.friendId = friendId;
		}

		public int getWatcherId() {
			return watcherId;
		}

		public void setWatcherId(int watcherId) {
			this.watcherId = watcherId;
		}

	}
}
