/*
 * Shows a swipeable set of photos passed in as "id|url" strings, with a like count and a comment
 * count for each photo. It can also like a photo, post a comment, or open the comment screen.
 * init() turns the intent extras into PhotoInfo objects keyed by id and builds one PhotoView per
 * photo. The pager adapter's setPrimaryItem then records the photo on screen and posts Handler
 * messages that update the page number and load that photo's counts. Counts are cached in
 * photoInfoHashMap and raised by one locally after a successful like or comment instead of being
 * fetched again. handler() runs after init(), so the Handlers that setPrimaryItem posts to exist
 * only once onCreate has finished.
 */
package com.evdatra.centaurus.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.model.PhotoInfo;
import com.evdatra.centaurus.model.UserActionTargetParam;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.view.HackyViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 更衣室套图浏览界面
 */
public class UserCloakroomPhotoBrowseActivity extends BaseActivity {

	/**
	 * Used as the log tag when the count request for a photo starts.
	 */
	private final static String TAG = "UserCloakroomPhotoBrowseActivity";

	@ViewInject(R.id.backButton)
	private LinearLayout backButton;

	@ViewInject(R.id.photoViewPager)
	private HackyViewPager photoViewPager;

	/**
	 * 当前页数
	 */
	@ViewInject(R.id.curpageTextView)
	private TextView curPageTextView;

	/**
	 * 总页数
	 */
	@ViewInject(R.id.countPageTextView)
	private TextView countPageTextView;

	/**
	 * 页进度
	 */
	@ViewInject(R.id.pageView)
	private LinearLayout pageView;

	/**
	 * 顶部工具条
	 */
	@ViewInject(R.id.topToolBarView)
	private LinearLayout topToolBarView;

	/**
	 * 底部工具条
	 */
	@ViewInject(R.id.bootomToolBarView)
	private LinearLayout bootomToolBarView;

	/**
	 * 评论view
	 */
	@ViewInject(R.id.commentView)
	private LinearLayout commentView;

	/**
	 * 评论编辑框
	 */
	@ViewInject(R.id.commentEditText)
	private EditText commentEditText;

	/**
	 * 点赞数显示
	 */
	@ViewInject(R.id.goodTotalTextView)
	private TextView goodTotalTextView;

	/**
	 * 评论数显示
	 */
	@ViewInject(R.id.commentTotalTextView)
	private TextView commentTotalTextView;

	/**
	 * 点赞按钮
	 */
	@ViewInject(R.id.clickGoodButton)
	private LinearLayout clickGoodButton;

	/**
	 * 关闭评论按钮
	 */
	@ViewInject(R.id.closeCommentButton)
	private Button closeCommentButton;

	/**
	 * Opens the comment panel; it shares its click method with the close button.
	 */
	@ViewInject(R.id.clickCommentButton)
	private LinearLayout clickCommentButton;

	/**
	 * Sends the text in commentEditText as a comment on the current photo.
	 */
	@ViewInject(R.id.subCommentButton)
	private Button subCommentButton;

	/*
	 * 页View
	 */
	ArrayList<View> viewArrayList = new ArrayList<View>();

	/**
	 * Starts at -1 so that the first setPrimaryItem call, even for position 0, differs from it and
	 * triggers the page and count update.
	 */
	int curPager = -1;

	/**
	 * Id of the photo on screen, set by setPrimaryItem; like, comment and goComment all read it,
	 * and it stays 0 until a page first becomes primary.
	 */
	int curBrowsePhotoID = 0;
	/**
	 * Passed to the comment screen together with the id.
	 */
	String curBrowsePhotoUrl = "";

	private int userID;

	// 图片浏览需要的参数
	private ArrayList<String> picArrayList = new ArrayList<String>();
	/**
	 * Number of parsed entries; it drives both the adapter's getCount and the total shown in the
	 * page counter.
	 */
	private int picTotal = 0;
	/**
	 * Read from the "photo_id" extra but used as a pager position, not matched against the parsed
	 * photo ids.
	 */
	private int picViewNo = 0;

