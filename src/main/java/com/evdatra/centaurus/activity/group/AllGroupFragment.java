/*
 * Shows every interest group as a tappable row and lets the user follow or unfollow each one from
 * that row. The group list comes from a POST request, and the user's followed groups come from the
 * local database. The followed groups are read into focusedGroupHashMap before the list request is
 * sent, so showData can mark rows that are already followed. The follow and unfollow calls change
 * the server, the local table and the row's button together. They then ping MyFocusGroupFragment's
 * handler so that list reloads. Any message sent to the static reloadDataHandler, the retry button
 * and refreshData all run the same loadData path.
 */
package com.evdatra.centaurus.activity.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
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
import com.evdatra.centaurus.activity.BaseFragment;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.model.UserFocusGroup;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.view.CircularImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category 全部小组页面
 */
public class AllGroupFragment extends BaseFragment {

    // 显示多场景专用
    @ViewInject(R.id.dataScrollView)
    private ScrollView dataScrollView;

    /**
     * Holds one inflated row per group. It is cleared before each non-empty result is drawn.
     */
    @ViewInject(R.id.dataListView)
    private LinearLayout dataListView;

    /**
     * Shown in place of the list when the request fails, returns no groups or returns JSON that
     * cannot be parsed.
     */
    @ViewInject(R.id.notFoundDataView)
    private LinearLayout notFoundDataView;

    /**
     * Its label also carries the reason the list is empty: the network error text, or the
     * no-groups message.
     */
    @ViewInject(R.id.tryAginButton)
    private Button tryAginButton;

    /**
     * Maps group id to its stored UserFocusGroup row for the logged-in user. It is filled only by
     * loadFocusedGroup, and a successful unfollow removes the entry.
     */
    private HashMap<Integer, UserFocusGroup> focusedGroupHashMap = new HashMap<Integer, UserFocusGroup>();

    private Context mContext;

    public static final String tag = "SetFocusGroupFragment";

