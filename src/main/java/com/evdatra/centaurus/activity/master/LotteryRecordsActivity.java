/*
 * Lists the user's draw tickets page by page from the server in a pull-to-refresh list, loading
 * the next page when the user pulls up from the end. pageNo and pages hold the server's last
 * reported page position; each request asks for pageNo + 1, and loading stops once pageNo reaches
 * pages. Page 1 replaces the list, later pages append, and an empty first page swaps the list for
 * a not-found view. Tapping a ticket in state 1 opens TalkToMasterActivity for a result, and its
 * return reloads the list from page 1.
 */
package com.evdatra.centaurus.activity.master;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.LotteryRecord;
import com.evdatra.centaurus.util.FontUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个类是关于抽奖记录的接口
 *
 */
public class LotteryRecordsActivity extends BaseActivity implements AdapterView.OnItemClickListener {


    public static final String LOG_TAG = "LotteryRecordsActivity";

    private TitleBarFragment titleBarFragment;

    @ViewInject(R.id.lottery_records_list)
    private PullToRefreshListView lotteryRecordsList;

    /**
     * Last page number the server returned; 0 means none loaded yet, so the first request asks for
     * page 1.
     */
    int pageNo = 0;

    int pageSize = 15;

    /**
     * Total page count from the last response; starts at 1 until the server reports it.
     */
    int pages = 1;

    @ViewInject(R.id.notFoundDataView)
    private LinearLayout notFoundDataView;
    List<LotteryRecord> records;
    LotteryRecordsAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_records);
        ViewUtils.inject(this);
        initView();
    }
/**
 * Request code for TalkToMasterActivity; onActivityResult reloads only for this code.
 */
