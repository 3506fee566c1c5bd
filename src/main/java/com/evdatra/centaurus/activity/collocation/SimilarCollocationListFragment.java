/*
 * Shows a two-column waterfall of outfit entries similar to the logged-in user, fetched page by
 * page from the server with a POST request. onCreateView injects the views, sizes the columns,
 * installs the reload handler and calls refreshData. refreshData resets paging and calls loadData,
 * whose callback either swaps in a placeholder view or passes the response's "map" object to
 * showData, which builds one item per list entry. loadMoreData requests the next page only while
 * pageNo is below pageCount. The instances share pageNo, pageCount and isLoaded through the
 * callbacks, plus the public static reloadDataHandler, which refreshes the list whenever a message
 * reaches it.
 */
package com.evdatra.centaurus.activity.collocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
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
import com.evdatra.centaurus.activity.BaseFragment;
import com.evdatra.centaurus.activity.friend.FriendDetailActivity;
import com.evdatra.centaurus.activity.user.SetBodyTagActivity;
import com.evdatra.centaurus.activity.user.UserRegisterActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.model.CollocationDataRequestParam;
import com.evdatra.centaurus.model.UserInfo;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.view.CircularImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与我相似的搭配列表
 * 
 */
public class SimilarCollocationListFragment extends BaseFragment {
	public static final String TAG = "SimilarCollocationListFragment";
	/** 请求页码 */
	private int pageNo = 1;
	/** 每页显示的数据量 */
	private int pageSize = 6;
	/**
	 * Total page count from the last successful response; it stays 0 until one arrives, so
	 * loadMoreData called before that shows the "no more" toast instead of requesting.
	 */
	private int pageCount = 0;
	/** 查询方式 */
	private int queryType = 2;
	/** 数据显示容器View */
	@ViewInject(R.id.dataView)
	private LinearLayout dataView;
	/** 数据没找到容器View */
	@ViewInject(R.id.notFoundDataView)
	private LinearLayout notFoundDataView;
	/** 重试View */
	@ViewInject(R.id.tryAginButton)
	private Button tryAginButton;
	/** 第一列 */
	@ViewInject(R.id.firstColumn)
	private LinearLayout firstColumn;
	/** 第二列 */
	@ViewInject(R.id.secondColumn)
	private LinearLayout secondColumn;
	/**
	 * Only checked for null in refreshData; initView reads it with false and refreshData re-reads
	 * it with true.
	 */
	private UserInfo userInfo;
	/**
	 * Set in onAttach, which runs before onCreateView, so toasts, inflation and intents can use it
	 * from the first load.
	 */
	private Context mContext;
	/**
	 * Public and static, so it points at whichever instance created it last, or is null once that
	 * instance is destroyed.
	 */
	public static Handler reloadDataHandler;
	/** 本Fragment创建的reloadDataHandler */
	private Handler ownReloadDataHandler;
	/** 图片显示设置 */
	private BitmapDisplayConfig bc = new BitmapDisplayConfig();
	/** 每一列的宽度 */
	private int colWidth = 0;
	/** 标识是否成功加载过数据 */
	private boolean isLoaded = false;

	/**
	 * The order matters: inject must fill the view fields before initView sets their layout
	 * params, and refreshData comes last because its placeholder methods touch those views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_collocation_list, container, false);
		ViewUtils.inject(this, view);
		initView();
		handler();
		refreshData();
		return view;
	}

	private void initView() {
		int screenWidth = this.getScreenWidth();
		// Each column takes half the screen less 10 px, e.g. a 720 px screen gives 350 px columns,
		// separated by the 3 px margins set below.
		colWidth = (screenWidth / 2) - 10;
		// Caps decoded bitmaps at the column width by 700 px so large pictures are not loaded at
		// full size.
		bc.setBitmapMaxSize(new BitmapSize(colWidth, 700));
		userInfo = BaseApplication.getInstance().getUserInfo(false);
		LinearLayout.LayoutParams firstLp = new LinearLayout.LayoutParams(colWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		firstLp.rightMargin = 3;
		firstColumn.setLayoutParams(firstLp);
		LinearLayout.LayoutParams secondLp = new LinearLayout.LayoutParams(colWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		secondLp.leftMargin = 3;
		secondColumn.setLayoutParams(secondLp);
	}

	/**
	 * 刷新数据
	 */
	public void refreshData() {
		// Three outcomes: not logged in shows the register prompt, logged in without user info
		// shows the body-profile prompt, otherwise page 1 is loaded.
		if (isLogin()) {
			userInfo = BaseApplication.getInstance().getUserInfo(true);
			if (userInfo == null) {
				SystemUtils.log(TAG, "*************用户信息为空");
				showNoFinishBodyView();
			} else {
				// Resetting to page 1 makes the next successful response clear both columns before
				// adding items, instead of appending.
				pageNo = 1;
				pageCount = 0;
				loadData();
			}
		} else {
			showNoLoginView();
		}
	}

