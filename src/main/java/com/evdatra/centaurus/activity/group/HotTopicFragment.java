/*
 * Shows a pull-to-refresh list of hot topics, each opening its detail screen when tapped. Inside
 * InterestGroupDetailActivity it limits the request to that activity's group and uses the
 * activity's progress dialog. In any other host it requests topics with no group filter. initView
 * must run before loadData, because it sets groupID, which decides both the request parameter and
 * whether the host is cast to the detail activity.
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
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.util.DateUtil;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.view.CircularImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category 热门话题
 */
public class HotTopicFragment extends BaseFragment {

    public static final String TAG = "HotTopicFragment";

    // 显示多场景专用
    @ViewInject(R.id.dataScrollView)
    private PullToRefreshScrollView dataScrollView;

    @ViewInject(R.id.dataListView)
    private LinearLayout dataListView;

    @ViewInject(R.id.notFoundDataView)
    private LinearLayout notFoundDataView;

    @ViewInject(R.id.tryAginButton)
    private Button tryAginButton;

    // 上下文对象
    private Context mContext;
    /**
     * Set on the first pull and never cleared here. From then on, every load skips the host's
     * progress dialog.
     */
    private boolean isPull = false;

    /**
     * Zero unless the host is the group detail activity. Every positive check below also assumes
     * that host, which makes the cast safe.
     */
    private int groupID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_hot_topic_list, container, false);

        ViewUtils.inject(this, view);

        handler();
        initView();
        // loadData reads groupID, which initView sets, so the two calls cannot be swapped.
        loadData();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    private void initView() {
        // Compares exact class names, so a subclass of InterestGroupDetailActivity would not
        // match, and groupID would stay 0.
        if(mContext.getClass().getName().equals(InterestGroupDetailActivity.class.getName())) {
            groupID = ((InterestGroupDetailActivity)mContext).getGroupID();
        }

        dataScrollView.getLoadingLayoutProxy(false, true).setPullLabel("下拉刷新");
        // Allows pulling from the top only. Loading more from the bottom is off.
        dataScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);// 设置是否可以下拉刷新
        dataScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Marks the load as user-started, so onStart does not show the progress dialog
                // over the pull indicator.
                isPull = true;
                loadData();
            }
        });
    }

    private void handler() {

    }

    /**
     * @category 重试按钮事件处理
     * @param v
     */
    @OnClick(R.id.tryAginButton)
    public void tryAginButtonOnClick(View v) {
        loadData();
    }

    private void loadData() {
        RequestParams ajaxParams = new RequestParams();
        // Without a group the request carries no groupId parameter at all, rather than a zero.
        if(groupID > 0) {
            ajaxParams.addBodyParameter("groupId", String.valueOf(groupID));
        }

        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.GET_GROUP_HOT_TOPIC, ajaxParams,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // The progress dialog opens only for group-scoped loads that were not
                        // started by a pull, such as the first load and retries.
                        if(groupID > 0 && !isPull) {
                            ((InterestGroupDetailActivity) mContext).showProgress();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String message) {
                        if(groupID > 0) {
                            ((InterestGroupDetailActivity) mContext).closeProgress();
                        }

                        // Ends the pull animation even on failure, so the header does not stay in
                        // its refreshing state.
                        dataScrollView.onRefreshComplete();
                        notFoundDataView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if(groupID > 0) {
                            ((InterestGroupDetailActivity) mContext).closeProgress();
                        }
                        dataScrollView.onRefreshComplete();

                        SystemUtils.log(HotTopicFragment.TAG, "热门话题列表:" + responseInfo.result);

                        try {
                            JSONObject jsonObj = new JSONObject(responseInfo.result);
                            JSONArray jsonArray = jsonObj.getJSONArray("lst");
                            if(jsonArray.length() > 0) {
                                // Clearing first keeps a pull or retry from stacking a second copy
                                // of every row.
                                dataListView.removeAllViews();
                                showData(jsonArray);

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
                });
    }

    private void showData(JSONArray jsonArray) {
        // 显示数据进列表

        try {
            View itemView = null;
            JSONObject itemJsonObj = new JSONObject();
            for(int i = 0; i < jsonArray.length(); i++) {
                itemJsonObj = jsonArray.getJSONObject(i);

                // A missing or non-integer "id" throws here and ends the loop, leaving only the
                // rows built so far.
                itemView = LayoutInflater.from(mContext).inflate(R.layout.ic_hot_topic_list_item, null);

                final int topicId = itemJsonObj.getInt("id");

                LinearLayout itemButton = (LinearLayout)itemView.findViewById(R.id.itemButton);
                itemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {   // 话题详情

                        Bundle bundle = new Bundle();
                        bundle.putInt("art_id", topicId);

                        Intent intent = new Intent(mContext, TopicDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

                CircularImage userHeadImageView = (CircularImage)itemView.findViewById(R.id.userHeadImageView);
                // An empty iconUrl falls back to the bundled default head image. A missing key
                // throws JSONException instead.
                if(TextUtils.isEmpty(itemJsonObj.getString("iconUrl"))) {
                    userHeadImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_user_head));
                } else {
                    BaseApplication.getInstance().bitmapUtils.display(userHeadImageView, itemJsonObj.getString("iconUrl"));
                }

                TextView titleTextView = (TextView)itemView.findViewById(R.id.topicTitleTextView);
                titleTextView.setText(itemJsonObj.getString("title"));

                TextView topicSummaryTextView = (TextView)itemView.findViewById(R.id.topicSummaryTextView);
                topicSummaryTextView.setText(itemJsonObj.getString("content"));

                TextView replyTotalTextView = (TextView)itemView.findViewById(R.id.replyTotalTextView);
                // The counts are shown with a leading space, which separates them from whatever
                // sits before the text in the row layout.
                replyTotalTextView.setText(" " + itemJsonObj.getString("evaluate"));

                TextView goodTotalTextView = (TextView)itemView.findViewById(R.id.goodTotalTextView);
                goodTotalTextView.setText(" " + itemJsonObj.getString("praise"));

                TextView pubDateTextView = (TextView)itemView.findViewById(R.id.pubDateTextView);
                // Passes the topic's publish time and the current time to DateUtil.dateDiff in the
                // same pattern, and shows the string it returns.
                String pubTime = DateUtil.dateDiff(itemJsonObj.getString("showPublicTime"), DateUtil.getToday("yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
                pubDateTextView.setText(pubTime);

                dataListView.addView(itemView);
            }
        } catch (JSONException e) {
            // Rows added before the failing item remain on screen.
            e.printStackTrace();
        }
        FontUtils.setFont(dataListView);
        // Repeats the completion call made in onSuccess, so the pull header is also reset on this
        // path.
        dataScrollView.onRefreshComplete();
    }
}
