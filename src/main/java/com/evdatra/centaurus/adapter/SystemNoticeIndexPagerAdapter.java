/*
 * Pages a ViewPager over a fixed list of prebuilt views. Each page is added to the container when
 * instantiated and removed when destroyed, which matters because a view can have only one parent.
 * The view itself serves as the page key, so isViewFromObject compares by identity.
 */
package com.evdatra.centaurus.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * @title SystemNoticeIndexPagerAdapter.java
 * @desc 消息中心各分页（关注、评论、喜欢）的页面适配器，每页是传入的一个View
 */
public class SystemNoticeIndexPagerAdapter extends PagerAdapter {

	private List<View> list;

	public SystemNoticeIndexPagerAdapter(List<View> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = list.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
