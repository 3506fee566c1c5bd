/*
 * Lists the user's coin records page by page, with nine total rows placed before the first page's
 * entries. A pull down reloads page 1 and a pull up asks for the next page. The fields pageNo,
 * isPaged and pageCount are shared between the pull listener and the response callback: isPaged
 * decides whether a response replaces the list or appends to it, and pageCount decides whether
 * pull-up stays enabled.
 */
package com.evdatra.centaurus.activity.user;

import android.os.Bundle;
import android.text.format.DateUtils;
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
import com.evdatra.centaurus.adapter.ScoreDetailAdapter;
import com.evdatra.centaurus.common.CommonRequestCallBack;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserMsg;
import com.evdatra.centaurus.util.FontUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreDetailActivity extends BaseActivity {

	/**
	 * Bound to list. The list is changed in place and the adapter is then notified, so it must
	 * keep the same list instance.
	 */
	ScoreDetailAdapter adpter;

	static final int PAGE_SIZE = 10;
	// 当前页数
	int pageNo;
	// 当前是否分页状态
	boolean isPaged;
	// 数据总页数
	int pageCount;

	List<UserMsg> list;

	@ViewInject(R.id.msg_listview)
	PullToRefreshListView listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_dynamic);

		ViewUtils.inject(this);
		// 为Activity设置字体
		FontUtils.setFont(getWindow().getDecorView());
		TitleBarFragment title = (TitleBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title_bar_fragment);
		title.setTitleLabel("金币管理");
		listview.setOnRefreshListener(refreshlistener);
		listview.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
		listview.getLoadingLayoutProxy(false, true).setPullLabel("上提刷新");
		// 初始化
		list = new ArrayList<>();
		adpter = new ScoreDetailAdapter(this, 0, list);
		listview.setAdapter(adpter);
		// Starts by loading page 1 as a full reload, which includes the total rows.
		pageNo = 1;
		isPaged = false;
		asyncRequest(true, pageNo, PAGE_SIZE);
	}

	/**
	 * All three parameters go into a single JSON string sent as the "json" query parameter. If
	 * building the JSON fails, the error is printed and the request is still sent. The pageNo
	 * argument hides the field.
	 */
	private void asyncRequest(boolean display, int pageNo, int pageSize) {
		HttpUtils http = new HttpUtils(5000);
		RequestParams params = new RequestParams();
		JSONObject json = new JSONObject();
		try {
			json.put("userId", SystemUtils.getUserID(this));
			json.put("pageNo", pageNo);
			json.put("pageSize", pageSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.addQueryStringParameter("json", json.toString());
		CommonRequestCallBack crcb = new CommonRequestCallBack(ddi, this,
				getFragmentManager(), true, API.API_SCORE_DETAIL);
		crcb.setDisplayProgressDialog(display);
		http.send(HttpRequest.HttpMethod.POST, API.API_SCORE_DETAIL, params,
				crcb);
	}

	/**
	 * Appends nine rows, always led by the overall total. A missing key counts as 0 through
	 * optInt, and a missing map throws, which ddi shows as a toast.
	 */
	private void addSumItems(JSONObject obj) {
		// registerSum integer 注册总金币
		// articleSum integer 发帖总金币
		// shareSum integer 分享总金币
		// evaluateSum integer 评论总金币
		// praiseSum integer 点赞总金币
		// daysignSum integer 签到总金币
		// giftSum integer 礼品赠送总金币
		// lotterySum integer 抽奖消耗总金币
		// scoreSum integer 总金币
		JSONObject js = obj.optJSONObject("map");
		UserMsg scoreSumItem = new UserMsg();
		scoreSumItem.setContent("总计 " + js.optInt("scoreSum") + " 金币");
		list.add(scoreSumItem);

		UserMsg registerSumItem = new UserMsg();
		registerSumItem.setContent("注册送 " + js.optInt("registerSum") + " 金币");
		list.add(registerSumItem);

		UserMsg articleSumItem = new UserMsg();
		articleSumItem.setContent("通过发表内容获得 " + js.optInt("articleSum") + " 金币");
		list.add(articleSumItem);

		UserMsg shareSumItem = new UserMsg();
		shareSumItem.setContent("通过分享获得 " + js.optInt("shareSum") + " 金币");
		list.add(shareSumItem);

		UserMsg evaluateSumItem = new UserMsg();
		evaluateSumItem.setContent("通过评论获得 " + js.optInt("evaluateSum") + " 金币");
		list.add(evaluateSumItem);

		UserMsg praiseSumItem = new UserMsg();
		praiseSumItem.setContent("通过点赞获得 " + js.optInt("praiseSum") + " 金币");
		list.add(praiseSumItem);

		UserMsg daysignSumItem = new UserMsg();
		daysignSumItem.setContent("通过每日签到获得 " + js.optInt("daysignSum") + " 金币");
		list.add(daysignSumItem);

		UserMsg giftSumItem = new UserMsg();
		giftSumItem.setContent("通过系统赠送获得 " + js.optInt("giftSum") + " 金币");
		list.add(giftSumItem);

		UserMsg lotterySumItem = new UserMsg();
		lotterySumItem.setContent("抽奖共消费 " + js.optInt("lotterySum") + " 金币");
		list.add(lotterySumItem);
	}

	/**
	 * Each entry of map.list is turned into a string with " 金币" added; both full reloads and paged
	 * appends use this.
	 */
	private void addItems(JSONObject obj) {
		JSONArray array = obj.optJSONObject("map").optJSONArray("list");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				UserMsg um = new UserMsg();
				um.setContent(array.optString(i) + " 金币");
				list.add(um);
			}
		}
	}

	/**
	 * 下拉重新加载第一页，上提加载下一页
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> refreshlistener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 下拉刷新
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// A pull down always starts over from page 1 and replaces the whole list.
			pageNo = 1;
			isPaged = false;
			asyncRequest(false, pageNo, PAGE_SIZE);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 上提刷新
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// The next page is requested only if it exists. For example, with pageNo 2 and
			// pageCount 2, page 3 is past the end, so nothing is sent.
			isPaged = true;
			if (pageCount >= pageNo + 1) {
				asyncRequest(false, pageNo + 1, PAGE_SIZE);
			}
		}
	};

	CommonRequestCallBack.DisplayDataInterface ddi = new CommonRequestCallBack.DisplayDataInterface() {
		@Override
		public void displayData(String json, boolean isCache, String url) {
			try {
				listview.onRefreshComplete();
				JSONObject obj = new JSONObject(json);
				if (obj.optInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
					// pageNo moves forward only after a successful paged response, so a failed
					// pull-up asks for the same page again.
					if (isPaged) {
						addItems(obj);
						pageNo++;
					} else {
						// A full reload clears the list, then adds the total rows, then the page-1
						// entries.
						list.clear();
						addSumItems(obj);
						addItems(obj);
					}
					pageCount = obj.optJSONObject("map").optInt("pageCount");
					// Example: with pageCount 3, the first pull-up loads page 2, so pageNo becomes
					// 2 and the mode stays BOTH. The next loads page 3, so pageNo becomes 3, which
					// is at least 3, and pull-up is turned off.
					if (pageNo >= pageCount) {
						listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						listview.setMode(PullToRefreshBase.Mode.BOTH);
					}
					// 通知
					adpter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void processFail(HttpException exception, String msg) {
			// On failure the spinner stops and no page state changes.
			listview.onRefreshComplete();
		}
	};

}
