/*
 * Shows the user's favourites as a paged pull-to-refresh list and opens the matching detail screen
 * when one is tapped. asyncRequest posts userId and page to API.API_FAVORITE_LIST through
 * CommonRequestCallBack, which passes the result to ddi. displayData replaces the list on a first
 * load or pull-down and appends on a pull-up, as the shared isPaged flag says, and addItems turns
 * each entry into a Favorite whose favoriteType later picks the screen to open. Paging state lives
 * in pageNo, pageCount and isPaged, which the refresh listener sets before each request.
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
import com.evdatra.centaurus.activity.collocation.CollocationDetailActivity;
import com.evdatra.centaurus.activity.collocation.CollocationReplyDetailActivity;
import com.evdatra.centaurus.activity.group.TopicDetailActivity;
import com.evdatra.centaurus.adapter.UserFavoriteAdapter;
import com.evdatra.centaurus.common.CommonRequestCallBack;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.Favorite;
import com.evdatra.centaurus.util.FontUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteActivity extends BaseActivity {

    @ViewInject(R.id.msg_listview)
    PullToRefreshListView listview;

    /**
     * Rows requested per page by every request path.
     */
    static final int PAGE_SIZE = 10;

    List<Favorite> list;
    UserFavoriteAdapter adpter;

    /**
     * pageNo is the last page loaded and pageCount the server's total from the last success (0
     * before any); isPaged marks whether the next response is appended or replaces the list.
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
        tbf.setTitleLabel("我的收藏");

        listview.setOnRefreshListener(refreshlistener);
        listview.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
        listview.getLoadingLayoutProxy(false, true).setPullLabel("上提刷新");
        list = new ArrayList<>();
        // The adapter wraps this same list, so displayData only mutates list and then notifies the
        // adapter.
        adpter = new UserFavoriteAdapter(this, 0, list);
        listview.setAdapter(adpter);

        listview.setOnItemClickListener(itemClickListener);
        pageNo = 1;
        isPaged = false;
        // Only the first load shows the progress dialog; the pull refreshes pass false.
        asyncRequest(true, pageNo, PAGE_SIZE);
    }


    private void asyncRequest(boolean display, int pageNo, int pageSize) {
        // A new xUtils client with a 5000 ms timeout for each request.
        HttpUtils http = new HttpUtils(5000);
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("userId", SystemUtils.getUserID(this) + "");
        params.addQueryStringParameter("pageNo", pageNo + "");
        params.addQueryStringParameter("pageSize", pageSize + "");

        CommonRequestCallBack crcb = new CommonRequestCallBack(ddi, this, getFragmentManager(), true, API.API_FAVORITE_LIST);
        crcb.setDisplayProgressDialog(display);
        http.send(HttpRequest.HttpMethod.POST,
                API.API_FAVORITE_LIST,
                params,
                crcb);
    }



    CommonRequestCallBack.DisplayDataInterface ddi = new CommonRequestCallBack.DisplayDataInterface() {

        @Override
        public void displayData(String json, boolean isCache, String url) {

            try {
                // Stops the pull animation first, so it ends even when parsing throws below.
                listview.onRefreshComplete();
                JSONObject obj = new JSONObject(json);
                // Any other status leaves the list, pageNo and the pull mode untouched.
                if (obj.optInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                    if (isPaged) {
                        addItems(obj);
                        // pageNo moves on only after a page is actually appended, so a failed
                        // pull-up can be retried for the same page.
                        pageNo++;
                    } else {
                        list.clear();
                        addItems(obj);
                    }

                    // Unlike the notice lists, the page total and the items sit at the top level,
                    // under pages and lst. Example: pages 2 after loading page 2 gives 2 >= 2, so
                    // the mode becomes PULL_FROM_START and pull-up is no longer offered.
                    pageCount = obj.optInt("pages");
                    if (pageNo >= pageCount) {
                        listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        listview.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    adpter.notifyDataSetChanged();
                }

            } catch (Exception e) {
                // Also reached when an lst entry isn't an object, since addItems then throws;
                // earlier entries stay in list but the adapter is not notified for this response.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void processFail(HttpException exception, String msg) {
            // A failed request only ends the pull animation; the paging fields keep what the pull
            // set.
            listview.onRefreshComplete();
        }
    };

    private void addItems(JSONObject obj) {
        JSONArray array = obj.optJSONArray("lst");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                Favorite fav = new Favorite();
                String type = o.optString("itemType");
                String content = o.optString("content");

                // Content longer than 20 characters is cut to its first 20 plus "...", so a
                // 25-character text shows 20 of them.
                if (content.length() > 20) {
                    content = content.substring(0, 20) + "...";
                }
                // The itemType picks a label here and later the detail screen; an unknown type
                // gets no label and its row does nothing when tapped.
                if ("article".equals(type)) {
                    fav.setTypeStr("搭配");
                } else if ("answer".equals(type)) {
                    fav.setTypeStr("咨询");
                } else if ("group".equals(type)) {
                    fav.setTypeStr("话题");
                    // Topics show their title instead of the content, and the title is not
                    // shortened.
                    content = o.optString("title");
                }
                fav.setFavoriteType(type);
                fav.setContent(content);
                fav.setPicUrl(o.optString("url"));
                fav.setTime(o.optString("showFavoriteTime"));
                // itemId is what the detail screens receive as art_id.
                fav.setFavoriteId(o.optInt("itemId"));
                list.add(fav);
            }
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // position is shifted by one for the pull-to-refresh header row
            Favorite fav = list.get(position - 1);

            // Each known type opens its own screen with the same art_id extra.
            if ("article".equals(fav.getFavoriteType())) {
                Intent intent = new Intent(getBaseContext(),
                        CollocationDetailActivity.class);
                intent.putExtra("art_id", fav.getFavoriteId());
                startActivity(intent);
            } else if ("answer".equals(fav.getFavoriteType())) {
                Intent intent = new Intent(getBaseContext(),
                        CollocationReplyDetailActivity.class);
                intent.putExtra("art_id", fav.getFavoriteId());
                startActivity(intent);
            } else if ("group".equals(fav.getFavoriteType())) {
                Intent intent = new Intent(getBaseContext(),
                        TopicDetailActivity.class);
                intent.putExtra("art_id", fav.getFavoriteId());
                startActivity(intent);
            }
        }
    };

    PullToRefreshBase.OnRefreshListener2<ListView> refreshlistener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            String label = DateUtils.formatDateTime(getApplicationContext(),
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            pageNo = 1;
            isPaged = false;
            // Pull-down restarts at page 1 so displayData replaces the whole list.
            asyncRequest(false, pageNo, PAGE_SIZE);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            String label = DateUtils.formatDateTime(getApplicationContext(),
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            isPaged = true;
            // Requests the next page only while one remains, e.g. pageCount 3 and pageNo 2 asks
            // for page 3; pageNo is advanced later by displayData.
            if (pageCount >= pageNo + 1) {
                asyncRequest(false, pageNo + 1, PAGE_SIZE);
            }
        }
    };
}
