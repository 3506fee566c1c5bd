/*
 * Shows a paged list of a group's latest topics in a pull-to-refresh scroll view, fetched by POST
 * for the group ID read from the host InterestGroupDetailActivity. onAttach stores the host, then
 * onCreateView injects the views, wires the pull listeners and starts the first load. Each load
 * posts groupId, pageNo and pageSize, and its callback either appends rows through showData or
 * switches to the not-found view. The pull handlers, the retry button and the network callbacks
 * all share the pageNo and isPull fields, and the callbacks roll pageNo back when a request fails.
 */
package com.evdatra.centaurus.activity.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.activity.BaseFragment;
import com.evdatra.centaurus.util.DateUtil;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.view.CircularImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最新主题
 * @className NewTopicFragment
 * 
 */
public class NewTopicFragment extends BaseFragment {

	public static final String TAG = "NewTopicFragment";

	@ViewInject(R.id.notFoundDataView)
	private LinearLayout notFoundDataView;
	@ViewInject(R.id.tryAginButton)
	private Button tryAginButton;
	@ViewInject(R.id.dataScrollView)
	private PullToRefreshScrollView dataScrollView;
	@ViewInject(R.id.dataListView)
	private LinearLayout dataListView;

	/**
	 * Host activity saved in onAttach; every use casts it to InterestGroupDetailActivity, so any
	 * other host fails with a ClassCastException.
	 */
	private Context mContext;
	
	/**
	 * 封装分页属性
	 */
	private int pageNo = 1;
	/**
	 * pageNo is the 1-based page sent with the next request: pull-down resets it to 1 and pull-up
	 * increments it. pageSize is sent unchanged with every request.
	 */
	private int pageSize = 10;
	/**
	 * True for loads started by a pull gesture, where the pull header already shows progress, so
	 * onStart skips the host's progress dialog; only the retry button sets it back to false.
	 */
	private boolean isPull = false;

