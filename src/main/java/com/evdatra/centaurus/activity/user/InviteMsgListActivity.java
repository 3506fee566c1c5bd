/*
 * Shows the current user's invitation notices in a pull-to-refresh list, 10 per page. onCreate and
 * a pull down load page 1 and replace the list contents, while a pull up loads the next page and
 * appends it. Both go through asyncRequest, and the shared flag isPaged tells displayCallback
 * which of the two to do when the reply arrives. Tapping a row opens TopicDetailActivity with that
 * notice's topic id.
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
import com.evdatra.centaurus.activity.group.TopicDetailActivity;
import com.evdatra.centaurus.adapter.InviteMsgAdapter;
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

/**
 * 显示邀请消息列表
 * */

public class InviteMsgListActivity extends BaseActivity {

	InviteMsgAdapter adpter;
	@ViewInject(R.id.msg_listview)
	PullToRefreshListView listview;
	List<UserMsg> list;
	/**
	 * pageNo is the last page shown; pageCount is the total from the last successful reply and
	 * stays 0 until one arrives.
	 */
	int pageNo, pageCount;
	static final int PAGE_SIZE = 10;
	/**
	 * Set just before each request and read in displayCallback, so a reply is handled as the most
	 * recently started kind of request.
	 */
	boolean isPaged;// 是否为翻页操作
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Row positions run one ahead of list indexes, so row 1 maps to list.get(0).
			UserMsg userMsg = list.get(position - 1);
			Intent intent = new Intent(getBaseContext(),
					TopicDetailActivity.class);
			intent.putExtra("art_id", userMsg.getId());
			startActivity(intent);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_dynamic);
		ViewUtils.inject(this);
		FontUtils.setFont(getWindow().getDecorView());
		((TitleBarFragment) getSupportFragmentManager().findFragmentById(
				R.id.title_bar_fragment)).setTitleLabel("邀请信息");
		listview.setOnRefreshListener(refreshlistener);
		listview.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
		listview.getLoadingLayoutProxy(false, true).setPullLabel("上提刷新");
		list = new ArrayList<UserMsg>();
		adpter = new InviteMsgAdapter(this, 0, list);
		listview.setAdapter(adpter);
		listview.setOnItemClickListener(itemClickListener);
		pageNo = 1;
		isPaged = false;
		// Only this first load shows the progress dialog; pulls rely on the list's own indicator.
		asyncRequest(true, pageNo, PAGE_SIZE);
	}

	private void asyncRequest(boolean display, int pageNo, int pageSize) {
		// Timeout of 5000 ms.
		HttpUtils http = new HttpUtils(5000);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("userId",
				SystemUtils.getUserID(this) + "");
		params.addQueryStringParameter("pageNo", pageNo + "");
		params.addQueryStringParameter("pageSize", pageSize + "");
		params.addQueryStringParameter("noticeType", NoticeType.Invite.getValue());
		CommonRequestCallBack requestCallBack = new CommonRequestCallBack(
				displayCallback, InviteMsgListActivity.this,
				getFragmentManager(), true,
				API.API_USER_NOTICE_LIST);
		requestCallBack.setDisplayProgressDialog(display);
		http.send(HttpRequest.HttpMethod.POST,
				API.API_USER_NOTICE_LIST, params, requestCallBack);
	}

	private void addItems(JSONObject obj) {
		// Each notice carries its details as a JSON string in msg, parsed separately; a notice
		// whose msg fails to parse is printed and skipped while the others are still added.
		JSONArray array = obj.optJSONObject("map").optJSONArray("list");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject noticeObj = array.optJSONObject(i);
				try {
					JSONObject msgObj = new JSONObject(noticeObj
							.optString("msg"));
					UserMsg userMsg = new UserMsg();
					userMsg.setTime(noticeObj.optString("createTimeStr"));
					userMsg.setNoticeId(noticeObj.optLong("id"));
					userMsg.setTitle(msgObj.optString("articleTitle"));
					userMsg.setHeadIcon(msgObj.optString("headIcon"));
					userMsg.setNickName(msgObj.optString("nickName"));
					userMsg.setUserId(msgObj.optInt("userId"));
					userMsg.setId(msgObj.optInt("tid"));
					// Read status depends only on whether readTime is present, not on its value.
					if (noticeObj.has("readTime")) {
						userMsg.setIsRead(1);
					} else {
						userMsg.setIsRead(0);
					}
					list.add(userMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	PullToRefreshBase.OnRefreshListener2<ListView> refreshlistener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 显示最后更新的时间
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			pageNo = 1;
			isPaged = false;
			asyncRequest(false, pageNo, PAGE_SIZE);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 显示最后更新的时间
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			isPaged = true;
			// Example: with pageNo 2 and pageCount 3, page 3 is requested; pageNo itself moves
			// only when that reply succeeds.
			if (pageCount >= pageNo + 1) {
				asyncRequest(false, pageNo + 1, PAGE_SIZE);
			}
		}
	};
	CommonRequestCallBack.DisplayDataInterface displayCallback = new CommonRequestCallBack.DisplayDataInterface() {

		@Override
		public void displayData(String json, boolean isCache, String url) {
			try {
				// Stops the refresh indicator before parsing, so it ends even when the reply is
				// malformed.
				listview.onRefreshComplete();
				JSONObject obj = new JSONObject(json);
				// Any other status leaves the list, page counter and mode untouched.
				if (obj.optInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
					if (isPaged) {
						addItems(obj);
						pageNo++;
					} else {
						list.clear();
						addItems(obj);
					}
					pageCount = obj.optJSONObject("map").optInt("pageCount");
					// Turns pull-up off once the last page is shown: with pageCount 3, pageNo 3
					// leaves only pull-down, while pageNo 2 keeps both.
					if (pageNo >= pageCount)
						listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					else
						listview.setMode(PullToRefreshBase.Mode.BOTH);
					adpter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void processFail(HttpException exception, String msg) {
			// Only the indicator is stopped; the list and paging state stay as they were.
			listview.onRefreshComplete();
		}
	};

}