    /**
     * Static, so other screens can ask this fragment to reload without holding a reference to it.
     * It is replaced each time a view is created, and it is only set after onCreateView has run.
     */
    public static Handler reloadDataHandler;		// 刷新数据的handler

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_focus_group, container, false);
        // Injection must come first, because every step below touches the injected views.
        ViewUtils.inject(this, view);

        handler();
        initView();
        // The database read runs synchronously before the request is sent, so the map is already
        // filled when the asynchronous response reaches showData.
        loadFocusedGroup();
        loadData();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Android calls onAttach before onCreateView, so mContext is set before any load or
        // inflate below uses it.
        mContext = activity;
    }

    private void initView() {

    }

    private void handler() {
        // A Handler built with no Looper binds to the thread that creates it, here the UI thread.
        // Any message, whatever its what value, triggers a full reload.
        reloadDataHandler = new Handler() {
            public void handleMessage(Message msg) {
                loadData();
            }
        };
    }

    /**
     * @category 重试按钮事件处理
     * @param v
     */
    @OnClick(R.id.tryAginButton)
    public void tryAginButtonOnClick(View v) {
        loadData();
    }

    /**
     * Fetches the full group list and switches between the list and the empty view depending on
     * the outcome.
     */
    private void loadData() {

        RequestParams ajaxParams = new RequestParams();
        // Anonymous users get the list without a userId. The server's isConcern flag for them is
        // then expected to be absent or not 1.
        if (isLogin()) {
            ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(mContext)));
        }

        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.GET_INTEREST_GROUP_LIST, ajaxParams,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure(HttpException error, String message) {
                        // Only the empty view is made visible here. A list already on screen from
                        // an earlier load is not hidden.
                        tryAginButton.setText(mContext.getString(R.string.http_error_hint));
                        notFoundDataView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        SystemUtils.log(null, "所有兴趣小组列表JSON数据:" + responseInfo.result);

                        try {
                            JSONObject jsonObj = new JSONObject(responseInfo.result);
                            JSONArray jsonArray = jsonObj.getJSONArray("lst");
                            // A missing "lst" key throws JSONException and falls into the catch
                            // below, not into this branch.
                            if(jsonArray.length() > 0) {
                                // Without clearing first, each retry or handler reload would
                                // append a second copy of every row.
                                dataListView.removeAllViews();
                                showData(jsonArray);

                                dataScrollView.setVisibility(View.VISIBLE);
                                notFoundDataView.setVisibility(View.GONE);
                            } else {
                                dataScrollView.setVisibility(View.GONE);
                                tryAginButton.setText("未找到兴趣小组!");
                                notFoundDataView.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse failure hides the list but keeps whatever text the retry
                            // button already has.
                            dataScrollView.setVisibility(View.GONE);
                            notFoundDataView.setVisibility(View.VISIBLE);
                        }

                    }
                });
    }

    /**
     * Builds one row per JSON item and wires its detail, follow and unfollow clicks.
     */
    private void showData(JSONArray jsonArray) {
        // 显示数据进列表

        try {
            View itemView = null;
            JSONObject itemJsonObj = new JSONObject();
            for(int i = 0; i < jsonArray.length(); i++) {
                itemJsonObj = jsonArray.getJSONObject(i);
                // Kept final because the click listeners created below capture these values.
                final int groupID = itemJsonObj.getInt("id");
                String groupIconUrl = itemJsonObj.getString("iconUrl");
                final String groupName = itemJsonObj.getString("title");

                // Inflated with a null parent and added to dataListView at the end of the loop.
                itemView = LayoutInflater.from(mContext).inflate(R.layout.ic_group_add_focus_list_item, null);

                LinearLayout itemButton = (LinearLayout)itemView.findViewById(R.id.itemButton);
                itemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {   // 兴趣小组知识详情
                        Intent intent = new Intent(mContext, InterestGroupDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("group_id", groupID);
                        bundle.putString("group_name", groupName);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

                CircularImage groupIconImageView = (CircularImage)itemView.findViewById(R.id.groupIconImageView);
                BaseApplication.getInstance().bitmapUtils.display(groupIconImageView, groupIconUrl);

                TextView groupNameTextView = (TextView)itemView.findViewById(R.id.groupNameTextView);
                groupNameTextView.setText(groupName);

                TextView focusTotalTextView = (TextView)itemView.findViewById(R.id.focusTotalTextView);
                focusTotalTextView.setText("关注人数:" + itemJsonObj.getString("concernNum"));

                TextView topicTotalTextView = (TextView)itemView.findViewById(R.id.topicTotalTextView);
                topicTotalTextView.setText("话题总数:" + itemJsonObj.getString("totalArticle"));

                final Button focusButton = (Button)itemView.findViewById(R.id.focusButton);
                int isConcernInt = 0;
                // isNull is true for both a missing key and a JSON null, so either case leaves the
                // flag at 0 and counts as not followed.
                if(!itemJsonObj.isNull("isConcern")) {
                    isConcernInt = itemJsonObj.getInt("isConcern");
                }
                // A row counts as followed if the local table lists the group or the server sends
                // isConcern 1. For example, a group stored locally but with isConcern 0 still
                // shows the gray "取消关注" button.
                if(focusedGroupHashMap.containsKey(groupID) || isConcernInt == 1) {
                    focusButton.setText("取消关注");
                    focusButton.setTextColor(mContext.getResources().getColor(R.color.gray_up));
                    focusButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_click_gray_border));
                    focusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {   // 取消关注
                            cancelFocusGroup(String.valueOf(groupID), focusButton);
                        }
                    });
                } else {    // 关注
                    // The not-followed button keeps its look from the layout. Tapping it while
                    // logged out opens login and sends no request.
                    focusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!isLogin()) { // 未登陆
                                goLogin(mContext, null);
                            } else {    // 已登陆
                                focusGroup(String.valueOf(groupID), focusButton);
                            }
                        }
                    });
                }

                dataListView.addView(itemView);
            }
        } catch (JSONException e) {
            // Any missing or mistyped field ends the loop there. Rows built before that item stay
            // in the list, and the rest are dropped.
            e.printStackTrace();
        }
        // Runs after the loop, so the fonts are also applied to a partial list left by a parse
        // error.
        FontUtils.setFont(dataListView);
    }

    /**
     * @category 关注小组
     * @param groupID
     */
    private void focusGroup(final String groupID, final Button focusButton) {
        // Asks the server to follow the group for the current user. On success it records the
        // follow locally and turns the button into an unfollow button.
        RequestParams ajaxParams = new RequestParams();
        ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(mContext)));
        ajaxParams.addBodyParameter("interestingId", groupID);

        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.POST_USER_FOCUS_GROUP, ajaxParams,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure(HttpException error, String message) {
                        Toast.makeText(mContext, mContext.getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        try {
                            JSONObject jsonObj = new JSONObject(responseInfo.result);
                            int status = jsonObj.getInt("status");
                                // Any status other than success leaves the button and the local
                                // table unchanged, with no message to the user.
                                if(status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                                        UserFocusGroup focusGroup = new UserFocusGroup();
                                        focusGroup.setGroup_id(Integer.valueOf(groupID));
                                        focusGroup.setUser_id(SystemUtils.getUserID(mContext));
                                        try {
                                            // A database failure is only logged, and the button
                                            // still switches to the followed state.
                                            BaseApplication.getInstance().dbUtils.save(focusGroup);
                                        } catch (DbException e) {
                                            e.printStackTrace();
                                        }
                                        focusButton.setText("取消关注");
                                        focusButton.setTextColor(mContext.getResources().getColor(R.color.gray_up));
                                        focusButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_click_gray_border));
                                        // The listener is replaced, so the same button now
                                        // unfollows the group. Each later success flips it back
                                        // again.
                                        focusButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {   // 取消关注
                                                cancelFocusGroup(groupID, focusButton);
                                            }
                                        });

                                        // Null until MyFocusGroupFragment has set it. The check
                                        // keeps a follow from this screen working when that screen
                                        // has never been created.
                                        if(MyFocusGroupFragment.reloadDataHandler != null) {
                                            MyFocusGroupFragment.reloadDataHandler.sendEmptyMessage(0);
                                        }

                            }
                        } catch (JSONException e) {
                            // A success response without an integer "status" lands here, and the
                            // user sees the generic network error toast.
                            e.printStackTrace();
                            Toast.makeText(mContext, mContext.getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * @category 取消关注小组
     * @param groupID
     */
    private void cancelFocusGroup(final String groupID, final Button focusButton) {
        // Mirror of focusGroup. It unfollows on the server, then clears the in-memory entry and
        // the local rows before turning the button back into a pink follow button.
        RequestParams ajaxParams = new RequestParams();
        ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(mContext)));
        ajaxParams.addBodyParameter("interestingId", groupID);

        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.POST_USER_CANCEL_FOCUS_GROUP, ajaxParams,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure(HttpException error, String message) {
                                Toast.makeText(mContext, mContext.getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        try {
                            JSONObject jsonObj = new JSONObject(responseInfo.result);
                            int status = jsonObj.getInt("status");
                            if(status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                                            // Integer.valueOf gives an Integer key, so remove
                                            // matches the map entry by value and not by index. A
                                            // non-numeric groupID would throw
                                            // NumberFormatException here.
                                            focusedGroupHashMap.remove(Integer.valueOf(groupID));
                                            try {
                                                // Deletes only this user's row for the group, so
                                                // follows stored under other user ids stay.
                                                BaseApplication.getInstance().dbUtils.delete(UserFocusGroup.class, WhereBuilder.b("group_id", "=", groupID).and("user_id", "=", SystemUtils.getUserID(mContext)));
                                            } catch (DbException e) {
                                                e.printStackTrace();
                                            }
                                            // Restores the pink follow look that the layout would
                                            // otherwise supply for a row that is not followed.
                                            focusButton.setText("+ 关注");
                                            focusButton.setTextColor(mContext.getResources().getColor(R.color.pink));
                                            focusButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_click_pink_border));
                                            focusButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {   // 关注
                                                    focusGroup(groupID, focusButton);
                                                }
                                            });

                                            if(MyFocusGroupFragment.reloadDataHandler != null) {
                                                MyFocusGroupFragment.reloadDataHandler.sendEmptyMessage(0);
                                            }
                                    }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, mContext.getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * @category 加载已经关注的小组
     */
    private void loadFocusedGroup() {
        // Fills focusedGroupHashMap from the local table. When logged out, the map stays empty.
        boolean isLogin = isLogin();

        try {
            if(isLogin) {
                // Matches on the same user id that focusGroup stores, so only this user's follows
                // are loaded.
                List<UserFocusGroup> focusedGroupList = BaseApplication.getInstance().dbUtils.findAll(Selector.from(UserFocusGroup.class).where("user_id", "=", SystemUtils.getUserID(mContext)));
                if(focusedGroupList != null && focusedGroupList.size() > 0) {
                    UserFocusGroup userFocusGroup = new UserFocusGroup();
                    Iterator<UserFocusGroup> iterator = focusedGroupList.iterator();
                    while(iterator.hasNext()) {
                        userFocusGroup = iterator.next();
                        // Keyed by group id, so duplicate rows for one group collapse into a
                        // single entry, and the last one read wins.
                        focusedGroupHashMap.put(userFocusGroup.getGroup_id(), userFocusGroup);
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry point for a host that holds this fragment and wants it to reload. It follows
     * the same path as the retry button.
     */
    public void refreshData() {
        loadData();
    }
}
