/*
 * Shows a user's wardrobe as a grid of categories fetched from the server: the signed-in user's
 * own, or a friend's when a positive int "user_id" extra is passed. onCreate injects the views and
 * reads that extra, and onResume calls loadData each time while isLoadData is true. loadData posts
 * to the index endpoint and passes the parsed JSON to showData, which rebuilds the grid. For the
 * user's own wardrobe, showData also wires the switch to cloakroomSet, which changes visibility on
 * the server. A closed friend's wardrobe goes to closeRoom instead, which hides the data and stops
 * further automatic reloads.
 */
package com.evdatra.centaurus.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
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
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.util.FontUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户衣橱页面
 */

public class UserCloakroomActivity extends BaseActivity {

	public final static String TAG = "UserCloakroomActivity";
	/**
	 * Set from "isVisable" in showData, and changed afterwards only when cloakroomSet gets a
	 * success status; it chooses the switch hint text.
	 */
	private boolean isOpen = false; // 衣橱开放状态
	@ViewInject(R.id.notFoundDataView)
	private LinearLayout notFoundDataView; // 数据错误/异常/空数据视图

	@ViewInject(R.id.tryAginButton)
	private Button tryAginButton; // 重试按钮

	@ViewInject(R.id.openCloakroomSwitchButton)
	private SwitchButton openCloakroomSwitchButton;      //   衣橱开放按钮

	@ViewInject(R.id.switchBtnHitTextView)
	private TextView switchBtnHitTextView; //  hit view

	@ViewInject(R.id.openCloakroomSwitchView)
	private LinearLayout openCloakroomSwitchView; //  控制衣橱开放状态view


    @ViewInject(R.id.noOpenView)
    private LinearLayout noOpenView;

    @ViewInject(R.id.dataView)
    private LinearLayout dataView;

   

	ParsecProgressDialog progressDialog;

	/**
	 * Zero means the signed-in user's own wardrobe. Any positive value changes the request
	 * parameters, the title, the cover placeholders and the switch visibility.
	 */
	private int friendUserID = 0; // 朋友用户ID

	/**
	 * Width in pixels of one grid cell, set once in initView; each cell's height is derived from
	 * it in showData.
	 */
	private int itemWidth = 0;
	
	/**
	 * Stays true until closeRoom runs, so returning from a detail screen refreshes the grid, but a
	 * closed friend's wardrobe is not requested again.
	 */
	private boolean isLoadData = true;
	
	@ViewInject(R.id.gridView)
	private GridLayout gridView;

