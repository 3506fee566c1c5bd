/*
 * Loads one collocation post and its replies from the server, renders them, and supports
 * favouriting, picture browsing and social sharing. onCreate reads the post id from the launching
 * Intent, builds the share Handler, then posts the id to API.GET_COLL_REPLY_DETAIL. On a success
 * status renderView fills the question text, the question picture grid and one inflated item per
 * reply; otherwise the not-found view with its retry button is shown. The share buttons pass
 * shareText, shareImageUrl and shareLinkUrl to OnekeyShare. Its listener posts the outcome to
 * shareCallbackHandler, which shows a toast and, on success, reports the share for points.
 */
package com.evdatra.centaurus.activity.collocation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;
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
import com.evdatra.centaurus.activity.pub.ManyPicBrowseActivity;
import com.evdatra.centaurus.activity.pub.SinglerPicBrowseActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.util.AppUtil;
import com.evdatra.centaurus.util.DateUtil;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.view.CircularImage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollocationReplyDetailActivity extends BaseActivity implements
		Handler.Callback {

	@ViewInject(R.id.masterHeadImageView)
	private CircularImage masterHeadImageView;

	@ViewInject(R.id.masterNameTextView)
	private TextView masterNameTextView;

	@ViewInject(R.id.favButton)
	private Button favButton;

	@ViewInject(R.id.collocationSummaryTextView)
	private TextView collocationSummaryTextView;

	@ViewInject(R.id.collPhotoGridLayout)
	private GridLayout collPhotoGridLayout;

	@ViewInject(R.id.replayListView)
	private LinearLayout replayListView;

	@ViewInject(R.id.dataScrollView)
	private ScrollView dataScrollView;
	@ViewInject(R.id.notFoundDataView)
	private LinearLayout notFoundDataView;

	@ViewInject(R.id.tryAginButton)
	private Button tryAginButton;

	/**
	 * Created in handler() on the thread running onCreate. The share listener posts through it, so
	 * the toasts and shareGetPoint run on that thread whatever thread the share outcome arrives
	 * on.
	 */
	private Handler shareCallbackHandler;

	/**
	 * Post id from the "art_id" extra; stays 0 if that extra is absent. It is sent to the detail,
	 * favourite and points requests.
	 */
	private int collID = 0;
	private String shareText = "";
	private String shareImageUrl = "";
	/**
	 * Completed in initView by appending collID, e.g. id 42 gives a link ending in queryId=42.
	 */
	private String shareLinkUrl = API.API_DOMAIN + "/clean_share_case_detail?queryId="; // 分享的链接
	private TitleBarFragment titleBarFragment;

	/**
	 * Set true by renderView when the question has two or more pictures. It makes the question
	 * thumbnails' click handler open the multi-picture browser.
	 */
	boolean isMorePic = false;
	/**
	 * Entries are "index|url", e.g. three pictures give "0|a", "1|b", "2|c". Filled only when
	 * there are two or more pictures.
	 */
	private String[] photoArray; // 图片数组
	/**
	 * Same pattern as the one passed to DateUtil.dateDiff, so the current time formatted here
	 * matches the format of each reply's showPublicTime.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public ParsecProgressDialog progressDialog;
	/**
	 * Shared by every thumbnail load in renderView; initView caps decoded bitmaps at 80 by 80.
	 */
	private BitmapDisplayConfig bc = new BitmapDisplayConfig();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collocation_reply_detail);
		ViewUtils.inject(this);
		FontUtils.setFont(this.getWindow().getDecorView());
		ShareSDK.initSDK(this);

		// Order matters: initView sets collID and creates progressDialog, which loadData uses. The
		// share Handler must also exist before any share callback can post to it.
		initView();
		this.handler();
		this.loadData();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		bc.setBitmapMaxSize(new BitmapSize(80, 80));

		progressDialog = new ParsecProgressDialog(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("art_id")) {
			collID = bundle.getInt("art_id");
			shareLinkUrl += collID;
		} else {
			// finish() only schedules the close; onCreate still goes on, so handler() and loadData
			// run with collID 0.
			finish();
		}

		titleBarFragment = (TitleBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title_bar_fragment);
		titleBarFragment.setTitleLabel("搭配方案");
	}

	private void handler() {
		shareCallbackHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// arg1 carries one of the SystemConfig share codes set by platformActionListener;
				// any other value is ignored.
				switch (msg.arg1) {
				case SystemConfig.SHARE_CANCEL: // 分享取消
					Toast.makeText(CollocationReplyDetailActivity.this, "分享取消", Toast.LENGTH_SHORT)
							.show();
					break;
				case SystemConfig.SHARE_OK: // 分享成功
					Toast.makeText(CollocationReplyDetailActivity.this, "分享成功", Toast.LENGTH_SHORT)
							.show();
					// Only a successful share triggers the points request.
					shareGetPoint();
					break;
				case SystemConfig.SHARE_ERROR: // 分享取消或失败
					Toast.makeText(CollocationReplyDetailActivity.this,
							"分享取消或发生错误", Toast.LENGTH_SHORT).show();
					break;
				}
			}

		};
	}

	/**
	 * 获取数据
	 */
	private void loadData() {
		// Runs on first load and again from the retry button.
		RequestParams ajaxParams = new RequestParams();
		ajaxParams.addBodyParameter("id", String.valueOf(collID));
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
				API.GET_COLL_REPLY_DETAIL, ajaxParams,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						progressDialog.dismiss();
						dataScrollView.setVisibility(View.GONE);
						notFoundDataView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						SystemUtils
								.log(null, "搭配回复数据:" + result.result);
						progressDialog.dismiss();
						try {
							JSONObject resultJO = new JSONObject(result.result);
							// Any status other than success shows the not-found view. A
							// JSONException from parsing or from renderView, e.g. a missing field,
							// also lands in the catch and shows that view.
							if (resultJO.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								renderView(resultJO);
								dataScrollView.setVisibility(View.VISIBLE);
								notFoundDataView.setVisibility(View.GONE);
							} else {
								dataScrollView.setVisibility(View.GONE);
								notFoundDataView.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							dataScrollView.setVisibility(View.GONE);
							notFoundDataView.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onStart() {
						// Shows the dialog that both onFailure and onSuccess dismiss.
						progressDialog.show();
					}
				});
	}

	/**
	 * 绘制数据
	 * 
	 * @param dataJson
	 *            数据
	 */
	private void renderView(JSONObject dataJson) throws JSONException {
		// 重试时先清掉上次已加上的图片与回复
		collPhotoGridLayout.removeAllViews();
		replayListView.removeAllViews();
		collocationSummaryTextView.setText(dataJson.getString("content"));
		// The question text doubles as share title and share text.
		shareText = dataJson.getString("content");
		// 添加图片
		JSONArray collPhotoJsonArray = dataJson
				.getJSONArray("questionPictures");
		// With a single picture the array is skipped, and that thumbnail opens the single-picture
		// browser with its URL instead. With none, no thumbnails are added and shareImageUrl keeps
		// its previous value, initially empty.
		if (collPhotoJsonArray.length() > 1) {
			isMorePic = true;
			photoArray = new String[collPhotoJsonArray.length()];
			for (int i = 0; i < collPhotoJsonArray.length(); i++) {
				String tempPicUrl = collPhotoJsonArray.getJSONObject(i).getString(
						"url");
				photoArray[i] = i + "|" + tempPicUrl;
			}
		}

		for (int i = 0; i < collPhotoJsonArray.length(); i++) {
			// Final per-iteration copies, so each listener keeps its own position and URL. E.g.
			// tapping the second of three pictures opens the browser at photo_id 1.
			final int photoIndex = i;
			final String picUrl = collPhotoJsonArray.getJSONObject(i).getString(
					"url");

			// The first question picture becomes the share image.
			if (i == 0)
				shareImageUrl = picUrl;

			View photoView = LayoutInflater.from(this).inflate(
					R.layout.ic_photo_item, null);
			ImageView photoImageView = (ImageView) photoView
					.findViewById(R.id.photoImageView);
			photoImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isMorePic) {
						Intent intent = new Intent(
								CollocationReplyDetailActivity.this,
								ManyPicBrowseActivity.class);
						Bundle bundle = new Bundle();
						bundle.putStringArray("string_array", photoArray);
						bundle.putInt("photo_id", photoIndex);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("photo_url", picUrl);
						Intent intent = new Intent(
								CollocationReplyDetailActivity.this,
								SinglerPicBrowseActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});
			BaseApplication.getInstance().bitmapUtils.display(photoImageView, picUrl, bc);
			collPhotoGridLayout.addView(photoView);
		}

		// 回复列表
		JSONArray replayJsonArray = dataJson.getJSONArray("answers");
		for (int i = 0; i < replayJsonArray.length(); i++) {
			JSONObject replayJsb = replayJsonArray.getJSONObject(i);
			View replayItemView = LayoutInflater.from(this).inflate(
					R.layout.ic_replay_item, null);
			GridLayout replyCollPhotoGridListView = (GridLayout) replayItemView
					.findViewById(R.id.replyCollPhotoGridListView); // 回复图片列表
			JSONArray collReplyPhotoJsonArray = replayJsb
					.getJSONArray("answerPictures");

			// Per-reply flag and array, separate from the question's fields, so each reply's
			// thumbnails browse only that reply's pictures. The array starts empty and is replaced
			// when the reply has two or more pictures.
			boolean isReplayMorePic = false;
			String[] replayPhotoArray = new String[] {};
			if (collReplyPhotoJsonArray.length() > 1) {
				isReplayMorePic = true;
				replayPhotoArray = new String[collReplyPhotoJsonArray.length()];
				for (int j = 0; j < collReplyPhotoJsonArray.length(); j++) {
					String tempPicUrl = collReplyPhotoJsonArray.getJSONObject(j)
							.getString("url");
					replayPhotoArray[j] = j + "|" + tempPicUrl;
				}
			}

			for (int j = 0; j < collReplyPhotoJsonArray.length(); j++) {
				final int replayPhotoIndex = j;
				final String picUrl = collReplyPhotoJsonArray.getJSONObject(j)
						.getString("url");
				View photoView = LayoutInflater.from(this).inflate(
						R.layout.ic_photo_item, null);
				ImageView photoImageView = (ImageView) photoView
						.findViewById(R.id.photoImageView);

				// Both branches load the same thumbnail and differ only in the listener. A
				// multi-picture item carries the array and its index; a lone picture carries just
				// its URL.
				if (isReplayMorePic) {
					photoImageView.setOnClickListener(new ImageViewOnClick(isReplayMorePic, replayPhotoArray, replayPhotoIndex, null));
					BaseApplication.getInstance().bitmapUtils.display(photoImageView, picUrl, bc);
				} else {
					photoImageView.setOnClickListener(new ImageViewOnClick(isReplayMorePic, null, 0, picUrl));
					BaseApplication.getInstance().bitmapUtils.display(photoImageView, picUrl, bc);
				}
				replyCollPhotoGridListView.addView(photoView);
			}

			TextView collThinkTextView = (TextView) replayItemView
					.findViewById(R.id.collThinkTextView); // 回复想法
			collThinkTextView.setText(replayJsb.getString("content"));
			TextView replayDateTextView = (TextView) replayItemView
					.findViewById(R.id.replayDateTextView); // 回复时间
			// Compares the reply's showPublicTime with the current time, both in the dateFormat
			// pattern. The result is shown followed by the word for reply.
			String dateDiff = DateUtil.dateDiff(
					replayJsb.getString("showPublicTime"),
					dateFormat.format(new Date()), "yyyy-MM-dd HH:mm:ss");
			replayDateTextView.setText(dateDiff + " 回复");
			replayListView.addView(replayItemView);
		}

		// Applies the app font to the newly inflated reply items, which did not exist when
		// onCreate applied it to the window.
		FontUtils.setFont(replayListView);

		// The author row always shows the app logo and nickname rather than data from the
		// response.
		masterHeadImageView.setImageDrawable(getResources().getDrawable(
				R.drawable.logo));
		masterNameTextView.setText(getString(R.string.app_nickname));
	}

	/**
	 * 收藏按钮事件
	 * 
	 * @param view
	 */
	@OnClick(R.id.favButton)
	private void favButtonOnClick(View view) {
		// A user who is not logged in is sent to goLogin instead of the favourite request.
		if (this.isLogin())
			this.doFav();
		else
			goLogin(this, null);
	}

	/**
	 * 执行收藏
	 */
	private void doFav() {
		RequestParams ajaxParams = new RequestParams();
		ajaxParams
				.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(this)));
		ajaxParams.addBodyParameter("itemId", String.valueOf(collID));
		// Favourites this post by collID, under the collocation-reply item type, for the current
		// user.
		ajaxParams.addBodyParameter("itemType", SystemConfig.FAV_TYPE_COLL_REPLY);
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
				API.POST_FAVORITE, ajaxParams,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(CollocationReplyDetailActivity.this,
								getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						try {
							JSONObject resultJO = new JSONObject(result.result);
							// Shows the server's msg whatever its status, so the server supplies
							// the wording for both acceptance and refusal.
							Toast.makeText(CollocationReplyDetailActivity.this,
									resultJO.getString("msg"), Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						Toast.makeText(CollocationReplyDetailActivity.this,
								getString(R.string.in_progress), Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 重试按钮事件
	 * 
	 * @param view
	 */
	@OnClick(R.id.tryAginButton)
	public void tryAginButtonOnClick(View view) {
		this.loadData();
	}

	/**
	 * 分享按钮事件
	 * 
	 * @param view
	 */
	@OnClick(R.id.shareButton)
	public void shareButtonOnClick(View view) {
	}

	/**
	 * 图片监听事件
	 */
	class ImageViewOnClick implements View.OnClickListener {

		/**
		 * These fields shadow the activity's isMorePic and photoArray. Each reply picture
		 * therefore uses the values captured when renderView built its listener.
		 */
		private boolean isMorePic = false;
		private String[] photoArray;
		private int photoIndex = 0;
		private String picUrl;

		public ImageViewOnClick(boolean isMorePic, String[] photoArray,
				int photoIndex, String picUrl) {
			this.isMorePic = isMorePic;
			this.photoArray = photoArray;
			this.photoIndex = photoIndex;
			this.picUrl = picUrl;
		}

		@Override
		public void onClick(View v) {
			// Same routing as the question thumbnails: multi mode sends the whole "index|url"
			// array plus the tapped index, and single mode sends one URL.
			if (isMorePic) {
				Intent intent = new Intent(CollocationReplyDetailActivity.this,
						ManyPicBrowseActivity.class);
				Bundle bundle = new Bundle();
				bundle.putStringArray("string_array", photoArray);
				bundle.putInt("photo_id", photoIndex);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("photo_url", picUrl);
				Intent intent = new Intent(CollocationReplyDetailActivity.this,
						SinglerPicBrowseActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	@OnClick(R.id.shareWeixinButton)
	public void shareWeixinButtonOnClick(View view) {
		// Opens WeChat sharing only when the package named here is installed; otherwise it just
		// shows a toast.
		if (AppUtil.isPkgInstalled(this, "com.tencent.mm")) {
			OnekeyShare oks = new OnekeyShare();
			oks.setPlatform(Wechat.NAME);
			oks.setTitle(shareText);
			oks.setText(shareText);
			oks.setUrl(shareLinkUrl);
			oks.setImageUrl(shareImageUrl);
			oks.setSilent(false);
			oks.setCallback(platformActionListener);
			oks.show(this);
		} else {
			Toast.makeText(this, "请先安装微信客户端!", Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.shareWXFriendGroupButton)
	public void shareWXFriendGroupButtonOnClick(View view) {
		if (AppUtil.isPkgInstalled(this, "com.tencent.mm")) {
			OnekeyShare oks = new OnekeyShare();
			oks.setPlatform(WechatMoments.NAME);
			// Same content as the WeChat chat share, sent to Moments; SSO is disabled for
			// authorization on this platform only.
			oks.disableSSOWhenAuthorize();
			oks.setTitle(shareText);
			oks.setText(shareText);
			oks.setUrl(shareLinkUrl);
			oks.setImageUrl(shareImageUrl);
			oks.setSilent(false);
			oks.setCallback(platformActionListener);
			oks.show(this);
		} else {
			Toast.makeText(this, "请先安装微信客户端!", Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.shareSingWeiboButton)
	public void shareSinaWeiboButtonOnClick(View view) {
		OnekeyShare oks = new OnekeyShare();
		oks.setPlatform(SinaWeibo.NAME);
		// No link field is set for Weibo, so the link is appended to the text: the content, then
		// "---", then the share link.
		oks.setText(shareText + "---" + shareLinkUrl);
		oks.setImageUrl(shareImageUrl);
		oks.setSilent(false);
		oks.setCallback(platformActionListener);
		oks.show(this);
	}

	@OnClick(R.id.shareQQButton)
	public void shareQQButtonOnClick(View view) {
		OnekeyShare oks = new OnekeyShare();
		oks.setPlatform(QZone.NAME);
		oks.setText(shareText);
		oks.setImageUrl(shareImageUrl);
		oks.setTitle(shareText);
		// QZone takes the link through setTitleUrl, so the share title points to the post.
		oks.setTitleUrl(shareLinkUrl);
		oks.setSilent(false);
		oks.setCallback(platformActionListener);
		oks.show(this);
	}

	/**
	 * onError and onCancel both post SHARE_ERROR, giving the same cancel-or-error toast; only
	 * onComplete posts SHARE_OK.
	 */
	PlatformActionListener platformActionListener = new PlatformActionListener() {

		@Override
		public void onError(Platform platform, int action, Throwable t) {
			t.printStackTrace();
			Message message = new Message();
			message.arg1 = SystemConfig.SHARE_ERROR;
			shareCallbackHandler.sendMessage(message);
		}

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			Message message = new Message();
			message.arg1 = SystemConfig.SHARE_OK;
			shareCallbackHandler.sendMessage(message);
		}

		@Override
		public void onCancel(Platform platform, int action) {
			Message message = new Message();
			message.arg1 = SystemConfig.SHARE_ERROR;
			shareCallbackHandler.sendMessage(message);
		}
	};

	/**
	 * 分享调用积分类型
	 */
	private void shareGetPoint() {
		RequestParams ajaxParams = new RequestParams();
		HashMap<String, Object> pm = new HashMap<String, Object>();
		// A guest is reported with userId 0. E.g. a guest sharing post 42 sends userId 0, tid 42
		// and targetCode Share, serialized as one JSON string in the "json" body parameter.
		pm.put("userId", this.isLogin() ? SystemUtils.getUserID(this) : 0);
		pm.put("tid", collID);
		pm.put("targetCode", "Share");
		SystemUtils
				.log(null, "分享获取积分请求参数:" + JsonUtil.toJson(pm));
		ajaxParams.addBodyParameter("json", JsonUtil.toJson(pm));

		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
				API.POST_USER_ACTION_TARGET, ajaxParams,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(CollocationReplyDetailActivity.this,
								getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						// The response is only logged; a failure shows the generic network error
						// toast.
						SystemUtils.log(null, "分享获取积分接口返回结果:"
								+ result.result);
					}

					@Override
					public void onStart() {
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases what ShareSDK.initSDK set up in onCreate.
		ShareSDK.stopSDK(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false reports the message as not handled by this callback.
		return false;
	}

}
