/*
 * Handles a tap on a custom push notification by taking the message text and notification id from
 * the launching intent's extras. If the app is not running, it starts the welcome screen with the
 * same extras. If it is running, it posts the text to MainActivity's static handler. onCreate
 * calls init, checkPushMessage and clearNotifiMessage in that order, so the manager exists and
 * pushMessageID is set before the cancel.
 */
package com.evdatra.centaurus.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.evdatra.centaurus.conf.SystemUtils;

/**
 * 自定义通知栏activity
 */
public class NotificationActivity extends BaseActivity {
	private static final String TAG="NotificationActivity";
    Bundle bundle;
    int pushMessageID;
    String pushMessageStr;
    private NotificationManager notiManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		checkPushMessage();
		clearNotifiMessage();
	}
	
	public void init(){
		notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	/**
	 * 检测是否有Push消息
	 */
	public void checkPushMessage(){
		bundle = getIntent().getExtras();
		if(bundle!=null){
			if(bundle.containsKey("push_msg_content")){
				SystemUtils.log(TAG,"PUSH消息:"+bundle.getString("push_msg_content"));
				pushMessageStr=bundle.getString("push_msg_content");
				// A missing id leaves 0, which clearNotifiMessage treats as nothing to cancel.
				pushMessageID = bundle.containsKey("notification_msg_id")?bundle.getInt("notification_msg_id"):0;
				if(!SystemUtils.appIsRun(this)){ 
					Log.d(TAG,"主程序未启动");
					Intent intent = new Intent(NotificationActivity.this,WellcomeActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);	//启动主程序
				}else{
					Log.d(TAG,"主程序已经启动");
					// The handler is static and may be null; in that case the message is not
					// delivered.
					if(MainActivity.pushMessageProcessHandler!=null){
						Message message=new Message();
						message.obj = pushMessageStr;
						MainActivity.pushMessageProcessHandler.sendMessage(message);
					}
				}
				// finish is reached only when the push key is present.
				finish();	//结束自身
			}
		}
	}
	/**
	 * 清除Push消息
	 */
	private void clearNotifiMessage(){
		if(pushMessageID>0){
			notiManager.cancel(pushMessageID);
		}
	}
}
