/*
 * Shows, page by page, the posts of users the current user follows, loaded from the collocation
 * data endpoint and built into rows inside dataView. onCreateView injects the views, sizes the
 * thumbnails and installs the static reload handler, then either loads page 1 or shows the
 * not-logged-in state. loadData posts the page request, and its callback either fills dataView
 * through showData or switches notFoundDataView into one of its states. Those states share
 * tryAginButton and give it a new click action each time. pageNo, pageCount and isLoaded are
 * shared by refreshData, loadMoreData and the callback, so paging depends on the pageCount from
 * the last successful response.
 */
package com.evdatra.centaurus.activity.collocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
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
import com.evdatra.centaurus.activity.group.TopicDetailActivity;
import com.evdatra.centaurus.activity.user.UserCloakroomActivity;
import com.evdatra.centaurus.activity.user.UserRegisterActivity;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.model.CollocationDataRequestParam;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.view.CircularImage;
import com.evdatra.centaurus.view.DashedLineView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttenCollocationListFragment extends BaseFragment{

	public static final String TAG = "AttenCollocationListFragment";
	
	@ViewInject(R.id.dataView)
	private LinearLayout dataView;//数据显示区域布局
	@ViewInject(R.id.notFoundDataView)
	private LinearLayout notFoundDataView;// 没有找到数据的布局
	@ViewInject(R.id.tryAginButton)
	private Button tryAginButton;// 重新加载数据的按钮
	
	// 上下文
	private Context mContext;
	// 当前页数，每页条数，一共有多少页
	private int pageNo = 1;
	/**
	 * Number of rows asked for per request; the server's pageCount is counted in pages of this
	 * size.
	 */
	private int pageSize = 10;
	/**
	 * Stays 0 until a successful response arrives, so loadMoreData refuses to page before then and
	 * after each refresh.
	 */
	private int pageCount = 0;
	/**
	 * Sent unchanged as querytype in every request.
	 */
	private int queryType = 3;
	// 照片地址
	String photoUrl = "";
	/**
	 * Holds 60 until initView replaces it with the same size converted from dp to pixels.
	 */
	private int photoSize = 60;
	/**
	 * Set once any response is parsed without error; while false, onHiddenChanged retries with a
	 * refresh.
	 */
	private boolean isLoaded = false;
	public static Handler reloadDataHandler;
	// 本Fragment创建的reloadDataHandler
	private Handler ownReloadDataHandler;
	/**
	 * One LayoutParams object shared by every thumbnail ImageView added in showData, so they all
	 * get the same square size and left margin.
	 */
	LinearLayout.LayoutParams photoLayoutParams;

	/**
	 * 创建并初始化视图
	 */
	public View onCreateView(LayoutInflater mInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		
		View v = mInflater.inflate(R.layout.fragment_my_focus_list, viewGroup, false);
		// Fills the @ViewInject fields and binds the @OnClick method, so it must run before
		// initView and before any show method touches dataView or tryAginButton.
		ViewUtils.inject(this,v);
		FontUtils.setFont(v);
		initView();
		handler();
		
		if (isLogin()) {
			loadData();
		} else {
			showNoLoginView();
		}
		return v;
	}
	
	/**
	 * 初始化界面
	 */
	private void initView(){
		// mContext comes from onAttach, which runs before onCreateView. On a density of 2.0, for
		// example, 60dp gives 120 pixels.
		photoSize = dip2px(mContext, 60.0F);
		photoLayoutParams = new LinearLayout.LayoutParams(
				photoSize, photoSize);
		// setMargins takes pixels, so the 5 pixel left gap is not scaled by density.
		photoLayoutParams.setMargins(5, 0, 0, 0);
	}
	
	/**
	 * 创建收到消息时刷新数据的Handler
	 */
	private void handler(){
		// The handler is static, so each onCreateView replaces it. A message sent to it reloads
		// the latest instance from page 1, unless it is no longer attached; onDestroy clears it
		// while it is still this instance's.
		reloadDataHandler = ownReloadDataHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (isAdded()) {
					refreshData();
				}
			}
		};
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 静态handler不再指向已销毁的Fragment
		if (reloadDataHandler == ownReloadDataHandler) {
			reloadDataHandler = null;
		}
	}

	/**
	 * 刷新数据
	 */
	public void refreshData(){
		if (isLogin()) {
			// Resetting pageCount to 0 keeps loadMoreData from paging until the new first page
			// reports a count.
			pageNo = 1;
			pageCount = 0;
			loadData();
		} else {
			showNoLoginView();
		}
	}
	
	/**
	 * 加载更多数据
	 */
	public void loadMoreData(){
		// With pageCount 3, calls move pageNo from 1 to 2 and then to 3; the next call only shows
		// the toast.
		if(pageNo<pageCount){
			pageNo ++;
			loadData();
		}else{
			Toast.makeText(mContext, "没有找到更多数据了", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 刷新数据按钮
	 * @param view
	 */
	@OnClick(R.id.tryAginButton)
	public void tryAginButtonOnClick(View view){
		// Only reached while the injected listener is still in place; the show methods below
		// replace the button's listener with setOnClickListener.
		refreshData();
	}
	
	/**
	 * 加载数据
	 */
	private void loadData(){
		RequestParams ajaxParams = new RequestParams();
		CollocationDataRequestParam requestParam = new CollocationDataRequestParam();
		requestParam.setPageNo(pageNo);
		requestParam.setPageSize(pageSize);
		requestParam.setQuerytype(queryType);
		// A user id of 0 is sent as -1.
		requestParam.setUserId(
				SystemUtils.getUserID(mContext) != 0 ? SystemUtils.getUserID(mContext) : -1);
		
		// The whole request object is serialized to JSON and sent as the single form field named
		// json.
		ajaxParams.addBodyParameter("json", JsonUtil.object2Json(requestParam));
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.GET_COLLOCATION_DATA, ajaxParams, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				
			}

			@Override
			public void onFailure(HttpException e, String results) {
				// 离开界面后才到的回复不再显示
				if(!isAdded()){
					return;
				}
				// On page 1 the list is replaced by the retry view; on later pages the items
				// already shown stay, a toast appears and the next load-more asks for the failed
				// page again.
				if(pageNo==1){
					showDataLoadFailureView();
				}else{
					pageNo--;
					Toast.makeText(mContext, "网络不给力呀,请检查网络后重试",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> results) {
				// 离开界面后才到的回复不再显示
				if(!isAdded()){
					return;
				}
				SystemUtils.log(TAG, "我关注人动态数据:"+results.result);
				try {
					JSONObject jsonObject = new JSONObject(results.result);
					// Only status 0 changes the view; any other status leaves the screen as it was
					// but still marks the fragment as loaded.
					int responseCode = jsonObject.getInt("status");
					if (responseCode == 0) {
						pageCount = jsonObject.getJSONObject("map").getInt("pageCount");
						// 请求成功
						if (pageNo == 1) {
							// On page 1 an empty list means the user follows nobody; on later
							// pages it only gives a toast and leaves the shown rows alone.
							if (jsonObject.getJSONObject("map").getJSONArray("list").length() > 0) {
								showDataView();
								// 初次加载数据
								dataView.removeAllViews();
								showData(jsonObject.getJSONObject("map"));
							} else {
								// 显示没有找到数据视图
								showNoFocusView();
							}
						} else {
							if (jsonObject.getJSONObject("map").getJSONArray("list").length() > 0) {
								showDataView();
								// 如果还有更多数据则加载
								showData(jsonObject.getJSONObject("map"));
							} else {
								Toast.makeText(
										mContext,
										"未找到更多数据!",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					// Reached for both status 0 and other statuses, as long as the JSON parsed.
					isLoaded = true;
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse error on any page, even a later one, hides the rows and shows the
					// retry view.
					showDataLoadFailureView();
				}
			}

		});
	}
	
	/**
	 * Builds one inflated row per element of the list array and appends it to dataView, so page 1
	 * must clear dataView first. A row always has a head image and nickname; the topic, post and
	 * wardrobe sections are shown only when their keys are present and not null. Throws
	 * JSONException if userId or nickName is missing, leaving rows added so far in place.
	 */
	private void showData(JSONObject collJsonObj) throws JSONException{
		JSONArray collJsonArray = collJsonObj.getJSONArray("list");
		JSONObject itemJsonObj = new JSONObject();
		String headUrl;
		for (int i = 0; i < collJsonArray.length(); i++) {
			itemJsonObj = collJsonArray.getJSONObject(i);
			// 用户Id，头像URL，昵称
			final int friendUserID = itemJsonObj.getInt("userId");
			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// falls back to the default head image.
			if(!itemJsonObj.isNull("headIcon"))
				headUrl = itemJsonObj.getString("headIcon");
			else
				headUrl = "";
			
			View itemView = LayoutInflater.from(mContext).inflate(
					R.layout.ic_focus_user_list_item,null);
			CircularImage userHeadImage = (CircularImage) itemView
					.findViewById(R.id.userHeadImageView);
			if(!TextUtils.isEmpty(headUrl)){
				BaseApplication.getInstance().bitmapUtils.display(userHeadImage, headUrl);
			}else{
				userHeadImage.setImageDrawable(getResources().getDrawable(R.drawable.default_user_head));
			}			
			userHeadImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 进入用户详情
					Intent intent = new Intent(mContext,
							FriendDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("user_id", friendUserID);// 用户id
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			TextView userNameTextView = (TextView) itemView
					.findViewById(R.id.userNickNameTextView);
			userNameTextView.setText(itemJsonObj.getString("nickName"));
			// The topic row is revealed only when interestId is present; its text is read from
			// interestContent.
			if(!itemJsonObj.isNull("interestId")){
				// 最新的话题
				LinearLayout bestNewTopicItemButton = (LinearLayout) itemView
						.findViewById(R.id.bestNewTopicItemButton);
				final int topicId = itemJsonObj.getInt("interestId");
				bestNewTopicItemButton.setVisibility(View.VISIBLE);
				
				bestNewTopicItemButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 进入话题详情页面
								Bundle bundle = new Bundle();
								bundle.putInt("art_id", topicId);// 话题ID
								Intent intent = new Intent(mContext,
										TopicDetailActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						});
				TextView topicTextView = (TextView) itemView
						.findViewById(R.id.topicTextView);
				topicTextView.setText(itemJsonObj
						.getString("interestContent"));
			}
			if(!itemJsonObj.isNull("artId")){//当有参数artId时，显示最新搭配区
				// 最新搭配的照片
				DashedLineView spaceLine1 = (DashedLineView) itemView
						.findViewById(R.id.spceLine1);
				spaceLine1.setVisibility(View.VISIBLE);
				LinearLayout bestNewCollItemButton = (LinearLayout) itemView
						.findViewById(R.id.bestNewCollItemButton);
				bestNewCollItemButton.setVisibility(View.VISIBLE);
				// The poster's head URL is handed to the detail screen along with the post id.
				final String collHeadUrl = headUrl;
				final int collId = itemJsonObj.getInt("artId");
				bestNewCollItemButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 进入搭配详情页面
								Intent intent = new Intent(
										mContext,
										CollocationDetailActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("art_id", collId);// 搭配ID
								bundle.putString("user_head_url", collHeadUrl);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						});
				LinearLayout collPhotoListView = (LinearLayout) itemView
						.findViewById(R.id.collPhotoListView);
				JSONArray collPhotoJsonArray = itemJsonObj.getJSONArray("artImgs");
				// Each string in artImgs becomes one thumbnail, added in array order.
				for(int i1=0;i1<collPhotoJsonArray.length();i1++){
					photoUrl = collPhotoJsonArray.getString(i1);
					ImageView photoImageView = new ImageView(mContext);
					photoImageView.setLayoutParams(photoLayoutParams);
					photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					collPhotoListView.addView(photoImageView);
					BaseApplication.getInstance().bitmapUtils.display(
							photoImageView, photoUrl);
				}
			}

			
			// optInt gives 0 when enableClothesRoom is missing, which hides the section; with
			// enableClothesRoom 1 and only skirt set, the section shows a single thumbnail.
			if(itemJsonObj.optInt("enableClothesRoom")>0 && (!itemJsonObj.isNull("skirt") || !itemJsonObj.isNull("upClothes") || !itemJsonObj.isNull("downClothes"))){
				DashedLineView spaceLine2 = (DashedLineView) itemView
						.findViewById(R.id.spceLine2);
				spaceLine2.setVisibility(View.VISIBLE);
				LinearLayout bestNewWardrobeItemButton = (LinearLayout) itemView
						.findViewById(R.id.bestNewWardrobeItemButton);
				bestNewWardrobeItemButton.setVisibility(View.VISIBLE);
				bestNewWardrobeItemButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 进入用户的衣橱
								Bundle bundle = new Bundle();
								bundle.putInt("user_id", friendUserID);// 用户id
								Intent intent = new Intent(
										mContext,
										UserCloakroomActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						});
				LinearLayout wardrobePhotoListView = (LinearLayout) itemView
						.findViewById(R.id.wardrobePhotoListView);
				ImageView photoImageView;
				// Thumbnails are added in the fixed order upClothes, skirt, downClothes, each only
				// when its key is not null.
				if(!itemJsonObj.isNull("upClothes")){
					photoImageView = new ImageView(mContext);
					photoImageView.setLayoutParams(photoLayoutParams);
					photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					wardrobePhotoListView.addView(photoImageView);
					BaseApplication.getInstance().bitmapUtils.display(
							photoImageView, itemJsonObj.getString("upClothes"));
				}
				if(!itemJsonObj.isNull("skirt")){
					photoImageView = new ImageView(mContext);
					photoImageView.setLayoutParams(photoLayoutParams);
					photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					wardrobePhotoListView.addView(photoImageView);
					BaseApplication.getInstance().bitmapUtils.display(
							photoImageView, itemJsonObj.getString("skirt"));
				}
				if(!itemJsonObj.isNull("downClothes")){
					photoImageView = new ImageView(mContext);
					photoImageView.setLayoutParams(photoLayoutParams);
					photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					wardrobePhotoListView.addView(photoImageView);
					BaseApplication.getInstance().bitmapUtils.display(
							photoImageView,  itemJsonObj.getString("downClothes"));
				}
			}

			dataView.addView(itemView);
		}
		// Applies the font again because the rows just added were inflated after onCreateView set
		// fonts.
		FontUtils.setFont(dataView);
	}
	
	/**
	 * 切换数据视图与未找到数据视图
	 */
	private void showDataView(boolean isShowDataView){
		if(isShowDataView){
			dataView.setVisibility(View.VISIBLE);
			notFoundDataView.setVisibility(View.GONE);
		}else{
			dataView.setVisibility(View.GONE);
			notFoundDataView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for inflating rows, toasts and intents; everything that uses it runs after this
		// point.
		mContext = activity;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Runs on both hide and show, so while nothing has loaded, each visibility change sends a
		// new page 1 request.
		if(isLoaded==false){
			refreshData();
		}
		super.onHiddenChanged(hidden);
	}
	
	/**
	 * 显示没有登录的视图
	 */
	private void showNoLoginView() {
		dataView.setVisibility(View.GONE);//数据视图
		notFoundDataView.setVisibility(View.VISIBLE);//未找到数据视图
		tryAginButton.setText(getString(R.string.no_login_msg_2));//设置标题文字
		// Replaces whatever click action the button had, so from now on a tap opens registration
		// until another show method sets a new one.
		tryAginButton.setOnClickListener(new View.OnClickListener() {//设置该按钮点击事件
			@Override
			public void onClick(View v) {
				jumpActivity(mContext,
						UserRegisterActivity.class, null);
			}
		});
	}

	/**
	 * 没有关注数据视图
	 */
	private void showNoFocusView() {
		dataView.setVisibility(View.GONE);//数据视图
		notFoundDataView.setVisibility(View.VISIBLE);//未找到数据视图
		tryAginButton.setText("你暂时没有关注的人，\n\n快去发现会搭配的喵喵们吧");//设置标题文字
		// An empty listener makes the button do nothing in the no-follows state.
		tryAginButton.setOnClickListener(new View.OnClickListener() {//点击不做任何处理
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	/**
	 * 显示数据视图
	 */
	private void showDataView(){
		dataView.setVisibility(View.VISIBLE);//数据视图
		notFoundDataView.setVisibility(View.GONE);//未找到数据视图
	}
	
	/**
	 * 显示数据加载失败视图
	 */
	private void showDataLoadFailureView() {
		dataView.setVisibility(View.GONE);//数据视图
		notFoundDataView.setVisibility(View.VISIBLE);//未找到数据视图
		tryAginButton.setText(getString(R.string.http_error_hint));//设置标题文字
		// Binds the button back to a page 1 reload, so a tap after a failure starts over from the
		// first page.
		tryAginButton.setOnClickListener(new View.OnClickListener() {//设置该按钮点击事件
			@Override
			public void onClick(View v) {
				refreshData();
			}
		});
	}
	
}