	/**
	 * 加载更多
	 */
	public void loadMoreData() {
		// pageNo is advanced before the request; e.g. with pageCount 3, calls at pageNo 1 and 2
		// load pages 2 and 3, and the next call only shows the toast.
		if (pageNo < pageCount) {
			pageNo++;
			loadData();
		} else {
			Toast.makeText(mContext, "没有更多与您相似的搭配了", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The show*View methods install their own listener on this button, which replaces this
	 * binding, so after any placeholder is shown the button does what that method set.
	 */
	@OnClick(R.id.tryAginButton)
	public void tryAginButtonOnClick(View v) {
		refreshData();
	}

	private void handler() {
		// The handler is static and is replaced on every onCreateView. Any message refreshes the
		// most recently created instance, unless it is no longer attached; onDestroy clears it
		// while it is still this instance's.
		reloadDataHandler = ownReloadDataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				SystemUtils.log(TAG, "登录后刷新数据");
				if (isAdded()) {
					refreshData();
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 静态handler不再指向已销毁的Fragment
		if (reloadDataHandler == ownReloadDataHandler) {
			reloadDataHandler = null;
		}
	}

	private void loadData() {
		RequestParams params = new RequestParams();
		CollocationDataRequestParam reqParam = new CollocationDataRequestParam();
		reqParam.setPageNo(pageNo);
		reqParam.setPageSize(pageSize);
		reqParam.setQuerytype(queryType);
		// A stored user ID of 0 is sent as -1; any other value is sent unchanged.
		int userID = SystemUtils.getUserID(mContext) != 0 ? SystemUtils.getUserID(mContext) : -1;
		reqParam.setUserId(userID);
		// The whole request object travels as a JSON string in a single form field named "json".
		params.addBodyParameter("json", JsonUtil.object2Json(reqParam));
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.GET_COLLOCATION_DATA, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// 离开界面后才到的回复不再显示
				if (!isAdded()) {
					return;
				}
				// 得到返回的数据
				SystemUtils.log(null, "与我相似的搭配列表:" + responseInfo.result);
				try {
					JSONObject jo = new JSONObject(responseInfo.result);
					// 状态码;0为成功处理
					int status = jo.getInt("status");
					// Any other status shows the retry view, even when earlier pages are already
					// on screen.
					if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
						// Refreshed on every successful response, so loadMoreData always compares
						// against the latest total.
						pageCount = jo.getJSONObject("map").getInt("pageCount");
						// An empty first page shows the body-profile prompt instead of an empty
						// list.
						if (pageNo == 1) {
							firstColumn.removeAllViews();
							secondColumn.removeAllViews();
							if (jo.getJSONObject("map").getJSONArray("list").length() == 0) {
								showNoFinishBodyView();
							} else {
								showDataView();
								showData(jo.getJSONObject("map"));
							}
						} else {
							// An empty later page only shows a toast and leaves the loaded items
							// in place.
							if (jo.getJSONObject("map").getJSONArray("list").length() == 0) {
								Toast.makeText(mContext, "没有更多与您相似的搭配了", Toast.LENGTH_SHORT).show();
							} else {
								showDataView();
								showData(jo.getJSONObject("map"));
							}
						}
					} else {
						showDataLoadFailureView();
					}
					// Set after any parsed response, including a non-success status; it stays
					// false after a JSON error or HTTP failure, so onHiddenChanged tries again.
					isLoaded = true;
				} catch (JSONException e) {
					e.printStackTrace();
					// A missing field here, or in showData partway through the list, lands in this
					// branch, so items added before the bad entry stay in the hidden columns.
					showDataLoadFailureView();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// 离开界面后才到的回复不再显示
				if (!isAdded()) {
					return;
				}
				// A failed first page replaces the whole content with the retry view. A failed
				// later page keeps the loaded items, shows a toast and steps pageNo back, so the
				// next load-more asks for that page again.
				if (pageNo == 1) {
					showDataLoadFailureView();
				} else {
					pageNo--;
					Toast.makeText(mContext, getString(R.string.http_error_hint_2), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 加载数据
	 * 
	 * @param rootJobject
	 * @throws JSONException
	 */
	private void showData(JSONObject rootJobject) throws JSONException {
		// 搭配列表
		JSONArray collJsonArray = rootJobject.getJSONArray("list");
		JSONObject colJO = null;
		// Items are dealt by list index: even indexes go to the first column and odd ones to the
		// second, e.g. 5 entries give 3 and 2. Balance is by count, not by height.
		for (int i = 0; i < collJsonArray.length(); i++) {
			colJO = collJsonArray.getJSONObject(i);
			View view = LayoutInflater.from(mContext).inflate(R.layout.ic_collocation_list_item, null);
			// 搭配Item
			LinearLayout itemButton = (LinearLayout) view.findViewById(R.id.itemButton);
			// 搭配ID
			final int collID = colJO.getInt("id");
			// 用户头像
			final String userHeadUrl = colJO.getString("headIcon");
			// 点赞数
			final String goodTotal = colJO.getString("praise");
			// 评论数
			final String commentTotal = colJO.getString("evaluate");
			// 发布者用户ID
			final int userID = colJO.getInt("userId");
			// Item
			itemButton.setOnClickListener(new View.OnClickListener() {
				// The detail screen receives the ID and the head URL, praise and comment strings
				// captured from this entry.
				public void onClick(View v) {
					Intent intent = new Intent(mContext, CollocationDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("art_id", collID);
					bundle.putString("user_head_url", userHeadUrl);
					bundle.putString("good_total", goodTotal);
					bundle.putString("comment_total", commentTotal);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			// 搭配内容
			ImageView collTitleImageView = (ImageView) view.findViewById(R.id.collocationPhotoImageView);
			/* 如果不为空，加载图片 */
			if (!colJO.isNull("picUrl")) {
				// A remote picture URL takes priority over the local cover image.
				BaseApplication.getInstance().bitmapUtils.display(collTitleImageView, colJO.getString("picUrl"), bc, new BitmapLoadCallBack<View>() {
					@Override
					public void onLoadCompleted(View container, String picURL, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						ImageView iv = ((ImageView) container);
						ViewGroup.LayoutParams parame = iv.getLayoutParams();
						parame.width = colWidth;
						// Height keeps the bitmap's aspect ratio at column width, e.g. a 700x1000
						// bitmap in a 350 px column gives round(0.5 * 1000) = 500 px.
						parame.height = Math.round((((float) colWidth) / width) * height);
						iv.setLayoutParams(parame);
						AnimationUtils animUtils = new AnimationUtils();
						iv.setAnimation(animUtils.loadAnimation(mContext, R.anim.fade));
						iv.setImageBitmap(bitmap);
					}

					@Override
					public void onLoadFailed(View container, String uri, Drawable drawable) {
					}
				});
			} else {
				/* 本地搭配封面图如果有，加载 */
				SystemUtils.log(TAG, "加载本地搭配封面图片如果有,搭配ID:" + collID);
				// Without a remote URL, a cover path is looked up locally by entry ID.
				String coverPicPath = SystemUtils.getLocalCollCoverPicPath(mContext, BaseApplication.getInstance().dbUtils, collID);
				if (!TextUtils.isEmpty(coverPicPath)) {
					BaseApplication.getInstance().bitmapUtils.display(collTitleImageView, coverPicPath, bc, new BitmapLoadCallBack<View>() {
						@Override
						public void onLoadCompleted(View container, String picURL, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							ImageView iv = ((ImageView) container);
							ViewGroup.LayoutParams parame = iv.getLayoutParams();
							parame.width = colWidth;
							parame.height = Math.round((((float) colWidth) / width) * height);
							iv.setLayoutParams(parame);
							AnimationUtils animUtils = new AnimationUtils();
							iv.setAnimation(animUtils.loadAnimation(mContext, R.anim.fade));
							iv.setImageBitmap(bitmap);
						}

						@Override
						public void onLoadFailed(View container, String uri, Drawable drawable) {
						}
					});
				} else {
					// INVISIBLE rather than GONE, so the image view still takes its layout space.
					collTitleImageView.setVisibility(View.INVISIBLE);
				}
			}
			// 搭配相关
			// 用户头像
			CircularImage userHeadImage = (CircularImage) view.findViewById(R.id.userHeadImageView);
			// An empty head URL falls back to the default head drawable.
			if (!TextUtils.isEmpty(userHeadUrl)) {
				BaseApplication.getInstance().bitmapUtils.display(userHeadImage, userHeadUrl);
			} else {
				userHeadImage.setImageDrawable(this.getResources().getDrawable(R.drawable.default_user_head));
			}
			userHeadImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mContext, FriendDetailActivity.class);
					Bundle bundle = new Bundle();
					// The publisher's user ID, not the entry ID, goes to the friend detail screen.
					bundle.putInt("user_id", userID);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			// 用户名称
			TextView userNameTextView = (TextView) view.findViewById(R.id.userNickNameTextView);
			userNameTextView.setText(colJO.getString("nickName"));
			// 搭配文字摘要
			TextView collocationSummaryTextView = (TextView) view.findViewById(R.id.collocationSummaryTextView);
			collocationSummaryTextView.setText(colJO.getString("content"));
			// 搭配体型标签
			LinearLayout bodyTagBar = (LinearLayout) view.findViewById(R.id.bodyTagBar);
			// Shown for every entry; each of the four tags below turns pink only when its match
			// flag is above 0 and otherwise keeps the layout's look.
			bodyTagBar.setVisibility(View.VISIBLE);
			// 身高
			TextView heightTagTextView = (TextView) view.findViewById(R.id.heightTagTextView);
			if (colJO.getInt("matchHeight") > 0) {
				heightTagTextView.setTextAppearance(mContext, R.style.bodyTagStylePink);
				heightTagTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_pink));
			}
			// 体重
			TextView weightTagTextView = (TextView) view.findViewById(R.id.weightTagTextView);
			if (colJO.getInt("matchWeight") > 0) {
				weightTagTextView.setTextAppearance(mContext, R.style.bodyTagStylePink);
				weightTagTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_pink));
			}
			// 体型
			TextView bodyTagTextView = (TextView) view.findViewById(R.id.bodyTagTextView);
			if (colJO.getInt("matchStyle") > 0) {
				bodyTagTextView.setTextAppearance(mContext, R.style.bodyTagStylePink);
				bodyTagTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_pink));
			}
			// 肤色
			TextView skinTagTextView = (TextView) view.findViewById(R.id.skinTagTextView);
			if (colJO.getInt("matchSkinColor") > 0) {
				skinTagTextView.setTextAppearance(mContext, R.style.bodyTagStylePink);
				skinTagTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_pink));
			}
			// 评论总数
			TextView commentTotalTextView = (TextView) view.findViewById(R.id.commentTotalTextView);
			// The leading space separates the number from whatever precedes it in the layout.
			commentTotalTextView.setText(" " + colJO.getString("evaluate"));
			// 点赞总数
			TextView goodTotalTextView = (TextView) view.findViewById(R.id.goodTotalTextView);
			// Same pattern as the comment count, using the "praise" field.
			goodTotalTextView.setText(" " + colJO.getString("praise"));
			// 为view视图组件设置字体
			FontUtils.setFont(view);
			// 布局到瀑布流
			if (i % 2 == 0) {
				firstColumn.addView(view);
			} else {
				secondColumn.addView(view);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Runs on both hide and show until a response has been parsed, so a failed or skipped
		// first load is retried when the tab visibility changes.
		if (!isLoaded) {
			refreshData();
		}
		super.onHiddenChanged(hidden);
	}

	/**
	 * The button now leads to registration instead of retrying.
	 */
	private void showNoLoginView() {
		dataView.setVisibility(View.GONE);
		notFoundDataView.setVisibility(View.VISIBLE);
		tryAginButton.setText(getString(R.string.no_login_msg_1));
		tryAginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				jumpActivity(mContext, UserRegisterActivity.class, null);
			}
		});
	}

	/**
	 * Used when the user info is null or the first page is empty; the button opens the body-tag
	 * screen.
	 */
	private void showNoFinishBodyView() {
		dataView.setVisibility(View.GONE);
		notFoundDataView.setVisibility(View.VISIBLE);
		tryAginButton.setText("喵喵，一键完善自己的身形资料，\n\n找到更多与你相似的姐妹吧!");
		tryAginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SetBodyTagActivity.class);
				startActivity(intent);
			}
		});
	}

	private void showDataView() {
		dataView.setVisibility(View.VISIBLE);
		notFoundDataView.setVisibility(View.GONE);
	}

	/**
	 * The retry listener calls refreshData, so a retry always restarts from page 1.
	 */
	private void showDataLoadFailureView() {
		dataView.setVisibility(View.GONE);
		notFoundDataView.setVisibility(View.VISIBLE);
		tryAginButton.setText(getString(R.string.http_error_hint));
		tryAginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshData();
			}
		});
	}

}
