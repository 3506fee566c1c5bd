/*
 * Lists the groups the logged-in user follows, each with a header and its latest topics, loaded by
 * POSTing userId to API.GET_FOCUS_GROUP_BEST_NEW_TOPIC. refreshData, pull-to-refresh and any
 * message sent to the static reloadDataHandler all lead to loadData. Its callback either rebuilds
 * the list through showData, or shows notFoundDataView with tryAginButton retitled and rewired.
 * The response must carry a "lst" array of groups, each with id, title, iconUrl and an "articles"
 * array of topics with id, title and showPublicTime. Tapping a group opens
 * InterestGroupDetailActivity; tapping a topic opens TopicDetailActivity with art_id.
 */
package com.evdatra.centaurus.activity.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseFragment;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.util.DateUtil;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.view.CircularImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFocusGroupFragment extends BaseFragment {
	public static final String TAG = "MyFocusGroupFragment";
	
	private Context mContext;
	/**
	 * Static and reassigned whenever onCreateView runs handler(), so a message reloads the most
	 * recently created instance. The message content is ignored, and the field stays null until
	 * the first onCreateView.
	 */
	public static Handler reloadDataHandler;
	@ViewInject(R.id.dataScrollView)
    private PullToRefreshScrollView dataScrollView;
    @ViewInject(R.id.dataListView)
    private LinearLayout dataListView;    
    @ViewInject(R.id.notFoundDataView)
    private LinearLayout notFoundDataView;
    @ViewInject(R.id.tryAginButton)
    private Button tryAginButton;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_focus_group, container, false); 
        // Views are injected first because handler, initView and refreshData all use the injected
        // fields.
        ViewUtils.inject(this,v);        
    
        handler();
        initView();
        refreshData();
        
        return v;
    }

    private void initView() {
    	// The flags (false, true) select only the end loading layout, so only that layout's pull
    	// label changes.
    	dataScrollView.getLoadingLayoutProxy(false, true).setPullLabel("下拉刷新");
    	dataScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            	// A pull calls loadData directly, and each callback path calls onRefreshComplete
            	// to end the refresh indicator.
            	loadData();
            }
        });        
    }

    private void handler() {
        reloadDataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loadData();
            }
        };
    }
    
    private void loadData() {
        RequestParams ajaxParams = new RequestParams();      
        // The user id goes as a string form-body parameter of the POST.
        ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(mContext)));
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.GET_FOCUS_GROUP_BEST_NEW_TOPIC, ajaxParams, new RequestCallBack<String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            	// 信息请求异常时
                dataScrollView.onRefreshComplete();
                tryAginButton.setOnClickListener(tryAginButtonOnClick);
                notFoundDataView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
            	SystemUtils.log(TAG,"我关注的小组话题列表:" + responseInfo.result);
                dataScrollView.onRefreshComplete();
            	JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(responseInfo.result);
                    JSONArray dataJsonArray = jsonObj.getJSONArray("lst");
                    // Old rows are cleared before showData so that a reload replaces the list
                    // instead of appending a second copy.
                    if (dataJsonArray.length() > 0) {
                        // 最新话题标题显示并填充列表
                    	dataListView.removeAllViews();
                    	showData(dataJsonArray);
                    	dataScrollView.setVisibility(View.VISIBLE);
                        tryAginButton.setOnClickListener(tryAginButtonOnClick);
                        notFoundDataView.setVisibility(View.GONE);
                    } else {
                        // An empty "lst" means no followed groups. The button text points the user
                        // to the all-groups tab and its listener is swapped to
                        // noFocusGroupTryAginButtonOnClick.
                        tryAginButton.setText("您还未关注过兴趣小组,\n\n请点击[所有小组]关注一些兴趣小组");
                        tryAginButton.setOnClickListener(noFocusGroupTryAginButtonOnClick);
                        //Topic List is NULL；
                        dataScrollView.setVisibility(View.GONE);
                        notFoundDataView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                	e.printStackTrace();
                	// 信息请求异常时
                	dataScrollView.setVisibility(View.GONE);
                    notFoundDataView.setVisibility(View.VISIBLE);
                    tryAginButton.setText("网络异常,请稍候重试");
                    tryAginButton.setOnClickListener(tryAginButtonOnClick);
                }
            }
        });
    }
    
    /**
     * Each group inflates one group item and fills its bestNewTopicListView with one row per
     * article, then appends the item to dataListView. A JSONException on any field stops the loop,
     * but groups already appended stay visible. Setting the font and ending the refresh still run
     * after the catch.
     */
    private void showData(JSONArray dataJsonArray){
    	try {
	    	LinearLayout topicListView;    	
	    	JSONObject groupJsonObj = new JSONObject();
	    	JSONObject topicJsonObj = new JSONObject();
    	
	    	// 遍历小组循环填充
	    	for(int n = 0; n < dataJsonArray.length(); n ++){
		    	groupJsonObj = dataJsonArray.getJSONObject(n);
		    	
		    	// Declared final per iteration so each listener captures its own group. For
		    	// example, the item built at n = 2 opens the detail for that group, not for the
		    	// last one.
		    	final int groupID = groupJsonObj.getInt("id");
		    	final String groupName = groupJsonObj.getString("title");
		    	String groupIconUrl = groupJsonObj.getString("iconUrl");
		    	
		    	// The item is inflated with no parent and only attached to dataListView at the end
		    	// of this iteration.
		    	View itemView = LayoutInflater.from(mContext).inflate(R.layout.ic_my_focus_group_list_item, null);
		    	
		    	// 据兴趣小组创建单独响应动作
	            LinearLayout itemButton = (LinearLayout)itemView.findViewById(R.id.itemButton);
	            itemButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    Intent intent = new Intent(mContext,InterestGroupDetailActivity.class);
	                    Bundle bundle = new Bundle();
	                    bundle.putInt("group_id",groupID);
	                    bundle.putString("group_name",groupName);
	                    intent.putExtras(bundle);                    
	                    startActivity(intent);                   
	                }
	            }); 		    	
		    	
		    	// 兴趣小组头像填充
		    	CircularImage groupIconImageView = (CircularImage)itemView.findViewById(R.id.groupIconImageView);
		        BaseApplication.getInstance().bitmapUtils.display(groupIconImageView,groupIconUrl);    	
		        
		        // 兴趣小组名称
		        final TextView groupNameTextView = (TextView)itemView.findViewById(R.id.groupNameTextView);
		        groupNameTextView.setText(groupName);
		        
		        // 描画设定：粗体，阴影
		        TextPaint tp = groupNameTextView.getPaint();
		        // Draws the group name with a grey shadow of radius 5 offset 2 right and 2 down,
		        // plus simulated bold.
		        tp.setShadowLayer(5f, 2f, 2f, 0xFF888888);
		        tp.setFakeBoldText(true);		        
		      
                // 话题列表
		    	topicListView = (LinearLayout)itemView.findViewById(R.id.bestNewTopicListView);
		    	JSONArray topicJsonArray = groupJsonObj.getJSONArray("articles");
		    	
		    	// 作为所有话题的父层列表，循环填充话题数据列表
		    	for(int m = 0; m < topicJsonArray.length(); m++){
		    		topicJsonObj = topicJsonArray.getJSONObject(m);    		
		    		// Final for the same reason as groupID: each topic row's listener opens its
		    		// own topic.
		    		final int topicId = topicJsonObj.getInt("id");
		    		
		    		// 载入模版数据
		    		View topicItemView = LayoutInflater.from(mContext).inflate(
			                R.layout.ic_topic_list_item, null);    	    	
		    	                
			        // 据话题创建单独响应动作
		    		LinearLayout topicItemButton = (LinearLayout)topicItemView.findViewById(R.id.itemButton);
		            topicItemButton.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                    Bundle bundle = new Bundle();
		                    bundle.putInt("art_id",topicId);
		                    Intent intent = new Intent(mContext, TopicDetailActivity.class);
		                    intent.putExtras(bundle);
		                    
		                    startActivity(intent);
		                }
		            });	            
			        
		            // 文章标题
			        TextView topicTitleTextView = (TextView)topicItemView.findViewById(R.id.topicTitleTextView);
			        topicTitleTextView.setText(topicJsonObj.getString("title"));
			        
			        // 文章发布日期  		       
			        TextView pubDateTextView = (TextView)topicItemView.findViewById(R.id.pubDateTextView);
			        // Publish time and current time are both passed as "yyyy-MM-dd HH:mm:ss"
			        // strings, so showPublicTime is expected in that pattern.
			        String pubTime = DateUtil.dateDiff(topicJsonObj.getString("showPublicTime"), DateUtil.getToday("yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
			        pubDateTextView.setText(pubTime);
			        
			        // 添加到话题列表
			        topicListView.addView(topicItemView);    	 
		    	}
		        
		        // 添加到小组列表
		        dataListView.addView(itemView);	
	    	}
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    
    	// 设置列表字体并结束刷新
        FontUtils.setFont(dataListView);
        dataScrollView.onRefreshComplete();
    }
    
    View.OnClickListener noFocusGroupTryAginButtonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };    
    
    View.OnClickListener tryAginButtonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A retry sends a request only when logged in; otherwise the list is hidden and a
            // login prompt shows.
            if(isLogin()){
            	SystemUtils.log(TAG,"用户已登录");
            	loadData();
            } else {
            	SystemUtils.log(TAG,"用户未登录");                	
                dataScrollView.setVisibility(View.GONE);
                tryAginButton.setText("请先登录");
                notFoundDataView.setVisibility(View.VISIBLE);
            }
        }
    };     
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // loadData and showData use mContext for the user id, inflation and intents, so they need
        // the fragment attached.
        this.mContext = activity;
    }
    
    /**
     * Called on creation and from InterestGroupIndexFragment.switchMyFocusGroupTab. Without login
     * no request is sent and the login prompt is shown instead.
     */
    public void refreshData(){
    	if (isLogin()) {
        	loadData();
        } else {
            dataScrollView.setVisibility(View.GONE);
            tryAginButton.setText("请先登录");
            notFoundDataView.setVisibility(View.VISIBLE);
        }
    }

}