	/**
	 * Created without a Looper argument in handler(), so their messages run on the main thread
	 * after the current pager callback returns.
	 */
	private Handler setPageCodeHandler;
	private Handler toolBarToggleHandler;
	private Handler loadPhotoGoodCommenHandler;

	/**
	 * Maps photo id to PhotoInfo; holds the cached like and comment counts that loadPhotoInfo,
	 * showPhotoGoodCommentData and the two refresh methods share.
	 */
	private HashMap<Integer, PhotoInfo> photoInfoHashMap = new HashMap<Integer, PhotoInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_group_pic_browse);
		// Injection must follow setContentView so the annotated fields and click methods find
		// their views.
		ViewUtils.inject(this);
		FontUtils.setFont(this.getWindow().getDecorView());
		init();
		handler();
	}

	public void init() {
		Bundle bundle = this.getIntent().getExtras();
		// Needs a "string_array" extra holding a JSON array of strings.
		if (bundle != null && bundle.containsKey("string_array")) {
			userID = bundle.getInt("user_id");
			try {
				JSONArray jsar = new JSONArray(bundle.getString("string_array"));
				for (int i = 0; i < jsar.length(); i++) {
					picArrayList.add(jsar.getString(i));
				}
			} catch (JSONException e) {
				// finish() only schedules closing, so execution goes on with the entries parsed
				// before the error.
				e.printStackTrace();
				this.finish();
			}

			if (bundle.containsKey("photo_id")) {
				picViewNo = bundle.getInt("photo_id");
			} else {
				picViewNo = 0;
			}
			picTotal = picArrayList.size();
		} else {
			// With no extras the list stays empty, so the loop below adds nothing and
			// buildPageView hides the counter.
			Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
			this.finish();
		}

		for (int i = 0; i < picArrayList.size(); i++) {
			// The pipe is escaped because split takes a regex; "7|pic.jpg" gives id 7 and url
			// "pic.jpg". An entry without a pipe or with a non-numeric id throws here.
			String[] idAndUrl = picArrayList.get(i).split("\\|");
			PhotoInfo info = new PhotoInfo();
			info.setPicID(Integer.parseInt(idAndUrl[0]));
			info.setPicUrl(idAndUrl[1]);
			photoInfoHashMap.put(info.getPicID(), info);

			PhotoView photoView = new PhotoView(this);
			// The tag carries the PhotoInfo so setPrimaryItem can recover the photo from its view.
			photoView.setTag(info);
			photoView.setOnPhotoTapListener(new PhotoTabListener());
			// Loading of the url into the view is handed to the app-wide bitmapUtils.
			BaseApplication.getInstance().bitmapUtils.display(photoView,
					info.getPicUrl());

			// Every view is built up front, so a list index equals its pager position.
			viewArrayList.add(photoView);
		}

		// Must come after picTotal is set.
		buildPageView();
		photoViewPager.setAdapter(new SamplePagerAdapter());
		// Both branches end on page 0 when picViewNo is 0 or negative; ViewPager clamps a value
		// past the last page to the last page.
		if (picViewNo > 0) {
			photoViewPager.setCurrentItem(picViewNo);
		} else {
			photoViewPager.setCurrentItem(0);
		}
	}

	public void handler() {
		setPageCodeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Shows the page 1-based: position 0 displays "1".
				curPageTextView.setText(String.valueOf(curPager + 1));
			}
		};

		toolBarToggleHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Hides both bars only when both are shown; otherwise both are shown, so one bar
				// visible alone leads to both being shown.
				if (topToolBarView.isShown() && bootomToolBarView.isShown()) {
					topToolBarView.setAnimation(AnimationUtils.loadAnimation(
							UserCloakroomPhotoBrowseActivity.this,
							R.anim.push_up_out));
					bootomToolBarView.setAnimation(AnimationUtils
							.loadAnimation(UserCloakroomPhotoBrowseActivity.this,
									R.anim.push_down_out));
					// The animation is set before the visibility change so the exit animation
					// plays.
					topToolBarView.setVisibility(View.GONE);
					bootomToolBarView.setVisibility(View.GONE);
				} else {
					topToolBarView.setAnimation(AnimationUtils.loadAnimation(
							UserCloakroomPhotoBrowseActivity.this,
							R.anim.push_down_in));
					bootomToolBarView.setAnimation(AnimationUtils
							.loadAnimation(UserCloakroomPhotoBrowseActivity.this,
									R.anim.push_up_in));
					topToolBarView.setVisibility(View.VISIBLE);
					bootomToolBarView.setVisibility(View.VISIBLE);
				}
			}
		};

		loadPhotoGoodCommenHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Carries the PhotoInfo posted by setPrimaryItem.
				PhotoInfo photo = (PhotoInfo) msg.obj;
				loadPhotoInfo(photo.getPicID());
			}
		};
	}

	@OnClick(R.id.backButton)
	public void backButtonOnClick(View v) {
		// 返回。
		this.finish();
	}

	/**
	 * 绑定页码
	 */
	private void buildPageView() {
		if (picTotal > 0) {
			countPageTextView.setText(String.valueOf(picTotal));
			// Always starts at 1, even for a later start page; setPageCodeHandler corrects it once
			// the pager reports its primary item.
			curPageTextView.setText(String.valueOf(1));
			pageView.setVisibility(View.VISIBLE);
		} else {
			pageView.setVisibility(View.GONE);
		}
	}

	/**
	 * 点赞
	 * 
	 * @param v
	 */
	@OnClick(R.id.clickGoodButton)
	private void clickGoodButton(View v) {
		clickGood(curBrowsePhotoID);
	}

	/**
	 * 评论
	 * 
	 * @param v
	 */
	@OnClick({ R.id.clickCommentButton, R.id.closeCommentButton })
	public void commentButtonOnClick(View v) {
		// The open and close buttons both toggle, so each one flips the panel's current state.
		toggleCommentView();
	}

	@OnClick(R.id.subCommentButton)
	public void subCommentButtonOnClick(View v) {
		subFirstLevelComment();
	}

	private void toggleCommentView() {
		if (commentView.isShown()) {
			Animation animation = AnimationUtils.loadAnimation(
					UserCloakroomPhotoBrowseActivity.this, R.anim.push_down_out);
			commentView.setAnimation(animation);
			commentView.setVisibility(View.GONE);
		} else {
			// Clears any earlier draft each time the panel opens.
			commentEditText.setText("");
			Animation animation = AnimationUtils.loadAnimation(
					UserCloakroomPhotoBrowseActivity.this, R.anim.push_up_in);
			commentView.setAnimation(animation);
			commentView.setVisibility(View.VISIBLE);
		}
	}

	private void subFirstLevelComment() {
		// Only a zero-length text is rejected; whitespace-only text is sent.
		if (TextUtils.isEmpty(commentEditText.getText())) {
			Toast.makeText(this, "评论内容不能为空!", Toast.LENGTH_SHORT).show();
			return;
		}

		RequestParams ajaxParams = new RequestParams();

		// The request body is one "json" field holding the serialized parameters; the target code
		// selects a comment here and a like in clickGood.
		UserActionTargetParam requestParam = new UserActionTargetParam();
		requestParam.setTid(curBrowsePhotoID);
		requestParam.setContent(commentEditText.getText().toString());
		// Always uses the logged-in user id, with no guest fallback as in clickGood.
		requestParam
				.setUserId(String.valueOf(SystemUtils.getUserID(UserCloakroomPhotoBrowseActivity.this)));
		requestParam.setTargetCode("EvaluateToClothesRoom");

		ajaxParams.addBodyParameter("json", JsonUtil.object2Json(requestParam));
		BaseApplication
				.getInstance()
				.httpUtils
				.send(HttpRequest.HttpMethod.POST,
						API.POST_USER_ACTION_TARGET,
						ajaxParams, new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException error,
									String msg) {
								Toast.makeText(
										UserCloakroomPhotoBrowseActivity.this,
										UserCloakroomPhotoBrowseActivity.this
												.getString(R.string.http_error_hint),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onStart() {
								Toast.makeText(
										UserCloakroomPhotoBrowseActivity.this,
										UserCloakroomPhotoBrowseActivity.this
												.getString(R.string.in_progress),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								try {
									JSONObject jsonObject = new JSONObject(
											responseInfo.result);
									// On success the panel is closed and the cached comment count
									// is raised by one, not fetched again.
									if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
										Toast.makeText(
												UserCloakroomPhotoBrowseActivity.this,
												"评论发送成功", Toast.LENGTH_SHORT)
												.show();
										toggleCommentView();
										referershCommentTotal();
									} else {
										// Any other status shows the server's "msg"; a missing key
										// throws JSONException, which is only printed.
										Toast.makeText(
												UserCloakroomPhotoBrowseActivity.this,
												jsonObject.getString("msg"),
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						});
	}

	/**
	 * 评论完刷新评论条数
	 */
	private void referershCommentTotal() {
		// Reads the photo on screen when the response arrives.
		PhotoInfo photoInfo = photoInfoHashMap.get(curBrowsePhotoID);
		photoInfo.setCommentTotal(photoInfo.getCommentTotal() + 1);
		commentTotalTextView.setText("评论 " + photoInfo.getCommentTotal());
	}

	private void loadPhotoInfo(final int picId) {

		PhotoInfo photo = photoInfoHashMap.get(picId);
		// Counts of zero or more are treated as already loaded; a negative good or comment count
		// sends the request. Once the response is stored, later visits to the page use the cache.
		if (photo.getGoodTotal() >= 0 && photo.getCommentTotal() >= 0) {
			goodTotalTextView.setText("赞 " + photo.getGoodTotal());
			commentTotalTextView.setText("评论 " + photo.getCommentTotal());
		} else {
			RequestParams ajaxParams = new RequestParams();
			ajaxParams.addBodyParameter("picId", String.valueOf(picId));

			BaseApplication
					.getInstance()
					.httpUtils
					.send(HttpRequest.HttpMethod.POST,
							API.GET_CLOARKROOM_PHOTO_INFO,
							ajaxParams, new RequestCallBack<String>() {

								// Failures are ignored, so the counters keep their previous text.
								@Override
								public void onFailure(HttpException error,
										String msg) {

								}

								@Override
								public void onStart() {
									Log.d(TAG, "正在加载图片信息,PIC ID:" + picId);
								}

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									try {
										JSONObject jsonObject = new JSONObject(
												responseInfo.result);
										// A non-success status is ignored here.
										if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
											showPhotoGoodCommentData(picId,
													jsonObject);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
		}
	}

	private void showPhotoGoodCommentData(int picId, JSONObject jsonObject)
			throws JSONException {
		int goodTootal;
		// isNull is true for both a missing key and a JSON null, so either gives 0.
		if (jsonObject.isNull("praise")) {
			goodTootal = 0;
		} else {
			goodTootal = jsonObject.getInt("praise");
		}

		int commentTotal;
		if (jsonObject.isNull("evaluate")) {
			commentTotal = 0;
		} else {
			commentTotal = jsonObject.getInt("evaluate");
		}

		// Stores the counts so returning to this page skips the request.
		photoInfoHashMap.get(picId).setGoodTotal(goodTootal);
		photoInfoHashMap.get(picId).setCommentTotal(commentTotal);

		goodTotalTextView.setText("赞 " + goodTootal);
		commentTotalTextView.setText("评论 " + commentTotal);
	}

	private void clickGood(final int picID) {
		RequestParams ajaxParams = new RequestParams();

		UserActionTargetParam requestParam = new UserActionTargetParam();
		requestParam.setTid(picID);
		// Guests are identified as "guest_" plus the client id, so liking also works without
		// logging in.
		if (isLogin()) {
			requestParam.setUserId(String.valueOf(SystemUtils.getUserID(UserCloakroomPhotoBrowseActivity.this)));
		} else {
			requestParam.setUserId("guest_" + SystemUtils.getClientId(UserCloakroomPhotoBrowseActivity.this));
		}
		requestParam.setTargetCode("PraiseToClothesRoom");

		ajaxParams.addBodyParameter("json", JsonUtil.object2Json(requestParam));
		BaseApplication
				.getInstance()
				.httpUtils
				.send(HttpRequest.HttpMethod.POST,
						API.POST_USER_ACTION_TARGET,
						ajaxParams, new RequestCallBack<String>() {

							// Failures are silent.
							@Override
							public void onFailure(HttpException error,
									String msg) {

							}

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								try {
									JSONObject jsonObject = new JSONObject(
											responseInfo.result);
									if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
										Toast.makeText(UserCloakroomPhotoBrowseActivity.this, "+1", Toast.LENGTH_SHORT).show();
										// Uses the picID captured when the like was sent.
										refreshPhotoGoodTotal(picID);
									} else {
										Toast.makeText(
												UserCloakroomPhotoBrowseActivity.this,
												jsonObject.getString("msg"),
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
	}

	/**
	 * 赞完刷新赞数
	 * 
	 * @param picID
	 */
	private void refreshPhotoGoodTotal(int picID) {
		// Adds one to the cached count: 5 becomes "赞 6".
		PhotoInfo photoInfo = photoInfoHashMap.get(picID);
		photoInfo.setGoodTotal(photoInfo.getGoodTotal() + 1);
		goodTotalTextView.setText("赞 " + photoInfo.getGoodTotal());
	}

	/**
	 * Serves the views built in init rather than creating them per position.
	 */
	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return picTotal;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// The same view instance is re-added each time; destroyItem detaches it but keeps it
			// in the list.
			container.addView(viewArrayList.get(position));
			return viewArrayList.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE tells ViewPager to rebuild every item on any data-set change.
			return POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(View container, int position, Object object) {
			// ViewPager calls this on every populate pass; the comparison limits the work to once
			// per page change.
			if (position != curPager) {
				curPager = position;
				// Deferred through the Handler like the count load below, so the UI updates run
				// after this callback.
				setPageCodeHandler.sendEmptyMessage(0);

				PhotoInfo photoInfo = (PhotoInfo) viewArrayList
						.get(position).getTag();
				curBrowsePhotoID = photoInfo.getPicID();
				curBrowsePhotoUrl = photoInfo.getPicUrl();

				Message msg = new Message();
				msg.obj = photoInfo;
				loadPhotoGoodCommenHandler.sendMessage(msg);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewArrayList.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// instantiateItem returns the view itself as the key, so identity is enough.
			return view == o;
		}

	}

	private class PhotoTabListener implements PhotoViewAttacher.OnPhotoTapListener {

		/**
		 * A tap anywhere on the photo toggles both tool bars.
		 */
		@Override
		public void onPhotoTap(View view, float x, float y) {
			// 点击屏幕消失或显示顶部工具条
			toolBarToggleHandler.sendEmptyMessage(0);
		}
	}

	@OnClick(R.id.goComment)
	public void goCommentOnClick(View v) {
		// 跳转到评论页面。
		Intent intent = new Intent(this,
				UserCloakroomPhotoCommentActivity.class);
		// Sends id 0 and an empty url if no page has become primary yet.
		Bundle bundle = new Bundle();
		bundle.putInt("photo_id", curBrowsePhotoID);
		bundle.putString("photo_url", curBrowsePhotoUrl);
		intent.putExtras(bundle);
		startActivity(intent);
	}

}
