/*
 * Shows a paged, pull-to-refresh feed of one user's posts; the user id comes from the "user_id"
 * intent extra. onCreate and both pull gestures call asyncRequest, which POSTs pageNo, pageSize
 * and userId. Each reply reaches ddi.displayData, which either replaces or appends to the shared
 * list through addItems and then notifies the adapter. isPaged is set when a request starts and
 * read when its reply arrives, and pageNo only advances after an appended page succeeds. Tapping a
 * row opens a topic or a collocation detail screen, chosen by the item's fkType.
 */
package com.evdatra.centaurus.activity.friend;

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
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.activity.collocation.CollocationDetailActivity;
import com.evdatra.centaurus.activity.group.TopicDetailActivity;
import com.evdatra.centaurus.adapter.UserDynamicAdapter;
import com.evdatra.centaurus.common.CommonRequestCallBack;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserDynamic;
import com.evdatra.centaurus.util.FontUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendDynamicActivity extends BaseActivity {
	@ViewInject(R.id.msg_listview)
	PullToRefreshListView listview;
	UserDynamicAdapter adpter;
	List<UserDynamic> list;
	static final int PAGE_SIZE = 10;
	/**
	 * Last page number shown; reset to 1 on pull-down and advanced only in displayData after an
	 * appended page.
	 */
	int pageNo;
	/**
	 * Total pages reported by the last successful reply; it is zero until the first reply arrives,
	 * so pull-up requests nothing before then (0 >= 2 is false).
	 */
	int pageCount;
	/**
	 * True while the pending request is a next-page load, which tells displayData to append
	 * instead of replace.
	 */
	boolean isPaged;
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position is shifted down by one before indexing the data list, so position 1
			// opens element 0.
			UserDynamic ud = list.get(position-1);
			// Any positive fkType opens a topic and zero or negative opens a collocation; both
			// screens receive the item id as art_id.
			if(ud.getFkType()>0){
				Intent intent = new Intent(getBaseContext(),TopicDetailActivity.class);
				intent.putExtra("art_id", ud.getId());
				startActivity(intent);
			}else{
				Intent intent =new Intent(getBaseContext(),CollocationDetailActivity.class);
				intent.putExtra("art_id", ud.getId());
				startActivity(intent);
			}
			
		}
		
	};
	PullToRefreshBase.OnRefreshListener2<ListView> refreshlistener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Update the LastUpdatedLabel
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// Pull-down always restarts from page 1 and asks displayData to replace the list.
			pageNo = 1;
			isPaged=false;
			asyncRequest(false,pageNo,PAGE_SIZE);
		}

		// 加载更多
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Update the LastUpdatedLabel
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			isPaged = true;
			// Requests the next page only if it exists: with pageNo 2 and pageCount 2 nothing is
			// sent.
			if(pageCount>=(pageNo+1)){
				asyncRequest(false,pageNo+1,PAGE_SIZE);
			}
		}
	};

	CommonRequestCallBack.DisplayDataInterface ddi = new CommonRequestCallBack.DisplayDataInterface() {

		@Override
		public void displayData(String json, boolean isCache, String url) {
			try {
				// Ends the refresh indicator before parsing, so it stops even when the status is
				// not success or the JSON fails to parse.
				listview.onRefreshComplete();
				JSONObject obj = new JSONObject(json);
				if(obj.optInt("status")==SystemConfig.API_RESPONSE_STATE_SUCCESS){
					if(isPaged){
						addItems(obj);
						// pageNo moves forward only here, after the appended page has been added,
						// so a failed load-more asks for the same page again.
						pageNo=pageNo+1;
					}else{
						list.clear();
						addItems(obj);
					}
					pageCount=obj.optInt("pageCount");
					// With pageCount 3, pageNo 1 or 2 keeps BOTH so pull-up can load more, while
					// pageNo 3 switches to PULL_FROM_START and disables pull-up.
					if(pageNo>=pageCount){
						listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}else{
						listview.setMode(PullToRefreshBase.Mode.BOTH);
					}
					adpter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				// Any exception while parsing or building items is reported as a short toast
				// carrying its message.
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void processFail(HttpException exception, String msg) {
			listview.onRefreshComplete();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_dynamic);
		ViewUtils.inject(this);
		FontUtils.setFont(this.getWindow().getDecorView());
		TitleBarFragment tbf = (TitleBarFragment) this
				.getSupportFragmentManager()
				.findFragmentById(R.id.title_bar_fragment);
		tbf.setTitleLabel("TA的动态");
		listview.setOnRefreshListener(refreshlistener);
		listview.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
		listview.getLoadingLayoutProxy(false, true).setPullLabel("上提刷新");
		list = new ArrayList<UserDynamic>();
		adpter = new UserDynamicAdapter(this, 0, list);
		listview.setAdapter(adpter);
		listview.setOnItemClickListener(itemClickListener);
		
		pageNo = 1;
		isPaged = false;
		asyncRequest(true,pageNo,PAGE_SIZE);

	}

	/**
	 * Builds the query for one page and POSTs it through an HttpUtils created with a timeout of
	 * 5000. The display flag decides whether CommonRequestCallBack shows a progress dialog, and
	 * only the first load in onCreate turns it on.
	 */
	private void asyncRequest(boolean display,int pageNo,int pageSize){
		HttpUtils http = new HttpUtils(5000);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("pageNo", pageNo+"");
		params.addQueryStringParameter("pageSize", pageSize+"");
		Bundle bundle = getIntent().getExtras();
		// Without a user_id extra the screen shows an error toast and finishes.
		if(bundle!=null&&bundle.containsKey("user_id")){
			int userId = bundle.getInt("user_id");
			params.addQueryStringParameter("userId", userId+"");
		}else{
			Toast.makeText(this, "参数异常", Toast.LENGTH_SHORT).show();
			finish();
		}
		String url = API.API_ARTICLE_DYNAMIC;
		CommonRequestCallBack crcb = new CommonRequestCallBack(ddi, this,
				getFragmentManager(), true, url);
		crcb.setDisplayProgressDialog(display);
		http.send(HttpRequest.HttpMethod.POST, url, params, crcb);
	}
	
	
	private void addItems(JSONObject obj){
		// A missing "list" array adds nothing. Each entry's fields are read with opt getters, so
		// absent keys fall back to empty strings or 0.
		JSONArray array=obj.optJSONArray("list");
		if(array!=null){
			for(int i=0;i<array.length();i++){
				JSONObject o=array.optJSONObject(i);
				UserDynamic ud = new UserDynamic();
				ud.setContent(o.optString("content"));
				ud.setPicUrl(o.optString("cover"));
				ud.setTime(o.optString("showPublicTime"));
				ud.setFkType(o.optInt("fkType"));
				ud.setId(o.optInt("id"));
				list.add(ud);
			}
		}
	}
	
}
