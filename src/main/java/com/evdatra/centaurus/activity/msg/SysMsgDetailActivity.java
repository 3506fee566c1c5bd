/*
 * Shows one system message: its content is rendered as HTML, with remote images, into a TextView,
 * and an optional team name is split off the end. onCreate reads the UserMsg from the intent
 * extra. It either renders that content directly or calls asyncRequestDetail, whose POST response
 * reaches ddi and is rendered the same way. The um field feeds both paths: the shown time always
 * comes from the intent copy, and its id keys the server request.
 */
package com.evdatra.centaurus.activity.msg;

import android.os.Bundle;
import android.text.Html;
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
import com.evdatra.centaurus.common.CommonRequestCallBack;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserMsg;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.URLImageParser;

import org.json.JSONObject;

public class SysMsgDetailActivity extends BaseActivity{
	/**
	 * Set from the intent extra in onCreate and read later by ddi and asyncRequestDetail, so it
	 * must be assigned before any request is sent.
	 */
	UserMsg um;
	
	@ViewInject(R.id.sysmsg_detail_webview)
	TextView webview;
	@ViewInject(R.id.sysmsg_detail_time)
	TextView time;
	@ViewInject(R.id.sysmsg_detail_teamname)
	TextView teamname;
	
	public static final String KEY_FOR_MSG = "KEY_FOR_MSG";
	static final String TEAM_NAME_MARKER = "parsec_mmm";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sysmsg_detail);
		ViewUtils.inject(this);
		FontUtils.setFont(this.getWindow().getDecorView());
		
		um = (UserMsg) this.getIntent().getSerializableExtra(KEY_FOR_MSG);
		
		TitleBarFragment titleBarFragment = (TitleBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title_bar_fragment);
		titleBarFragment.setTitleLabel(this.getString(R.string.app_nickname)+"团队");

		
		// When the head icon equals "WebLoading", the body is fetched from the server with the
		// progress dialog shown, instead of being taken from the intent.
		if("WebLoading".equals(um.getHeadIcon()))
			asyncRequestDetail(true);
		else{
			time.setText(um.getTime());
			Html.ImageGetter imgGetter = new URLImageParser(webview, this.getBaseContext());
			
			String str = um.getContent();
			// the team name follows the marker at the end of the content
			if (str.contains(TEAM_NAME_MARKER)) {
				// Everything after the first marker becomes the team name. Example:
				// "Hi<br/>parsec_mmmTeam A" gives the team name "Team A" and the body "Hi<br/>".
				// The replace call also strips any later markers from the tail.
				String teamNameText = str.substring(str.indexOf(TEAM_NAME_MARKER),
						str.length()).replace(TEAM_NAME_MARKER, "");
				str = str.substring(0, str.indexOf(TEAM_NAME_MARKER));
				teamname.setText(teamNameText);
			}
			// URLImageParser is the image getter, so <img> tags load into this TextView; no tag
			// handler is passed.
			webview.setText(Html.fromHtml(str,	imgGetter, null));
		}
	}
	
	/**
	 * Built when the activity object is constructed, so it already exists when onCreate starts a
	 * request. Only a status equal to the success constant updates the views; any other status is
	 * ignored silently.
	 */
	CommonRequestCallBack.DisplayDataInterface ddi = new CommonRequestCallBack.DisplayDataInterface() {
		
		@Override
		public void displayData(String responseInfo,boolean loadFromCache,String url) {
			try {
				JSONObject obj = new JSONObject(responseInfo);
				if(obj.optInt("status")==SystemConfig.API_RESPONSE_STATE_SUCCESS){
					time.setText(um.getTime());
					Html.ImageGetter imgGetter = new URLImageParser(webview, getBaseContext());
					// The content is read from map.sysmsg.content. A missing map or sysmsg makes
					// optJSONObject return null, the next call throws, and the catch below turns
					// that into a toast.
					JSONObject msgJsonObj = obj.optJSONObject("map").optJSONObject("sysmsg");
					String str = msgJsonObj.optString("content");
					if (str.contains(TEAM_NAME_MARKER)) {
						String teamNameText = str.substring(str.indexOf(TEAM_NAME_MARKER),
								str.length()).replace(TEAM_NAME_MARKER, "");
						str = str.substring(0, str.indexOf(TEAM_NAME_MARKER));
						teamname.setText(teamNameText);
					}
					webview.setText(Html.fromHtml(str,imgGetter,null));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT)
				.show();
			}
		}
		
		@Override
		public void processFail(HttpException error,String msg) {
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
			.show();
		}
	};
	
	private void asyncRequestDetail(boolean display){
		// 5000 is the connection timeout, in milliseconds, given to HttpUtils.
		HttpUtils http = new HttpUtils(5000);
		RequestParams params = new RequestParams();
		String url = API.API_SYSMSG_DETAIL;
		// userId and msgId travel in the query string even though the method is POST. The display
		// flag decides whether the callback shows a progress dialog.
		params.addQueryStringParameter("userId", SystemUtils.getUserID(this)+"");
		params.addQueryStringParameter("msgId", um.getId()+"");
		CommonRequestCallBack crcb = new CommonRequestCallBack(ddi,this,this.getFragmentManager(),true,url);
		crcb.setDisplayProgressDialog(display);
		http.send(HttpRequest.HttpMethod.POST, url, params, crcb);
	}
}