public static final int REQUEST_CODE_MASTER = 999;
    private void initView() {
        titleBarFragment = (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
        titleBarFragment.showBackButton(true);
        titleBarFragment.setTitleLabel(getString(R.string.lottery_records));
        // Labels are set only on the end-side loading layout, since more pages are loaded by
        // pulling up from the end.
        lotteryRecordsList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
        lotteryRecordsList.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载");
        lotteryRecordsList.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多");
        lotteryRecordsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getLotteryRecords();
            }
        });
        records = new ArrayList<>();
        // The resource id 0 is not used, because getView inflates its own row layout; the adapter
        // wraps the records list directly, so changes to records show after notifyDataSetChanged.
        adapter = new LotteryRecordsAdapter(this, 0, records);
        lotteryRecordsList.setAdapter(adapter);
        lotteryRecordsList.setOnItemClickListener(this);
        getLotteryRecords();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_MASTER:
                // Resetting to 0 makes the next request ask for page 1, which clears the old
                // records; setting the mode re-enables pulling in case the last page had disabled
                // it.
                pageNo = 0;
                lotteryRecordsList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                getLotteryRecords();
                break;
        }
    }
    private void addEndLister(){
        lotteryRecordsList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                Toast.makeText(LotteryRecordsActivity.this, "已加载完毕!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stamps the refresh time on the loading layout, then asks for page pageNo + 1 of size
     * pageSize.
     */
    private void getLotteryRecords() {
        lotteryRecordsList.getLoadingLayoutProxy().setLastUpdatedLabel(new Date().toLocaleString());
        RequestParams ajaxParams = new RequestParams();
        ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(this)));
        ajaxParams.addBodyParameter("pageNo", String.valueOf(pageNo + 1));
        ajaxParams.addBodyParameter("pageSize", String.valueOf(pageSize));
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                API.API_LOTTERY_TICKET_LIST,
                ajaxParams,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // The refresh spinner is stopped before the error dialog so the list does
                        // not stay in the loading state.
                        lotteryRecordsList.onRefreshComplete();
                        showMessageDialog(LotteryRecordsActivity.this, getString(R.string.http_error_hint));
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        try {
                            lotteryRecordsList.onRefreshComplete();
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int status = jsonObject.getInt("status");
                            if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                                pages = jsonObject.optInt("pages");
                                pageNo = jsonObject.optInt("pageNo");
                                // Example: pageNo 3 and pages 3 disable pulling; pageNo 2 and
                                // pages 3 leave it on, so the next pull asks for page 4? No: it
                                // asks for page 3, since the request adds one to pageNo 2.
                                if (pageNo >= pages) {
                                    lotteryRecordsList.setMode(PullToRefreshBase.Mode.DISABLED);
                                }
                                // A response for page 1 clears the list first, so a reload
                                // replaces the records rather than appending to them.
                                if (pageNo == 1){
                                    records.clear();
                                }

                                JSONArray array = jsonObject.optJSONArray("lst");
                                if (array!=null&&array.length()>0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        try {
                                            // Each record is parsed on its own; a bad or null
                                            // entry is skipped without dropping the rest of the
                                            // page.
                                            LotteryRecord lr = LotteryRecord.getInstanceFromJSON(array.getString(i));
                                            if(lr!=null){
                                                records.add(lr);
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // Only an empty first page shows the not-found view; an empty
                                    // later page just leaves the list as it is.
                                    if(pageNo==1) {
                                        lotteryRecordsList.setVisibility(View.GONE);
                                        notFoundDataView.setVisibility(View.VISIBLE);
                                        try {
                                            // Expects the not-found layout's first child to be a
                                            // Button; any other layout is caught and only the
                                            // stack trace is printed.
                                            Button noDate = (Button)notFoundDataView.getChildAt(0);
                                            noDate.setText("没有找到抽奖记录");
                                            noDate.setEnabled(false);
                                            noDate.setClickable(false);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                    }
                                }

                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onStart() {

                    }
                }

        );

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is one higher than the records index, so position 1 maps to
        // records[0]; positions outside records are ignored.
        int index = position -1;
        if (index >= 0 && index < records.size()) {
            LotteryRecord record = records.get(index);
            // Only state-1 records open the chat screen, passing the record id and
            // REQUEST_CODE_MASTER so the list reloads on return.
            if (record.getState() == 1) {
                Intent intent = new Intent(this, TalkToMasterActivity.class);
                intent.putExtra("record_id", record.getId());
                startActivityForResult(intent, REQUEST_CODE_MASTER);
            }
        }
    }

    class LotteryRecordsAdapter extends ArrayAdapter<LotteryRecord> {

        public LotteryRecordsAdapter(Context context, int textViewResourceId, List<LotteryRecord> objects) {
            super(context, textViewResourceId, objects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and its cached ViewHolder when one is given, and inflates a
            // new row only when convertView is null.
            LotteryRecord record = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lottery_records, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.record_name_text);
                holder.date = (TextView) convertView.findViewById(R.id.record_date_textview);
                holder.state = (TextView) convertView.findViewById(R.id.record_state_textview);
                holder.backgroundLinearlayout = (LinearLayout) convertView.findViewById(R.id.background_linearlayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Row background by state: 1 pink, 2 green, 3 gray_low, and any other value pink like
            // state 1.
            switch (record.getState()) {
                case 1:
                    holder.backgroundLinearlayout.setBackgroundColor(getResources().getColor(R.color.pink));
                    break;
                case 2:
                    holder.backgroundLinearlayout.setBackgroundColor(getResources().getColor(R.color.green));
                    break;
                case 3:
                    holder.backgroundLinearlayout.setBackgroundColor(getResources().getColor(R.color.gray_low));
                    break;
                default:
                    holder.backgroundLinearlayout.setBackgroundColor(getResources().getColor(R.color.pink));
                    break;
            }

            holder.name.setText(record.getDescription());
            holder.date.setText("有效期至："+record.getShowEndTime());
            holder.state.setText(record.getStateString());
            // The font is applied on every bind, so recycled rows also get it.
            FontUtils.setFont(convertView);
            return convertView;
        }

    }

    /**
     * Caches the row's child views in the row's tag so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {
        TextView name, date, state;
        LinearLayout backgroundLinearlayout;
    }
}
