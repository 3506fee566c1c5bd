/*
 * Loads the full collocation feed from the server page by page and lays the items out as a
 * two-column staggered grid. loadData posts a JSON request built from pageNo and pageSize. On
 * success it stores pageCount, clears the columns and switches between the data view and the empty
 * view on page 1, then passes the response map to showData. showData inflates one item view per
 * entry, alternates them between the two columns, and wires taps to the detail and friend screens.
 * refreshData and loadMoreData reset or advance pageNo before reloading, and progress is shown and
 * closed through static CollocationIndexFragment methods.
 */
package com.evdatra.centaurus.activity.collocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.core.BitmapSize;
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
import com.evdatra.centaurus.activity.friend.FriendDetailActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.model.CollocationDataRequestParam;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.view.CircularImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllCollocationListFragment extends BaseFragment{
	public static final String TAG = "AllCollocationListFragment";
	@ViewInject(R.id.dataView) private LinearLayout dataView;//有数据显示的控件
	@ViewInject(R.id.notFoundDataView) private LinearLayout notFoundDataView;//没有数据显示的控件
	@ViewInject(R.id.firstColumn) private LinearLayout firstColumn;//第一列的容器
	@ViewInject(R.id.secondColumn) private LinearLayout secondColumn;//第二列的容器
	@ViewInject(R.id.tryAginButton) private Button tryAginButton;//重试按钮
	/**
	 * 1-based page number sent with each request.
	 */
	private int pageNo = 1;//页码
	private int pageSize = 6;//每页的记录数
	/**
	 * Stays 0 until a successful response arrives, so loadMoreData before then only shows the
	 * no-more toast.
	 */
	private int pageCount = 0;//总页数
	/**
	 * Set in onAttach, which runs before onCreateView, so it is available by the time loadData is
	 * first called.
	 */
	private Context mContext;
	/**
	 * Computed in initView and reused by showData to scale each cover image to the column width.
	 */
	private int colWidth = 0;
	/**
	 * Shared by every cover load and caps decoded bitmaps at colWidth by 700.
	 */
	private BitmapDisplayConfig bc = new BitmapDisplayConfig();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_collocation_list, container, false);
		ViewUtils.inject(this,view);//注入view和事件
		initView();
		loadData();
		return view;
	}
	
	private void initView(){
		// Half the screen width minus 10; for example, a width of 1080 gives 530. The 3-unit inner
		// margins below keep the two columns apart.
		colWidth = getScreenWidth()/2 - 10;
		bc.setBitmapMaxSize(new BitmapSize(colWidth,700));
		LinearLayout.LayoutParams lLP = new LinearLayout.LayoutParams(colWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		lLP.rightMargin = 3;
		firstColumn.setLayoutParams(lLP);	
		
		LinearLayout.LayoutParams lRP = new LinearLayout.LayoutParams(colWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		lRP.leftMargin = 3;
		secondColumn.setLayoutParams(lRP);	
	}
	
	/**
	 *下拉刷新数据列表
	 **/
	public void refreshData(){
		// Going back to page 1 makes onSuccess clear both columns before filling them again.
		pageNo = 1;
		pageCount = 0;
		loadData();
	}
	
	/**
	 *上拉加在更多数据
	 **/
	public void loadMoreData(){	
		// Example: with pageCount 3, pages 1 and 2 advance and reload, and page 3 shows the toast.
		if(pageNo<pageCount){
			pageNo++;
			loadData();	
		}else{
			Toast.makeText(mContext, "没有更多搭配了", Toast.LENGTH_SHORT).show();
		}		
	}
	
	/**
	 * 重新加载按钮被点击
	 **/
	@OnClick(R.id.tryAginButton)
	public void tryAginButtonOnClick(View v){
		CollocationIndexFragment.setIsPulling(false);
		notFoundDataView.setVisibility(View.GONE);
		loadData();	
	}
	
	private void loadData(){
		RequestParams params = new RequestParams();
		CollocationDataRequestParam entity = new CollocationDataRequestParam();
		entity.setPageNo(pageNo);
		entity.setPageSize(pageSize);
		entity.setQuerytype(1);//全部搭配查询
		// A user id of 0 is sent as -1.
		entity.setUserId(SystemUtils.getUserID(mContext)!=0?SystemUtils.getUserID(mContext):-1);
		// The whole entity is serialised into a single "json" body field.
		params.addBodyParameter("json",JsonUtil.object2Json(entity));
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,API.GET_COLLOCATION_DATA,params,
				new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				// Only a failed first page switches to the empty view with the retry button; on
				// later pages the items already shown stay.
				if(pageNo==1){
					notFoundDataView.setVisibility(View.VISIBLE);
					dataView.setVisibility(View.GONE);
				}
				CollocationIndexFragment.closeProgress();	
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Progress is closed before the isAdded check, so it also closes when the fragment
				// has left the screen.
				CollocationIndexFragment.closeProgress();
				// 离开界面后才到的回复不再显示
				if(!isAdded()){
					return;
				}
				SystemUtils.log(TAG,"全部搭配列表数据:"+responseInfo.result);	
				try {
				    JSONObject responseJsonObject =  new JSONObject(responseInfo.result);
				    // Any other status shows the server-error toast and leaves the current items
				    // unchanged.
				    if(responseJsonObject.getInt("status")==SystemConfig.API_RESPONSE_STATE_SUCCESS){//正常
				    	pageCount = responseJsonObject.getJSONObject("map").getInt("pageCount");//总页数
						// Page 1 replaces the grid content, while later pages append to it.
						if(pageNo==1){
							firstColumn.removeAllViews();
							secondColumn.removeAllViews();
							if(responseJsonObject.getJSONObject("map").getJSONArray("list").length()==0){
								dataView.setVisibility(View.GONE);
								notFoundDataView.setVisibility(View.VISIBLE);
							}else{
								dataView.setVisibility(View.VISIBLE);
								notFoundDataView.setVisibility(View.GONE);
							}
						}else{
							dataView.setVisibility(View.VISIBLE);
							notFoundDataView.setVisibility(View.GONE);
						}
				    	showData(responseJsonObject.getJSONObject("map"));//解析并填充数据
				    }else{
						Toast.makeText(mContext, "服务器异常,请稍候重试", Toast.LENGTH_SHORT).show();	
				    }
				} catch (JSONException e) {
					e.printStackTrace();	
					Toast.makeText(mContext, "服务器异常,请稍候重试", Toast.LENGTH_SHORT).show();		
				}
			}

			@Override
			public void onStart() {
				CollocationIndexFragment.showProgress();
			}
		});
	}

	/**
	 * 显示数据
	 *@param resultJsonObject 搭配数据对象 
	 **/
	private void showData(JSONObject resultJsonObject) throws JSONException {
		// Each list entry must have id, headIcon, praise, evaluate, userId, nickName and content;
		// getInt and getString throw JSONException when a key is missing.
		JSONArray collJsonArray = resultJsonObject.getJSONArray("list");
		JSONObject collItemJsonObject = new JSONObject();
		Log.d(TAG, "搭配数:" + collJsonArray.length());
		Log.d(TAG, "搭配数据:"+ resultJsonObject.toString());
		for (int i = 0; i < collJsonArray.length(); i++) {
			collItemJsonObject = collJsonArray.getJSONObject(i);
			// These final copies are captured by the click listeners below, so each item opens its
			// own collocation and user.
			final int collID = collItemJsonObject.getInt("id");
			final String userHeadUrl = collItemJsonObject.getString("headIcon");
			final String goodTotal = collItemJsonObject.getString("praise");
			final String commentTotal = collItemJsonObject.getString("evaluate");
			final int userID = collItemJsonObject.getInt("userId");
			// The item is inflated with no parent, and its size comes from the column it is later
			// added to.
			View collItemView = LayoutInflater.from(mContext).inflate(R.layout.ic_collocation_list_item, null);
			LinearLayout itemButton= (LinearLayout) collItemView.findViewById(R.id.itemButton);
			itemButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {//进入搭配详情界面
					Intent intent = new Intent(mContext,CollocationDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("art_id", collID);
					bundle.putString("user_head_url", userHeadUrl);
					bundle.putString("good_total",goodTotal);
					bundle.putString("comment_total",commentTotal);
					intent.putExtras(bundle);
					AllCollocationListFragment.this.startActivity(intent);
				}
			});
			ImageView collTitleImageView = (ImageView)collItemView.findViewById(R.id.collocationPhotoImageView);
			// When picUrl is absent or null, the cover is looked up locally by collID; if none is
			// found, the image is made INVISIBLE, which keeps its space in the item.
			if(!collItemJsonObject.isNull("picUrl")){
				SystemUtils.log(TAG, "加载远程搭配封面图片URL:"+collItemJsonObject.getString("picUrl"));
				BaseApplication.getInstance().bitmapUtils.display(collTitleImageView,collItemJsonObject.getString("picUrl"),bc,new BitmapLoadCallBack<View>(){
					@Override
					public void onLoadCompleted(View container, String uri,Bitmap bitmap, BitmapDisplayConfig config,BitmapLoadFrom from) {
						int originWidth = bitmap.getWidth();
						int originHeight = bitmap.getHeight();
						ImageView iv = ((ImageView) container);
						ViewGroup.LayoutParams params = iv.getLayoutParams();  
						params.width = colWidth;
						// Keeps the aspect ratio at the column width; for example, colWidth 530
						// and a 400 by 600 bitmap give a height of 795.
						params.height = Math.round(colWidth / ((float) originWidth) *originHeight);
						iv.setLayoutParams(params);					
						AnimationUtils am = new AnimationUtils();
						iv.setAnimation(am.loadAnimation(mContext,R.anim.fade));
						iv.setImageBitmap(bitmap);
					}
					@Override
					public void onLoadFailed(View container, String uri,Drawable drawable) {
						
					}});
			}else{
				SystemUtils.log(TAG, "加载本地搭配封面图片如果有,搭配ID:"+collID);
				String localCoverPicPath = SystemUtils.getLocalCollCoverPicPath(mContext,BaseApplication.getInstance().dbUtils,collID);
				if(!TextUtils.isEmpty(localCoverPicPath)){
					BaseApplication.getInstance().bitmapUtils.display(collTitleImageView,localCoverPicPath,bc,new BitmapLoadCallBack<View>(){
						@Override
						public void onLoadCompleted(View container, String uri,Bitmap bitmap, BitmapDisplayConfig config,BitmapLoadFrom from) {
							int originWidth = bitmap.getWidth();
							int originHeight = bitmap.getHeight();
							ImageView iv = ((ImageView) container);
							ViewGroup.LayoutParams params = iv.getLayoutParams();  
							params.width = colWidth;
							// Same scaling as the remote cover.
							params.height = Math.round(colWidth / ((float) originWidth) *originHeight);
							iv.setLayoutParams(params);					
							AnimationUtils am = new AnimationUtils();
							iv.setAnimation(am.loadAnimation(mContext,R.anim.fade));
							iv.setImageBitmap(bitmap);
						}		
						@Override
						public void onLoadFailed(View container, String uri,Drawable drawable) {	

						}});
				}else{
					/**没有则隐藏布局**/
					collTitleImageView.setVisibility(View.INVISIBLE);	
				}	
			}
			CircularImage userHeadImage = (CircularImage)collItemView.findViewById(R.id.userHeadImageView);
			// An empty head icon URL falls back to the default head drawable.
			if(!TextUtils.isEmpty(userHeadUrl)){
				BaseApplication.getInstance().bitmapUtils.display(userHeadImage,userHeadUrl);
			}else{
				userHeadImage.setImageDrawable(getResources().getDrawable(R.drawable.default_user_head));
			}
			userHeadImage.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,FriendDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("user_id", userID);
					intent.putExtras(bundle);
					AllCollocationListFragment.this.startActivity(intent);	
				}			
			});
			TextView userNameTextView = (TextView)collItemView.findViewById(R.id.userNickNameTextView);
			// Names and counts are set from the same entry; the praise and evaluate strings match
			// what the detail screen receives.
			userNameTextView.setText(collItemJsonObject.getString("nickName"));
			TextView collocationSummaryTextView = (TextView)collItemView.findViewById(R.id.collocationSummaryTextView);
			collocationSummaryTextView.setText(collItemJsonObject.getString("content"));	
			TextView commentTotalTextView = (TextView)collItemView.findViewById(R.id.commentTotalTextView);
			commentTotalTextView.setText(" "+collItemJsonObject.getString("evaluate"));
			TextView goodTotalTextView = (TextView)collItemView.findViewById(R.id.goodTotalTextView);
			goodTotalTextView.setText(" "+collItemJsonObject.getString("praise"));
		
			/**字体样式设置**/
			FontUtils.setFont(collItemView);
			// Even indexes go to the first column and odd ones to the second. The index restarts
			// at 0 for every page, so each page starts in the first column.
			if(i%2==0){
				firstColumn.addView(collItemView);
			}else{
				secondColumn.addView(collItemView);
			}		
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This is the context used for requests, toasts, inflation and starting activities.
		mContext = activity;
	}
}
