/*
 * A ViewPager whose touch interception swallows IllegalArgumentException and reports no
 * interception instead.
 */
package com.evdatra.centaurus.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放 PhotoView 页面的 ViewPager：PhotoView 缩放时多点触摸会让 ViewPager 抛出
 * IllegalArgumentException（pointerIndex out of range），这里拦下该异常
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false leaves the event with the child view, so the page keeps handling the
			// gesture.
			return false;
		}
	}
}
