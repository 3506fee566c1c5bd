/*
 * Shows a static guide screen. onCreate sets the layout, injects guideImageView, applies the app
 * font to the whole window and then labels the title bar.
 */
package com.evdatra.centaurus.activity.collocation;

import android.os.Bundle;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.util.FontUtils;

public class PostGuideActivity extends BaseActivity {

	private static final String TAG = "PostGuideActivity";
	@ViewInject(R.id.guideImageView)
	private ImageView guideImageView;

	private float mx, my = 0;

	private ParsecProgressDialog progressDialog;

	private TitleBarFragment titleBarFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_guide_2);
		ViewUtils.inject(this);
		FontUtils.setFont(this.getWindow().getDecorView());
		// Runs after setContentView, since the title bar fragment is found in that layout.
		this.initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		titleBarFragment = (TitleBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title_bar_fragment);
		titleBarFragment.setTitleLabel("喵指南");
	}
}
