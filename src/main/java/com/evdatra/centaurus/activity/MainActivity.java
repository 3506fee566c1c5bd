/*
 * Hosts four tab fragments declared in the layout and switches between them by hiding all four and
 * showing one, then restyling the bottom tab bar. onCreate order matters: fragmentManager must
 * exist before initView looks the fragments up, and injection must run before setDefaultView
 * restyles the tab views. Push messages reach pushJump by two routes: as a string posted to the
 * static handler, or as a "push_msg_content" extra on the launch Intent. pushJump maps the notice
 * type to a detail screen. onCreate also runs one-time storage setup on a background thread, posts
 * a version request answered by UpdateUtil, and starts a polling service. onResume reads a
 * "tab_id" extra to switch tabs.
 */
package com.evdatra.centaurus.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.collocation.CollocationDetailActivity;
import com.evdatra.centaurus.activity.collocation.CollocationIndexFragment;
import com.evdatra.centaurus.activity.collocation.CollocationReplyDetailActivity;
import com.evdatra.centaurus.activity.collocation.ShowCollocationActivity;
import com.evdatra.centaurus.activity.friend.FriendDetailActivity;
import com.evdatra.centaurus.activity.group.InterestGroupIndexFragment;
import com.evdatra.centaurus.activity.group.TopicDetailActivity;
import com.evdatra.centaurus.activity.msg.SysMsgDetailActivity;
import com.evdatra.centaurus.activity.user.UserCloakroomPhotoCommentActivity;
import com.evdatra.centaurus.activity.user.UserDialogsActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.model.GetVersionRequestParam;
import com.evdatra.centaurus.model.UserMsg;
import com.evdatra.centaurus.service.PollingService;
import com.evdatra.centaurus.service.PollingUtils;
import com.evdatra.centaurus.util.FileUtils;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.util.NoticeType;
import com.evdatra.centaurus.util.UpdateUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	/**
	 * Slots by index: 0 the collocation index, 1 the lottery fragment, 2 the interest group index,
	 * 3 the user center; the click handlers and setDefaultView address them by these indices.
	 */
	private Fragment[] mFragments;
	private CollocationIndexFragment collocationIndexFragment;
	private InterestGroupIndexFragment groupIndexFragment;
	private FragmentManager fragmentManager;
	/**
	 * Replaced on every tab switch; the transaction begun in onCreate is overwritten by
	 * setDefaultView without ever being committed.
	 */
	private FragmentTransaction fragmentTransaction;
	private long mExitTime;

	@ViewInject(R.id.homeBtnIcon)
	private ImageView homeBtnIcon;
	@ViewInject(R.id.homeBtnLabel)
	private TextView homeBtnLabel;

	@ViewInject(R.id.masterBtnIcon)
	private ImageView masterBtnIcon;
	@ViewInject(R.id.masterBtnLabel)
	private TextView masterBtnLabel;

	@ViewInject(R.id.groupBtnIcon)
	private ImageView groupBtnIcon;
	@ViewInject(R.id.groupBtnLabel)
	private TextView groupBtnLabel;

	@ViewInject(R.id.myBtnIcon)
	private ImageView myBtnIcon;
	@ViewInject(R.id.myBtnLabel)
	private TextView myBtnLabel;

	@ViewInject(R.id.mainContent)
	private FrameLayout mainContent;

	@ViewInject(R.id.masterButton)
	private LinearLayout masterButton;
	@ViewInject(R.id.showButton)
	private LinearLayout showButton;
	@ViewInject(R.id.groupButton)
	private LinearLayout groupButton;
	@ViewInject(R.id.homeButton)
	private LinearLayout homeButton;
	@ViewInject(R.id.myButton)
	private LinearLayout myButton;

	public static final String TAG = "MainActivity";

	/**
	 * Static so code outside this activity can post to it once handler() has run; before that it
	 * is null. The Handler is created on the main thread, so handleMessage runs there.
	 */
	public static Handler pushMessageProcessHandler;

	/**
	 * Supplies the HTTP callback for the version request and holds a broadcast registration that
	 * onDestroy releases.
	 */
	UpdateUtil updateUtil;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//SDK初始化，第三方程序启动时，都要进行SDK初始化工作
		PushManager.getInstance().initialize(this);
		// Must be built before getSystemVersion, which passes updateUtil.callback to the HTTP
		// call.
		updateUtil = new UpdateUtil(this, true);
		setContentView(R.layout.activity_main);
		fragmentManager = getSupportFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		ViewUtils.inject(this);
		FontUtils.setFont(getWindow().getDecorView());
		// initView fills mFragments, which setDefaultView indexes next; swapping these two calls
		// would dereference a null array.
		initView();
		setDefaultView();
		handler();
		// 应用初始化
		initApp();
		// 检测PUSH消息来源打开应用的.
		checkPushMsg();
		// 获取系统升级信息
		getSystemVersion();
		// 启动图片上传服务
		startUploadService();
	}

	private void initView() {
		// The fragments come from the inflated layout by id, and the two casts assume the layout
		// declares those exact fragment classes.
		mFragments = new Fragment[4];
		mFragments[0] = fragmentManager
				.findFragmentById(R.id.collcationIndexFragment);
		collocationIndexFragment = (CollocationIndexFragment) mFragments[0];
		mFragments[1] = fragmentManager.findFragmentById(R.id.lotteryFragment);
		mFragments[2] = fragmentManager
				.findFragmentById(R.id.interestGroupIndexFragment);
		groupIndexFragment = (InterestGroupIndexFragment) mFragments[2];
		mFragments[3] = fragmentManager
				.findFragmentById(R.id.userCenterFragment);
	}

	/**
	 * 
	 * @Title: getSystemVersion 
	 * @Description: 获取系统最新版本
	 */
	private void getSystemVersion(){
		GetVersionRequestParam getVersionRequestParam = new GetVersionRequestParam();
		RequestParams requestParams = new RequestParams();
		// The whole request goes out as a single form field named "json" that holds the serialized
		// parameter object.
		requestParams.addBodyParameter("json", JsonUtil.object2Json(getVersionRequestParam));
		// The call is asynchronous; the result is handled only inside UpdateUtil's callback.
		BaseApplication.getInstance().httpUtils.send(
				HttpRequest.HttpMethod.POST, API.API_GET_VERSION,
				requestParams, updateUtil.callback);
	}

	@OnClick(R.id.homeButton)
	public void homeButtonOnClick(View v) {
		setDefaultView();
	}

	@OnClick(R.id.masterButton)
	public void masterButtonOnClick(View v) {
		// Hiding all four and showing one in the same transaction keeps exactly one tab visible
		// whichever tab was showing before.
		fragmentTransaction = fragmentManager.beginTransaction()
				.hide(mFragments[0]).hide(mFragments[1]).hide(mFragments[2])
				.hide(mFragments[3]);
		fragmentTransaction.show(mFragments[1]).commit();
		clearBottomTabStyle();
		setClickBottomTabStyle(R.id.masterButton);
	}

	@OnClick(R.id.showButton)
	public void showButtonOnClick(View v) {
		// This button opens a separate screen rather than switching fragments, so the tab bar
		// styling is left unchanged.
		if (isLogin()) {
			Intent intent = new Intent(this, ShowCollocationActivity.class);
			startActivity(intent);
		} else {
			goLogin(this, "to_post_collocation");
		}
	}

	@OnClick(R.id.groupButton)
	public void groupButtonOnClick(View v) {

		fragmentTransaction = fragmentManager.beginTransaction()
				.hide(mFragments[0]).hide(mFragments[1]).hide(mFragments[2])
				.hide(mFragments[3]);
		fragmentTransaction.show(mFragments[2]).commit();
		clearBottomTabStyle();
		setClickBottomTabStyle(R.id.groupButton);
	}

	@OnClick(R.id.myButton)
	public void myButtoOnClick(View v) {
		// When the user is not logged in, the user center fragment is not shown, yet the "my" tab
		// is still highlighted below.
		if (isLogin()) {
			fragmentTransaction = fragmentManager.beginTransaction()
					.hide(mFragments[0]).hide(mFragments[1])
					.hide(mFragments[2]).hide(mFragments[3]);
			fragmentTransaction.show(mFragments[3]).commit();
		} else {
			goLogin(this, "to_user_center");
		}
		clearBottomTabStyle();
		setClickBottomTabStyle(R.id.myButton);
	}

	private void setDefaultView() {
		fragmentTransaction = fragmentManager.beginTransaction()
				.hide(mFragments[0]).hide(mFragments[1]).hide(mFragments[2])
				.hide(mFragments[3]);
		fragmentTransaction.show(mFragments[0]).commit();
		clearBottomTabStyle();
		setClickBottomTabStyle(R.id.homeButton);
	}

	@SuppressLint("HandlerLeak")
	private void handler() {
		// handleMessage casts msg.obj to String, so every message posted here must carry the push
		// content as a String.
		pushMessageProcessHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String pushMsgContent = (String) msg.obj;
				pushJump(pushMsgContent);
			}
		};
	}

	// artid 帖子ID artType 帖子类型
	private void gotoWhichActivity(Integer artid, Integer artType) {
		// Any positive type opens the topic page; zero or negative opens the collocation page. A
		// push without "articleType" yields 0 from optInt and so lands on the collocation detail.
		if (artType > 0) {
			Intent intentgo = new Intent(getBaseContext(),
					TopicDetailActivity.class);
			intentgo.putExtra("art_id", artid);
			startActivity(intentgo);
		} else {
			Intent intentgo = new Intent(getBaseContext(),
					CollocationDetailActivity.class);
			intentgo.putExtra("art_id", artid);
			startActivity(intentgo);
		}
	}

	// 重写返回按钮事件.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean sendKey = false;
		// Back opens the exit confirmation instead of reaching super, and the method returns
		// false. Home clears the run-state flag and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitSureDialog();
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			SystemUtils.setAppRunState(this, false);
			sendKey = true;
		} else {
			sendKey = super.onKeyDown(keyCode, event);
		}
		return sendKey;
	}

	public void showExitSureDialog() {
		final Dialog dialog = new MessageDialog(this, R.style.DefaultDialogStyle);
		dialog.show();
		TextView msgTextView = (TextView) dialog
				.findViewById(R.id.msgTextView);
		msgTextView.setText("喵喵,暂别一下啦,等你回来!");
		msgTextView.setTextColor(getResources().getColor(R.color.pink));

		Button sureButton = (Button) dialog.findViewById(R.id.sureButton);
		sureButton.setText("离开");
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
		cancelButton.setText("再看看");

		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the run-state flag before asking the application to exit, then dismisses
				// the dialog and finishes this activity.
				SystemUtils.setAppRunState(MainActivity.this, false);
				((BaseApplication) getApplication()).exit();
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void clearBottomTabStyle() {
		// Resets all four tabs to their gray idle look; setClickBottomTabStyle must be called
		// after this, or the old highlight would remain.
		homeBtnIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.tab_icon_home));
		homeBtnLabel.setTextColor(getResources().getColor(R.color.gray));

		masterBtnIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.tab_icon_master));
		masterBtnLabel.setTextColor(getResources().getColor(R.color.gray));

		groupBtnIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.tab_icon_group));
		groupBtnLabel.setTextColor(getResources().getColor(R.color.gray));

		myBtnIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.tab_icon_my));
		myBtnLabel.setTextColor(getResources().getColor(R.color.gray));
	}

	private void setClickBottomTabStyle(int viewByID) {
		// showButton has no case here, so passing its id leaves every tab gray.
		switch (viewByID) {
		case R.id.homeButton:
			homeBtnIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_icon_home_clicked));
			homeBtnLabel.setTextColor(getResources().getColor(R.color.pink));
			break;
		case R.id.masterButton:
			masterBtnIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_icon_master_clicked));
			masterBtnLabel.setTextColor(getResources().getColor(R.color.pink));
			break;
		case R.id.groupButton:
			groupBtnIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_icon_group_clicked));
			groupBtnLabel.setTextColor(getResources().getColor(R.color.pink));
			break;
		case R.id.myButton:
			myBtnIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_icon_my_clicked));
			myBtnLabel.setTextColor(getResources().getColor(R.color.pink));
			break;
		default:
			break;
		}
	}
	/**
	 * 
	 * @Description: 应用初始化 文件存储.
	 */
	public void initApp() {
		// The init flag is set only at the end of the background work. If deleting the old folder
		// throws, the flag stays false and the whole setup runs again on the next launch.
		if (!SystemUtils.getAppInitState(this)) {// 应用尚未初始化.
			Log.d(tag, "应用未初始化.");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						/*
						 * 1.文件存储目录初始化,先删除之前的文件存储跟目录
						 */
						FileUtils.deleteFolderFile(
								SystemConfig.FILE_STORE_BASE_PATH, false);

						/*
						 * 2.该文件夹下面默认执行 .nomedia 文件.不走系统图库.
						 */
						if (android.os.Environment.getExternalStorageState()
								.equals(android.os.Environment.MEDIA_MOUNTED)) {
							// The empty ".nomedia" marker is written only when external storage is
							// mounted and the file does not already exist; a write failure is
							// logged and the init flag is still set.
							File noMediaFile = new File(
									SystemConfig.FILE_STORE_BASE_PATH
											+ ".nomedia");
							if (!noMediaFile.exists()) {
								try {
									FileUtils.writeFile(
											SystemConfig.FILE_STORE_BASE_PATH
													+ ".nomedia", "");
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						
						/*
						 * 3.应用初始化标识位修改.
						 */
						SystemUtils.setAppInitState(MainActivity.this, true);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			Log.d(tag, "应用已初始化过了.");
		}
		
	}

	/**
	 * 
	 * @Description: 检测PUSH消息来源打开应用得情况.
	 */
	private void checkPushMsg() {
		// getExtras returns null when the launch Intent carries no extras, hence the check before
		// looking up the key.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("push_msg_content")) {
				String pushMsgContent = bundle.getString("push_msg_content");
				pushJump(pushMsgContent);
			}
		}
	}
	
	/**
	 * 
	 * @param pushMsgContent
	 *            推送消息内容
	 * @Description: 处理消息推送的跳转
	 */
	private void pushJump(String pushMsgContent) {
		SystemUtils.log(tag, "MainActivity 处理PUSH消息:" + pushMsgContent);
		try {
			// Content that is not valid JSON, or is null, throws here and falls to the catch-all
			// at the end, so nothing opens.
			JSONObject pushDataJSONObject = new JSONObject(pushMsgContent);
			String noticeType = pushDataJSONObject.optString("noticeType");
			if (NoticeType.ApplicationMsg.getValue().equals(noticeType)) {
				Intent intent = new Intent(getBaseContext(),
						SysMsgDetailActivity.class);
				UserMsg userMsg = new UserMsg();
				userMsg.setHeadIcon("WebLoading");
				// optInt yields 0 when "tid" is absent or not numeric, so 0 means "use noticeId
				// instead". For example, {"noticeId":7} gives the message id 7.
				if (pushDataJSONObject.optInt("tid") != 0 ){
					userMsg.setId(pushDataJSONObject.optInt("tid"));
				}else{
					userMsg.setId(pushDataJSONObject.optInt("noticeId"));
				}
				intent.putExtra("KEY_FOR_MSG", userMsg);// 消息实体对象
				startActivity(intent);
			} else if (NoticeType.PrivateMsg.getValue().equals(noticeType)) {
				Intent intent = new Intent(getBaseContext(),
						UserDialogsActivity.class);
				// A private message opens the dialog screen with "tid" as the other user's id and
				// a placeholder head icon.
				intent.putExtra("OTHER_USER_ID",
						pushDataJSONObject.optInt("tid"));
				intent.putExtra("OTHER_USER_HEADICON", "WebLoading");
				startActivity(intent);
			} else if (NoticeType.Attent.getValue().equals(noticeType)) {
				Intent intent = new Intent(getBaseContext(),
						FriendDetailActivity.class);
				intent.putExtra("user_id", pushDataJSONObject.optInt("tid"));
				startActivity(intent);
			} else if (NoticeType.Invite.getValue().equals(noticeType)) {
				Intent intent = new Intent(getBaseContext(),
						TopicDetailActivity.class);
				intent.putExtra("art_id", pushDataJSONObject.optInt("tid"));
				startActivity(intent);
			} else if (NoticeType.ExpertReply.getValue().equals(noticeType)) {
				Intent intent = new Intent(getBaseContext(), CollocationReplyDetailActivity.class);
				intent.putExtra("art_id", pushDataJSONObject.optInt("tid"));
				startActivity(intent);
			} else if (NoticeType.Evaluate.getValue().equals(noticeType)) {

				// Evaluate, EvaluateToEvaluate, Praise and PraiseToEvaluate all resolve the same
				// way, choosing topic or collocation detail from "articleType". The two
				// clothes-room types instead open the photo comment page with "photo_id".
				gotoWhichActivity(pushDataJSONObject.optInt("tid"),
						pushDataJSONObject.optInt("articleType"));

			} else if (NoticeType.EvaluateToEvaluate.getValue().equals(
					noticeType)) {
				gotoWhichActivity(pushDataJSONObject.optInt("tid"),
						pushDataJSONObject.optInt("articleType"));

			} else if (NoticeType.EvaluateToClothesRoom.getValue().equals(
					noticeType)) {
				Intent intent = new Intent(getBaseContext(),
						UserCloakroomPhotoCommentActivity.class);
				intent.putExtra("photo_id", pushDataJSONObject.optInt("tid"));
				startActivity(intent);

			} else if (NoticeType.Praise.getValue().equals(noticeType)) {

				gotoWhichActivity(pushDataJSONObject.optInt("tid"),
						pushDataJSONObject.optInt("articleType"));

			} else if (NoticeType.PraiseToClothesRoom.getValue()
					.equals(noticeType)) {
				Intent intent = new Intent(getBaseContext(),
						UserCloakroomPhotoCommentActivity.class);
				intent.putExtra("photo_id", pushDataJSONObject.optInt("tid"));
				startActivity(intent);

			} else if (NoticeType.PraiseToEvaluate.getValue().equals(noticeType)) {
				gotoWhichActivity(pushDataJSONObject.optInt("tid"),
						pushDataJSONObject.optInt("articleType"));

			}
		} catch (Exception e) {
			// Every parsing or navigation failure is swallowed here, so an unknown or malformed
			// notice leaves the user on the main screen.
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the broadcast registration held by updateUtil before the base class tears the
		// activity down.
		updateUtil.unRegistBroadcast();
		super.onDestroy();
	}
	
	private void startUploadService() {
		SystemUtils.log("MainActivity", "图片上传服务开始...");
		// Passes the application context, the number 5, the service class and its action string to
		// PollingUtils.
		PollingUtils.startPollingService(getApplicationContext(), 5,
				PollingService.class,
				"com.evdatra.centaurus.service.PollingService");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent in the following onResume would still return the original
		// launch Intent, and a new "tab_id" would be ignored.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		SystemUtils.log("MainActivity", "主界面被重新打开");
		if (getIntent() != null && getIntent().hasExtra("tab_id")) {
			Bundle bundle = getIntent().getExtras();
			// tabID stays -1 if the key is missing, which the positive check below treats as "do
			// nothing".
			int tabID = -1;
			if (bundle.containsKey("tab_id")) {
				tabID = bundle.getInt("tab_id");
			}
			SystemUtils.log("MainActivity", "传入参数:" + tabID);
			// Any positive id is consumed even when it matches no case; for example, 7 changes
			// nothing but still removes the extra.
			if (tabID > 0) {
				switch (tabID) {
				// 100 returns to the home tab and resets both index fragments to their default
				// sub-tabs. Cases 4 to 6 change a sub-tab without switching the visible main tab.
				case 100:
					homeButtonOnClick(homeButton);
					// 搭配 & 小组 切换到默认的模块
					collocationIndexFragment
							.switchAllCollocationTab();
					groupIndexFragment.switchAllGroupTab();
					break;
				case 1:
					masterButtonOnClick(masterButton);
					break;
				case 2:
					showButtonOnClick(showButton);
					break;
				case 3:
					myButtoOnClick(myButton);
					break;
				case 4:
					// 搭配切换到相似栏目
					collocationIndexFragment.switchMySimilarTab();
					break;
				case 5:
					// 搭配切换到我的关注栏目
					collocationIndexFragment.switchMyAttenTab();
					break;
				case 6:
					// 我的关注的小组
					groupIndexFragment.switchMyFocusGroupTab();
					break;
				}
				// Removing the extra stops a later resume, such as returning from a detail screen,
				// from repeating the same tab switch.
				getIntent().removeExtra("tab_id");
			}
		}
		super.onResume();
	}
	
	

}
