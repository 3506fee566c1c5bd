/*
 * Rotates a ViewPager automatically. The background loop sleeps for interval milliseconds, reads
 * the pager's current item, adds one and calls publishProgress. onProgressUpdate then moves the
 * pager on the UI thread. The loop ends once isRunning is cleared, either through setRunning or
 * onCancelled, or when the task is cancelled.
 */
package com.evdatra.centaurus.task;

import android.os.AsyncTask;
import android.support.v4.view.ViewPager;

/**
 * 实现广告图片的轮播
 */
public class AdvertisingPageChangeTask extends AsyncTask<String, String, String> {
	boolean isRunning = true;
	int idx = 0,mod,interval;
	ViewPager pager;
	/**
	 * 构造函数，并对成员变量赋值
	 * @param pager  广告view的pager
	 * @param mod    广告数量，用于确定广告图片循环隔位数
	 * @param interval  间隔时间，用于确定广告图片显示间隔时间
	 */
	public AdvertisingPageChangeTask(ViewPager pager,int mod,int interval){
		this.mod = mod;
		this.pager = pager;
		this.interval = interval;
	}
	
	@Override
	protected String doInBackground(String... params) {
		while (isRunning && !isCancelled()) {
			try {
				Thread.sleep(interval);
				idx = pager.getCurrentItem();
				idx++;
				publishProgress();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().stop();
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// A mod of 0 would make the modulo divide by zero, so no page change happens until setMod
		// gives a count. With mod 3 and current item 2, idx becomes 3 and the pager wraps back to
		// page 0 with smooth scrolling.
		if(mod>0)
			pager.setCurrentItem(idx % mod, true);
	}

	@Override
	protected void onCancelled(String result) {
		isRunning = false;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public void setMod(int mod) {
		this.mod = mod;
	}
}
