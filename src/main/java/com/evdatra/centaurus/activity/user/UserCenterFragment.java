/*
 * Shows the signed-in user's profile page. It fetches the user's info from the server, renders it,
 * and lets the user edit the signature, the header picture and the background picture. loadData
 * stores the response through SystemUtils, then renderUserInfo reads the user back from
 * BaseApplication and fills the views. A picture change runs as a chain of activity results: the
 * chooser dialog opens the album or the camera, onActivityResult sends the file to the crop
 * screen, and the cropped bitmap is saved to a temp file. That file is then either copied as the
 * background or compressed and uploaded as the header. curChgUserBg is set by which image was
 * tapped and is read at every step of that chain, and static Handlers let other code trigger
 * reloads or new-message flags here.
 */
package com.evdatra.centaurus.activity.user;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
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
import com.evdatra.centaurus.activity.BaseFragment;
import com.evdatra.centaurus.activity.msg.SystemNoticeIndexActivity;
import com.evdatra.centaurus.activity.pub.ImageCropTwoActivity;
import com.evdatra.centaurus.activity.pub.SinglerPicBrowseActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ChoosePhotoDialog;
import com.evdatra.centaurus.fragment.ListItemFragment;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserInfo;
import com.evdatra.centaurus.util.FileUtils;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.ImageUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.view.CircularImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户中心布局
 */
public class UserCenterFragment extends BaseFragment {
	private static final String tag = "UserCenterFragment";
	/**
	 * Assigned in onAttach, which runs before onCreateView, so initView can build its dialogs with
	 * it.
	 */
	private Context mContext;
	@ViewInject(R.id.loginButton)
	private Button loginButton;
	@ViewInject(R.id.regButton)
	private Button regButton;
	@ViewInject(R.id.dataScrollView)
	private PullToRefreshScrollView dataScrollView;

	//未找到数据
	@ViewInject(R.id.notFoundDataView) private LinearLayout notFoundDataView;
	// 本地保存的用户头像URL
	private String oldUserHeadUrl = "";

	// 刚上传更新的用户头像URL
	private String newUserHeadUrl = "";

	private String userInfoJson = "";

	private TitleBarFragment titleBarFragment;

	@ViewInject(R.id.userNickNameTextView)
	private TextView userNickNameTextView;

	@ViewInject(R.id.userScoreTextView)
	private TextView userScoreTextView;

	@ViewInject(R.id.userLevelTextView)
	private TextView userLevelTextView;

	@ViewInject(R.id.attenMyTotalTextView)
	private TextView attenMyTotalTextView;

	@ViewInject(R.id.myAttenTotalTextView)
	private TextView myAttenTotalTextView;

	@ViewInject(R.id.userSignEditText)
	private EditText userSignEditText;

	@ViewInject(R.id.unReadMsgTotalTextView)
	private TextView unReadMsgTotalTextView;

	@ViewInject(R.id.newMsgFlagTextView)
	private TextView newMsgFlagTextView;

	@ViewInject(R.id.myPrvMailTotalTextView)
	private TextView myPrvMailTotalTextView;
	
	@ViewInject(R.id.newPrvMailFlagTextView)
	private TextView newPrvMailFlagTextView;

	private ListItemFragment myWardrobeItemFragment;

	private ListItemFragment myBodyTagItemFragment;

	private ListItemFragment editInfoItemFragment;

	private ListItemFragment myFavItemFragment;

	private ListItemFragment scoreItemFragment;

	private ListItemFragment postRecordItemFragment;

	private ListItemFragment settingItemFragment;

	/**
	 * Filled only by renderUserInfo; the background branch of onActivityResult calls
	 * userInfo.getId(), so that branch relies on a successful load having rendered first.
	 */
	private UserInfo userInfo;

	/**
	 * Name of the cropped image saved under FILE_STORE_BASE_PATH; uploadUserHead reads the same
	 * path, so both places must keep this name in step.
	 */
	String tempImgFileName = "temp.jpg";
	/**
	 * Stored backgrounds are prefixed with the user id, e.g. id 42 gives FILE_STORE_BASE_PATH +
	 * "42_user_bg.jpg", so each account keeps its own background file.
	 */
	String bgFileName = "user_bg.jpg";

