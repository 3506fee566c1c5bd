/*
 * Lists the interest groups a given user follows, each with its latest topics, inside a
 * pull-to-refresh scroll view. onCreate reads the user id in initView and then calls loadData,
 * which the pull gesture and the retry button also call. loadData POSTs the id through the
 * application's shared HttpUtils. A non-empty "lst" array is rendered by showData, while an empty
 * array, a parse error or a network failure shows the not-found view instead. showData builds one
 * inflated row per group with nested topic rows, and each row opens its own detail screen.
 */
package com.evdatra.centaurus.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.activity.group.InterestGroupDetailActivity;
import com.evdatra.centaurus.activity.group.TopicDetailActivity;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.view.CircularImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendFocusGroupActivity extends BaseActivity{
	public static final String tag = "MyFocusGroupActivity";
	
	@ViewInject(R.id.tryAginButton)
	private Button tryAginButton;
	@ViewInject(R.id.dataListView)
	private LinearLayout dataListView;
	@ViewInject(R.id.notFoundDataView)
	private LinearLayout notFoundDataView;
	@ViewInject(R.id.dataScrollView)
	private PullToRefreshScrollView dataScrollView;
	
	/**
	 * Stays 0 when the intent has no user_id extra, and is sent as 0 in that case.
	 */
	private int userID;
	
	private TitleBarFragment titleBarFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_focus_group);
		ViewUtils.inject(this);
		handler();
		initView();
		loadData();
	}
	private void initView() {
		Bundle bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("user_id")){
			userID = bundle.getInt("user_id");
		}
		titleBarFragment = (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
		titleBarFragment.showBackButton(true);
		titleBarFragment.setTitleLabel("TA关注的兴趣小组");
		// The pull label is set only on the end-side loading layout.
		dataScrollView.getLoadingLayoutProxy(false, true).setPullLabel("下拉刷新");
		dataScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadData();
			}
		});
	}
	
	private void handler(){
	}
	
	@OnClick(R.id.tryAginButton)
	public void tryAginButtonOnClick(View v){
		loadData();
	}
	
	private void loadData(){
		RequestParams ajaxParams = new RequestParams();
		ajaxParams.addBodyParameter("userId", String.valueOf(userID));
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.GET_FOCUS_GROUP_BEST_NEW_TOPIC, ajaxParams, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				// On failure the retry button's text becomes the network error hint and the
				// not-found view is shown; the scroll view's visibility is not changed.
				dataScrollView.onRefreshComplete();
				tryAginButton.setText(getString(R.string.http_error_hint));
				notFoundDataView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStart() {}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dataScrollView.onRefreshComplete();
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					// getJSONArray throws when "lst" is absent, which lands in the catch below and
					// shows the not-found view.
					JSONArray jsonArray = json.getJSONArray("lst");
					if(jsonArray.length()>0){
						// Old rows are cleared just before rebuilding, so an empty reply hides the
						// scroll view without clearing it.
						dataListView.removeAllViews();
						showData(jsonArray);
						dataScrollView.setVisibility(View.VISIBLE);
						notFoundDataView.setVisibility(View.GONE);
					}else{
						dataScrollView.setVisibility(View.GONE);
						notFoundDataView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dataScrollView.setVisibility(View.GONE);
					notFoundDataView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	private void showData(JSONArray jsonArray){
		try {
			JSONObject itemJsonObj = new JSONObject();
			for (int i = 0; i < jsonArray.length(); i++) {
				itemJsonObj = jsonArray.getJSONObject(i);
				// Values are copied into finals on each pass so every row's click listener keeps
				// its own group id and name.
				final int groupID = itemJsonObj.getInt("id");
				final String groupName = itemJsonObj.getString("title");
				String groupIconUrl = itemJsonObj.getString("iconUrl");
				View view = LayoutInflater.from(this).inflate(R.layout.ic_my_focus_group_list_item, null);
				LinearLayout itemButton = (LinearLayout)view.findViewById(R.id.itemButton);
				itemButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FriendFocusGroupActivity.this,InterestGroupDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("group_id", groupID);
						bundle.putString("group_name",groupName);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				CircularImage groupIconImageView = (CircularImage)view.findViewById(R.id.groupIconImageView);
				BaseApplication.getInstance().bitmapUtils.display(groupIconImageView, groupIconUrl);
				TextView groupNameTextView = (TextView)view.findViewById(R.id.groupNameTextView);
				groupNameTextView.setText(groupName);
				LinearLayout topicListView = (LinearLayout)view.findViewById(R.id.bestNewTopicListView);
				// Every group must carry an "articles" array and every field read here must exist;
				// a missing one throws and ends the whole loop, keeping only the groups already
				// added.
				JSONArray topicJsonArray = itemJsonObj.getJSONArray("articles");
				for (int j = 0; j < topicJsonArray.length(); j++) {
					JSONObject topicJsonObj = topicJsonArray.getJSONObject(j);
					final int topicId = topicJsonObj.getInt("id");
					View topicView = LayoutInflater.from(this).inflate(R.layout.ic_topic_list_item, null);
					LinearLayout topicItemButton = (LinearLayout)topicView.findViewById(R.id.itemButton);
					topicItemButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putInt("art_id", topicId);
							Intent intent = new Intent(FriendFocusGroupActivity.this,TopicDetailActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
					TextView topicTitleTextView = (TextView)topicView.findViewById(R.id.topicTitleTextView);
					topicTitleTextView.setText(topicJsonObj.getString("title"));
					topicListView.addView(topicView);
				}
				// The group row is attached only after all its topics are built, so a row that
				// fails midway never appears.
				dataListView.addView(view);
			}
			// Fonts are applied once to the whole list after the last row is added; this is
			// skipped if parsing throws.
			FontUtils.setFont(dataListView);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Ends the refresh indicator even when parsing threw.
		dataScrollView.onRefreshComplete();
	}
		
}
