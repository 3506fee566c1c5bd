/*
 * Shows one wardrobe photo with its owner, like count and comment count, plus a paged list of
 * comments with nested replies. The viewer can like the photo or a comment, post a comment or a
 * reply, and delete their own photo. onCreate reads the photo id from the launching intent, then
 * loadData posts to the photo-info endpoint. On success renderView fills the header and calls
 * loadCommentData, whose response is laid out by renderCommentView. Fields carry shared state:
 * currentReplyCommentID decides whether a submit becomes a comment or a reply, and commentPageNo
 * drives paging and is reset to 1 after every successful post.
 */
package com.evdatra.centaurus.activity.user;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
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
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserActionTargetParam;
import com.evdatra.centaurus.util.DateUtil;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.view.CircularImage;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 衣橱照片评论
 *
 */
public class UserCloakroomPhotoCommentActivity extends BaseActivity {
	/**
	 * Log tag passed to SystemUtils.log when the raw photo-info response is printed.
	 */
	private static final String TAG = "UserCloakroomPhotoCommentActivity";

	@ViewInject(R.id.userHeadImageView)
	private CircularImage userHeadImageView; // 头像

	@ViewInject(R.id.userNameTextView)
	private TextView userNameTextView; // 用户名

	@ViewInject(R.id.cloakroomTypeTextView)
	private TextView cloakroomTypeTextView; // 衣服类型

	@ViewInject(R.id.whoClickGoodTextView)
	private TextView whoClickGoodTextView; // 谁点赞了

	@ViewInject(R.id.publishDateTextView)
	private TextView publishDateTextView; // 发布时间

	@ViewInject(R.id.clickGoodsTotalTextView)
	private TextView clickGoodsTotalTextView; // 点赞数

	@ViewInject(R.id.commentTotalTextView)
	private TextView commentTotalTextView; // 评论数

	@ViewInject(R.id.photoImageView)
	private ImageView photoImageView; // 照片

	@ViewInject(R.id.goodImageView)
	private ImageView goodImageView; // 点赞图标

	@ViewInject(R.id.commentListView)
	private LinearLayout commentListView; // 评论列表

	@ViewInject(R.id.tryAginButton)
	private Button tryAginButton; // 刷新数据

	@ViewInject(R.id.notFoundDataView)
	private LinearLayout notFoundDataView; // 未找到数据窗口

	@ViewInject(R.id.dataScrollView)
	private ScrollView dataScrollView; // 数据窗口

	@ViewInject(R.id.clickGoodButton)
	private LinearLayout clickGoodButton; // 点赞按钮

	@ViewInject(R.id.clickCommentButton)
	private LinearLayout clickCommentButton; // 评论按钮

	@ViewInject(R.id.commentView)
	private LinearLayout commentView; // 评论页面

	@ViewInject(R.id.commentEditText)
	private EditText commentEditText; // 评论输入框

	@ViewInject(R.id.subCommentButton)
	private Button subCommentButton; // 提交评论按钮

	@ViewInject(R.id.delPhotoButton)
	private ImageView delPhotoButton; // 删除照片按钮

	/**
	 * Page requested next by loadCommentData. It starts at 1, the load-more row increments it, and
	 * a successful post resets it to 1. On page 1 renderCommentView clears the list before adding
	 * rows; later pages append.
	 */
	private int commentPageNo = 1;
	/**
	 * Sent unchanged with every comment request; the server's pageCount decides how many pages
	 * exist.
	 */
	private int commentPageSize = 10;

	/**
	 * Shown from onStart of the photo-info request and dismissed in both its success and failure
	 * callbacks, so it spans exactly that one call.
	 */
	public ParsecProgressDialog progressDialog;
	/**
	 * Taken from the "photo_id" extra. It stays 0 only when the extra is missing and the activity
	 * is finishing.
	 */
	private int photoID = 0; // 照片编号
	/**
	 * Null when the intent has no "photo_url" extra; renderView then reads it from the response.
	 * delPhoto sends it as the "url" parameter.
	 */
	private String photoUrl = ""; // 照片地址