	/**
	 * Static so other classes can post to the most recent fragment; handler() reassigns it on
	 * every onCreateView, and the no-argument Handler binds to that thread's Looper.
	 */
	public static Handler reloadUserHeadHandler;


	/**
	 * These sizes are chosen per branch in onActivityResult and passed to cropImage: the header
	 * pair when curChgUserBg is false, the background pair when it is true.
	 */
	private static final int HEADER_IMG_WIDTH = 256;
	private static final int HEADER_IMG_HEIGHT = 256;
	private static final int BG_IMG_WIDTH = 720;
	private static final int BG_IMG_HEIGHT = 372;

	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * True after tapping the background and false after tapping the header; it must not change
	 * between opening the chooser and the crop result, because each result step branches on it.
	 */
	private boolean curChgUserBg = false;
	public static Handler reloadBgHandler;

	public static Handler reloadUserInfoHandler;

	public static Handler newMsgFlagHandler;

	public static Handler newMailFlagHandler;

	/**
	 * Shown in loadData's onStart unless the load came from a pull, and dismissed in both the
	 * success and failure callbacks.
	 */
	private ParsecProgressDialog progressDialog;

	private ChoosePhotoDialog choosePhotoDialog;

	@ViewInject(R.id.userBgImageView)
	private ImageView userBgImageView;

	@ViewInject(R.id.userHeadImageView)
	private CircularImage userHeadImageView;

	@ViewInject(R.id.dataView)
	private LinearLayout dataView;

	@ViewInject(R.id.tryAginButton)
	private Button tryAginButton;

