/*
 * Shows the signed-in user's system messages in a pull-to-refresh list, fetched from the server
 * PAGE_SIZE at a time. onCreate requests page 1, pulling down reloads page 1, and pulling up asks
 * for the next page while pageCount allows it. Every request goes through asyncRequest, and its
 * response arrives in ddi.displayData. The shared isPaged flag tells displayData whether to append
 * to list or replace it; it then updates pageCount and sets the list mode so pull-up is offered
 * only while more pages remain.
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
import com.evdatra.centaurus.activity.msg.SysMsgDetailActivity;
import com.evdatra.centaurus.adapter.SystemMsgAdapter;
import com.evdatra.centaurus.common.CommonRequestCallBack;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserMsg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMsgActivity extends BaseActivity{
	static final int PAGE_SIZE=10;
	@ViewInject(R.id.msg_listview)
	PullToRefreshListView listview;
	List<UserMsg> list;
	SystemMsgAdapter adpter;
	//pageNo从1开始
	int  pageNo;
	/**
	 * Total pages reported by the last successful response; onPullUpToRefresh reads it to decide
	 * whether another page exists.
	 */
	int pageCount;
	/**
	 * Set before each request: true for a next-page load, so displayData appends and advances
	 * pageNo; false for a first load or pull-down, so displayData clears list first.
	 */
	boolean isPaged;
	
	 AdapterView.OnItemClickListener itemClickListener=new  AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> paramAdapterView,
				View paramView, int paramInt, long paramLong) {
			// The click position is one higher than the index in list, so one is subtracted: the
			// first message row, position 1, reads list.get(0).
			final UserMsg um=list.get(paramInt-1);
			Intent in=new Intent(getBaseContext(),SysMsgDetailActivity.class);
			in.putExtra("KEY_FOR_MSG", um);
			startActivity(in);
			//标记为已读
			um.setIsRead(1);
		}

	}; 
	

	PullToRefreshBase.OnRefreshListener2<ListView> refreshlistener=new PullToRefreshBase.OnRefreshListener2<ListView>(){

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// Update the LastUpdatedLabel
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			//下拉刷新,则从头开始请求数据
			pageNo=1;
			isPaged=false;
			// Passes false so no progress dialog is shown; only the first load in onCreate passes
			// true.
			asyncRequest(false,pageNo,PAGE_SIZE);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// Update the LastUpdatedLabel
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			//上拉刷新加载下一页数据
			isPaged=true;
			// pageNo advances only after a page has arrived, so with pageNo 2 and pageCount 3 this
			// asks for page 3; once past the last page no request is sent.
			if(pageCount>=pageNo+1){
				asyncRequest(false,pageNo+1,PAGE_SIZE);
			}
		}};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_dynamic);
		ViewUtils.inject(this);
		TitleBarFragment titlebar=(TitleBarFragment)this.getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
		titlebar.setTitleLabel("系统消息");
		listview.setOnRefreshListener(refreshlistener);
		// Set a listener to be invoked when the list should be refreshed.

		//设置下拉,上拉显示内容
		listview.getLoadingLayoutProxy(true,false).setPullLabel("下拉刷新");
		listview.getLoadingLayoutProxy(false,true).setPullLabel("上提刷新");
		
		list=new ArrayList<UserMsg>();
		adpter=new SystemMsgAdapter(this,0,list);
		listview.setAdapter(adpter);
		listview.setOnItemClickListener(itemClickListener);
		pageNo=1;
		isPaged=false;
		asyncRequest(true,pageNo,PAGE_SIZE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws rows on return, so the read mark set by the click listener before the detail
		// screen opened becomes visible.
		adpter.notifyDataSetChanged();
	}
	
	
	private void asyncRequest(boolean display,int pageNo,int pageSize){
		HttpUtils http = new HttpUtils(5000);
		RequestParams params=new RequestParams();
		// The pageNo parameter shadows the field, so the page sent is the argument passed in.
		params.addQueryStringParameter("userId",SystemUtils.getUserID(SystemMsgActivity.this)+"");
		params.addQueryStringParameter("pageNo",pageNo+"");
		params.addQueryStringParameter("pageSize", pageSize+"");
		String url = API.API_SYSMSG_INDEX;
		
		// Replies are routed to ddi, which fills the list; display controls only the progress
		// dialog.
		CommonRequestCallBack crcb=new CommonRequestCallBack(ddi,SystemMsgActivity.this,getFragmentManager(),true,url);
		//设置是否显示PRGRESSDIALOG
		crcb.setDisplayProgressDialog(display);
		http.send(HttpRequest.HttpMethod.POST,
				url, params, crcb);
		
		
	}
	
	CommonRequestCallBack.DisplayDataInterface ddi=new CommonRequestCallBack.DisplayDataInterface(){

		@Override
		public void displayData(String content, boolean isFromCache, String urlResquested) {
			try{
				//下拉刷新,停止下拉状态
				listview.onRefreshComplete();
				
				JSONObject obj=new JSONObject(content);
				//0 CODE_REQUEST_OK
				if(obj.optInt("status")==SystemConfig.API_RESPONSE_STATE_SUCCESS){
					if(isPaged){
						//上拉加载,添加数据
						addItems(obj);
						// The field advances only after a next-page response succeeds, so a failed
						// request leaves it on the last page loaded.
						pageNo++;
					}else{
						//首次请求/下拉刷新,重置数据
						list.clear();
						addItems(obj);
					}
					//更新pageCount
					pageCount=obj.optJSONObject("map").optInt("pageCount");
					//正确显示mode
					if(pageNo>=pageCount){
						listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}else{
						listview.setMode(PullToRefreshBase.Mode.BOTH);
					}
					
					adpter.notifyDataSetChanged();
				}
			
			}catch(Exception e){
				// A malformed response, for example a success status with no map object, ends here
				// and its message is shown in a toast.
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void processFail(HttpException exception, String paramString) {
			//请求失败时,下拉刷新,停止下拉状态
			listview.onRefreshComplete();
		}};
	
	
	
	/**
	 * Appends one UserMsg per entry of map.list, in server order; when list is missing nothing is
	 * added, and missing fields take the optString and optInt defaults.
	 */
	private void addItems(JSONObject obj){
		JSONArray array=obj.optJSONObject("map").optJSONArray("list");
		if(array!=null){
			for(int i=0;i<array.length();i++){
				JSONObject o=array.optJSONObject(i);
				UserMsg um=new UserMsg();
				um.setTitle(o.optString("title"));
				um.setContent(o.optString("content"));
				
				//时间,直接显示已经转换好的字符串
				um.setTime(o.optString("showCreateTime"));
				//id
				um.setId(o.optInt("id"));
				//isread
				um.setIsRead(o.optInt("isRead"));
				this.list.add(um);
			}
		}
	}
	

}