	/**
	 * Formats "now" in the same pattern that is passed to DateUtil.dateDiff, so both dates given
	 * to it share one format.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Tag on the single trailing row (load-more or no-comment) so renderCommentView can find and
	 * remove it before laying out the next page.
	 */
	private static final String TAG_LOAD_MORE = "tag_load_more"; // 加载更多标记

	/**
	 * Fetched in initView and used only by hideInput after a post returns.
	 */
	private InputMethodManager imm;

	/**
	 * 0 means the next submit is a top-level comment. A positive id, set by tapping a comment's
	 * text or its reply button, routes the submit to subReplyComment.
	 */
	private int currentReplyCommentID = 0; // 当前回复的评论ID

	private TitleBarFragment titleBarFragment;

	/**
	 * These hold the counter values last written after a local increment of the like and comment
	 * counts.
	 */
	private int goodTotal = 0;
	private int commentTotal = 0;

	/**
	 * Loaded from the response's "isPraise" and set true after a successful like; while true, the
	 * like button only shows a toast.
	 */
	private boolean isClickGood = false; // 是否点过赞

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_cloakroom_photo_detail);

		// Fills the @ViewInject fields and binds the @OnClick methods. It must follow
		// setContentView so the ids resolve against the inflated layout.
		ViewUtils.inject(this);

		// Applies the app font to every view in the window once the layout is in place.
		FontUtils.setFont(getWindow().getDecorView());

		// initView must come before loadData because it sets photoID and creates progressDialog,
		// which loadData's callbacks use.
		initView();
		handler();
		loadData();
	}

	private void initView() {
		imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		progressDialog = new ParsecProgressDialog(this);

		Bundle bundle = getIntent().getExtras();

		// Without a photo id the activity finishes. finish() does not return from onCreate, so the
		// title-bar setup and loadData still run, with photoID 0.
		if (bundle != null && bundle.containsKey("photo_id")) {
			photoID = bundle.getInt("photo_id");
			// A missing "photo_url" leaves photoUrl null, which tells renderView to use the URL
			// from the server response instead.
			photoUrl = bundle.containsKey("photo_url") ? bundle.getString("photo_url") : null;
		} else {
			finish();
		}

		// The title bar is a fragment declared in the layout, so it already exists after
		// setContentView.
		titleBarFragment = (TitleBarFragment) getSupportFragmentManager().findFragmentById(
				R.id.title_bar_fragment);

		titleBarFragment.setTitleLabel("衣橱照片评论");
	}

	private void handler() {

	}

	private void loadData() {
		RequestParams ajaxParams = new RequestParams();

		// The photo id is sent as a string form field named "picId".
		ajaxParams.addBodyParameter("picId", String.valueOf(photoID));

		// Logged-in users send their numeric id. Guests send userId "-1" plus a separate clientId
		// built from "guest_" and the device client id.
		if (isLogin()) {
			ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(UserCloakroomPhotoCommentActivity.this)));
		} else {
			ajaxParams.addBodyParameter("userId", "-1");
			ajaxParams.addBodyParameter("clientId", "guest_"
					+ SystemUtils.getClientId(UserCloakroomPhotoCommentActivity.this));
		}

		// All callbacks update views directly. onStart shows the progress dialog, and both
		// outcomes hide it before switching between the content and not-found views.
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.GET_CLOARKROOM_PHOTO_INFO,
				ajaxParams, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						// A transport failure hides the content and shows the not-found view,
						// whose retry button calls loadData again.
						progressDialog.dismiss();

						dataScrollView.setVisibility(View.GONE);
						notFoundDataView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						SystemUtils.log(TAG, "照片基本信息:" + responseInfo.result);

						progressDialog.dismiss();

						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);

							// Only the success status renders data; any other status is treated
							// like a missing photo.
							if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								// renderView throws JSONException when a field it reads with getX
								// is absent. The catch below then shows the not-found view, even
								// if part of the header was already filled.
								renderView(jsonObject);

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
						progressDialog.show();
					}
				});
	}

	/**
	 * Fills the header from the photo-info JSON, then starts the first comment load. Keys read
	 * with getString, getInt or getBoolean must be present, or rendering stops at that point with
	 * a JSONException.
	 */
	private void renderView(JSONObject dataJson) throws JSONException {

		// The delete button appears only when a user is logged in and their id equals the photo's
		// "userId"; nothing here hides it again.
		if (isLogin() && SystemUtils.getUserID(UserCloakroomPhotoCommentActivity.this) ==
				dataJson.getInt("userId")) {
			delPhotoButton.setVisibility(View.VISIBLE);
		}

		// isNull is true both for a missing key and for a JSON null, and either case shows the
		// bundled default head image.
		if (dataJson.isNull("headIcon")) {
			userHeadImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_head));
		} else {
			BaseApplication
					.getInstance()
					.bitmapUtils
					.display(userHeadImageView,
							dataJson.getString("headIcon"));
		}

		userNameTextView.setText(dataJson.getString("nickName"));
		publishDateTextView.setText(dataJson.getString("uploadDate"));
		cloakroomTypeTextView.setText(dataJson.getString("clothesType"));

		// A URL passed in the intent takes precedence over the one in the response.
		if (photoUrl == null)
			photoUrl = dataJson.getString("photoUrl");

		// Uses a load callback instead of plain display so the view can be resized to the bitmap's
		// proportions before the bitmap is set.
		BaseApplication
				.getInstance()
				.bitmapUtils
				.display(photoImageView,
						photoUrl, new BitmapLoadCallBack<View>() {
							@Override
							public void onLoadCompleted(View container, String uri,
									Bitmap bitmap, BitmapDisplayConfig config,
									BitmapLoadFrom from) {

								// Width is half the screen and height keeps the bitmap's aspect
								// ratio. For example, an 800x600 bitmap on a 1080-pixel-wide
								// screen gives width 540 and height round(540 / 800 × 600) = 405.
								int imgWidth = bitmap.getWidth();
								int imgHeight = bitmap.getHeight();

								ImageView imv = (ImageView) container;

								ViewGroup.LayoutParams layoutParams = imv.getLayoutParams();
								layoutParams.width = getScreenWidth() / 2;
								layoutParams.height = Math.round(((float) layoutParams.width / (float) imgWidth)
										* (float) imgHeight);

								imv.setLayoutParams(layoutParams);
								imv.setImageBitmap(bitmap);
							}

							@Override
							public void onLoadFailed(View container, String uri, Drawable drawable) {

							}
						});

		// Drives both the filled icon below and the guard in clickOnGoodButtonOnClick.
		isClickGood = dataJson.getBoolean("isPraise");

		// Only the liked state changes the icon; otherwise the layout's own icon stays.
		if (isClickGood) {
			goodImageView.setImageDrawable(getResources().getDrawable(R.drawable.good_pink_full));
		}

		// Counts are shown as the server sent them. clickGood and referershCollCommentTotal later
		// parse this text back to int to increment it.
		clickGoodsTotalTextView.setText(dataJson.getString("praise"));
		commentTotalTextView.setText(dataJson.getString("evaluate"));
		whoClickGoodTextView.setText(dataJson.getString("praisePerson") + " 觉得很赞");

		// Comments load only after the header has rendered successfully, so a failed header
		// request never shows a comment list.
		loadCommentData();
	}

	/**
	 * Bound by ViewUtils.inject; the click only opens the confirmation dialog, and deletion runs
	 * solely from its confirm button.
	 */
	@OnClick(R.id.delPhotoButton)
	private void delPhotoButtonOnClick(View view) {
		delPhotoSureDialog();
	}

	public void delPhotoSureDialog() {
		// The dialog is shown before its message and buttons are looked up and filled in.
		final Dialog dialog = new MessageDialog(this, R.style.DefaultDialogStyle);
		dialog.show();
		TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
		msgTextView.setText("确定要删除此照片？");

		Button sureButton = (Button) dialog.findViewById(R.id.sureButton);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

		// Confirm dismisses the dialog first, then sends the delete request; cancel only
		// dismisses.
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				delPhoto();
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
	 * Posts the delete request. A success status shows a toast and finishes the activity. Any
	 * other status shows a retry toast and stays, and a response that is not JSON is only logged.
	 */
	public void delPhoto() {
		RequestParams ajaxParams = new RequestParams();

		// Uses the logged-in user id without checking isLogin; the delete button is made visible
		// only for a logged-in owner.
		ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(UserCloakroomPhotoCommentActivity.this)));
		// The key here is "picid", while the info and list requests send "picId".
		ajaxParams.addBodyParameter("picid", String.valueOf(photoID));
		ajaxParams.addBodyParameter("url", photoUrl);

		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.DEL_CLOARKROOM_PHOTO, ajaxParams, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				Toast.makeText(
						UserCloakroomPhotoCommentActivity.this,
						getString(R.string.in_progress),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(
						UserCloakroomPhotoCommentActivity.this,
						getString(R.string.http_error_hint),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);

					if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
						Toast.makeText(
								UserCloakroomPhotoCommentActivity.this,
								"删除成功",
								Toast.LENGTH_SHORT).show();

						finish();
					} else {
						Toast.makeText(
								UserCloakroomPhotoCommentActivity.this,
								"删除失败,请稍候再试",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 点赞
	 *
	 * @param commentID 评论ID
	 * @param commentGoodTotalView 点赞数控件
	 * @param commentGoodImageView 点赞图标控件
	 */
	private void clickGood(final int commentID, final TextView commentGoodTotalView, final ImageView commentGoodImageView) {
		// Passing 0 as commentID means "like the photo" and updates the header views, so the two
		// view arguments may be null. A positive id likes that comment and updates the two views
		// passed in.
		RequestParams ajaxParams = new RequestParams();

		UserActionTargetParam requestParam = new UserActionTargetParam();

		if (isLogin()) {
			requestParam.setUserId(String.valueOf(SystemUtils.getUserID(UserCloakroomPhotoCommentActivity.this)));
		} else {
			// Guests put "guest_" plus the client id into the user id itself, unlike loadData,
			// which sends "-1" and a separate clientId.
			requestParam.setUserId("guest_" + SystemUtils.getClientId(UserCloakroomPhotoCommentActivity.this));
		}

		// The target code tells the shared action endpoint what is liked. A comment sets both tid
		// and evaluateId to the comment id; the photo sets only tid.
		if (commentID > 0) {
			requestParam.setTid(commentID);
			requestParam.setEvaluateId(commentID);
			requestParam.setTargetCode("PraiseToEvaluate");
		} else {
			requestParam.setTid(photoID);
			requestParam.setTargetCode("PraiseToClothesRoom");
		}

		// The whole parameter object is serialized by JsonUtil into a single form field named
		// "json".
		ajaxParams.addBodyParameter("json", JsonUtil.object2Json(requestParam));

		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.POST_USER_ACTION_TARGET, ajaxParams, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(
						UserCloakroomPhotoCommentActivity.this,
						getString(R.string.http_error_hint),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);

					if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
						// On success the count is incremented locally from the displayed text,
						// without refetching; for example "7" becomes "8".
						if (commentID > 0) {
							commentGoodImageView.setImageDrawable(getResources().getDrawable(R.drawable.good_gray_full));
							int goodTotal = Integer.parseInt(commentGoodTotalView.getText().toString());
							goodTotal++;
							commentGoodTotalView.setText(String.valueOf(goodTotal));
						} else {
							// Setting the flag makes later taps on the like button show the
							// "already liked" toast instead of sending another request.
							isClickGood = true;

							goodImageView.setImageDrawable(getResources().getDrawable(R.drawable.good_pink_full));

							int total = Integer.parseInt(clickGoodsTotalTextView.getText().toString());

							total++;

							goodTotal = total;

							clickGoodsTotalTextView.setText(String.valueOf(goodTotal));
						}
					} else {
						// A non-success status shows the server's "msg" text.
						Toast.makeText(UserCloakroomPhotoCommentActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@OnClick(R.id.clickGoodButton)
	public void clickOnGoodButtonOnClick(View view) {
		// Guarding on isClickGood keeps the photo from being liked twice from this screen.
		if (!isClickGood) {
			clickGood(0, null, null);
		} else {
			Toast.makeText(
					UserCloakroomPhotoCommentActivity.this,
					"您已经点过赞了",
					Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.tryAginButton)
	public void tryAginButtonOnClick(View view) {
		// Reruns the whole load: header first, then comments from the current commentPageNo.
		loadData();
	}

	@OnClick(R.id.clickCommentButton)
	public void commentButtonOnClick(View view) {
		// Returns to top-level comment mode; the next submit goes to subCollComment.
		currentReplyCommentID = 0;
	}

	/**
	 * 清除输入框
	 *
	 * @param view
	 */
	@OnClick(R.id.clearInputButton)
	public void clearInputButtonOnClick(View view) {
		// The hint is cleared only when leaving reply mode, because only reply mode sets a hint.
		if (currentReplyCommentID > 0) {
			currentReplyCommentID = 0;
			commentEditText.setHint("");
		}

		commentEditText.setText("");
	}

	@OnClick(R.id.subCommentButton)
	public void subCommentButtonOnClick(View view) {
		// Guests are sent to the login screen, and the typed text stays in the box.
		if (isLogin()) {
			if (currentReplyCommentID > 0)
				subReplyComment();
			else
				subCollComment();
		} else {
			goLogin(UserCloakroomPhotoCommentActivity.this, null);
		}

	}

	/**
	 * 加载评论数据
	 */
	private void loadCommentData() {
		// Requests page commentPageNo of the photo's comments. The same user or guest
		// identification as loadData is sent so the server can report "isPraise" for each comment.
		RequestParams ajaxParams = new RequestParams();

		ajaxParams.addBodyParameter("picId", String.valueOf(photoID));
		ajaxParams.addBodyParameter("pageNo", String.valueOf(commentPageNo));
		ajaxParams.addBodyParameter("pageSize", String.valueOf(commentPageSize));

		if (isLogin()) {
			ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(UserCloakroomPhotoCommentActivity.this)));
		} else {
			ajaxParams.addBodyParameter("userId", "-1");
			ajaxParams.addBodyParameter("clientId", "guest_"
					+ SystemUtils.getClientId(UserCloakroomPhotoCommentActivity.this));
		}

		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.GET_COLLOCATION_PHOTO_COMMENT_LIST, ajaxParams, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(UserCloakroomPhotoCommentActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);

					// A non-success status is silently ignored, and the list is left as it was.
					if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
						// The page data sits under "map", holding "pageCount" and "list".
						renderCommentView(jsonObject.getJSONObject("map"));
					}

				} catch (JSONException e) {
					e.printStackTrace();

					Toast.makeText(UserCloakroomPhotoCommentActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();

				}
			}
		});
	}

	/**
	 * 生成评论页面数据
	 */
	private void renderCommentView(JSONObject jsonObject) throws JSONException {
		// Page 1 replaces the whole list; later pages append below the existing rows.
		if (commentPageNo == 1)
			commentListView.removeAllViews();

		// Removing the old trailing row first keeps at most one such row, and keeps it last after
		// new rows are added.
		if (commentListView.findViewWithTag(TAG_LOAD_MORE) != null)
			commentListView.removeView(commentListView.findViewWithTag(TAG_LOAD_MORE));

		int pageCount = jsonObject.getInt("pageCount");
		JSONArray jsonArray = jsonObject.getJSONArray("list");


		// Each element becomes one inflated row. Its listeners capture final copies of the comment
		// id, user id and views, because they run long after this loop ends.
		if (jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				final JSONObject job = jsonArray.getJSONObject(i);

				View view = LayoutInflater.from(UserCloakroomPhotoCommentActivity.this).inflate(R.layout.ic_collocation_comment_list_item, null);

				final int commentID = job.getInt("id");
				final int userId = job.getInt("userId");

				CircularImage userHeadImageView = (CircularImage) view.findViewById(R.id.userHeadImageView);

				if (job.isNull("headIcon")) {
					userHeadImageView
							.setImageDrawable(getResources().getDrawable(
									R.drawable.default_user_head));
				} else {
					BaseApplication.getInstance().bitmapUtils.display(userHeadImageView, job.getString("headIcon"));
				}

				// Tapping the author's head opens FriendDetailActivity with that user's id under
				// "user_id".
				userHeadImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Bundle bundle = new Bundle();
						bundle.putInt("user_id", userId);

						jumpActivity(UserCloakroomPhotoCommentActivity.this, FriendDetailActivity.class, bundle);
					}
				});

				final TextView userNameTextView = (TextView) view.findViewById(R.id.userNameTextView);
				userNameTextView.setText(job.getString("nickName"));

				TextView commentTimeTextView = (TextView) view.findViewById(R.id.commentTimeTextView);

				// The server gives the comment time as a string in the same pattern as dateFormat.
				// dateDiff compares it with the current time to produce the relative text.
				String dateDiff = DateUtil.dateDiff(job
								.getString("showEvaluateTime"),
						dateFormat.format(new Date()),
						"yyyy-MM-dd HH:mm:ss");
				commentTimeTextView.setText(dateDiff);


				final TextView commentContextTextView = (TextView) view.findViewById(R.id.commentContextTextView);
				commentContextTextView.setText(job.getString("content"));

				// Tapping the text enters reply mode for this comment, exactly like the reply
				// button below.
				commentContextTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						currentReplyCommentID = commentID;

						String preview = commentContextTextView.getText().toString();

						// Long comments are cut for the hint. A 20-character comment shows its
						// first 16 characters followed by "...", while 16 characters or fewer are
						// shown whole.
						if (preview.length() > 16)
							preview = preview.substring(0, 16) + "...";

						commentEditText.setHint("评论:" + preview);
					}
				});


				final TextView commentGoodTotalView = (TextView) view.findViewById(R.id.commentGoodTotalTextView);
				// This text is later parsed to int by clickGood when the comment is liked.
				commentGoodTotalView.setText(job.getString("praiseCount"));

				final ImageView commentGoodImageView = (ImageView) view.findViewById(R.id.commentGoodImageView);

				// Read once when the row is built; the like button's listener below checks this
				// captured value.
				final boolean isCommentPraised = job.getBoolean("isPraise");

				if (isCommentPraised) {
					commentGoodImageView.setImageDrawable(getResources().getDrawable(R.drawable.good_gray_full));
				}

				LinearLayout commentClickGoodButton = (LinearLayout) view.findViewById(R.id.commentClickGoodButton);
				commentClickGoodButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!isCommentPraised) {
							clickGood(commentID, commentGoodTotalView, commentGoodImageView);
						} else {
							Toast.makeText(
									UserCloakroomPhotoCommentActivity.this,
									"此评论您已经赞过了",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

				LinearLayout replyCommentButton = (LinearLayout) view.findViewById(R.id.replyCommentButton);
				replyCommentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						currentReplyCommentID = commentID;

						String preview = commentContextTextView.getText().toString();

						if (preview.length() > 16)
							preview = preview.substring(0, 16) + "...";

						commentEditText.setHint("评论:" + preview);
					}
				});

				final LinearLayout secondCommentView = (LinearLayout) view.findViewById(R.id.secondCommentView);
				final LinearLayout secondCommentListView = (LinearLayout) view.findViewById(R.id.secondCommentListView);

				final LinearLayout moreSecondCommentListView = (LinearLayout) view.findViewById(R.id.moreSecondCommentListView);
				final Button showMoreSecondCommentButton = (Button) view.findViewById(R.id.showMoreSecondCommentButton);

				// Replies arrive in "remark" as a JSON string that is parsed into an array; a null
				// "remark" means the row has no reply section.
				if (!job.isNull("remark")) {

					JSONArray replyCommentJsonArray = new JSONArray(job.getString("remark"));

					int replyCommentTotal = replyCommentJsonArray.length();

					for (int j = 0; j < replyCommentTotal; j++) {
						JSONObject rjob = replyCommentJsonArray.getJSONObject(j);

						final int subUserId = rjob.getInt("userId");

						View subCommentView = LayoutInflater.from(UserCloakroomPhotoCommentActivity.this).inflate(R.layout.ic_collocation_comment_list_sub_item, null);

						CircularImage subUserHeadImageView = (CircularImage) subCommentView.findViewById(R.id.userHeadImageView);

						// An icon URL that is null or five characters or fewer is treated as
						// missing, and the default head is shown.
						if (rjob.isNull("iconUrl") || rjob.optString("iconUrl").length() <= 5) {
							subUserHeadImageView
									.setImageDrawable(getResources().getDrawable(
											R.drawable.default_user_head));
						} else {
							BaseApplication.getInstance().bitmapUtils.display(subUserHeadImageView, rjob.getString("iconUrl"));
						}

						subUserHeadImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Bundle bundle = new Bundle();
								bundle.putInt("user_id", subUserId);

								jumpActivity(
										UserCloakroomPhotoCommentActivity.this,
										FriendDetailActivity.class, bundle);
							}
						});

						TextView subUserNameTextView = (TextView) subCommentView.findViewById(R.id.userNameTextView);
						subUserNameTextView.setText(rjob.getString("nickName"));

						TextView subPublicTimeTextView = (TextView) subCommentView.findViewById(R.id.commentTimeTextView);

						// "publicTime" is epoch milliseconds, so it is formatted with dateFormat
						// before dateDiff, to match the pattern the current time uses.
						String subDataDiff = DateUtil.dateDiff(
								dateFormat.format(new Date(
										rjob.getLong("publicTime"))),
								dateFormat.format(new Date()),
								"yyyy-MM-dd HH:mm:ss");

						subPublicTimeTextView.setText(subDataDiff);

						TextView subCommentContextTextView = (TextView) subCommentView.findViewById(R.id.commentContextTextView);
						subCommentContextTextView.setText(rjob.getString("content"));

						// The first three replies go into the always-visible list, and the rest
						// into the collapsible one. For example, with 5 replies, indices 0 to 2
						// are visible and 3 to 4 sit behind the toggle.
						if (j < 3) {
							secondCommentListView.addView(subCommentView);
						} else {
							moreSecondCommentListView.addView(subCommentView);
						}

					}

					// The reply section is shown whenever "remark" is non-null, even if it parses
					// to an empty array.
					secondCommentView.setVisibility(View.VISIBLE);

					// The toggle exists only when some replies went into the collapsible list,
					// that is, more than three.
					if (replyCommentTotal > 3) {
						showMoreSecondCommentButton.setVisibility(View.VISIBLE);

						showMoreSecondCommentButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// isShown also requires every ancestor to be visible. The toggle
								// collapses an open list, or fades the hidden list in, and flips
								// the button label to match.
								if (moreSecondCommentListView.isShown()) {
									moreSecondCommentListView.setVisibility(View.GONE);
									showMoreSecondCommentButton.setText("显示更多回复");

								} else {
									Animation animation = AnimationUtils.loadAnimation(UserCloakroomPhotoCommentActivity.this, R.anim.fade);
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

			// A load-more row is added only while pages remain. With pageCount 3, pages 1 and 2
			// get one, and page 3 does not.
			if (commentPageNo < pageCount) {
				TextView loadMoreTextView = new TextView(UserCloakroomPhotoCommentActivity.this);
				loadMoreTextView.setTag(TAG_LOAD_MORE);
				loadMoreTextView.setTextAppearance(UserCloakroomPhotoCommentActivity.this, R.style.NormalTextGrayTheme);
				loadMoreTextView.setTextSize(12);
				loadMoreTextView.setText("点击显示更多评论");
				loadMoreTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Advances the page before loading. The next render removes this row,
						// since it carries TAG_LOAD_MORE.
						commentPageNo++;

						loadCommentData();
					}
				});
				commentListView.addView(loadMoreTextView);
			}

		} else {
			// An empty first page shows a no-comment row tagged like the load-more row, so the
			// next render removes it; tapping it reloads page 1. An empty later page adds nothing,
			// and the list simply ends.
			if (commentPageNo == 1) {
				TextView noCommentTextView = new TextView(UserCloakroomPhotoCommentActivity.this);
				noCommentTextView.setTag(TAG_LOAD_MORE);
				noCommentTextView.setTextAppearance(UserCloakroomPhotoCommentActivity.this, R.style.NormalTextGrayTheme);
				noCommentTextView.setTextSize(12);
				noCommentTextView.setText(getString(R.string.no_comment_msg));
				noCommentTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						loadCommentData();
					}
				});
				commentListView.addView(noCommentTextView);
			}
		}

		// Reapplies the app font to the whole list so the rows just inflated use it too.
		FontUtils.setFont(commentListView);

	}

	/**
	 * 提交衣橱照片评论
	 */
	private void subCollComment() {
		// Blocks empty text with a toast; no request is sent.
		if (TextUtils.isEmpty(commentEditText.getText())) {
			Toast.makeText(UserCloakroomPhotoCommentActivity.this,
					"评论内容不能为空!",
					Toast.LENGTH_SHORT).show();
		} else {
			RequestParams ajaxParams = new RequestParams();

			UserActionTargetParam requestParam = new UserActionTargetParam();

			requestParam.setTid(photoID);
			requestParam.setContent(commentEditText.getText().toString());
			// Uses the logged-in user id; subCommentButtonOnClick only calls here after isLogin is
			// true.
			requestParam.setUserId(String.valueOf(SystemUtils.getUserID(UserCloakroomPhotoCommentActivity.this)));
			// The shared action endpoint sees this target code and stores the content as a comment
			// on the photo.
			requestParam.setTargetCode("EvaluateToClothesRoom");

			ajaxParams.addBodyParameter("json", JsonUtil.object2Json(requestParam));

			BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.POST_USER_ACTION_TARGET, ajaxParams, new RequestCallBack<String>() {
				@Override
				public void onStart() {

				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(UserCloakroomPhotoCommentActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// The keyboard is hidden on any server reply, whether or not the post
					// succeeded.
					hideInput();

					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);

						if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
							Toast.makeText(UserCloakroomPhotoCommentActivity.this, "评论发送成功", Toast.LENGTH_SHORT).show();

							// Bumps the header comment count locally. Replies sent by
							// subReplyComment do not change it.
							referershCollCommentTotal();

							commentEditText.setText("");

							// Resetting to page 1 makes loadCommentData rebuild the list from the
							// start, so the new comment is fetched with the rest.
							commentPageNo = 1;

							loadCommentData();

						} else {
							Toast.makeText(
									UserCloakroomPhotoCommentActivity.this,
									jsonObject.getString("msg"),
									Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * 隐藏键盘
	 */
	private void hideInput() {
		// Hiding needs a window token; the decor view's application window token is used, with no
		// flags.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
	}

	/**
	 * 刷新评论数
	 */
	private void referershCollCommentTotal() {
		// Parses the displayed count and writes it back one higher; for example "12" becomes "13".
		int total = Integer.valueOf(commentTotalTextView.getText().toString());

		total++;

		commentTotal = total;

		commentTotalTextView.setText(String.valueOf(total));
	}

	/**
	 * 二级评论
	 */
	private void subReplyComment() {
		if (TextUtils.isEmpty(commentEditText.getText())) {
			Toast.makeText(
					UserCloakroomPhotoCommentActivity.this,
					"评论内容不能为空!",
					Toast.LENGTH_SHORT).show();
		} else {
			RequestParams ajaxParams = new RequestParams();

			// A reply uses its own parameter class, with an int user id and the parent comment id,
			// and is sent to a separate reply endpoint.
			RequestReplyCommentParam requestParam = new RequestReplyCommentParam();

			requestParam.setContent(commentEditText.getText().toString());
			requestParam.setUserId(SystemUtils.getUserID(UserCloakroomPhotoCommentActivity.this));
			// The reply is attached to the comment chosen by tapping its text or its reply button.
			requestParam.setEvaluateId(currentReplyCommentID);

			ajaxParams.addBodyParameter("json", JsonUtil.object2Json(requestParam));

			BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.POST_COLLOCATION_REPLY_COMMENT, ajaxParams, new RequestCallBack<String>() {
				@Override
				public void onStart() {

				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(
							UserCloakroomPhotoCommentActivity.this,
							getString(R.string.http_error_hint),
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					hideInput();

					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);

						if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
							Toast.makeText(UserCloakroomPhotoCommentActivity.this, "评论发送成功", Toast.LENGTH_SHORT).show();

							commentEditText.setText("");
							// As after a top-level comment, the list is rebuilt from page 1 so the
							// new reply appears under its parent.
							commentPageNo = 1;
							loadCommentData();
						} else {
							Toast.makeText(
									UserCloakroomPhotoCommentActivity.this,
									jsonObject.getString("msg"),
									Toast.LENGTH_SHORT).show();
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
	 * Serialized by JsonUtil.object2Json into the "json" field of the reply request built in
	 * subReplyComment.
	 */
	class RequestReplyCommentParam {
		private int userId;
		private int evaluateId;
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
}