	private TitleBarFragment titleBarFragment;
	
	
	@Override
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_cloakroom_index);
		// 使用这一句注解jar包就可以使用了
		ViewUtils.inject(this);
		// 设置字体
		FontUtils.setFont(getWindow().getDecorView());

		handler();
		// Loading does not start here; onResume follows onCreate and makes the first request.
		initView();
	}

	private void initView() {
		// One third of the screen minus 20 px; for example, a 1080 px screen gives 360 - 20 = 340.
		itemWidth = getScreenWidth() / 3 -20;
		// 获取传递的数据
		Bundle bundle = getIntent().getExtras();
		// Without this extra, friendUserID stays 0 and the own-wardrobe view is built.
		if (null != bundle && bundle.containsKey("user_id")) {
			friendUserID = bundle.getInt("user_id");
		}

		progressDialog = new ParsecProgressDialog(this);
		titleBarFragment = (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
		if (friendUserID>0){
			titleBarFragment.setTitleLabel("TA的衣橱");
		}else{
			titleBarFragment.setTitleLabel("我的衣橱");
		}
	}

	private void handler() {

	}

	@OnClick(R.id.tryAginButton)
	public void tryAginButtonOnClick(View v) {
		// The retry path reuses the same request, so a success here refills the grid and hides the
		// error view.
		loadData();
	}

	private void loadData() {
		// 设置请求参数
		RequestParams ajaxParams = new RequestParams();

		
		// For a friend, userId is the friend and watcherId is the signed-in user; for the own
		// wardrobe, watcherId is sent as "-1".
		if (friendUserID > 0) {
			ajaxParams.addBodyParameter("userId", String.valueOf(friendUserID));
			ajaxParams.addBodyParameter("watcherId", String.valueOf(SystemUtils.getUserID(UserCloakroomActivity.this)));
		} else {
			ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(UserCloakroomActivity.this)));
			ajaxParams.addBodyParameter("watcherId", "-1");
		}

		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.GET_USER_CLOAKROOM_INDEX, ajaxParams,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						progressDialog.dismiss();
						// On a network failure, the error hint replaces the retry button's text;
						// dataView keeps whatever it last showed.
						tryAginButton.setText(getString(R.string.http_error_hint));
						notFoundDataView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onStart() {
						progressDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						SystemUtils.log(TAG, "用户衣橱数据:" + responseInfo.result);
						progressDialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							// dataView is shown before parsing. A missing "isVisable" throws from
							// showData into the catch below, while errors inside the list loop are
							// caught in showData and leave a partial grid.
							dataView.setVisibility(View.VISIBLE);
							notFoundDataView.setVisibility(View.GONE);
							
							showData(jsonObject);
							
						} catch (JSONException e) {
							e.printStackTrace();
							dataView.setVisibility(View.GONE);
							notFoundDataView.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	private void showData(JSONObject jsonObject) throws JSONException {

		// Only the value 1 counts as open; any other number is treated as closed.
		isOpen = (jsonObject.getInt("isVisable") == 1);
		
		// 判断衣橱开放状态，如果为false，为朋友视图关闭衣橱
		if (!isOpen && friendUserID>0){		
			closeRoom();
			return; 
		}
		
		// Needed because every onResume reloads; without it, the category cells would be added
		// again on each return.
		gridView.removeAllViews();
	

		try {
			JSONArray jsonArray = jsonObject.getJSONArray("list");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsb = jsonArray.getJSONObject(i);
				// Each list entry must carry enumValue, label, count and readClothesRoomFlag. A
				// missing key stops the loop at that entry, keeps the cells already added and
				// skips the switch setup below.
				final String cloakroomCode = jsb.getString("enumValue");
				final String cloadroomLabel = jsb.getString("label");
				final int photoCount = jsb.getInt("count");
				final boolean isUpdate = jsb.getBoolean("readClothesRoomFlag");  // 是否有更新
					
				final View view = LayoutInflater.from(this).inflate(R.layout.ic_cloakroom_item, null);

				final FrameLayout itemView = (FrameLayout) view.findViewById(R.id.itemView);
				//  衣橱图片原始比例为1:1.5
				itemView.getLayoutParams().width = itemWidth;
				// Keeps the 1:1.5 ratio; with a 340 px width the height is Math.round(510.0) =
				// 510.
				itemView.getLayoutParams().height = (int) Math.round(itemWidth * 1.5);
				
				
				ImageView coverImageView = (ImageView) view.findViewById(R.id.coverImageView);

				String coverPicUrl = null;
				
				// A JSON null cover leaves coverPicUrl null. TextUtils.isEmpty treats that, and an
				// empty string, as no cover and falls through to the placeholder branches.
				if (!jsb.isNull("cover")) {
					coverPicUrl = jsb.getString("cover");
				}
				
				//  衣橱封面存在
				if (!TextUtils.isEmpty(coverPicUrl)) {

					// A cell with a cover always opens the detail screen, and only this branch can
					// show the update flag.
					BaseApplication.getInstance().bitmapUtils.display(coverImageView, coverPicUrl);
					
					coverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// 设置图片点击事件
					coverImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(UserCloakroomActivity.this, UserCloakroomDetailActivity.class);
							Bundle bundle = new Bundle();
							// The detail screen receives the category's enumValue as photo_type
							// and its label; user_id is added only for a friend's wardrobe.
							bundle.putString("photo_type", cloakroomCode);
							bundle.putString("cloakroom_label", cloadroomLabel);
							if (friendUserID > 0) {
								bundle.putInt("user_id", friendUserID);
							}
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
					
					// 显示衣橱更新标识
					if (isUpdate){
						TextView updateFlagIcon = (TextView) view.findViewById(R.id.updateFlagIcon);
						updateFlagIcon.setVisibility(View.VISIBLE);
					}
				} else if (friendUserID > 0) { // 如果为朋友衣橱
					// A friend's category without a cover shows the nullbox placeholder and is
					// clickable only when it holds photos, so empty friend categories do nothing
					// on tap.
					coverImageView.setBackgroundColor(getResources().getColor(R.color.white));
					coverImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					coverImageView.setImageDrawable(getResources().getDrawable(R.drawable.nullbox));

					if (photoCount > 0){
						coverImageView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(UserCloakroomActivity.this, UserCloakroomDetailActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("photo_type", cloakroomCode);
								bundle.putString("cloakroom_label", cloadroomLabel);
								if (friendUserID > 0) {
									bundle.putInt("user_id", friendUserID);
								}
								intent.putExtras(bundle);
								startActivity(intent);
							}
						});
					}

				} else { // 自己的衣橱
					
					// An own category without a cover shows add_pic and is always clickable, even
					// with zero photos.
					coverImageView.setBackgroundColor(getResources().getColor(R.color.white));
					coverImageView.setScaleType(ImageView.ScaleType.CENTER);
					coverImageView.setImageDrawable(getResources().getDrawable(R.drawable.add_pic));
					
					coverImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(UserCloakroomActivity.this, UserCloakroomDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("photo_type", cloakroomCode);
							bundle.putString("cloakroom_label", cloadroomLabel);
							if (friendUserID > 0) {
								bundle.putInt("user_id", friendUserID);
							}
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				}

				// 显示衣橱标签
				TextView labelTextView = (TextView) view.findViewById(R.id.labelTextView);
				labelTextView.setText(cloadroomLabel);

				FontUtils.setFont(labelTextView);
				
				// 显示衣橱照片总数
				if (photoCount > 0) {
					TextView photoTotalTextView = (TextView) view.findViewById(R.id.photoTotalTextView);
					photoTotalTextView.setText(String.valueOf(photoCount));
					photoTotalTextView.setVisibility(View.VISIBLE);
				}
				
				gridView.addView(view);
			}

			// 判断是否为自己的衣橱
			if (friendUserID > 0) {
				// Friends never see the open/close switch.
				openCloakroomSwitchView.setVisibility(View.GONE);
				
			} else {
				openCloakroomSwitchView.setVisibility(View.VISIBLE);
				// setChecked runs before this pass attaches its listener, so on the first load,
				// restoring the server state sends no update request.
				openCloakroomSwitchButton.setChecked(isOpen);
				
				if (isOpen){
					switchBtnHitTextView.setText("滑动开关来关闭衣橱");
				}else{
					switchBtnHitTextView.setText("滑动开关来开放衣橱");
				}
				
				
				// Replaces any listener set by an earlier load; each toggle sends one request
				// through cloakroomSet.
				openCloakroomSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							//  开放衣橱
							cloakroomSet(true);
						} else {
							// 关闭衣橱
							cloakroomSet(false);
						}
					}
				});
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always sends the signed-in user's id with "1" or "0". On a failure or a non-success status
	 * only a toast appears, so the switch keeps its new position while isOpen and the hint keep
	 * the old state.
	 */
	private void cloakroomSet(final boolean isOpenState) {

		// 设置请求参数
		RequestParams ajaxParams = new RequestParams();
		ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(UserCloakroomActivity.this)));
		ajaxParams.addBodyParameter("isOpen", (isOpenState) ? "1" : "0");
		
		// 发起HTTP请求
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.UPDATE_CLOAKROOM_OPEN_STATE, ajaxParams,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(UserCloakroomActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							final int status = jsonObject.getInt("status");
							if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								// isOpen and the hint change only after the server confirms the
								// new state.
								isOpen = isOpenState;
								if (isOpen){
									switchBtnHitTextView.setText("滑动开关来关闭衣橱");
								}else{
									switchBtnHitTextView.setText("滑动开关来开放衣橱");
								}
							} else {
								Toast.makeText(UserCloakroomActivity.this, "操作失败,请稍候再试", Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {

					}
				});
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one after onCreate, until closeRoom clears
        // the flag.
        if (isLoadData){
        	loadData();
        }
    }
	
    private void closeRoom(){
    	dataView.setVisibility(View.GONE);
    	noOpenView.setVisibility(View.VISIBLE);
    	// Stops automatic reloads in onResume; the retry button can still call loadData.
    	isLoadData = false;
    }
}
