/*
 * Shows one topic picked by the art_id extra: its photos, author, age, praise and comment counts,
 * and a paged list of comments with nested replies. A logged-in user can praise, comment, reply,
 * report, favourite and share. onCreate injects the views and then calls loadData; on success
 * loadData calls renderView, which calls loadCommentData, whose response is drawn by
 * renderCommentView. Fields such as artID, commentPageNo, currentReplyCommentID and photoArrayList
 * are shared by these steps. Photos for a new top-level comment come from the album or the camera,
 * all meet in onActivityResult, and are queued by uploadCommentImage once the server returns the
 * comment's id.
 */
package com.evdatra.centaurus.activity.group;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.lidroid.xutils.exception.DbException;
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
import com.evdatra.centaurus.activity.friend.FriendDetailActivity;
import com.evdatra.centaurus.activity.pub.ImageRotateActivity;
import com.evdatra.centaurus.activity.pub.ManyPicBrowseActivity;
import com.evdatra.centaurus.activity.pub.SinglerPicBrowseActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ChoosePhotoDialog;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.Photo;
import com.evdatra.centaurus.model.Report;
import com.evdatra.centaurus.model.UserActionTargetParam;
import com.evdatra.centaurus.plugin.album2.LocalAlbum;
import com.evdatra.centaurus.plugin.album2.LocalImageHelper;
import com.evdatra.centaurus.service.PhotoUploadQueue;
import com.evdatra.centaurus.util.AppUtil;
import com.evdatra.centaurus.util.DateUtil;
import com.evdatra.centaurus.util.FileUtils;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.ImageUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.util.MD5Util;
import com.evdatra.centaurus.util.UriUtils;
import com.evdatra.centaurus.view.CircularImage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子详情 
 */
public class TopicDetailActivity extends BaseActivity implements Handler.Callback {
	
	private static final String TAG = "TopicDetailActivity";
	/**
	 * Used twice: openPhoneAlbum asks the album for only the free slots, and addImageButtonOnClick
	 * refuses a new pick once this many photos are already attached.
	 */
	private static final int MAX_PHOTO_UPLOAD_NUM = 5; //上传照片数量最大为5张
	/**
	 * Tag set on the single footer view at the end of commentListView, either the load-more link
	 * or the empty placeholder, so that renderCommentView can find and remove it before appending
	 * a page.
	 */
	private static final String TAG_LOAD_MORE = "tag_load_more";
	
	@ViewInject(R.id.dataScrollView)
	private PullToRefreshScrollView dataScrollView;
	
	@ViewInject(R.id.dataView)
	private LinearLayout dataView;
	
	@ViewInject(R.id.notFoundDataView)
	private LinearLayout notFoundDataView;
	
	@ViewInject(R.id.topicTitleTextView)
	private TextView topicTitleTextView; //话题标题
	
	@ViewInject(R.id.topicPhotoListView)
	private GridLayout topicPhotoListView; //话题图片
	
	@ViewInject(R.id.topicContentTextView)
	private TextView topicContentTextView; //话题内容
	
	@ViewInject(R.id.userHeadImageView)
	private CircularImage userHeadImageView; //用户头像
	
	@ViewInject(R.id.userNameTextView)
	private TextView userNameTextView; //用户昵称
	
	@ViewInject(R.id.publishDateTextView)
	private TextView publishDateTextView; //发布日期
	
	@ViewInject(R.id.commentTotalTextView)
	private TextView commentTotalTextView; //评论总数
	
	@ViewInject(R.id.clickGoodsTotalTextView)
	private TextView clickGoodsTotalTextView; //点赞总数
	
	@ViewInject(R.id.goodImageView)
	private ImageView goodImageView; //点赞图标
	
	@ViewInject(R.id.commentListView)
	private LinearLayout commentListView;
	
	@ViewInject(R.id.commentEditText)
	private EditText commentEditText;
	
	@ViewInject(R.id.subCommentButton)
	private Button subCommentButton;
	
	@ViewInject(R.id.tryAginButton)
	private Button tryAginButton; //重新加载按钮
	
	@ViewInject(R.id.commentView)
	private LinearLayout commentView; //评论布局容器
	
	@ViewInject(R.id.closeCommentButton)
	private Button closeCommentButton; //关闭评论布局Button
	
	@ViewInject(R.id.closeCommentImageView)
	private ImageView closeCommentImageView; //关闭评论图片布局ImageView
	
	@ViewInject(R.id.reportView)
	private LinearLayout reportView;
	
	@ViewInject(R.id.reportButton1)
	private TextView reportButton;
	
	@ViewInject(R.id.reportButton2)
	private TextView reportButton2;
	
	@ViewInject(R.id.reportButton3)
	private TextView reportButton3;
	
	@ViewInject(R.id.reportButton4)
	private TextView reportButton4;
	
	@ViewInject(R.id.closeReportViewButton)
	private ImageView closeReportViewButton;
	
	@ViewInject(R.id.clickGoodButton)
	private LinearLayout clickGoodButton;
	
	@ViewInject(R.id.clickCommentButton)
	private LinearLayout clickCommentButton;
	
	private TitleBarFragment titleBarFragment;
	private InputMethodManager imm;
	private Handler shareCallbackHandler;
	
	@ViewInject(R.id.addImageButton)
	private ImageView addImageButton; //添加照片按钮
	
	@ViewInject(R.id.picGridView)
	private GridLayout picGridView; //添加照片布局View
	
