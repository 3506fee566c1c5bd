/*
 * Shows a read-only profile of another user from a JSON string passed as the "json" intent extra.
 * initView parses it with SystemUtils.readUserInfoJson into a UserInfo and copies its fields into
 * the injected views, using a default head image or placeholder text where values are empty.
 */
package com.evdatra.centaurus.activity.friend;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserInfo;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.view.CircularImage;

public class FriendInfoActivity extends BaseActivity {
	
	@ViewInject(R.id.userHeadImageView)
	private CircularImage userHeadImageView;
	
	@ViewInject(R.id.userNickNameTextView)
	private TextView userNickNameTextView;
	
	@ViewInject(R.id.userScoreTextView)
	private TextView userScoreTextView;
	
	@ViewInject(R.id.userSignTextView)
	private TextView userSignTextView;
	
	@ViewInject(R.id.areaTextView)
	private TextView areaTextView;
	
	@ViewInject(R.id.likeBrandTextView)
	private TextView likeBrandTextView;
	
	@ViewInject(R.id.likeBrandLabelTextView)
	private TextView likeBrandLabelTextView;
	
	@ViewInject(R.id.likeMagzTextView)
	private TextView likeMagzTextView;
	
	@ViewInject(R.id.likeMagzLabelTextView)
	private TextView likeMagzlabelTextView;
	
	@ViewInject(R.id.areaLabelTextView)
	private TextView areaLabelTextView;

	private TitleBarFragment titleBarFragment;
	private String userInfoJsonStr;
	/**
	 * Initialized so initView still has an object to read when the json extra is missing and
	 * finish() has been called.
	 */
	private UserInfo userInfo = new UserInfo();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_info);
		ViewUtils.inject(this);
		FontUtils.setFont(this.getWindow().getDecorView());
		initView();
	}
	
	private void initView() {
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null&&bundle.containsKey("json")){
			userInfoJsonStr = bundle.getString("json");
			userInfo = SystemUtils.readUserInfoJson(userInfoJsonStr);
		}else{
			Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		titleBarFragment = (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
		titleBarFragment.setTitleLabel("详细资料");
		
		// A null or empty icon URL shows the bundled default head image instead of loading one.
		if(!TextUtils.isEmpty(userInfo.getIconUrl())){
			BaseApplication.getInstance().bitmapUtils.display(userHeadImageView, userInfo.getIconUrl());
		}else{
			userHeadImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_head));
		}
		userNickNameTextView.setText(userInfo.getNickName());
		// The score is converted to a String because TextView.setText(int) would treat the number
		// as a resource id.
		userScoreTextView.setText(String.valueOf(userInfo.getScore()));
		// An empty intro leaves whatever text the layout already gives the sign view.
		if(!TextUtils.isEmpty(userInfo.getIntro())){
			userSignTextView.setText(userInfo.getIntro());
		}
		// An empty address, favourite-brands or magazines value shows the same fixed placeholder
		// string.
		areaTextView.setText(TextUtils.isEmpty(userInfo.getAddress())?"未填写":userInfo.getAddress());
		likeBrandTextView.setText(TextUtils.isEmpty(userInfo.getLikeBrands())?"未填写":userInfo.getLikeBrands());
		likeMagzTextView.setText(TextUtils.isEmpty(userInfo.getLikeMagz())?"未填写":userInfo.getLikeMagz());
	}
}
