/*
 * Runs a one-time guide of three full-screen images in a ViewPager, then hands off to the main
 * screen. onCreate checks a stored read flag through SystemUtils. If the flag is set it starts
 * WellcomeActivity and calls finish(), but onCreate still goes on to inject views and build the
 * pages. initView loads each image through the shared bitmapUtils, keeps the views in
 * guideViewArrayList, and the inner adapter serves pages from that list by position. Tapping the
 * third image sets the flag and opens MainActivity.
 */
package com.evdatra.centaurus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.conf.SystemUtils;

import java.util.ArrayList;

/**
 * @ClassName: GuideActivity 
 * @Description: 新功能引导页面,仅仅在首次安装升级时显示.以后再也不显示了. 
 */
public class GuideActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		
		// finish() only asks for the activity to close and does not return from onCreate, so the
		// injection and page building below still run on this path.
		if(SystemUtils.getGudieReadState(this)){
			Intent intent = new Intent(this, WellcomeActivity.class);
			startActivity(intent);
			finish();
		}
		
		// Injection must come before initView because guideViewPager is filled by @ViewInject;
		// without it setAdapter would be called on null.
		ViewUtils.inject(this);
		initView();
	}

	@ViewInject(R.id.guideViewPager)
	private ViewPager guideViewPager;
	private ArrayList<View>  guideViewArrayList = new ArrayList<View>();
	private void initView() {
		// One LayoutParams instance is shared by all three pages; changing it affects every page.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		ImageView guideOneImageView = new ImageView(this);
		guideOneImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		guideOneImageView.setLayoutParams(layoutParams);
		BaseApplication.getInstance().bitmapUtils.display(guideOneImageView, "assets/guide/guide1.jpg");
		guideViewArrayList.add(guideOneImageView);
		
		ImageView guideTwoImageView = new ImageView(this);
		guideTwoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		guideTwoImageView.setLayoutParams(layoutParams);
		BaseApplication.getInstance().bitmapUtils.display(guideTwoImageView, "assets/guide/guide2.jpg");
		guideViewArrayList.add(guideTwoImageView);
		
		ImageView guideThreeImageView = new ImageView(this);
		guideThreeImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		guideThreeImageView.setLayoutParams(layoutParams);
		BaseApplication.getInstance().bitmapUtils.display(guideThreeImageView, "assets/guide/guide3.jpg");
		guideViewArrayList.add(guideThreeImageView);
		
		// Only the last page is clickable. The flag is saved before MainActivity starts, so the
		// next launch skips straight to WellcomeActivity.
		guideThreeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemUtils.setGuideReadState(GuideActivity.this, true);
				Intent intent = new Intent(GuideActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		GuidePagerAdapter  guidePagerAdapter = new GuidePagerAdapter();
		guideViewPager.setAdapter(guidePagerAdapter);
		guideViewPager.setCurrentItem(0);
	}
	
	/**
	 * @ClassName: GuidePagerAdapter 
	 * @Description: 引导页面适配器对象
	 */
	class GuidePagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so an identity
			// comparison is enough to match a view to its key.
			return view == object;
		}

		@Override
		public int getCount() {
			return guideViewArrayList.size();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position,
					Object object) {
			// Views stay in guideViewArrayList after removal, so instantiateItem can add the same
			// instance back when the user pages back.
			container.removeView(guideViewArrayList.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed whenever the adapter
			// reports a data change.
			return POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(View container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(guideViewArrayList.get(position));
			return guideViewArrayList.get(position);
		}
		
	}

	private static final String TAG = "GuideActivity.java";
}
