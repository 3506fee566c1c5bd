/*
 * Loads the current user's posting history from the server and shows it as month headers, each
 * with a collapsible list of posts, and lets the user withdraw or republish a post. onCreate sends
 * the history request. Both that request and the state-change request report through the shared
 * ddi callback, which tells them apart by the API tag passed to CommonRequestCallBack. The history
 * response builds the views and records each post in btnMap by id, so that a later state-change
 * response can find the button to relabel. viewlist holds the month containers, and displaySubItem
 * shows one of them at a time.
 */
package com.evdatra.centaurus.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.evdatra.centaurus.activity.group.TopicDetailActivity;
import com.evdatra.centaurus.common.CommonRequestCallBack;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.ArticleRecord;
import com.evdatra.centaurus.util.FontUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleRecordActivity extends BaseActivity{
	@ViewInject(R.id.article_record_scroll_container)
	LinearLayout scrollContainer;
	/**
	 * Month containers in server order; displaySubItem walks them so that exactly the one whose
	 * tag matches stays visible.
	 */
	List<ViewGroup> viewlist;
	CommonRequestCallBack.DisplayDataInterface ddi= new CommonRequestCallBack.DisplayDataInterface() {
		@Override
		public void displayData(String result, boolean showToast,String tag) {
			try {
				JSONObject resultdata=new JSONObject(result);
				// Both branches are checked on their own by tag; the list is rebuilt only on a
				// success status, while the state branch below runs without a status check.
				if(resultdata.optInt("status")==SystemConfig.API_RESPONSE_STATE_SUCCESS && API.API_ARTICLE_RECORD.equals(tag)) {
					JSONArray root = resultdata.optJSONArray("list");
					viewlist.clear();
					LayoutInflater inflater = LayoutInflater.from(getBaseContext());
					View monthview;
					Object firstMonth=null;
					// A missing "list" array adds no months and leaves viewlist empty, so the
					// displaySubItem(null) call below changes nothing.
					if(root!=null) {
						for(int i=0;i<root.length();i++){
							JSONObject month = root.optJSONObject(i);
							monthview = inflater.inflate(R.layout.ic_article_record_listitem, null);
							TextView monthText = (TextView) monthview.findViewById(R.id.article_record_month);
							ViewGroup monthContainer = (ViewGroup) monthview.findViewById(R.id.article_record_month_container);
							monthText.setText(month.optString("name"));
							// The month text doubles as the key linking header and container;
							// displaySubItem compares it by reference, so this relies on getText()
							// returning the same object on each call.
							monthContainer.setTag(monthText.getText());
							monthText.setTag(monthText.getText());
							if(i==0)firstMonth=monthText.getText();
							JSONArray arry=month.optJSONArray("subList");
							if(arry!=null && arry.length()>0){
								for (int j=0;j<arry.length() ;j++){
									JSONObject child=arry.optJSONObject(j);
									View dayview = inflater.inflate(R.layout.ic_article_record_listsubitem, null);
									TextView dayText=(TextView)dayview.findViewById(R.id.article_record_day);
									TextView dayContent=(TextView)dayview.findViewById(R.id.article_record_content);
									Button stateBtn=(Button)dayview.findViewById(R.id.article_record_state);
									ArticleRecord ar=new ArticleRecord();
									ar.setContent(child.optString("content"));
									ar.setFkType(child.optInt("fkType"));
									ar.setId(child.optInt("id"));
									ar.setPublicDate(child.optString("publicDate"));
									ar.setPublicDay(child.optInt("publicDay"));
									ar.setPublicMonth(child.optInt("publicMonth"));
									ar.setState(child.optInt("state"));
									ar.setStateBtn(stateBtn);
									// State 0 offers withdrawal and state 2 offers republishing,
									// and both are clickable; state 1 shows a label with no
									// listener, and any other value keeps the layout's default
									// button text.
									if (ar.getState().intValue() == 0){
										stateBtn.setText("取消发布");
										stateBtn.setTag(ar);
										stateBtn.setOnClickListener(btnOnClick);
									}else if (ar.getState().intValue() == 1){
										stateBtn.setText("内容违规");
									}else if(ar.getState().intValue() == 2){
										stateBtn.setText("重新发布");
										stateBtn.setTag(ar);
										stateBtn.setOnClickListener(btnOnClick);

									}
									// Keyed by article id, so a later entry with the same id
									// replaces the earlier one in the map.
									btnMap.put(ar.getId(), ar);
									dayText.setText(ar.getPublicDate());
									dayContent.setText(ar.getContent());
									dayview.setTag(ar);
									dayview.setOnClickListener(articleRecordOnClick);
									monthContainer.addView(dayview);
								}
							}else{
								View dayview = inflater.inflate(R.layout.ic_article_record_listsubitem, null);
								TextView dayText=(TextView)dayview.findViewById(R.id.article_record_day);
								Button stateBtn=(Button)dayview.findViewById(R.id.article_record_state);
								stateBtn.setVisibility(View.INVISIBLE);
								dayText.setText("没有发帖记录");
								monthContainer.addView(dayview);
							}
							monthText.setOnClickListener(viewOnClick);
							scrollContainer.addView(monthview);
							viewlist.add(monthContainer);
						}
					}
					// After every rebuild the first month is expanded and the rest are collapsed.
					displaySubItem(firstMonth);
				}
				if(API.API_ARTICLE_CANCEL_OR_RELEASE.equals(tag)){
					// optInt yields 0 for a missing key, so a response without "state" relabels
					// the button with the state-0 text; the button is relabeled only here, after
					// the server answers, never on click.
					Integer artId = resultdata.optInt("id");
					Integer artState = resultdata.optInt("state");
					ArticleRecord ar = btnMap.get(artId);
						ar.setState(artState);
						if (artState == 0){
							ar.getStateBtn().setText("取消发布");
						}else if(artState == 2){
							ar.getStateBtn().setText("重新发布");
						}else{
							ar.getStateBtn().setText("内容违规");
						}
				}
			}catch(Exception ex){
				ex.printStackTrace();
				Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void processFail(HttpException error, String msg) {
			Toast.makeText(getBaseContext(),msg, Toast.LENGTH_SHORT).show();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_record);
		ViewUtils.inject(this);
		FontUtils.setFont(getWindow().getDecorView());
		TitleBarFragment fragment=(TitleBarFragment)getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
		fragment.setTitleLabel("发帖记录");
		btnMap = new HashMap<>();
		viewlist=new ArrayList<ViewGroup>();
		asyncRequest(true);
	}
	View.OnClickListener viewOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			displaySubItem(v.getTag());
		}
	};
	View.OnClickListener articleRecordOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ArticleRecord ar=(ArticleRecord)v.getTag();
			if(ar.getFkType()>0){//圈子文章
				Intent intent=new Intent(getBaseContext(), TopicDetailActivity.class);
				intent.putExtra("art_id", ar.getId());
				startActivity(intent);
			}else{//主题文章
				Intent intent=new Intent(getBaseContext(), CollocationDetailActivity.class);
				intent.putExtra("art_id", ar.getId());
				startActivity(intent);
			}
		}
	};
	View.OnClickListener btnOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ArticleRecord ar=(ArticleRecord)v.getTag();
			// The request asks for the opposite state: 0 sends "2" and 2 sends "0". The local
			// state is unchanged until the response arrives, so one click fires at most one
			// request, and repeated clicks before then send the same request again.
			if(ar.getState() == 0) {
				asyncRequestUpdateArticleState(true, ar.getId().toString(), "2");
			}
			if(ar.getState() == 2){
				asyncRequestUpdateArticleState(true, ar.getId().toString(), "0");
				
			}
		}
	};
	Map<Integer, ArticleRecord> btnMap;
	private void asyncRequest(boolean showToast) {
		// 5000 is passed to HttpUtils as its timeout, and each request builds a new client.
		HttpUtils http=new HttpUtils(5000);
		RequestParams params=new RequestParams();
		// The user id becomes query text by being appended to a StringBuilder.
		params.addQueryStringParameter("userId", new StringBuilder().append(SystemUtils.getUserID(this)).toString());
		CommonRequestCallBack crcb=new CommonRequestCallBack(ddi, this, getFragmentManager(), true, API.API_ARTICLE_RECORD);
		crcb.setDisplayProgressDialog(showToast);
		http.send(HttpRequest.HttpMethod.POST, API.API_ARTICLE_RECORD, params, crcb);
	}
	private void asyncRequestUpdateArticleState(boolean showToast,String artId,String state){
		HttpUtils http=new HttpUtils(5000);
		RequestParams params=new RequestParams();
		params.addQueryStringParameter("id", artId);
		params.addQueryStringParameter("state", state);
		CommonRequestCallBack crcb=new CommonRequestCallBack(ddi, this, getFragmentManager(), true, API.API_ARTICLE_CANCEL_OR_RELEASE);
		crcb.setDisplayProgressDialog(showToast);
		http.send(HttpRequest.HttpMethod.POST, API.API_ARTICLE_CANCEL_OR_RELEASE, params, crcb);
	}
	private void displaySubItem(Object tag){
		for(ViewGroup vg:viewlist){
			// != compares references, not text: a container stays visible only when its tag is the
			// very object passed in, and a null tag hides every tagged container.
			if(vg.getTag()!=tag){
				vg.setVisibility(View.GONE);
			}else{
				vg.setVisibility(View.VISIBLE);
			}
		}
	}
}