	/**
	 * 圈子组ID
	 */
	private int groupID;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_hot_topic_list,
				container, false);
		// Injection has to run before initView, which uses the injected scroll view.
		ViewUtils.inject(this, view);

		initView();
		
		loadData();
		

		return view;
	}

	/**
	 * 初始化界面元素
	 */
	private void initView() {

		
		// Read once here, so every later request in this fragment uses this group ID.
		groupID = ((InterestGroupDetailActivity) mContext).getGroupID();

		dataScrollView.getLoadingLayoutProxy(false, true).setPullLabel(
				"下拉刷新");
		dataScrollView.setMode(PullToRefreshBase.Mode.BOTH);
		dataScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {

				isPull = true;

				// Turns pull-up back on, because onSuccess limits the mode to pull-from-start once
				// the pages run out.
				dataScrollView.setMode(PullToRefreshBase.Mode.BOTH);

				pageNo = 1;
				loadData();

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {

				isPull = true;
				// The page is advanced before the request; onFailure and the JSON error path undo
				// this if the load does not succeed.
				pageNo++;
				loadData();

			}
		});

	}

	/**
	 * 重试按钮点击事件
	 * @param view
	 */
	@OnClick(R.id.tryAginButton)
	public void tryAginButtonOnClick(View view) {

		isPull = false;
		loadData();
	}

	/**
	 * 获取数据
	 */
	private void loadData() {

		
		
		// 请求的API接口
		String requestActionString = "api_interesting_lastestArticle";
		String requestURL = API.API_DOMAIN + "/" + requestActionString;
		// 封装post参数
		RequestParams params = new RequestParams();
		params.addBodyParameter("groupId", String.valueOf(groupID));
		params.addBodyParameter("pageNo", String.valueOf(pageNo));
		params.addBodyParameter("pageSize", String.valueOf(pageSize));

		// 发送网络请求
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, requestURL,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {

						((InterestGroupDetailActivity) mContext).closeProgress();
						dataScrollView.onRefreshComplete();
						// A failed pull-up asks for the same page again next time.
						if (pageNo > 1) {
							pageNo--;
						}
						tryAginButton.setText(mContext.getString(R.string.http_error_hint));
						notFoundDataView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onStart() {

						if (!isPull) {

							((InterestGroupDetailActivity) mContext).showProgress();

						}

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						
						
						((InterestGroupDetailActivity) mContext).closeProgress();
						dataScrollView.onRefreshComplete();

						try {

							// 对返回的数据进行解析并展示
							JSONObject dataJsonObject = new JSONObject(responseInfo.result);
							// Any other status leaves the list and the views unchanged, apart from
							// ending the refresh above.
							if (dataJsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								
								JSONArray dataArray = dataJsonObject.getJSONArray("lst");

								int pageMax = dataJsonObject.getInt("pages");
								// Example: with pages = 3, a pull-up from page 3 requests page 4,
								// so the toast appears and only pull-down stays enabled until a
								// pull-down resets pageNo to 1.
								if (pageNo > pageMax) {

									Toast.makeText(mContext, "没有更多数据了",
											Toast.LENGTH_SHORT).show();
									dataScrollView
											.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
									dataScrollView.onRefreshComplete();

								} else {
									// Visibility is switched only for page 1. An empty first page
									// hides the list and shows the not-found view, and an empty
									// later page changes nothing.
									if (dataArray.length() > 0) {
										showData(dataArray);
										if (pageNo == 1) {
											dataScrollView
													.setVisibility(View.VISIBLE);
											notFoundDataView
													.setVisibility(View.GONE);
										}
									} else {
										if (pageNo == 1) {
											dataScrollView
													.setVisibility(View.GONE);
											notFoundDataView
													.setVisibility(View.VISIBLE);
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();

							// Malformed JSON rolls the page back, as a network failure does, so
							// the next pull-up asks for the same page again.
							if (pageNo > 1) {
								pageNo--;
							}
							dataScrollView.setVisibility(View.GONE);
							notFoundDataView.setVisibility(View.VISIBLE);
						}
					}

				});

	}


	/**
	 * 对获取到的数据进行解析并展示
	 * @param dataArray
	 */
	private void showData(JSONArray dataArray) {

		// Page 1 replaces the whole list; later pages are appended below the existing rows.
		if (pageNo == 1) {
			dataListView.removeAllViews();
		}

		try {
			JSONObject itemJsonObj = new JSONObject();
			for (int i = 0; i < dataArray.length(); i++) {

				 itemJsonObj = dataArray.getJSONObject(i);

				View view = LayoutInflater.from(mContext).inflate(
						R.layout.ic_new_topic_list_item, null);
				
				// Copied into a final local so that each row's click listener opens its own topic
				// through the art_id extra.
				final int topicId = itemJsonObj.getInt("id");

				// 项目点击事件
				LinearLayout itemButton = (LinearLayout) view
						.findViewById(R.id.itemButton);
				itemButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clickedView) {

						Bundle bundle = new Bundle();
						bundle.putInt("art_id", topicId);
						Intent intent = new Intent(mContext,
								TopicDetailActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);

					}
				});

				// 发布人的头像
				CircularImage userHeadImageView = (CircularImage) view
						.findViewById(R.id.userHeadImageView);
				// An empty icon URL falls back to the bundled default head image instead of a
				// network load.
				if (TextUtils.isEmpty(itemJsonObj.getString("iconUrl"))) {
					userHeadImageView.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.default_user_head));
				} else {
					BaseApplication.getInstance().bitmapUtils.display(userHeadImageView,
							itemJsonObj.getString("iconUrl"));
				}

				// 主题的标题
				TextView titleTextView = (TextView) view
						.findViewById(R.id.topicTitleTextView);
				titleTextView.setText(itemJsonObj.getString("title"));

				// 主题的摘要
				TextView topicSummaryTextView = (TextView) view
						.findViewById(R.id.topicSummaryTextView);
				topicSummaryTextView.setText(itemJsonObj.getString("content"));

				// 发布时间与当前时间的差
				TextView publicTimeTextView = (TextView) view
						.findViewById(R.id.publicTimeTextView);
				
				
				// The publish time is compared with the current time, and both use the pattern
				// yyyy-MM-dd HH:mm:ss.
				String pubTime = DateUtil.dateDiff(itemJsonObj.getString("showPublicTime"), DateUtil.getToday("yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
				publicTimeTextView.setText(pubTime + "发布");
				
				dataListView.addView(view);

			}
		} catch (JSONException e) {

			// A bad item ends the loop early, and the rows added before it stay in the list.
			e.printStackTrace();
		}

		// Runs after the loop so that the newly added rows get the font as well.
		FontUtils.setFont(dataListView);

		// Ends the refresh indicator once the rows are in place.
		dataScrollView.onRefreshComplete();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateView, so mContext is already set when initView and loadData
		// cast it.
		this.mContext = activity;
	}

}