	//判断是否已经加载过一次
	private boolean isLoaded = false;
	/**
	 * Set by the pull-to-refresh listener so loadData's onStart skips the progress dialog while
	 * the pull header is visible.
	 */
	private boolean isPullLoadData = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_center, container,
				false);
		ViewUtils.inject(this, view); // 注入view和事件
		// 全局设置字体
		FontUtils.setFont(view);

		// initView and handler read the fields filled by ViewUtils.inject, so both must run after
		// the inject call above.
		initView();
		handler();

		return view;
	}

	private void initView() {
		// Both dialogs need mContext, which onAttach has already set by this point.
		progressDialog = new ParsecProgressDialog(mContext);
		choosePhotoDialog = new ChoosePhotoDialog(mContext);
		titleBarFragment = (TitleBarFragment) getChildFragmentManager()
				.findFragmentById(R.id.title_bar_fragment);
		titleBarFragment.showBackButton(false);
		titleBarFragment.setTitleLabel("个人中心");

		//我的衣橱
		myWardrobeItemFragment = (ListItemFragment) getChildFragmentManager()
				.findFragmentById(R.id.myWardrobeItemFragment);
		myWardrobeItemFragment.setItemIcon(R.drawable.mywardrobe);
		myWardrobeItemFragment.setItemText("我的衣橱");
		myWardrobeItemFragment.setItemClick(UserCloakroomActivity.class, null);

		//身体特征
		myBodyTagItemFragment = (ListItemFragment) getChildFragmentManager()
				.findFragmentById(R.id.myBodyTagItemFragment);
		myBodyTagItemFragment.setItemIcon(R.drawable.bodytag);
		myBodyTagItemFragment.setItemText("身体特征");
		myBodyTagItemFragment.setItemClick(SetBodyTagActivity.class, null);

		//修改资料
		editInfoItemFragment = (ListItemFragment) getChildFragmentManager()
				.findFragmentById(R.id.editInfoItemFragment);
		editInfoItemFragment.setItemIcon(R.drawable.user_detail);
		// No click target is set here; renderUserInfo wires EditUserInfoActivity only after user
		// data has loaded.
		editInfoItemFragment.setItemText("修改资料");

		//我的收藏
		myFavItemFragment = (ListItemFragment) getChildFragmentManager()
				.findFragmentById(R.id.myFavItemFragment);
		myFavItemFragment.setItemIcon(R.drawable.my_fav);
		myFavItemFragment.setItemText("我的收藏");
		myFavItemFragment.setItemClick(FavoriteActivity.class, null);

		//金币管理
		scoreItemFragment = (ListItemFragment) getChildFragmentManager()
				.findFragmentById(R.id.scoreItemFragment);
		scoreItemFragment.setItemIcon(R.drawable.my_score);
		scoreItemFragment.setItemText("金币管理");
		scoreItemFragment.setItemClick(ScoreDetailActivity.class, null);

		//发贴记录
		postRecordItemFragment = (ListItemFragment) getChildFragmentManager()
				.findFragmentById(R.id.postRecordItemFragment);
		postRecordItemFragment.setItemIcon(R.drawable.my_post);
		postRecordItemFragment.setItemText("发贴记录");
		postRecordItemFragment.setItemClick(ArticleRecordActivity.class, null);

		//系统设置
		settingItemFragment = (ListItemFragment) getChildFragmentManager()
				.findFragmentById(R.id.settingItemFragment);
		settingItemFragment.setItemIcon(R.drawable.sys_setting);
		settingItemFragment.setItemText("系统设置");
		settingItemFragment.setItemClick(SystemSettingActivity.class, null);

		userSignEditLinstener();

		dataScrollView.getLoadingLayoutProxy(false, true).setPullLabel("下拉刷新");
		// Only a pull down from the top of the scroll view fires the refresh listener below.
		dataScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		dataScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Marks this load as a pull before loadData runs, so its onStart leaves the
				// progress dialog hidden.
				isPullLoadData = true;
				loadData();
			}
		});

	}

	/**
	 * 消息处理
	 */
	public void handler() {
		// Displays newUserHeadUrl on this handler's thread; uploadUserHead sends to it after
		// clearing the old URL's cache on a worker thread.
		reloadUserHeadHandler = new Handler() {
			public void handleMessage(Message msg) {
				BaseApplication
						.getInstance()
						.bitmapUtils
						.display(userHeadImageView,
								newUserHeadUrl);
			}
		};

		reloadBgHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Resets the branch flag, then shows the file bgFileName under
				// FILE_STORE_BASE_PATH as a file URI string.
				curChgUserBg = false;
				BaseApplication
						.getInstance()
						.bitmapUtils
						.display(userBgImageView,
								Uri.fromFile(
										new File(SystemConfig.FILE_STORE_BASE_PATH
												+ bgFileName)).toString());
			}
		};

		// Lets other screens ask for a fresh server fetch, for example after the user info has
		// been changed elsewhere.
		reloadUserInfoHandler = new Handler() {
			public void handleMessage(Message msg) {
				loadData();
			}
		};

		newMsgFlagHandler = new Handler(){
			public void handleMessage(Message msg) {
				// msg.obj must be a Boolean; a null obj fails on unboxing and any other type
				// throws ClassCastException.
				boolean isNew = (Boolean)msg.obj;
				if(isNew){
					newMsgFlagTextView.setVisibility(View.VISIBLE);
				}else{
					newMsgFlagTextView.setVisibility(View.INVISIBLE);
				}
			}
		};

		newMailFlagHandler = new Handler(){
			public void handleMessage(Message msg) {
				boolean isNew = (Boolean)msg.obj;
				if(isNew){
					newPrvMailFlagTextView.setVisibility(View.VISIBLE);
				}else{
					newPrvMailFlagTextView.setVisibility(View.INVISIBLE);
				}
			}
		};
	}

	/**
	 * 渲染用户信息
	 */
	public void renderUserInfo() {
		// loadData stores the response with SystemUtils.setUserInfo first, so this read sees the
		// latest server data. getResources below needs the fragment attached, which is why
		// loadData checks isAdded before calling here.
		userInfo = BaseApplication.getInstance().getUserInfo(true);
		// 用户昵称
		userNickNameTextView.setText(userInfo.getNickName());
		// 用户积分
		userScoreTextView.setText(String.valueOf(userInfo.getScore()));
		// 用户级别
		userLevelTextView.setText(userInfo.getLevelLabel());

		// Same per-user path the crop branch writes to; when no such file exists the default
		// drawable is shown.
		File bgImgfile = new File(SystemConfig.FILE_STORE_BASE_PATH
				+ userInfo.getId() + "_" + bgFileName);
		// 用户背景
		if (bgImgfile.exists()) {
			BaseApplication.getInstance().bitmapUtils.display(userBgImageView,
					bgImgfile.getAbsolutePath());
		} else {
			userBgImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.user_default_bg));
		}

		// 用户头像
		if (!TextUtils.isEmpty(userInfo.getIconUrl())) {
			// Remembered so showPhotoChooseDialog can offer viewing the header and uploadUserHead
			// can clear this URL's cache after a new upload.
			oldUserHeadUrl = userInfo.getIconUrl();
			BaseApplication.getInstance().bitmapUtils.display(userHeadImageView,
					userInfo.getIconUrl());
			SystemUtils.setUserHeadUrl(mContext, userInfo.getIconUrl());
		} else {
			userHeadImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.default_user_head));
		}

		// 用户签名档
		if (!TextUtils.isEmpty(userInfo.getIntro())) {
			// An empty intro leaves whatever text the field already holds.
			userSignEditText.setText(userInfo.getIntro());
		}

		// 被多少人关注
		attenMyTotalTextView.setText(String.valueOf(userInfo.getCareMeTotal()));
		// 你关注了多少人
		myAttenTotalTextView.setText(String.valueOf(userInfo.getMyCareTotal()));
		// 未读信息总数
		unReadMsgTotalTextView.setText(String.valueOf(userInfo
				.getUnReadMsgCount()));
		//系统新消息提醒
		if(SystemUtils.getNewMsgState(mContext)){
			// The new-message flags are only switched on here; hiding them is left to the button
			// clicks and the flag handlers.
			newMsgFlagTextView.setVisibility(View.VISIBLE);
		}
		// 私信总数
		myPrvMailTotalTextView.setText(String.valueOf(userInfo.getPrvMsgTotal()));
		//私信新信息提醒
		if(SystemUtils.getNewPrvMailState(mContext)){
			newPrvMailFlagTextView.setVisibility(View.VISIBLE);
		}
		//修改资料
		editInfoItemFragment.setItemClick(EditUserInfoActivity.class, null);

		// Ends the pull animation for loads that finish through rendering; loadData's callbacks
		// also call this.
		dataScrollView.onRefreshComplete();
	}

	/**
	 * 单击私信按钮
	 * 
	 * @param v
	 */
	@OnClick(R.id.myPrvMailButton)
	public void myPrvMailButtonOnClick(View v) {
		// Opening the private-mail list clears its new-mail marker first.
		newPrvMailFlagTextView.setVisibility(View.INVISIBLE);
		Intent intent = new Intent(mContext, MsgOtherUserListActivity.class);
		startActivity(intent);
	}

	/**
	 * 单击消息按钮
	 * 
	 * @param v
	 */
	@OnClick(R.id.myMsgButton)
	public void myMsgButtonOnClick(View v) {
		newMsgFlagTextView.setVisibility(View.INVISIBLE);
		Intent intent = new Intent(mContext, SystemNoticeIndexActivity.class);
		startActivity(intent);
	}

	/**
	 * 我被关注的人
	 * 
	 * @param v
	 */
	@OnClick(R.id.focusMyButton)
	public void focusMyButtonOnClick(View v) {
		Intent intent = new Intent(mContext, UserAddressBookActivity.class);
		Bundle bundle = new Bundle();
		// Passes list_type 2 to the address book, while myFocusUserButtonOnClick opens the same
		// screen with no extras.
		bundle.putInt("list_type", 2);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 我关注的人
	 * 
	 * @param v
	 */
	@OnClick(R.id.myFocusUserButton)
	public void myFocusUserButtonOnClick(View v) {
		Intent intent = new Intent(mContext, UserAddressBookActivity.class);
		startActivity(intent);
	}

	/**
	 * 用户背景图
	 * 
	 * @param v
	 */
	@OnClick(R.id.userBgImageView)
	public void userBgImageViewOnClick(View v) {
		// Set before the dialog opens so every later activity result takes the background branch.
		curChgUserBg = true;
		showPhotoChooseDialog("修改背景");
	}

	/**
	 * 用户头像
	 * 
	 * @param v
	 */
	@OnClick(R.id.userHeadImageView)
	public void userHeadImageViewOnClick(View v) {
		// Header branch: the crop result will be compressed and uploaded instead of stored
		// locally.
		curChgUserBg = false;
		showPhotoChooseDialog("修改头像");
	}

	/**
	 * 相册选择照片
	 * 
	 * @param v
	 */
	@OnClick(R.id.fromAlbumButton)
	public void fromAlbumButtonOnClick(View v) {
		openPhoneAlbum(v);
	}

	/**
	 * 相机选择照片
	 * 
	 * @param v
	 */
	@OnClick(R.id.fromCameraButton)
	public void fromCameraButtonOnClick(View v) {
		openPhoneCamera(v);
	}


	@OnClick(R.id.tryAginButton)
	public void tryAginButton(View v){
		// Retries after the not-found view appears; onStart hides that view again.
		loadData();
	}

	/**
	 * 监听用户签名档键盘"完成"标记
	 */
	public void userSignEditLinstener() {
		userSignEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;

				// Only the Done action sends the signature; for any other action this returns
				// false, so the default editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Passes only the intro; updateUserInfo skips the null tag arguments, so the
					// request carries just ssid and intro.
					updateUserInfo(null, null, null, null,
							userSignEditText.getText().toString());
					flag = true;

				}
				return flag;
			}
		});
	}

	/**
	 * Serialised by JsonUtil.object2Json into the single "json" body field that loadData posts.
	 */
	class GetUserInfoAPIParam{
		private int ssid;

		public int getSsid() {
			return ssid;
		}

		public void setSsid(int ssid) {
			this.ssid = ssid;
		}
	}


	/**
	 * Posts the user id and handles three callbacks. onStart sets isLoaded so onResume will not
	 * fire a second request, and onFailure clears it so the next onResume retries. On success the
	 * response is stored and then rendered.
	 */
	private void loadData() {
		GetUserInfoAPIParam userInfoAPIParam = new GetUserInfoAPIParam();
		userInfoAPIParam.setSsid(SystemUtils.getUserID(mContext));

		RequestParams params = new RequestParams();
		params.addBodyParameter("json",JsonUtil.object2Json(userInfoAPIParam));
		BaseApplication.getInstance().httpUtils.send(
				HttpRequest.HttpMethod.POST, API.GET_USER_INFO, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						isLoaded = false;
						progressDialog.dismiss();
						dataView.setVisibility(View.GONE);
						// Stops the pull animation on failure too, or the header would stay in its
						// refreshing state.
						dataScrollView.onRefreshComplete();
						notFoundDataView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						progressDialog.dismiss();
						dataScrollView.onRefreshComplete();
						String result = responseInfo.result;
						SystemUtils.log(null, "取得用户信息：" + result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							int status = jsonObject.getInt("status");
							if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								// Saved even when the fragment has left the screen, so the next
								// render sees the newest data.
								userInfoJson = result;
								SystemUtils.setUserInfo(mContext, result);
								// 离开界面后才到的回复只保存, 不再显示
								if (!isAdded()) {
									return;
								}
								renderUserInfo();
								dataView.setVisibility(View.VISIBLE);
								notFoundDataView.setVisibility(View.GONE);
							} else {
								// A non-success status is handled like a network failure, except
								// that isLoaded stays true.
								dataView.setVisibility(View.GONE);
								notFoundDataView.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							// On malformed JSON only the trace is logged; the progress dialog is
							// already dismissed and the views keep what onStart left.
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						isLoaded = true;
						if(!isPullLoadData){
							progressDialog.show();
						}
						notFoundDataView.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Each argument is sent only when it is non-empty, while ssid is always sent. For example,
	 * (null, null, null, null, "hi") posts ssid and intro=hi, and an empty intro posts ssid alone.
	 */
	public void updateUserInfo(String heightTagID, String weightTagID,
							   String bodyTagID, String skinTagID, final String intro) {
		RequestParams requestParams = new RequestParams();
		requestParams.addBodyParameter("ssid",String.valueOf(SystemUtils.getUserID(mContext)));

		if (!TextUtils.isEmpty(heightTagID)) {
			requestParams.addBodyParameter("bodyHeight", heightTagID);
		}
		if (!TextUtils.isEmpty(weightTagID)) {
			requestParams.addBodyParameter("bodyWeight", weightTagID);
		}
		if (!TextUtils.isEmpty(bodyTagID)) {
			requestParams.addBodyParameter("bodyStyle", bodyTagID);
		}
		if (!TextUtils.isEmpty(skinTagID)) {
			requestParams.addBodyParameter("skinColor", skinTagID);
		}
		if (!TextUtils.isEmpty(intro)) {
			requestParams.addBodyParameter("intro", intro);
		}
		BaseApplication.getInstance().httpUtils.send(
				HttpRequest.HttpMethod.POST, API.UPDATE_USER_INFO, requestParams,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(com.lidroid.xutils.exception.HttpException error, String msg) {
						// Any network failure gets the same toast, whichever field was being
						// changed.
						Toast.makeText(mContext,"修改失败,请稍候再试", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseInfo.result);
							int status = jsonObject.getInt("status");
							// 现只在签名档修改的时候提示
							if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS && !TextUtils.isEmpty(intro)) {
								// The success toast needs both a success status and a non-empty
								// intro, so tag-only updates succeed silently.
								Toast.makeText(mContext,"修改成功", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * 打开相册图库
	 * 
	 * @param v
	 */
	public void openPhoneAlbum(View v) {
		try {
			// The picked image comes back to onActivityResult under PHOTO_FROM_ALBUM; if no app
			// handles ACTION_PICK, the exception is caught and nothing opens.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					IMAGE_UNSPECIFIED);
			startActivityForResult(intent, SystemConfig.PHOTO_FROM_ALBUM);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 打开手机照相
	 * 
	 * @param v
	 */
	public void openPhoneCamera(View v) {
		// The camera needs mounted external storage because it writes the photo into
		// FILE_STORE_BASE_PATH.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Uri imageUri = Uri.fromFile(new File(
					SystemConfig.FILE_STORE_BASE_PATH + "camera_pic.jpg"));

			// The output path is saved through SystemUtils, and onActivityResult reads it back
			// from there rather than from the returned Intent.
			SystemUtils.setImageUri(mContext, imageUri.getPath());

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); // 指定存多媒体文件
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

			startActivityForResult(intent, SystemConfig.PHOTO_FROM_CAMERA);
		} else {
			showMessageDialog(mContext, "SD卡不可用,无法保存照片!");
		}

	}

	/**
	 * 处理拍照、相册选择和裁剪后的返回结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles three request codes in sequence: camera and album results start the crop screen,
		// and the crop result saves, then stores or uploads, the picture. resultCode is only
		// logged and never used to branch.
		super.onActivityResult(requestCode, resultCode, data);
		SystemUtils.log(tag, "requestCode:" + requestCode + " resultCode:"
				+ resultCode);

		if (requestCode == SystemConfig.PHOTO_FROM_CAMERA) {
			// 相机图片
			String photoPath = SystemUtils.getImageUri(mContext);
			SystemUtils.log(tag, "相机拍照后返回了照片:" + photoPath);
			File file = new File(photoPath);
			// Only an existing file goes on to cropping; otherwise the result is dropped and the
			// dialog is dismissed below.
			if (file != null && file.exists()) {
				if (curChgUserBg) {
					cropImage(photoPath, BG_IMG_WIDTH, BG_IMG_HEIGHT);
				} else {
					cropImage(photoPath, HEADER_IMG_WIDTH, HEADER_IMG_HEIGHT);
				}
			}
		} else if (requestCode == SystemConfig.PHOTO_FROM_ALBUM) {
			if (data != null) {
				Uri photoURI = data.getData();
				String img_path;
				// Content URIs are resolved to a file path through the MediaStore DATA column; any
				// other URI uses its own path.
				if (photoURI.toString().indexOf("content:") >= 0) {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor actualimagecursor = getActivity().managedQuery(
							photoURI, proj, null, null, null);
					int actual_image_column_index = actualimagecursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					img_path = actualimagecursor
							.getString(actual_image_column_index);
				} else {
					img_path = photoURI.getPath();
				}

				SystemUtils.log(tag, "相册选择照片后返回了照片:" + img_path);

				// A missing DATA value gives a null path, which is treated the same as a file that
				// does not exist.
				File file = img_path == null ? null : new File(img_path);
				if (file != null && file.exists()) {
					if (curChgUserBg) {
						cropImage(img_path, BG_IMG_WIDTH, BG_IMG_HEIGHT);
					} else {
						cropImage(img_path, HEADER_IMG_WIDTH, HEADER_IMG_HEIGHT);
					}
				} else {
					SystemUtils.log(tag, "裁剪源照片文件不存在");
				}
			}
		} else if (requestCode == SystemConfig.PHOTO_CROP_RESOULT) {
			SystemUtils.log(tag, "裁剪后返回了照片");
			try {
				// The crop screen hands its bitmap back through this BaseApplication field, not
				// through the result Intent.
				Bitmap bitmap = BaseApplication
						.getInstance().cropedImageBitMap;
				if (bitmap != null) {
					// 保存裁剪后的图片到临时文件
					ImageUtils.saveBitmpFile(bitmap,
							SystemConfig.FILE_STORE_BASE_PATH,
							tempImgFileName);

					String bgTempFile = SystemConfig.FILE_STORE_BASE_PATH
							+ tempImgFileName;
					// 化背景的时候直接将临时文件在复制为背景文件
					if (curChgUserBg) {
						// Copies the temp file to the per-user background path that renderUserInfo
						// reads on later loads.
						String bgStoreFile = SystemConfig.FILE_STORE_BASE_PATH
								+ userInfo.getId() + "_" + bgFileName;
						boolean isCopyed = FileUtils.copyFile(
								new File(bgTempFile), new File(bgStoreFile));
						if (isCopyed) {
							// The cache is cleared first because the path stays the same;
							// otherwise the cached old picture would be shown again.
							BaseApplication
									.getInstance().bitmapUtils
									.clearCache(bgStoreFile);
							BaseApplication
									.getInstance().bitmapUtils
									.display(userBgImageView, bgStoreFile);
						}
					} else {
						// The order matters: compressPhoto rewrites the temp file in place, and
						// uploadUserHead then sends that same file.
						compressPhoto(bgTempFile);
						uploadUserHead();
					}
					// 清空裁剪后的图片
					((BaseApplication) mContext
							.getApplicationContext()).cropedImageBitMap = null;
				} else {
					SystemUtils.log(tag, "裁剪后BITMAP为空");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Runs for every request code, so the chooser closes after any result.
		choosePhotoDialog.dismiss();
	}

	/**
	 * 未使用
	 * 
	 * @param uri
	 * @param outputX
	 * @param outputY
	 * @param requestCode
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
	}

	/**
	 * 打开裁剪界面,结果通过requestCode 3返回
	 * 
	 * @param imgPath
	 * @param outputX
	 * @param outputY
	 */
	private void cropImage(String imgPath, int outputX, int outputY) {
		// Only the image path is passed to the crop screen; its result returns as
		// PHOTO_CROP_RESOULT and the bitmap is read from BaseApplication.
		Intent intent = new Intent(mContext, ImageCropTwoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("crop_image_uri", imgPath);
		intent.putExtras(bundle);
		startActivityForResult(intent, SystemConfig.PHOTO_CROP_RESOULT);
	}

	/**
	 * 照片压缩处理
	 * 
	 * @param photoPath
	 */
	private void compressPhoto(String photoPath) {
		// The first decode only reads the image size (it returns no bitmap); the sample size is
		// the height divided by 200. For example, a height of 1000 gives 5, while a height of 150
		// gives 0, which is raised to 1 for a full-size decode.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
		options.inJustDecodeBounds = false;
		int be = (int) (options.outHeight / 200.0F);
		if (be <= 0) {
			be = 1;
		}
		options.inSampleSize = be;
		bitmap = BitmapFactory.decodeFile(photoPath, options);
		File file = new File(photoPath);
		try {
			// Overwrites the input file with the downsampled JPEG, so callers keep using the same
			// path afterwards.
			FileOutputStream out = new FileOutputStream(file);
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				out.flush();
				out.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 根据Uri获取Bitmap图片
	 * 
	 * @param uri
	 * @return
	 */
	private Bitmap getBitmapFromUri(Uri uri) {

		// Returns null if the content resolver cannot load the URI, since the exception is caught.
		Bitmap bitmap = null;

		try {
			bitmap = MediaStore.Images.Media
					.getBitmap(mContext.getContentResolver(), uri);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Posts ssid and the temp image file. On success it stores the returned iconUrl, clears the
	 * old URL's cache on a worker thread, then posts to reloadUserHeadHandler so the display
	 * happens on the handler's thread.
	 */
	public void uploadUserHead() {
		RequestParams ajaxParams = new RequestParams();

		ajaxParams.addBodyParameter("ssid", String.valueOf(SystemUtils.getUserID(mContext)));
		ajaxParams.addBodyParameter("file", new File(
				SystemConfig.FILE_STORE_BASE_PATH + tempImgFileName));
		
		BaseApplication.getInstance().httpUtils.send(
				HttpRequest.HttpMethod.POST, API.UPLOAD_USER_HEAD, ajaxParams,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						Toast.makeText(mContext, "正在同步头像...", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFailure(
							com.lidroid.xutils.exception.HttpException error,
							String msg) {
						Toast.makeText(mContext, "同步头像失败,请检查网络连接",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseInfo.result);
							int status = jsonObject.getInt("status");
							if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								Toast.makeText(mContext, "头像同步成功!",
										Toast.LENGTH_SHORT).show();
								
								// A success response must contain iconUrl; if it is missing,
								// getString throws and the catch below shows the failure toast.
								newUserHeadUrl = jsonObject.getString("iconUrl");
								SystemUtils.setUserHeadUrl(mContext, newUserHeadUrl);
								
								// clearCache runs off the callback thread, and the view update is
								// handed to reloadUserHeadHandler instead of touching views from
								// this thread.
								new Thread() {
									public void run() {
										BaseApplication
												.getInstance().bitmapUtils
												.clearCache(oldUserHeadUrl);
										// After the swap, the next upload clears this new URL's
										// cache in turn.
										oldUserHeadUrl = newUserHeadUrl;
										reloadUserHeadHandler
												.sendEmptyMessage(0);
									}
								}.start();
								
							} else {
								Toast.makeText(mContext, "同步失败",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(mContext, "同步失败", Toast.LENGTH_SHORT)
									.show();
						}
					}

				});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity serves as the context for dialogs, toasts, intents and SystemUtils
		// calls.
		mContext = activity;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * 显示选择照片对话框
	 * 
	 * @param title
	 */
	private void showPhotoChooseDialog(String title) {
		// The dialog is shown before its title and buttons are set, and the listeners are attached
		// again on every call.
		choosePhotoDialog.show();

		choosePhotoDialog.setTitle(title);

		choosePhotoDialog.getAlbumButton().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPhoneAlbum(v);
					}
				});
		choosePhotoDialog.getCameraButton().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPhoneCamera(v);
					}
				});
		// 修改头像且已有头像时可查看头像
		if (!curChgUserBg && !TextUtils.isEmpty(oldUserHeadUrl)) {
			choosePhotoDialog.getCustomButton().setText("查看头像");
			choosePhotoDialog.getCustomButton().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							choosePhotoDialog.dismiss();
							Intent intent = new Intent(mContext,
									SinglerPicBrowseActivity.class);
							Bundle bundle = new Bundle();

							// Prefers the URL from the latest upload, falling back to the one
							// loaded from the server.
							if (!TextUtils.isEmpty(newUserHeadUrl)
									&& newUserHeadUrl.length() > 0) {
								bundle.putString("photo_url",
										newUserHeadUrl);
							} else {
								bundle.putString("photo_url",
										oldUserHeadUrl);
							}
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
			choosePhotoDialog.showCustomButton();
		} else {
			choosePhotoDialog.hideCustomButton();
		}
		// 调整对话框宽度
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		android.view.WindowManager.LayoutParams lp = choosePhotoDialog
				.getWindow().getAttributes();
		lp.width = display.getWidth();
		choosePhotoDialog.getWindow().setAttributes(lp);
	}

	@Override
	public void onResume() {
		// Loads only when no request has started yet or the last one failed; once a request has
		// started, returning to this screen does not fetch again unless a pull or
		// reloadUserInfoHandler asks for it.
		if(!isLoaded){
			loadData();
		}
		super.onResume();
	}
}
