/*
 * Shows a paged pull-to-refresh list of the user's NoticeType.ExpertReply notices and opens
 * CollocationReplyDetailActivity for a tapped one. asyncRequest posts userId, page and notice type
 * to API.API_USER_NOTICE_LIST, and CommonRequestCallBack hands the response to ddi.displayData or
 * processFail. displayData either replaces the list (first load, pull-down) or appends to it
 * (pull-up), as the shared isPaged flag says, then sets the pull mode from pageNo and pageCount.
 * The adapter wraps the same list object, so every change ends with notifyDataSetChanged.
 */
package com.evdatra.centaurus.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.activity.collocation.CollocationReplyDetailActivity;
import com.evdatra.centaurus.adapter.SystemMsgAdapter;
import com.evdatra.centaurus.common.CommonRequestCallBack;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserMsg;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.NoticeType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpertReplyMsgListActivity extends BaseActivity {

    @ViewInject(R.id.msg_listview)
    PullToRefreshListView listview;

    /**
     * Rows requested per page; the first load and both pull directions all pass it.
     */
    static final int PAGE_SIZE = 10;

    List<UserMsg> list;
    SystemMsgAdapter adpter;

    /**
     * pageNo is the last page loaded, pageCount the server's total from the last successful
     * response (0 before the first), and isPaged tells displayData whether the pending response is
     * an append or a full reload.
     */
    int pageNo;
    int pageCount;
    boolean isPaged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_dynamic);
        ViewUtils.inject(this);
        FontUtils.setFont(getWindow().getDecorView());
        TitleBarFragment tbf = (TitleBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.title_bar_fragment);
        tbf.setTitleLabel("搭配师回复");

        listview.setOnRefreshListener(refreshlistener);
        listview.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
        listview.getLoadingLayoutProxy(false, true).setPullLabel("上提刷新");
        list = new ArrayList<>();
        // The adapter is built over this list object, so later clear and add calls on list change
        // what it shows without a new adapter.
        adpter = new SystemMsgAdapter(this, 0, list);
        listview.setAdapter(adpter);

        listview.setOnItemClickListener(itemClickListener);
        pageNo = 1;
        isPaged = false;
        asyncRequest(true, pageNo, PAGE_SIZE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only redraws rows from the current list when the activity returns; no request is sent.
        adpter.notifyDataSetChanged();
    }

    private void asyncRequest(boolean display, int pageNo, int pageSize) {
        // A new xUtils client with a 5000 ms timeout is made for each request.
        HttpUtils http = new HttpUtils(5000);
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("userId", SystemUtils.getUserID(this) + "");
        params.addQueryStringParameter("pageNo", pageNo + "");
        params.addQueryStringParameter("pageSize", pageSize + "");
        params.addQueryStringParameter("noticeType", NoticeType.ExpertReply.getValue());

        // The callback hands the response to ddi; display is true only for the first load, so pull
        // refreshes run without the progress dialog.
        CommonRequestCallBack crcb = new CommonRequestCallBack(ddi, this, getFragmentManager(), true, API.API_USER_NOTICE_LIST);
        crcb.setDisplayProgressDialog(display);
        http.send(HttpRequest.HttpMethod.POST,
                API.API_USER_NOTICE_LIST,
                params,
                crcb);
    }


    CommonRequestCallBack.DisplayDataInterface ddi = new CommonRequestCallBack.DisplayDataInterface() {

        @Override
        public void displayData(String json, boolean isCache, String url) {

            try {
                // Ends the pull animation before parsing, so it stops even if parsing then throws.
                listview.onRefreshComplete();
                JSONObject obj = new JSONObject(json);
                // A non-success status changes nothing: the list, pageNo and the pull mode stay as
                // they were.
                if (obj.optInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                    // On an append pageNo advances only after the items are added, so a failed
                    // pull-up leaves it on the last page loaded.
                    if (isPaged) {
                        addItems(obj);
                        pageNo++;
                        if (pageNo >= pageCount) {
                            listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    } else {
                        list.clear();
                        addItems(obj);
                        listview.setMode(PullToRefreshBase.Mode.BOTH);
                    }

                    // The final mode comes from this check against the freshly read pageCount,
                    // whatever the branches above set. Example: pageCount 3 with pageNo 1 keeps
                    // BOTH; two pull-ups move pageNo to 3, and 3 >= 3 switches to PULL_FROM_START
                    // so no further pull-up is offered.
                    pageCount = obj.optJSONObject("map").optInt("pageCount");
                    if (pageNo >= pageCount) {
                        listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        listview.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    adpter.notifyDataSetChanged();
                }

            } catch (Exception e) {
                // A missing map object or any parse error lands here and its message is toasted;
                // the adapter is not notified for this response.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void processFail(HttpException exception, String msg) {
            // A failed request only ends the pull animation; pageNo and isPaged keep what the pull
            // set.
            listview.onRefreshComplete();
        }
    };

    private void addItems(JSONObject obj) {
        // Items sit under map.list, and each entry's msg field is itself a JSON string that is
        // parsed again for the title and tid.
        JSONArray array = obj.optJSONObject("map").optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {

                JSONObject o = array.optJSONObject(i);
                JSONObject msgObj;
                try {
                    msgObj = new JSONObject(o.optString("msg"));
                    UserMsg um = new UserMsg();
                    um.setTitle(msgObj.optString("title"));
                    um.setTime(o.optString("createTimeStr"));
                    um.setNoticeId(o.optLong("id"));

                    // Any readTime key, even one holding JSON null, marks the notice read; only
                    // its absence marks it unread.
                    if (o.has("readTime")) {
                        um.setIsRead(1);
                    } else {
                        um.setIsRead(0);
                    }
                    um.setId(msgObj.optInt("tid"));
                    list.add(um);

                } catch (Exception e) {
                    // An entry whose msg isn't valid JSON, or that isn't an object, is logged and
                    // skipped; the remaining entries still load.
                    e.printStackTrace();
                }

            }
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // position is shifted by one for the pull-to-refresh header row
            UserMsg um = list.get(position - 1);

            Intent intent = new Intent(getBaseContext(),
                    CollocationReplyDetailActivity.class);
            // The tid from the nested msg JSON, not the notice id, is what the detail screen
            // receives as art_id.
            intent.putExtra("art_id", um.getId());
            startActivity(intent);
        }
    };

    PullToRefreshBase.OnRefreshListener2<ListView> refreshlistener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            String label = DateUtils.formatDateTime(getApplicationContext(),
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            // Pull-down always restarts at page 1 so that displayData replaces the whole list.
            pageNo = 1;
            isPaged = false;
            asyncRequest(false, pageNo, PAGE_SIZE);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            String label = DateUtils.formatDateTime(getApplicationContext(),
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            isPaged = true;
            // Requests the next page only while one remains: with pageCount 2 and pageNo 2 nothing
            // is sent. pageNo itself changes only when the response arrives.
            if (pageCount >= pageNo + 1) {
                asyncRequest(false, pageNo + 1, PAGE_SIZE);
            }
        }
    };

}
