/*
 * Builds Intents for common platform actions without starting them. These cover picking images,
 * the camera, the dialer, web search, the browser, maps, contacts, the recorder, mail, the app
 * store, uninstalling, media playback and SMS. Apart from invokeSendMMS, each method returns a new
 * Intent for the caller to pass to startActivity or startActivityForResult. Arguments go into the
 * URI strings exactly as given.
 */
package com.evdatra.centaurus.util;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 隐式调用意图提炼
 */
public class IntentUtility {

	/**
	 * 调用相册
	 * 
	 */
	public static Intent invokeGallery(){
		// CATEGORY_OPENABLE limits the choice to content that can be opened as a stream, and the
		// type limits it to images.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
        intent.addCategory(Intent.CATEGORY_OPENABLE);  
        intent.setType("image/*");  
        intent.putExtra("return-data", true); 
        return intent;
	}
	
	/**
	 * 调用相机
	 * 
	 */
	public static Intent invokeCamera(){
		// This is the same action string as MediaStore.ACTION_IMAGE_CAPTURE.
		return new Intent("android.media.action.IMAGE_CAPTURE");
	}
	
	/**
	 * 调出拨打电话的界面,不直接拨打电话
	 * 
	 * @param phoneNum
	 *            电话号码的字符串形式
	 */
	public static Intent invokeCallDialog(String phoneNum) {
		// A phoneNum of "12345" gives "tel:12345". ACTION_DIAL only fills in the dialer, while
		// invokeCall uses ACTION_CALL, which places the call and needs the CALL_PHONE permission.
		Uri uri = Uri.parse("tel:" + phoneNum);
		return new Intent(Intent.ACTION_DIAL, uri);
	}
	
	/**
	 * 直接拨打电话
	 * 
	 * @param phoneNum
	 *            电话号码的字符串形式
	 */
	public static Intent invokeCall(String phoneNum) {
		Uri uri = Uri.parse("tel:" + phoneNum);
		return new Intent(Intent.ACTION_CALL, uri);
	}
	
	/**
	 * 调用默认浏览进行谷歌搜索
	 * 
	 * @param search
	 *            当前搜索的内容
	 */
	public static Intent invokeGoogleSearch(String search) {
		// The query text travels in the SearchManager.QUERY extra, and the handling app chooses
		// the search engine.
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(SearchManager.QUERY, search);
		return intent;
	}
	
	/**
	 * 调用默认浏览器进行网静浏览
	 * 
	 * @param url
	 *            当前要浏览的网址
	 */
	public static Intent invokeWeb(String url) {
		Uri uri = Uri
				.parse(url);
		return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	/**
	 * 
	 * 调用谷歌地图
	 * 
	 * @param coordinate
	 *            要显示的地图经度和纬度的字符串的格式为"经度,纬度"
	 */
	public static Intent invokeGoogleMap(String coordinate) {
		// A coordinate of "30.5,114.3" gives the URI "geo:30.5,114.3".
		Uri uri = Uri.parse("geo:" + coordinate);
		return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	/**
	 * 添加联系人
	 * 
	 * @param name
	 *            联系人的姓名
	 * @param phoneNum
	 *            联系人的电话号码
	 */
	public static Intent invokeAddContact(String name, String phoneNum,
			String email) {
		// INSERT_OR_EDIT lets the user either pick an existing contact to add to or create a new
		// one. The string keys are the values of the contacts Insert extra constants.
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType("vnd.android.cursor.item/person");
		intent.putExtra("name", name);
		intent.putExtra("phone", phoneNum);
		intent.putExtra("phone_type", 2);
		intent.putExtra("email", email);
		intent.putExtra("email_type", 2);
		return intent;
	}
	
	/**
	 * 调用其他的APP程序
	 * 
	 * @param pkg
	 *            程序的包路径名
	 * @param cls
	 *            程序的类名
	 */
	public static Intent invokeOtherApp(String pkg, String cls) {
		Intent intent = new Intent();
		// With an explicit component, the target activity must be exported, or startActivity
		// throws SecurityException.
		ComponentName cn = new ComponentName(pkg, cls);
		intent.setComponent(cn);
		intent.setAction(Intent.ACTION_MAIN);
		return intent;
	}
	
	/**
	 * 调用通讯录
	 * 
	 */
	public static Intent invokeContactList() {
		Uri uri = Uri.parse("content://contacts/people");
		// ACTION_PICK returns the chosen contact's URI in the result, so start it for a result.
		return new Intent(Intent.ACTION_PICK, uri);
	}
	
	/**
	 * 调用录音机
	 * 
	 */
	public static Intent invokeRecordSound() {
		return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	}
	
	/**
	 * 编写EMAIL
	 * 
	 * @param emadr
	 *            EMAIL地址，字符串型
	 */
	public static Intent invokeMailTo(String emadr) {
		Uri uri = Uri.parse("mailto:" + emadr);
		// SENDTO with a mailto URI limits the handlers to mail apps.
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
	
	/**
	 * 添加APP
	 * 
	 * @param packageName
	 *            APP的包路径名，字符串型
	 */
	public static Intent invokeAddPackage(String packageName) {
		// 打开应用市场中该APP的页面进行安装
		Uri uri = Uri.parse("market://details?id=" + packageName);
		return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	/**
	 * 删除APP
	 * 
	 * @param packageName
	 *            APP的包路径名，字符串型
	 */
	public static Intent invokeDeletePackage(String packageName) {
		// The URI comes out as "package:<packageName>", and ACTION_DELETE shows the system
		// uninstall confirmation.
		Uri uri = Uri.fromParts("package", packageName, null);
		return new Intent(Intent.ACTION_DELETE, uri);
	}

	/**
	 * 播放音频和视频
	 * 
	 * @param path
	 *            音频和视频文件的地址
	 */
	public static Intent invokeMediaFile(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("file://" + path);
		intent.setDataAndType(uri, "audio/mp3");
		return intent;
	}
	
	/**
	 * 发送短信
	 * 
	 * @param sendNum
	 *            要发送的电话号码
	 * @param smsBody
	 *            要发送的短信内容
	 */
	public static Intent invokeSendSMS(String sendNum, String smsBody) {
		Uri uri = Uri.parse("smsto:" + sendNum);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		// The sms_body extra pre-fills the message text in the messaging app opened for the smsto
		// number.
		intent.putExtra("sms_body", smsBody);
		return intent;
	}
	
	/**
	 * 发送多媒体短信（未实现，始终返回null）
	 * 
	 * @param sendNum
	 *            要发送的电话号码
	 * @param text
	 *            多媒体短信的内容
	 * @param media
	 *            多媒体的资源（例如图片和声音文档）
	 */
	public static Intent invokeSendMMS(String sendNum, String text,
			String media) {
		Uri uri = Uri.parse("mmsto:" + sendNum);
		return null;
	}

}
