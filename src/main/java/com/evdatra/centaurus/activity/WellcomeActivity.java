/*
 * Splash screen that fades in the app name and runs one-time storage setup on a worker thread. It
 * then marks the app as running. After a short pause on a second thread it opens MainActivity if
 * the guide has been read and GuideActivity otherwise, passing on any extras it was started with,
 * such as the push bundle from NotificationActivity.
 */
package com.evdatra.centaurus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.util.FileUtils;
import com.evdatra.centaurus.util.FontUtils;

import java.io.File;
import java.io.IOException;

public class WellcomeActivity extends BaseActivity{
	
	private static final String TAG = "WellcomeActivity";
	
	/**
	 * 欢迎页面停留时间,单位秒
	 */
	private final int WELLCOME_PAUSE_TIME_SECOND = 1;
	/**
	 * 应该启动画面图片
	 */
	@ViewInject(R.id.appLoginImageView)
	ImageView appLoginImageView;
	/**
	 * 应用名称标签
	 */
	@ViewInject(R.id.appNameTextView)
	TextView appNameTextView;
	/**
	 * 主界面的Handler，捕捉PUSH消息处理
	 */
	public static Handler pushMsgProcessHandler;
	/**
	 * PUSH消息内容
	 */
	Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		ViewUtils.inject(this);
		FontUtils.setFont(this.getWindow().getDecorView());
		initView();
		initApp();
		SystemUtils.setAppRunState(this,true);
		SystemUtils.clearUploadSucceedPicFile();		
		new Thread(){
			@Override
			public void run() {
				int sleep = 1;
				// sleep is incremented only after a sleep completes, so an interrupted second is
				// repeated rather than skipped.
				while(sleep<=WELLCOME_PAUSE_TIME_SECOND){
					try {
						Thread.sleep(1000);
						sleep++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				/* 跳转到主页面 */
				jump();
			}
		}.start();
	}

	/**
	 * UI初始化
	 */
	private void initView(){
		appNameTextView.setAnimation(AnimationUtils.loadAnimation(this,R.anim.fade));
		appNameTextView.setVisibility(View.VISIBLE);
	}
	/**
	 * 跳转到主页面
	 */
	private void jump(){
		// jump runs on the worker thread started in onCreate, so startActivity and finish are
		// called from there.
		bundle = this.getIntent().getExtras();
		Intent intent = new Intent(WellcomeActivity.this,SystemUtils.getGudieReadState(this)?MainActivity.class:GuideActivity.class);
		// If the target activity is already in the task, the activities above it are cleared
		// instead of a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A plain launch has no extras, so nothing is forwarded.
		if(bundle!=null){
			intent.putExtras(bundle);
		}
		startActivity(intent);	//启动主程序
		finish();
	}	
	
	public void initApp() {
		// The setup runs once; the flag is set only at the end of a run that did not throw.
		boolean isInited = SystemUtils.getAppInitState(this);
		if(!isInited){
			SystemUtils.log(TAG, "应用未初始化,正在初始化.");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// If this folder clear throws, control jumps past setAppInitState, so the
						// flag stays false and setup runs again on the next launch.
						FileUtils.deleteFolderFile(SystemConfig.FILE_STORE_BASE_PATH, false);
						// 创建.nomedia文件,防止Gallery扫描缓存目录
						String cacheState = Environment.getExternalStorageState();
						// The .nomedia file is written only when external storage is mounted; a
						// failed write is caught locally and the init flag is still set.
						if (cacheState.equals(Environment.MEDIA_MOUNTED)) {
							File noMedia = new File(SystemConfig.FILE_STORE_BASE_PATH+ ".nomedia");
							if (!noMedia.exists()) {
								try {
									FileUtils.writeFile(SystemConfig.FILE_STORE_BASE_PATH+ ".nomedia", "");
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}	
						SystemUtils.setAppInitState(WellcomeActivity.this, true);//设置应用已初始化
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}else{
			SystemUtils.log(TAG, "应用已初始化过了.");	
		}
	}	
}