	/**
	 * commentPageNo is 1-based. It goes back to 1 on pull-to-refresh and after a comment or reply
	 * is sent, and page 1 makes renderCommentView clear the list instead of appending to it.
	 */
	private int commentPageNo = 1, commentPageSize = 10;
	/**
	 * Stays 0 until initView reads the art_id extra; every request in this activity sends it as
	 * the topic id.
	 */
	private int artID = 0;
	private String artTitle = "", userHeadUrl = "";
	/**
	 * Formats the current time, and reply timestamps, into the same pattern that DateUtil.dateDiff
	 * is given, so both sides of the difference parse alike.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * 0 means the next send is a new top-level comment; a positive value is the comment being
	 * replied to. It is set by tapping a comment's text or its reply button, and it also blocks
	 * adding photos.
	 */
	private int currentReplyCommentID = 0; //当前回复的评论ID
	/**
	 * shareText is filled from the topic content, shareImageUrl from the first photo (a remote URL
	 * or a local file path), and shareLinkUrl gets artID appended in initView.
	 */
	private String shareText = "";
	private String shareImageUrl = "";
	private String shareLinkUrl = API.API_DOMAIN + "/clean_share_topic_detail?articleId=";
	/**
	 * Becomes true from the server's isPraise flag or after a successful topic praise.
	 * clickOnGoodButtonOnClick then refuses another praise.
	 */
	private boolean isPraise = false; //是否已点过赞
	/**
	 * Both counts are kept as the strings the server sent; they are parsed to int only when
	 * incremented locally.
	 */
	private String goodTotal, commentTotal;
	private ChoosePhotoDialog choosePhotoDialog;
    public Uri imageURI;
    public ParsecProgressDialog progressDialog;
    /**
     * Set when the server returns more than one topic photo, so that tapping a photo opens the
     * multi-picture browser with photoArray rather than the single-picture one.
     */
    boolean isMorePic = false; //是否有多张图片
    /**
     * Caps each displayed thumbnail bitmap at 80 by 80 to keep decoding small.
     */
    private BitmapDisplayConfig bc = new BitmapDisplayConfig();
    /**
     * True while a pull-to-refresh is running, so the request's onStart skips the blocking
     * progress dialog that the pull indicator already replaces.
     */
    private boolean isPulling = false;
    /**
     * Photos waiting to be attached to the next top-level comment; its order matches the children
     * of picGridView, which delPhoto relies on.
     */
    private ArrayList<Photo> photoArrayList = new ArrayList<Photo>();
    final int PHOTO_COMPRESS_HEIGHT = 480;
    /**
     * Distinct local paths of picked photos; savePhotoPath adds them without duplicates and
     * delPhoto removes them.
     */
    private ArrayList<String> photoPathList = new ArrayList<String>();
    /**
     * Entries have the form "index|url", for example "0|a.jpg" and "1|b.jpg", and are handed to
     * ManyPicBrowseActivity together with the tapped index.
     */
    private String[] photoArray;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_detail);
		// Injection must come before initView, which uses the injected dataScrollView and other
		// views; the font is then applied to the whole window tree.
		ViewUtils.inject(this);
		FontUtils.setFont(this.getWindow().getDecorView());
		// Paired with ShareSDK.stopSDK in onDestroy.
		ShareSDK.initSDK(this);
		// Order matters: initView reads artID, which loadData needs, and handler creates
		// shareCallbackHandler before any share can complete.
		initView();
		handler();
		loadData();
	}

	private void initView() {
		imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
		choosePhotoDialog = new ChoosePhotoDialog(TopicDetailActivity.this);
        // Thumbnails of both topic and comment photos go through this config, so changing the size
        // here affects every grid.
        bc.setBitmapMaxSize(new BitmapSize(80, 80));
		progressDialog = new ParsecProgressDialog(this);
		
		// The topic id is required; without the art_id extra the activity finishes.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null && bundle.containsKey("art_id")) {
			artID = bundle.getInt("art_id");
			// The share link ends with the id, for example "...articleId=42" when art_id is 42.
			shareLinkUrl += artID;
		} else {
			this.finish();
		}
		
		// The title bar's custom button is turned into a report button; guests are sent to login
		// instead of seeing the report panel.
		titleBarFragment = (TitleBarFragment) this.getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
		titleBarFragment.setTitleLabel("话题详情");
		titleBarFragment.showCustomButton();
		titleBarFragment.setCustomBtnIcon(R.drawable.report);
		LinearLayout reportButton = (LinearLayout) titleBarFragment.getView().findViewById(R.id.customButton);
		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isLogin()) {
					goLogin(TopicDetailActivity.this, null);
				} else {
					showHideReportView();
				}
			}
		});
		dataScrollView.getLoadingLayoutProxy(false, true).setPullLabel("下拉刷新");
		// Only pull-from-start is enabled; more comments are loaded through the footer link rather
		// than by pulling up.
		dataScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		dataScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The refresh reloads the whole topic from page 1, so renderCommentView rebuilds
				// the comment list instead of appending to it.
				isPulling = true;
				commentPageNo = 1;
				loadData();
			}
		});
	}
	
	
	private void handler() {
		// The share listener posts Messages carrying a code in arg1; this Handler is created on
		// the main thread, so its toasts run there. SHARE_OK also triggers the request for points.
		shareCallbackHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.arg1) {
					case SystemConfig.SHARE_CANCEL: Toast.makeText(TopicDetailActivity.this, "分享取消", Toast.LENGTH_SHORT).show();
						break;
					case SystemConfig.SHARE_OK: Toast.makeText(TopicDetailActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
							//分享成功后调用获取积分的接口
						shareGetPoint();
						break;
					case SystemConfig.SHARE_ERROR: Toast.makeText(TopicDetailActivity.this, "分享取消或发生错误", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
	}
	
	/**
	 * 加载话题数据
	 */
	private void loadData() {
		// The request body is one "json" field holding artId and userId. Guests send userId -1
		// plus a "guest_" client id, so the server can still report their praise state.
		RequestParams ajaxParams = new RequestParams();
		HashMap<String, Object> pm = new HashMap<String, Object>();
		pm.put("artId", artID);
		if(!isLogin()) {
			pm.put("userId", -1);
			pm.put("clientId", "guest_"+SystemUtils.getClientId(this));
		} else {
			pm.put("userId", SystemUtils.getUserID(this));
		}
		ajaxParams.addBodyParameter("json", JsonUtil.toJson(pm));
		// The status field of the response picks the outcome: success renders the topic, shield
		// closes the page, and anything else shows the not-found view.
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.GET_COLLOCATION_DETAIL_DATA, ajaxParams, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				// On a network failure the content is hidden and the not-found view is shown; its
				// try-again button calls loadData again.
				progressDialog.dismiss();
				dataScrollView.onRefreshComplete();
				dataView.setVisibility(View.GONE);
				notFoundDataView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStart() {
				// The blocking dialog is shown only for first loads and retries, not during a
				// pull.
				if(!isPulling) {
					progressDialog.show();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				SystemUtils.log(TAG, "话题详情:"+responseInfo.result);
				dataScrollView.onRefreshComplete();
				progressDialog.dismiss();
				notFoundDataView.setVisibility(View.GONE);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseInfo.result);
					if(jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
						// A JSONException thrown inside renderView, for example from a missing
						// key, is caught below, so a malformed topic also ends on the not-found
						// view.
						renderView(jsonObject.getJSONObject("map"));
					} else if(jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SHIELD) {
						// Shielded topics may not be viewed, so the user is told and returned to
						// the previous screen.
						Toast.makeText(TopicDetailActivity.this, "该话题内容被屏蔽,禁止查看!", Toast.LENGTH_SHORT).show();
						//当为被屏蔽时返回上一页
						TopicDetailActivity.this.finish();
					} else {
						dataView.setVisibility(View.GONE);
						notFoundDataView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dataView.setVisibility(View.GONE);
					notFoundDataView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * 渲染数据视图
	 * @param dataJson
	 * @throws JSONException 
	 */
	private void renderView(JSONObject dataJson) throws JSONException {
		// Reads map.article for text and counts, map.picList for photos and map.isPraise for the
		// praise state.
		JSONObject article = dataJson.getJSONObject("article");
		final int userID = article.getInt("userId");
		artTitle = article.getString("title");
		topicTitleTextView.setText(artTitle);
		topicContentTextView.setText(article.getString("content"));
		//赋值到分享文本中去
		shareText = article.getString("content");
		JSONArray picJsonArray = dataJson.getJSONArray("picList");
		// With two or more photos the index array is built up front, so every thumbnail's click
		// handler shares it. For example, two URLs give {"0|u0","1|u1"}.
		if(picJsonArray.length() > 1) {
			isMorePic = true;
			photoArray = new String[picJsonArray.length()];
			for(int p=0; p<picJsonArray.length(); p++) {
				String tempPicUrl = picJsonArray.getJSONObject(p).getString("url");
				//建立图片数组
				photoArray[p] = p+"|"+tempPicUrl;
			}
		}
		// Cleared first so that a refresh does not append a second set of thumbnails.
		topicPhotoListView.removeAllViews();
		if(picJsonArray.length() > 0) {
			for(int p=0; p<picJsonArray.length(); p++) {
				final int photoIndex = p;
				final String picUrl = picJsonArray.getJSONObject(p).getString("url");
				//获取第一张图片作为分享标题图片
				if(p == 0) {
					shareImageUrl = picUrl;
				}
				View photoView = LayoutInflater.from(this).inflate(R.layout.ic_photo_item, null);
				ImageView photoImageView = (ImageView) photoView.findViewById(R.id.photoImageView);
				photoImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isMorePic) {
							Intent intent = new Intent(TopicDetailActivity.this, ManyPicBrowseActivity.class);
							Bundle bundle = new Bundle();
							bundle.putStringArray("string_array", photoArray);
							bundle.putInt("photo_id", photoIndex);
							intent.putExtras(bundle);
							TopicDetailActivity.this.startActivity(intent);
						} else {
							Bundle bundle = new Bundle();
							bundle.putString("photo_url", picUrl);
							Intent intent = new Intent(TopicDetailActivity.this, SinglerPicBrowseActivity.class);
							intent.putExtras(bundle);
							TopicDetailActivity.this.startActivity(intent);
						}
					}
				});
				BaseApplication.getInstance().bitmapUtils.display(photoImageView, picUrl, bc);
				topicPhotoListView.addView(photoView);
			}
		} else {
			// With no server photos, paths stored locally for this topic id are used instead. A
			// null list means there are none, and a non-null list is read from index 0, so it is
			// expected to hold at least one path.
			ArrayList<String> localCommentPicPathList = SystemUtils.getLocalCommentPicList(BaseApplication.getInstance().dbUtils, artID);
			if(localCommentPicPathList != null) {
				final String firstPicPath = localCommentPicPathList.get(0);
				//大于一张图片开始组数数组
				if(localCommentPicPathList.size() > 1) {
					// Builds the same "index|path" array from local paths, so the multi-picture
					// browser can page through them.
					if(localCommentPicPathList.size() > 1) {
						photoArray = new String[localCommentPicPathList.size()];
						for(int k=0; k<localCommentPicPathList.size(); k++) {
							String tempPicUrl = localCommentPicPathList.get(k);
							//建立图片数组
							photoArray[k] = k+"|"+tempPicUrl;
						}
					}
					for(int p1=0; p1<localCommentPicPathList.size(); p1++) {
						final int photoIndex = p1;
						final String picUrl = localCommentPicPathList.get(p1);
						//获取第一张图片作为分享标题图片
						if(p1 == 0) {
							shareImageUrl = picUrl;
						}
						View photoView = LayoutInflater.from(this).inflate(R.layout.ic_photo_item, null);
						ImageView photoImageView = (ImageView) photoView.findViewById(R.id.photoImageView);
						photoImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(TopicDetailActivity.this, ManyPicBrowseActivity.class);
								Bundle bundle = new Bundle();
								bundle.putStringArray("string_array", photoArray);
								bundle.putInt("photo_id", photoIndex);
								intent.putExtras(bundle);
								TopicDetailActivity.this.startActivity(intent);
							}
						});
						BaseApplication.getInstance().bitmapUtils.display(photoImageView, picUrl, bc);
						topicPhotoListView.addView(photoView);
					}
				} else {
					// A single local photo opens the single-picture browser with its raw path.
					View photoView = LayoutInflater.from(this).inflate(R.layout.ic_photo_item, null);
					ImageView photoImageView = (ImageView) photoView.findViewById(R.id.photoImageView);
					photoImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("photo_url", firstPicPath);
							Intent intent = new Intent(TopicDetailActivity.this, SinglerPicBrowseActivity.class);
							intent.putExtras(bundle);
							TopicDetailActivity.this.startActivity(intent);
						}
					});
					BaseApplication.getInstance().bitmapUtils.display(photoImageView, firstPicPath, bc);
					topicPhotoListView.addView(photoView);
				}
			}
		}
		userHeadUrl = article.getString("headIcon");
		// An empty head icon URL falls back to the bundled default avatar instead of calling the
		// loader.
		if(TextUtils.isEmpty(userHeadUrl)) {
			userHeadImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.default_user_head));
		} else {
			BaseApplication.getInstance().bitmapUtils.display(userHeadImageView, userHeadUrl);
		}
		userHeadImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TopicDetailActivity.this, FriendDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("user_id", userID);
				intent.putExtras(bundle);
				TopicDetailActivity.this.startActivity(intent);
			}
		});
		userNameTextView.setText(article.getString("nickName"));
		// Both timestamps use the pattern "yyyy-MM-dd HH:mm:ss"; the publish time is compared with
		// now and the difference is shown followed by " 发布".
		String dateDiff = DateUtil.dateDiff(
				article.getString("showPublicTime"), dateFormat.format(new Date()), "yyyy-MM-dd HH:mm:ss");
		publishDateTextView.setText(dateDiff+" 发布");
		
		goodTotal = article.getString("praise");
		commentTotal = article.getString("evaluate");
		isPraise = dataJson.getBoolean("isPraise");
		// Only the praised state changes the icon; otherwise the layout's default icon stays.
		if(isPraise) {
			goodImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.good_pink_full));
		}
		clickGoodsTotalTextView.setText("赞 "+ goodTotal);
		commentTotalTextView.setText("评论 "+ commentTotal);
		dataView.setVisibility(View.VISIBLE);
		
		// Comments are requested only after the topic rendered, so a failed or shielded topic
		// never loads comments.
		loadCommentData();
	}
	
	/**
	 * 话题点赞
	 * @param commentID
	 * @param commentGoodTotalView
	 * @param commentGoodImageView
	 */
	private void clickGood(final int commentID, final TextView commentGoodTotalView, final ImageView commentGoodImageView) {
		// Shared by topic praise and comment praise: commentID 0 with null views praises the
		// topic, and a positive commentID praises that comment and updates the given row views.
		RequestParams ajaxParams = new RequestParams();
		UserActionTargetParam requestParam = new UserActionTargetParam();
		// Guests would be identified by a "guest_" client id, although the click handlers send
		// guests to login before this is reached.
		if(isLogin()) {
			requestParam.setUserId(String.valueOf(SystemUtils.getUserID(this)));
		} else {
			requestParam.setUserId("guest_"+SystemUtils.getClientId(this));
		}
		// For a comment, both tid and evaluateId carry the comment id with code PraiseToEvaluate;
		// for the topic, tid is artID with code Praise.
		if(commentID > 0) {
			requestParam.setTid(commentID);
			requestParam.setEvaluateId(commentID);
			requestParam.setTargetCode("PraiseToEvaluate");
		} else {
			requestParam.setTid(artID);
			requestParam.setTargetCode("Praise");
		}
		ajaxParams.addBodyParameter("json", JsonUtil.object2Json(requestParam));
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.POST_USER_ACTION_TARGET, ajaxParams, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(TopicDetailActivity.this, TopicDetailActivity.this.getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onStart() {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if(jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
						if(commentID > 0) {
							//评论点赞刷新
							commentGoodImageView.setImageDrawable(TopicDetailActivity.this.getResources().getDrawable(R.drawable.good_gray_full));
							// The comment's count is taken from its own TextView rather than from
							// stored state; for example, text "7" becomes "8".
							int goodTotal = Integer.parseInt(commentGoodTotalView.getText().toString());
							goodTotal += 1;
							commentGoodTotalView.setText(String.valueOf(goodTotal));
						} else {
							//话题点赞刷新
							int temp = Integer.parseInt(goodTotal);
							temp += 1;
							isPraise = true;
							goodTotal = String.valueOf(temp);
							goodImageView.setImageDrawable(TopicDetailActivity.this.getResources().getDrawable(R.drawable.good_pink_full));
							clickGoodsTotalTextView.setText("赞 "+goodTotal);
						}
					} else {
						// Any non-success status shows the server's own msg text.
						Toast.makeText(TopicDetailActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	
	@OnClick(R.id.clickGoodButton)
	public void clickOnGoodButtonOnClick(View v) {
		// Guests go to login first; a praise the user has already given is answered locally
		// without a request.
		if(isLogin()) {
			if(!isPraise) {
				clickGood(0, null, null);
			} else {
				Toast.makeText(this, "您已经点过赞了", Toast.LENGTH_SHORT).show();
			}
		} else {
			goLogin(this, null);
		}
	}
	
	@OnClick(R.id.tryAginButton)
	public void tryAginButtonOnClick(View v) {
		// Resets isPulling so the retry shows the progress dialog.
		isPulling = false;
		loadData();
	}
	
	@OnClick(R.id.clickCommentButton)
	public void commentButtonOnClick(View v) {
		if(isLogin()) {
			// Leaves reply mode, so the next send posts a new top-level comment.
			currentReplyCommentID = 0;
		} else {
			goLogin(this, null);
		}
	}
	
	
	@OnClick(R.id.subCommentButton)
	public void subCommentButtonOnClick(View v) {
		if(isLogin()) {
			// currentReplyCommentID picks the endpoint: a positive id sends a reply to that
			// comment, 0 sends a new comment on the topic.
			if(currentReplyCommentID > 0) {
				subReplyComment();
			} else {
				subCollComment();
			}
		} else {
			goLogin(this, null);
		}
	}
	
	@OnClick(R.id.closeReportViewButton)
	public void closeReportViewButtonOnClick(View v) {
		showHideReportView();
	}
	
	@OnClick(R.id.shareButton)
	public void shareButtonOnClick(View v) {
	}
	
	@OnClick({R.id.reportButton1,R.id.reportButton2, R.id.reportButton3, R.id.reportButton4})
	public void reportButtonOnClick(View v) {
		// Each report option carries its report type as its view tag, and that string is sent
		// as-is; the panel then closes.
		subReport(v.getTag().toString());
		showHideReportView();
	}
	
	@OnClick(R.id.closeCommentButton)
	private void clearInputButtonOnClick(View v) {
		// Clearing the input also leaves reply mode and removes the "评论:" hint that reply mode
		// set.
		if(currentReplyCommentID > 0) {
			currentReplyCommentID = 0;
			commentEditText.setHint("");
		}
		commentEditText.setText("");
	}
	
	private void subReport(String reportContent) {
		RequestParams ajaxParams = new RequestParams();
		//使用对象形式请求
		Report requestParam = new Report();
		requestParam.setTargetId(artID);
		requestParam.setUserId(SystemUtils.getUserID(TopicDetailActivity.this) > 0 ? SystemUtils.getUserID(TopicDetailActivity.this) : 0);
		requestParam.setReportType(reportContent);
		// Only the first 30 characters of the title are sent; for example, a 45-character title is
		// cut to 30, and a shorter one goes unchanged.
		requestParam.setTargetTitle(artTitle.length()>30?artTitle.substring(0, 30):artTitle);
		ajaxParams.addBodyParameter("json", JsonUtil.object2Json(requestParam));
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.POST_REPORT, ajaxParams, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(TopicDetailActivity.this, TopicDetailActivity.this.getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onStart() {
				Toast.makeText(TopicDetailActivity.this, TopicDetailActivity.this.getString(R.string.in_progress), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseInfo.result);
					if(jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
						Toast.makeText(TopicDetailActivity.this, "感谢您的举报!", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(TopicDetailActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(TopicDetailActivity.this, TopicDetailActivity.this.getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * 加载评论数据
	 */
	private void loadCommentData() {
		// Requests page commentPageNo of size commentPageSize (10) for this topic, identifying
		// guests the same way loadData does.
		RequestParams ajaxParams = new RequestParams();
		HashMap<String, Object> pm = new HashMap<String, Object>();
		pm.put("articleId", artID);
		pm.put("pageNo", commentPageNo);
		pm.put("pageSize", commentPageSize);
		if(!isLogin()) {
			pm.put("userId", -1);
			pm.put("clientId", "guest_"+SystemUtils.getClientId(this));
		} else {
			pm.put("userId", SystemUtils.getUserID(this));
		}
		ajaxParams.addBodyParameter("json", JsonUtil.toJson(pm));
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.GET_COLLOCATION_COMMENT_DATA, ajaxParams, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(TopicDetailActivity.this, TopicDetailActivity.this.getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onStart() {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseInfo.result);
					if(jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
						// Only a success status renders; otherwise the server msg is shown and the
						// current list is left as it was.
						renderCommentView(jsonObject.getJSONObject("map"));
					} else {
						Toast.makeText(TopicDetailActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(TopicDetailActivity.this, TopicDetailActivity.this.getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
				}
			}
			
		});
	}
	
	
	/**
	 * 渲染评论列表
	 * @param jsonObject
	 * @throws JSONException
	 */
	private void renderCommentView(JSONObject jsonObject) throws JSONException {
		// Page 1 replaces the list; later pages are appended below the rows already shown.
		if(commentPageNo == 1) {
			commentListView.removeAllViews();
		}
		// The old footer is removed before new rows are added, so at most one footer exists and it
		// always stays last.
		if(commentListView.findViewWithTag(TAG_LOAD_MORE) != null) {
			commentListView.removeView(commentListView.findViewWithTag(TAG_LOAD_MORE));
		}
		int pageCount = jsonObject.getInt("pageCount");
		JSONArray jsonArray = jsonObject.getJSONArray("list");
		if(jsonArray.length() > 0) {
			JSONObject job = null;
			for(int i=0; i<jsonArray.length(); i++) {
				job = jsonArray.getJSONObject(i);
				final View view = LayoutInflater.from(this).inflate(R.layout.ic_collocation_comment_list_item, null);
				// Ids are copied into finals so each row's listeners keep their own comment and
				// user.
				final int commentID = job.getInt("id");
				final int userId = job.getInt("userId");
				CircularImage userHeadImageView = (CircularImage) view.findViewById(R.id.userHeadImageView);
				// A JSON null head icon uses the default avatar; an absent key would throw and
				// abort the render.
				if(job.isNull("headIcon")) {
					userHeadImageView.setImageDrawable(TopicDetailActivity.this.getResources().getDrawable(R.drawable.default_user_head));
				} else {
					BaseApplication.getInstance().bitmapUtils.display(userHeadImageView, job.getString("headIcon"));
				}
				userHeadImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putInt("user_id", userId);
						jumpActivity(TopicDetailActivity.this, FriendDetailActivity.class, bundle);
					}
				});
				final TextView userNameTextView = (TextView) view.findViewById(R.id.userNameTextView);
				// A null nickname is shown as "游客".
				userNameTextView.setText(job.isNull("nickName") ? "游客" : job.getString("nickName"));
				final TextView commentTimeTextView = (TextView) view.findViewById(R.id.commentTimeTextView);
				String dateDiff = DateUtil.dateDiff(
						job.getString("showEvaluateTime"), dateFormat.format(new Date()), "yyyy-MM-dd HH:mm:ss");
				commentTimeTextView.setText(dateDiff);
				final TextView commentContextTextView = (TextView) view.findViewById(R.id.commentContextTextView);
				commentContextTextView.setText(job.getString("content"));
				//文本内容点击回复
				commentContextTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						currentReplyCommentID = commentID;
						String temp = commentContextTextView.getText().toString();
						if(temp.length() > 16) {
							temp = temp.substring(0, 16) + "...";
						}
						commentEditText.setHint("评论:"+temp);
						for(int i=0; i<photoArrayList.size(); i++) {
							Photo photo = photoArrayList.get(i);
							if(!TextUtils.isEmpty(photo.getPhotoPath())) {
								File file = new File(photo.getPhotoPath());
								if(file.exists()) {
									file.delete();
								}
							}
						}
						photoArrayList.clear();
						closeCommentImageView.setVisibility(View.GONE);
						picGridView.removeAllViews();
					}
				});
				final GridLayout commentPhotoGridView = (GridLayout) view.findViewById(R.id.commentPhotoGridView);
				// Comment photos use the lowercase key "piclist", unlike "picList" on the topic.
				JSONArray picJsonArray = job.getJSONArray("piclist");
				if(picJsonArray.length() > 0) {
					// A per-comment array, separate from the photoArray field, so each comment's
					// browser sees only its own photos.
					String[] photoArray = new String[picJsonArray.length()];
					String tempPicUrl = "";
					for(int p=0; p<picJsonArray.length(); p++) {
						tempPicUrl = picJsonArray.getJSONObject(p).getString("url");
						//建立图片数组
						photoArray[p] = p+"|"+tempPicUrl;
					}
					//多张图片用多图浏览，只有一张时用单图浏览
					if(picJsonArray.length() > 1) {
						for(int p=0; p<picJsonArray.length(); p++) {
							final int photoIndex = p;
							final String picUrl = picJsonArray.getJSONObject(p).getString("url");
							View photoView = LayoutInflater.from(this).inflate(R.layout.ic_photo_item, null);
							ImageView photoImageView = (ImageView) photoView.findViewById(R.id.photoImageView);
							photoImageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(TopicDetailActivity.this, ManyPicBrowseActivity.class);
									Bundle bundle = new Bundle();
									bundle.putStringArray("string_array", photoArray);
									bundle.putInt("photo_id", photoIndex);
									intent.putExtras(bundle);
									TopicDetailActivity.this.startActivity(intent);
								}
							});
							BaseApplication.getInstance().bitmapUtils.display(photoImageView, picUrl, bc);
							commentPhotoGridView.addView(photoView);
						}
					} else {
						// After the loop tempPicUrl holds the last URL, which with one photo is
						// the only one.
						final String picUrl = tempPicUrl;
						View photoView = LayoutInflater.from(this).inflate(R.layout.ic_photo_item, null);
						ImageView photoImageView = (ImageView) photoView.findViewById(R.id.photoImageView);
						photoImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putString("photo_url", picUrl);
								Intent intent = new Intent(TopicDetailActivity.this, SinglerPicBrowseActivity.class);
								intent.putExtras(bundle);
								TopicDetailActivity.this.startActivity(intent);
							}
						});
						BaseApplication.getInstance().bitmapUtils.display(photoImageView, picUrl, bc);
						commentPhotoGridView.addView(photoView);
					}
					commentPhotoGridView.setVisibility(View.VISIBLE);
				} else {
					//适用于本地添加的图片
					final ArrayList<String> localCommentPicPathList = SystemUtils.getLocalCommentPicList(BaseApplication.getInstance().dbUtils, commentID);
					if(localCommentPicPathList != null) {
						final int picTotal = localCommentPicPathList.size();
						final String[] photoArray = new String[picTotal];
						String tempPicUrl = "";
						for(int j=0; j<picTotal; j++) {
							tempPicUrl = localCommentPicPathList.get(j);
							photoArray[j] = j+"|"+tempPicUrl;
						}
						//多张图片用多图浏览，只有一张时用单图浏览
						if(picTotal > 1) {
							for(int k=0; k<picTotal; k++) {
								final int photoIndex = k;
								final String picUrl = localCommentPicPathList.get(k);
								View photoView = LayoutInflater.from(this).inflate(R.layout.ic_photo_item, null);
								ImageView photoImageView = (ImageView) photoView.findViewById(R.id.photoImageView);
								photoImageView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(TopicDetailActivity.this, ManyPicBrowseActivity.class);
										Bundle bundle = new Bundle();
										bundle.putStringArray("string_array", photoArray);
										bundle.putInt("photo_id", photoIndex);
										intent.putExtras(bundle);
										TopicDetailActivity.this.startActivity(intent);
									}
								});
								BaseApplication.getInstance().bitmapUtils.display(photoImageView, picUrl, bc);
								commentPhotoGridView.addView(photoView);
							}
						} else {
							final String picUrl = tempPicUrl;
							View photoView = LayoutInflater.from(this).inflate(R.layout.ic_photo_item, null);
							ImageView photoImageView = (ImageView) photoView.findViewById(R.id.photoImageView);
							photoImageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putString("photo_url", picUrl);
									Intent intent = new Intent(TopicDetailActivity.this, SinglerPicBrowseActivity.class);
									intent.putExtras(bundle);
									TopicDetailActivity.this.startActivity(intent);
								}
							});
							BaseApplication.getInstance().bitmapUtils.display(photoImageView, tempPicUrl, bc);
							commentPhotoGridView.addView(photoView);
						}
						commentPhotoGridView.setVisibility(View.VISIBLE);
					}
				}
				final TextView commentGoodTotalView = (TextView) view.findViewById(R.id.commentGoodTotalTextView);
				commentGoodTotalView.setText(job.getString("praiseCount"));
				final ImageView commentGoodImageView = (ImageView) view.findViewById(R.id.commentGoodImageView);
				// The praised flag is captured when the row is drawn; a praise given later only
				// changes the row's icon and count in clickGood.
				final boolean isCommentPraised = job.getBoolean("isPraise");
				if(isCommentPraised) {
					commentGoodImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.good_gray_full));
				}
				LinearLayout commentClickGoodButton = (LinearLayout) view.findViewById(R.id.commentClickGoodButton);
				commentClickGoodButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isLogin()) {
							if(!isCommentPraised) {
								clickGood(commentID, commentGoodTotalView, commentGoodImageView);
							} else {
								Toast.makeText(TopicDetailActivity.this, "此评论您已经赞过了", Toast.LENGTH_SHORT).show();
							}
						} else {
							goLogin(TopicDetailActivity.this, null);
						}
					}
				});
				LinearLayout replyCommentButton = (LinearLayout) view.findViewById(R.id.replyCommentButton);
				// Behaves exactly like tapping the comment text: enter reply mode for this comment
				// and drop any pending photos.
				replyCommentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						currentReplyCommentID = commentID;
						String temp = commentContextTextView.getText().toString();
						if(temp.length() > 16) {
							temp = temp.substring(0, 16) + "...";
						}
						commentEditText.setHint("评论:"+temp);
						for(int i=0; i<photoArrayList.size(); i++) {
							Photo photo = photoArrayList.get(i);
							if(!TextUtils.isEmpty(photo.getPhotoPath())) {
								File file = new File(photo.getPhotoPath());
								if(file.exists()) {
									file.delete();
								}
							}
						}
						photoArrayList.clear();
						closeCommentImageView.setVisibility(View.GONE);
						picGridView.removeAllViews();
					}
				});
				
				//二级评论
				LinearLayout secondCommentView = (LinearLayout) view.findViewById(R.id.secondCommentView);
				LinearLayout secondCommentListView = (LinearLayout) view.findViewById(R.id.secondCommentListView);
				final LinearLayout moreSecondCommentListView = (LinearLayout) view.findViewById(R.id.moreSecondCommentListView);
				final Button showMoreSecondCommentButton = (Button) view.findViewById(R.id.showMoreSecondCommentButton);
				// "remark" holds the replies as a JSON array encoded in a string, so it is parsed
				// a second time here.
				if(!job.isNull("remark")) {
					JSONArray replyCommentJsonArray = new JSONArray(job.getString("remark"));
					int replyCommentTotal = replyCommentJsonArray.length();
					JSONObject rjob = null;
					for(int j=0; j<replyCommentTotal; j++) {
						rjob = replyCommentJsonArray.getJSONObject(j);
						final int subUserId = rjob.getInt("userId");
						final View subCommentView = LayoutInflater.from(this).inflate(R.layout.ic_collocation_comment_list_sub_item, null);
						CircularImage subUserHeadImageView = (CircularImage) subCommentView.findViewById(R.id.userHeadImageView);
						// A reply avatar is loaded only when iconUrl is non-null and longer than 5
						// characters; anything shorter gets the default.
						if(!rjob.isNull("iconUrl") && rjob.optString("iconUrl").length() > 5) {
							BaseApplication.getInstance().bitmapUtils.display(subUserHeadImageView, rjob.getString("iconUrl"));
						} else {
							subUserHeadImageView.setImageDrawable(TopicDetailActivity.this.getResources().getDrawable(R.drawable.default_user_head));
						}
						subUserHeadImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putInt("user_id", subUserId);
								jumpActivity(TopicDetailActivity.this, FriendDetailActivity.class, bundle);
							}
						});
						TextView subUserNameTextView = (TextView) subCommentView.findViewById(R.id.userNameTextView);
						subUserNameTextView.setText(rjob.optString("nickName"));
						TextView subPublicTimeTextView = (TextView) subCommentView.findViewById(R.id.commentTimeTextView);
						// Reply times come as epoch milliseconds; they are formatted into the
						// shared pattern before being diffed against now.
						String subDataDiff = DateUtil.dateDiff(
								dateFormat.format(new Date(rjob.getLong("publicTime"))), dateFormat.format(new Date()), "yyyy-MM-dd HH:mm:ss");
						subPublicTimeTextView.setText(subDataDiff);
						TextView subCommentContextTextView = (TextView) subCommentView.findViewById(R.id.commentContextTextView);
						subCommentContextTextView.setText(rjob.getString("content"));
						// The first three replies go in the always-visible list and the rest in
						// the collapsible one. For example, 5 replies give 3 visible and 2 hidden,
						// and the toggle button appears because 5 > 3.
						if(j < 3) {
							secondCommentListView.addView(subCommentView);
						} else {
							moreSecondCommentListView.addView(subCommentView);
						}
					}
					secondCommentView.setVisibility(View.VISIBLE);
					
					if(replyCommentTotal>3) {
						showMoreSecondCommentButton.setVisibility(View.VISIBLE);
						showMoreSecondCommentButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Toggles the extra replies and switches the button text between
								// the show-more and show-fewer labels.
								if(moreSecondCommentListView.isShown()) {
									moreSecondCommentListView.setVisibility(View.GONE);
									showMoreSecondCommentButton.setText("显示更多回复");
								} else {
									Animation animation = AnimationUtils.loadAnimation(TopicDetailActivity.this, R.anim.fade);
									moreSecondCommentListView.setAnimation(animation);
									moreSecondCommentListView.setVisibility(View.VISIBLE);
									showMoreSecondCommentButton.setText("显示部分回复");
								}
							}
						});
					}
				}
				
				commentListView.addView(view);
			}
			
			// The footer link appears only while pages remain. For example, with pageNo 1 and
			// pageCount 3 a tap moves to page 2 and appends it, and at page 3 no link is added.
			if(commentPageNo < pageCount) {
				TextView loadMoreTextView = new TextView(this);
				loadMoreTextView.setTag(TAG_LOAD_MORE);
				loadMoreTextView.setTextAppearance(this, R.style.NormalTextGrayTheme);
				loadMoreTextView.setTextSize(12);
				loadMoreTextView.setText("点击显示更多评论");
				loadMoreTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						commentPageNo ++;
						loadCommentData();
					}
				});
				commentListView.addView(loadMoreTextView);
			}
		} else {
			// An empty first page gets a placeholder that carries the footer tag, so the next
			// render removes it, and tapping it reloads the comments. An empty later page adds
			// nothing.
			if(commentPageNo == 1) {
				TextView noCommentTextView = new TextView(this);
				noCommentTextView.setTag(TAG_LOAD_MORE);
				noCommentTextView.setTextAppearance(this, R.style.NormalTextGrayTheme);
				noCommentTextView.setTextSize(12);
				noCommentTextView.setText(this.getString(R.string.no_comment_msg));
				noCommentTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadCommentData();
					}
				});
				commentListView.addView(noCommentTextView);
			}
		}
		//评论列表字体设置
		FontUtils.setFont(commentListView);
	}
	
	
	/**
	 * 提交评论
	 */
	private void subCollComment() {
		// Empty text is rejected locally with no request.
		if(TextUtils.isEmpty(commentEditText.getText())) {
			Toast.makeText(this, "评论内容不能为空!", Toast.LENGTH_SHORT).show();
		} else {
			RequestParams ajaxParams = new RequestParams();
			UserActionTargetParam requestParam = new UserActionTargetParam();
			requestParam.setTid(artID);
			requestParam.setContent(commentEditText.getText().toString());
			requestParam.setUserId(String.valueOf(SystemUtils.getUserID(this)));
			// A top-level comment is a user action with code Evaluate on the topic id.
			requestParam.setTargetCode("Evaluate");
			ajaxParams.addBodyParameter("json", JsonUtil.object2Json(requestParam));
			BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.POST_USER_ACTION_TARGET, ajaxParams, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(TopicDetailActivity.this, TopicDetailActivity.this.getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onStart() {
					
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// The keyboard is hidden as soon as any response arrives, whether the status
					// is success or not.
					hideInput();
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						if(jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
							Toast.makeText(TopicDetailActivity.this, "评论发送成功", Toast.LENGTH_SHORT).show();
							// The comment count goes up locally rather than being refetched.
							referershCollCommentTotal();
							commentEditText.setText("");
							commentPageNo = 1;
							closeCommentImageView.setVisibility(View.GONE);
							//新评论图片上传
							int evaluateId = jsonObject.getJSONObject("map").getInt("evaluateId");
							uploadCommentImage(evaluateId);
							loadCommentData();
						} else {
							Toast.makeText(TopicDetailActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * 隐藏输入法
	 */
	private void hideInput() {
		// Uses the window's token, so the keyboard closes whichever view holds focus.
		imm.hideSoftInputFromWindow(this.getWindow() 
	            .getDecorView().getApplicationWindowToken(), 0); 
	}
	
	
	/**
	 * 刷新评论总数
	 */
	private void referershCollCommentTotal() {
		// Parses the stored count string, adds one and writes it back; for example, "4" becomes
		// "5" and shows as "评论 5".
		int temp = Integer.valueOf(commentTotal);
		temp += 1;
		commentTotal = String.valueOf(temp);
		commentTotalTextView.setText("评论 "+temp);
	}
	
	
	/**
	 * 回复评论
	 */
	private void subReplyComment(){
		if(TextUtils.isEmpty(commentEditText.getText())) {
			Toast.makeText(this, "评论内容不能为空!", Toast.LENGTH_SHORT).show();
		} else {
			RequestParams ajaxParams = new RequestParams();
			// A reply is sent to its own endpoint with the target comment id as evaluateId. Reply
			// mode stays on after success, so later sends keep replying until the input is cleared
			// or the comment button is tapped.
			RequestReplyCommentParam requestParam = new RequestReplyCommentParam();
			requestParam.setContent(commentEditText.getText().toString());
			requestParam.setUserId(SystemUtils.getUserID(this));
			requestParam.setEvaluateId(currentReplyCommentID);
			ajaxParams.addBodyParameter("json", JsonUtil.object2Json(requestParam));
			BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.POST_COLLOCATION_REPLY_COMMENT, ajaxParams, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(TopicDetailActivity.this, TopicDetailActivity.this.getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onStart() {
					
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					hideInput();
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						if(jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
							Toast.makeText(TopicDetailActivity.this, "评论发送成功", Toast.LENGTH_SHORT).show();
							commentEditText.setText("");
							// Reloads page 1 so that the new reply appears under its comment; the
							// topic's comment count is not changed for replies.
							commentPageNo = 1;
							loadCommentData();
						} else {
							Toast.makeText(TopicDetailActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	class RequestParam {
		private int artId;
		private int userId;
		
		public int getArtId() {
			return artId;
		}
		public void setArtId(int artId) {
			this.artId = artId;
		}
		public int getUserId() {
			return userId;
		}
		public void setUserId(int userId) {
			this.userId = userId;
		}
	}
	
	class RequestCommentParam {
		private int articleId;
		private int pageNo;
		private int pageSize;
		
		public int getArticleId() {
			return articleId;
		}
		public void setArticleId(int articleId) {
			this.articleId = articleId;
		}
		public int getPageNo() {
			return pageNo;
		}
		public void setPageNo(int pageNo) {
			this.pageNo = pageNo;
		}
		public int getPageSize() {
			return pageSize;
		}
		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}
	}

	/**
	 * Request body for subReplyComment, serialized with JsonUtil.object2Json.
	 */
	class RequestReplyCommentParam {
		private int userId, evaluateId;
		private String content;
		
		public int getUserId() {
			return userId;
		}
		public void setUserId(int userId) {
			this.userId = userId;
		}
		public int getEvaluateId() {
			return evaluateId;
		}
		public void setEvaluateId(int evaluateId) {
			this.evaluateId = evaluateId;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
	}
	
	private void showHideReportView() {
		// Uses isShown to decide the direction: slides the report panel up into view when hidden
		// and down out of view when shown.
		if(!reportView.isShown()) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
			reportView.setAnimation(animation);
			reportView.setVisibility(View.VISIBLE);
		} else {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_down_out);
			reportView.setAnimation(animation);
			reportView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 请求收藏接口
	 * @param v
	 */
	@OnClick(R.id.favButton)
	private void favButtonOnClick(View v) {
		// Favouriting needs a logged-in user id; guests are sent to login.
		if(isLogin()) {
			doFav();
		} else {
			goLogin(this, null);
		}
	}
	
	private void doFav() {
		RequestParams ajaxParams = new RequestParams();
		// Sent as plain form fields instead of the "json" body used by the other requests.
		ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(this)));
		ajaxParams.addBodyParameter("itemId", String.valueOf(artID));
		ajaxParams.addBodyParameter("itemType", SystemConfig.FAV_TYPE_TOPIC);
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.POST_FAVORITE, ajaxParams, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(TopicDetailActivity.this, TopicDetailActivity.this.getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onStart() {
				Toast.makeText(TopicDetailActivity.this, getString(R.string.in_progress), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseInfo.result);
					// The server msg is shown whatever the status, so success and refusal both
					// reach the user as the server worded them.
					Toast.makeText(TopicDetailActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@OnClick(R.id.shareWeixinButton)
	public void shareWeixinButtonOnClick(View v) {
		// The app checks whether the com.tencent.mm package is installed before building the
		// Wechat share. Title and text are both the topic content, with the topic link attached.
		if(AppUtil.isPkgInstalled(this, "com.tencent.mm")) {
			OnekeyShare oks = new OnekeyShare();
			oks.setPlatform(Wechat.NAME);
	 		oks.setTitle(shareText);
	 		oks.setText(shareText);
	 		oks.setUrl(shareLinkUrl);
			// A share image containing "http" is passed as a URL; anything else is treated as a
			// local path and attached only if the file exists, so a missing local photo shares
			// without an image.
			if(!TextUtils.isEmpty(shareImageUrl)) {
				if(shareImageUrl.indexOf("http") >= 0) {
					oks.setImageUrl(shareImageUrl);
				} else {
					File picFilePath = new File(shareImageUrl);
		    		if(picFilePath.exists()) {
		    			oks.setImagePath(shareImageUrl);
		    		}
				}
	 		}
			oks.setSilent(false);
			oks.setCallback(platformActionListener);
			oks.show(this);
		} else {
			Toast.makeText(this, "请先安装微信客户端!", Toast.LENGTH_SHORT).show();
		}
	}
	
	@OnClick(R.id.shareWXFriendGroupButton)
	public void shareWXFriendGroupButtonOnClick(View v) {
		if(AppUtil.isPkgInstalled(this, "com.tencent.mm")) {
			OnekeyShare oks = new OnekeyShare();
			oks.setPlatform(WechatMoments.NAME);
	 		// SSO is disabled for the WechatMoments share only.
	 		oks.disableSSOWhenAuthorize();
	 		oks.setTitle(shareText);
	 		oks.setText(shareText);
	 		oks.setUrl(shareLinkUrl);
			if(!TextUtils.isEmpty(shareImageUrl)) {
				if(shareImageUrl.indexOf("http") >= 0) {
					oks.setImageUrl(shareImageUrl);
				} else {
					File picFilePath = new File(shareImageUrl);
		    		if(picFilePath.exists()) {
		    			oks.setImagePath(shareImageUrl);
		    		}
				}
	 		}
			oks.setSilent(false);
			oks.setCallback(platformActionListener);
			oks.show(this);
		} else {
			Toast.makeText(this, "请先安装微信客户端!", Toast.LENGTH_SHORT).show();
		}
	}
	
	@OnClick(R.id.shareSingWeiboButton)
	public void shareSinaWeiboButtonOnClick(View v) {
		OnekeyShare oks = new OnekeyShare();
		oks.setPlatform(SinaWeibo.NAME);
		// The link goes inside the text, giving "content---link", because this share sets no
		// separate URL.
		oks.setText(shareText + "---" +shareLinkUrl);
		if(!TextUtils.isEmpty(shareImageUrl)) {
			if(shareImageUrl.indexOf("http") >= 0) {
				oks.setImageUrl(shareImageUrl);
			} else {
				File picFilePath = new File(shareImageUrl);
	    		if(picFilePath.exists()) {
	    			oks.setImagePath(shareImageUrl);
	    		}
			}
 		}
		oks.setSilent(false);
		oks.setCallback(platformActionListener);
		oks.show(this);
	}
	
	@OnClick(R.id.shareQQButton)
	public void shareQQButtonOnClick(View v) {
		OnekeyShare oks = new OnekeyShare();
		// The QZone share puts the link on the title through setTitleUrl instead of setUrl.
		oks.setPlatform(QZone.NAME);
		oks.setText(shareText);
		if(!TextUtils.isEmpty(shareImageUrl)) {
			if(shareImageUrl.indexOf("http") >= 0) {
				oks.setImageUrl(shareImageUrl);
			} else {
				File picFilePath = new File(shareImageUrl);
	    		if(picFilePath.exists()) {
	    			oks.setImagePath(shareImageUrl);
	    		}
			}
 		}
		oks.setTitle(shareText);
		oks.setTitleUrl(shareLinkUrl);
		oks.setSilent(false);
		oks.setCallback(platformActionListener);
		oks.show(this);
	}
	
	/**
	 * Share results arrive through these callbacks and are passed to shareCallbackHandler as
	 * Messages, so the toasts run on the main thread. onError and onCancel both send SHARE_ERROR.
	 */
	PlatformActionListener platformActionListener = new PlatformActionListener() {
		@Override
		public void onError(Platform platform, int action, Throwable t) {
			t.printStackTrace();
			Message message = new Message();
			//分享失败
			message.arg1 = SystemConfig.SHARE_ERROR;
			shareCallbackHandler.sendMessage(message);
		}
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			Message message = new Message();
			//分享成功
			message.arg1 = SystemConfig.SHARE_OK;
			shareCallbackHandler.sendMessage(message);
		}
		@Override
		public void onCancel(Platform platform, int action) {
			Message message = new Message();
			//分享取消
			message.arg1 = SystemConfig.SHARE_ERROR;
			shareCallbackHandler.sendMessage(message);
		}
 	};
 	
 	/**
 	 * 分享成功之后向服务器请求获取积分
 	 */
	private void shareGetPoint() {
	    // Reports a completed share as a user action with code Share for this topic; guests send
	    // userId 0. The result is only logged.
	    RequestParams ajaxParams = new RequestParams();
	    HashMap<String, Object> pm = new HashMap<String, Object>();
	    pm.put("userId", isLogin() ? SystemUtils.getUserID(this) : 0);
	    pm.put("tid", artID);
	    pm.put("targetCode", "Share");
	    SystemUtils.log(null, "分享获取积分请求参数:"+JsonUtil.toJson(pm));
	    ajaxParams.addBodyParameter("json", JsonUtil.toJson(pm));
	    BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.POST_USER_ACTION_TARGET, ajaxParams, new RequestCallBack<String>() {
	        @Override
	        public void onFailure(HttpException error, String msg) {
	            Toast.makeText(TopicDetailActivity.this, TopicDetailActivity.this.getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
	        }
	        @Override
	        public void onSuccess(ResponseInfo<String> responseInfo) {
	            SystemUtils.log(null, "分享获取积分接口返回结果:"+responseInfo.result);
	        }
	    });
	}
 	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the ShareSDK session started in onCreate.
		ShareSDK.stopSDK(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false leaves messages to the Handler's own handleMessage.
		return false;
	}
	
	/**
	 * 显示照片选择器
	 */
	private void showPhotoChooseDialog(String title) {
		// The dialog is shown first; its album and camera buttons are then wired, and its window
		// is stretched to the full display width.
		choosePhotoDialog.show();
		choosePhotoDialog.setTitle(title);
		choosePhotoDialog.getAlbumButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPhoneAlbum();
			}
		});
		choosePhotoDialog.getCameraButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPhoneCamera();
			}
		});
		WindowManager windowManager = this.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = choosePhotoDialog.getWindow().getAttributes();
		lp.width = display.getWidth();
		choosePhotoDialog.getWindow().setAttributes(lp);
	}

	/**
	 * 打开手机相册
	 */
    public void openPhoneAlbum() {
    	Intent intent = new Intent(this, LocalAlbum.class);
    	// Passes the number of free slots; for example, with 2 photos attached the album allows 3
    	// more.
    	intent.putExtra("max_select_photo_size", MAX_PHOTO_UPLOAD_NUM - photoArrayList.size());
		startActivityForResult(intent, SystemConfig.PHOTO_FROM_ALBUM);
    }

    /**
     * 打开手机摄像头
     */
	public void openPhoneCamera() {
		// The camera writes into external storage, so capture is refused while storage is not
		// mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			showMessageDialog(this, "SD卡不可用,无法保存照片!");
		} else {
			//设置图片保存路径
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The file is named with the current time to the second, so each capture gets a new
			// name.
			String fileName = DateUtil.getToday("yyyyMMddHHmmss")+".jpg";
			File file = new File(SystemConfig.FILE_STORE_BASE_PATH);
			if (!file.exists() && !file.isDirectory()) {
				file.mkdirs();
			}
			imageURI = Uri.fromFile(new File(SystemConfig.FILE_STORE_BASE_PATH, fileName));
			/////保存Uri路径缓存//////
			SystemUtils.setImageUri(this, imageURI.getPath());
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, SystemConfig.PHOTO_FROM_CAMERA);
		}
	}
	
    /**
     * 显示照片到View中
     * 
     * @param photoPath
     */
    public void addPhotoToView(final String photoPath) {
    	//添加保存图片路径
    	savePhotoPath(photoPath);
    	// Width and height are left 0 and cover false; uploadCommentImage copies cover as-is and
    	// sends 0 for both sizes.
    	final Photo newPhoto = new Photo();
    	newPhoto.setPhotoPath(photoPath);
    	newPhoto.setPhotoWidth(0);
    	newPhoto.setPhotoHeight(0);
    	newPhoto.setCover(false);
    	photoArrayList.add(newPhoto);
    	
    	View view = LayoutInflater.from(this).inflate(R.layout.ic_image_view, null);
    	FrameLayout delPhotoButton = (FrameLayout) view.findViewById(R.id.delPhotoButton);
    	// The index is looked up at click time because earlier deletions shift positions; for
    	// example, with three photos, deleting the first moves the former third to index 1.
    	delPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//删除前的照片会使位置前移，点击时再取当前位置
				delPhotoSureDialog(photoArrayList.indexOf(newPhoto));
			}
		});
        //照片浏览
        ImageView picImageView = (ImageView) view.findViewById(R.id.photoImageView);
        picImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TopicDetailActivity.this, SinglerPicBrowseActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("photo_url", photoPath);
                intent.putExtras(bundle);
                TopicDetailActivity.this.startActivity(intent);
            }
        });
        BaseApplication.getInstance().bitmapUtils.display(picImageView, photoPath);
        picGridView.addView(view);
        // The first added photo reveals the grid and its collapse toggle.
        if(!picGridView.isShown()) {
        	picGridView.setVisibility(View.VISIBLE);
        	closeCommentImageView.setVisibility(View.VISIBLE);
        }
    }
    
    private void rotateImage(Uri uri) {
		// The rotate screen gets the photo URI and this request code; its result bitmap comes back
		// through BaseApplication.cropedImageBitMap and is handled in onActivityResult.
		Intent intent = new Intent(this, ImageRotateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("crop_image_uri", uri.toString());
        bundle.putInt("result_code", SystemConfig.PHOTO_ROTATE_RESULT);
        intent.putExtras(bundle);
        startActivityForResult(intent, SystemConfig.PHOTO_ROTATE_RESULT);
	}
	
	/**
	 * 删除照片
	 * @param photoIndex
	 */
	private void delPhoto(int photoIndex) {
		//删除图片文件
		File file = new File(photoArrayList.get(photoIndex).getPhotoPath());
		if(file.exists()) {
			file.delete();
		}
		photoPathList.remove(photoArrayList.get(photoIndex).getPhotoPath());
		photoArrayList.remove(photoIndex);
		picGridView.removeViewAt(photoIndex);
	}
	
	/**
	 * 删除照片确认对话框
	 */
	public void delPhotoSureDialog(final int photoIndex) {
		// Deletion runs only after confirmation; the index was resolved when the delete button was
		// tapped.
		final Dialog dialog = new MessageDialog(this, R.style.DefaultDialogStyle);
		dialog.show();
		TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
		msgTextView.setText("确定要删除此照片？");
		Button sureButton = (Button) dialog.findViewById(R.id.sureButton);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				delPhoto(photoIndex);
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
	 * 照片选择回调结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//照相回调
		if (requestCode == SystemConfig.PHOTO_FROM_CAMERA) {
			//获取图片路径
			String photoPath = SystemUtils.getImageUri(this);
			File file = new File(photoPath);
			if(file.exists()) {
				//压缩图片
	        	ImageUtils.compressImage(photoPath, PHOTO_COMPRESS_HEIGHT);
	        	//图片角度旋转矫正
	        	rotateImage(Uri.parse(photoPath));
				//保存到图库
				SystemUtils.saveImageToGallery(this.getApplicationContext(), photoPath);
			}
		}
		//选择照片回调
        else if(requestCode == SystemConfig.PHOTO_FROM_ALBUM) {
    		// Album: the helper's result flag is consumed and reset so the same selection is not
    		// handled twice.
    		LocalImageHelper helper = LocalImageHelper.getInstance();
    		if (helper.isResultOk()) {
    			helper.setResultOk(false);
	    		List<LocalImageHelper.LocalFile> files = LocalImageHelper.getInstance().getCheckedItems();
	    		for (LocalImageHelper.LocalFile lFile : files) {
	    			String imagePath;
	    			// From KitKat onward content URIs need UriUtils.getPath; older versions use
	    			// getPathOld.
	    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    				imagePath = UriUtils.getPath(this.getApplicationContext(), Uri.parse(lFile.getOriginalUri()));
	    			} else {
	    				imagePath = UriUtils.getPathOld(this.getApplicationContext(), Uri.parse(lFile.getOriginalUri()));
	    			}
	    			SystemUtils.log(TAG, "返回照片路径:"+imagePath);
	    			File file = new File(imagePath);
		    		// Each pick is copied into the store directory under the MD5 of its file name
		    		// plus ".jpg", so the same source name always maps to the same copy. Only the
		    		// compressed copy is attached, never the original.
		    		String newFileName = MD5Util.getMD5(file.getName().getBytes())+".jpg";
		    		File objFile = new File(SystemConfig.FILE_STORE_BASE_PATH + newFileName);
		    		boolean coped = FileUtils.copyFile(file, objFile);
		        	if(coped) {
			        	//压缩图片
			        	ImageUtils.compressImage(objFile.getPath(), PHOTO_COMPRESS_HEIGHT);
			        	addPhotoToView(objFile.getPath());
		        	}
	    		}
    		}
    		//清空选中的图片列表
    		LocalImageHelper.getInstance().getCheckedItems().clear();
        }
		//图片旋转回调
        else if(requestCode == SystemConfig.PHOTO_ROTATE_RESULT) {
        	// Rotate: the bitmap is written to a fixed temporary file and then copied over the
        	// camera file, so the photo keeps the path stored earlier.
        	Bitmap bitmap = BaseApplication.getInstance().cropedImageBitMap;
        	if(bitmap != null) {
        		try {
        			String rotatedImageFileName = "rotated.jpg";
	        		ImageUtils.saveBitmpFile(bitmap, SystemConfig.FILE_STORE_BASE_PATH, rotatedImageFileName);
	        		//拷贝覆盖拍摄照片继续压缩
	        		String photoPath = SystemUtils.getImageUri(this);
	        		File objFile = new File(photoPath);
	        		boolean copyed = FileUtils.copyFile(new File(SystemConfig.FILE_STORE_BASE_PATH+rotatedImageFileName), objFile);
	        		if(copyed) {
	        			//清除图片缓存
	        			BaseApplication.getInstance().bitmapUtils.clearCache(photoPath);
		        		//添加照片
		        		addPhotoToView(objFile.getPath());
	        		}
        		} catch (IOException e) {
					e.printStackTrace();
				}
        		// The shared bitmap reference is released after each use, even when saving failed.
        		BaseApplication.getInstance().cropedImageBitMap = null;
        	} else {
        		SystemUtils.log(TAG, "旋转图片后未正常返回Bitmap");
        	}
        } else {
        	SystemUtils.log(TAG, "用户未选择照片");
        }
		// The chooser dialog is dismissed on every result path, including cancelled ones.
		choosePhotoDialog.dismiss();
	}
	
	
	private void savePhotoPath(String photoPath) {
		// Keeps photoPathList free of duplicates, for example when the same album file is picked
		// twice.
		if(!photoPathList.contains(photoPath)) {
			photoPathList.add(photoPath);
		}
	}

	/**
	 * 添加照片
	 */
	@OnClick(R.id.addImageButton)
	private void addImageButtonOnClick(View v) {
		// Photos belong only to top-level comments, so reply mode refuses them.
		if(currentReplyCommentID > 0) {
			showMessageDialog(this, "一级评论才可以添加照片");
		} else {
			// More than MAX - 1 means the limit is already reached; with MAX 5 a sixth photo is
			// refused.
			if(photoArrayList.size() > MAX_PHOTO_UPLOAD_NUM-1) {
				showMessageDialog(this, "最多允许添加"+MAX_PHOTO_UPLOAD_NUM+"张照片");
			} else {
				showPhotoChooseDialog("添加照片到评论");
			}
		}
	}
	
	@OnClick(R.id.closeCommentImageView)
	private void closeCommentImageViewOnClick(View v) {
		// Collapses or expands the pending-photo grid and switches the toggle's icon to match.
		if(picGridView.isShown()) {
			picGridView.setVisibility(View.GONE);
			closeCommentImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ss));
		} else {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade);
			picGridView.setAnimation(animation);
			picGridView.setVisibility(View.VISIBLE);
			closeCommentImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.sq));
		}
	}
	
	/**
	 * 上传评论照片
	 */
	private void uploadCommentImage(int commentId) {
		// Photos are not sent here: each one is saved as a PhotoUploadQueue row with type 3, the
		// new comment's id, its cover flag, its path and sizes 0. sortNo follows list order, for
		// example 0, 1 and 2 for three photos. A DbException skips only that photo.
		if(photoArrayList.size() > 0) {
			int i = 0;
			for (Photo photo : photoArrayList) {
				PhotoUploadQueue photoUploadQueue = new PhotoUploadQueue();
				photoUploadQueue.setType(3);
				photoUploadQueue.setArticleId(commentId);
				photoUploadQueue.setCover(photo.isCover());
				photoUploadQueue.setFilePath(photo.getPhotoPath());
				photoUploadQueue.setWidth(0);
				photoUploadQueue.setHeight(0);
				photoUploadQueue.setSortNo(i);
				try {
					BaseApplication.getInstance().dbUtils.save(photoUploadQueue);
				} catch (DbException e) {
					e.printStackTrace();
				}
				i++;
			}
			// The pending photos are cleared so they are not attached to the next comment; their
			// files stay on disk.
			photoArrayList.clear();
			picGridView.removeAllViews();
		}
	}
}
