/*
 * Static helpers that keep per-install app state in one private SharedPreferences file named
 * "CENTAURUS_SHARED_PREFERENCES": client id, login user data, profile tag lists, feature flags and
 * the camera image URI. Each setter writes one key and commits it, and each getter reads the same
 * key back with its own default, so setter and getter must keep using the same key string. The
 * stored login JSON is turned into a UserInfo by readUserInfoJson, which getUserInfo calls. Other
 * helpers query the PhotoUploadQueue table through xUtils DbUtils to list local picture paths by
 * article id, delete uploaded files together with their rows, or copy a photo into the public DCIM
 * folder and ask the media scanner to index it.
 */
package com.evdatra.centaurus.conf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.model.UserInfo;
import com.evdatra.centaurus.service.PhotoUploadQueue;
import com.evdatra.centaurus.util.DeviceInfoUtil;
import com.evdatra.centaurus.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemUtils {

	/**
	 * Passed as the log tag in clearUploadSucceedPicFile; log itself has an empty body, so nothing
	 * is printed.
	 */
	private static final String TAG = "SystemUtils";
	
	/**
	 * 保存当前应用程序客户端ID
	 * @param context
	 */
	public static void setClientId(Context context, String clientId){
		// Every method opens this same file name in private mode; a new key added elsewhere must
		// use this name to be seen by the matching getter.
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString("client_id", clientId);
		// commit writes to disk synchronously on the calling thread, and its boolean result is
		// ignored here.
		editor.commit();
	}
	/**
	 * 获取当前应用程序客户端ID
	 * @param context
	 */
	public static String getClientId(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		String data = pres.getString("client_id", "");
		// A missing key and a stored empty string are both treated as no client id yet.
		if(TextUtils.isEmpty(data)){
			// The id is made lazily from the device id and saved at once, so later calls return
			// the stored value without asking the device again.
			data = DeviceInfoUtil.getDeviceUniqueID(context);
			setClientId(context, data);
		}
		return data;
	}
	
	/**
	 * 保存登录用户信息
	 * @param context
	 * @param userJsonString JSON格式字符串
	 */
	public static void setUserInfo(Context context, String userJsonString){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString("user", userJsonString);
		editor.commit();
	}
	
	/**
	 * 获取登录用户信息
	 * @param context
	 */
	public static UserInfo getUserInfo(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		String data = pres.getString("user", "");
		// Returns null when no user JSON is stored; readUserInfoJson also returns null if the
		// stored text fails to parse, so callers must null-check both cases.
		if(!TextUtils.isEmpty(data)){
			return readUserInfoJson(data);
		}
		return null;
	}
	
	/**
	 * 保存登录成功用户名
	 * @param context
	 * @param userLoginName
	 */
	public static void setLoginName(Context context, String userLoginName){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString("login_name", userLoginName);
		editor.commit();
	}
	/**
	 * 保存登录成功用户ID
	 * @param context
	 * @param userID
	 */
	public static void setLoginUserID(Context context, int userID){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putInt("user_id", userID);
		editor.commit();
	}
	
	/**
	 * 获取用户登录时输入的用户名
	 * @param context
	 * @return
	 */
	public static String getUserLoginName(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		String data = pres.getString("login_name", "");
		if(TextUtils.isEmpty(data)){
			// An empty or missing name is normalized to null rather than "".
			return null;
		}
		return data;
	}
	/**
	 * 获取登录成功用户ID
	 * @param context
	 * @return
	 */
	public static int getUserID(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		// 0 is the default when no id is stored, so callers treat 0 as no logged-in user.
		int data = pres.getInt("user_id", 0);
		if(data == 0){
			return 0;
		}
		return data;
	}
	
	/**
	 * 清除登录用户信息
	 * @param context
	 */
	public static void clearUserLoginInfo(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		// Only the four login keys are removed; client id, tag lists, guide, lottery and message
		// flags stay in place.
		editor.remove("user");
		editor.remove("login_name");
		editor.remove("user_id");
		editor.remove("user_head_url");
		editor.commit();
	}
	
	/**
	 * 保存身高标签
	 * @param context
	 * @param heightTag
	 */
	public static void setHeightTag(Context context, String heightTag){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString("height_tag", heightTag);
		editor.commit();
	}
	/**
	 * 获取身高标签
	 * @param context
	 */
	public static String[] getHeightTag(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		String data = pres.getString("height_tag", "");
		if(TextUtils.isEmpty(data)){
			return null;
		}
		// split takes a regex, so the pipe is escaped to match it literally; "160|165|170" gives
		// {"160","165","170"}, and trailing empty parts are dropped, so "a|b|" gives {"a","b"}.
		return data.split("\\|");
	}
	
	/**
	 * 保存体重标签
	 * @param context
	 * @param weightTag
	 */
	public static void setWeightTag(Context context, String weightTag){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString("weight_tag", weightTag);
		editor.commit();
	}
	/**
	 * 获取体重标签
	 * @param context
	 */
	public static String[] getWeightTag(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		String data = pres.getString("weight_tag", "");
		if(TextUtils.isEmpty(data)){
			return null;
		}
		// Same pipe-separated format and null-on-empty rule as the height tags.
		return data.split("\\|");
	}
	
	/**
	 * 保存体型标签
	 * @param context
	 * @param bodyTag
	 */
	public static void setBodyTag(Context context, String bodyTag){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString("body_tag", bodyTag);
		editor.commit();
	}
	/**
	 * 获取体型标签
	 * @param context
	 */
	public static String[] getBodyTag(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		String data = pres.getString("body_tag", "");
		if(TextUtils.isEmpty(data)){
			return null;
		}
		// Same pipe-separated format and null-on-empty rule as the height tags.
		return data.split("\\|");
	}
	
	/**
	 * 保存肤色标签
	 * @param context
	 * @param skinTag
	 */
	public static void setSkinTag(Context context, String skinTag){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString("skin_tag", skinTag);
		editor.commit();
	}
	/**
	 * 获取肤色标签
	 * @param context
	 */
	public static String[] getSkinTag(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		String data = pres.getString("skin_tag", "");
		if(TextUtils.isEmpty(data)){
			return null;
		}
		// Same pipe-separated format and null-on-empty rule as the height tags.
		return data.split("\\|");
	}
	
	
	/**
	 * 保存应用程序初始化状态
	 * @param context
	 * @param initState
	 */
	public static void setAppInitState(Context context, boolean initState){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putBoolean("app_inited", initState);
		editor.commit();
	}
	/**
	 * 获取应用程序初始化状态
	 * @param context
	 */
	public static boolean getAppInitState(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		return pres.getBoolean("app_inited", false);//默认假定应用程序未初始化
	}
	
	/**
	 * 保存用户头像的最新路径
	 * @param context
	 * @param userHeadUrl
	 */
	public static void setUserHeadUrl(Context context, String userHeadUrl){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString("user_head_url", userHeadUrl);
		editor.commit();
	}
	/**
	 * 获取用户头像的最新路径
	 * @param context
	 */
	public static String getUserHeadUrl(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		// Returns null, not "", when no URL has been saved; clearUserLoginInfo also removes this
		// key.
		return pres.getString("user_head_url", null);
	}
	
	/**
	 * 保存体型配置标签JSON字符串
	 * @param context
	 */
	public static void setBodyTagItems(Context context, String jsonStr){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString("tag_items", jsonStr);
		editor.commit();
	}
	/**
	 * 获取体型配置标签JSON字符串
	 * @param context
	 */
	public static String getBodyTagItems(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		// Returns the raw stored JSON text unparsed, or null when nothing was saved.
		return pres.getString("tag_items", null);
	}
	
	/**
	 * 读取用户信息JSON串，并获取用户信息对象
	 * @param userInfoJson
	 * @return
	 */
	public static UserInfo readUserInfoJson(String userInfoJson){
		// log has an empty body, so the raw JSON is not printed anywhere.
		log(null, "用户信息JSON串:" + userInfoJson);
		UserInfo userInfo = new UserInfo();
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject(userInfoJson);
			// isNull is true both for an absent key and for JSON null, so each counter falls back
			// to 0; getInt still throws JSONException if the value cannot be read as a number.
			userInfo.setScore(jsonObject.isNull("score") ? 0 : jsonObject.getInt("score"));
			userInfo.setMyCareTotal(jsonObject.isNull("myCare") ? 0 : jsonObject.getInt("myCare"));
			userInfo.setCareMeTotal(jsonObject.isNull("whoCareMe") ? 0 : jsonObject.getInt("whoCareMe"));
			userInfo.setUnReadMsgCount(jsonObject.isNull("noticeMsg") ? 0 : jsonObject.getInt("noticeMsg"));
			userInfo.setPrvMsgTotal(jsonObject.isNull("privateMsg") ? 0 : jsonObject.getInt("privateMsg"));
			userInfo.setGoodTotal(jsonObject.isNull("praiseNum") ? 0 : jsonObject.getInt("praiseNum"));
			// optBoolean yields false when the key is missing or not a boolean.
			userInfo.setReadClothesRoomFlag(jsonObject.optBoolean("readClothesRoomFlag"));
			// Only the integer 1 maps to true; 0, 2 or any other number gives false, as does a
			// missing key.
			userInfo.setMyFriend(jsonObject.isNull("isMyFriend") ? false : (jsonObject.getInt("isMyFriend") == 1) ? true : false);
			userInfo.setBlacklist(jsonObject.isNull("isInBlackList") ? false : (jsonObject.getInt("isInBlackList") == 1) ? true : false);
			
			// The "user" object is required: if it is absent, getJSONObject throws and the whole
			// method returns null instead of a partly filled UserInfo.
			JSONObject userJsonObj = jsonObject.getJSONObject("user");//包含用户相关信息
			userInfo.setLevel(userJsonObj.isNull("level") ? 0 : userJsonObj.getInt("level"));
			// Display labels default to "--" so the UI has something to show when the server sends
			// no value.
			userInfo.setLevelLabel(userJsonObj.isNull("showLevel") ? "--" : userJsonObj.getString("showLevel"));
			userInfo.setIconUrl(userJsonObj.isNull("iconUrl") ? null : userJsonObj.getString("iconUrl"));
			userInfo.setNickName(userJsonObj.isNull("nickName") ? "--" : userJsonObj.getString("nickName"));
			userInfo.setBirthday(userJsonObj.isNull("showBirthday") ? "" : userJsonObj.getString("showBirthday"));
			userInfo.setSex(userJsonObj.isNull("gender") ? "" : userJsonObj.getString("gender"));
			userInfo.setMail(userJsonObj.isNull("email") ? "" : userJsonObj.getString("email"));
			userInfo.setAddress(userJsonObj.isNull("address") ? "" : userJsonObj.getString("address"));
			userInfo.setLikeBrands(userJsonObj.isNull("brand") ? "" : userJsonObj.getString("brand"));
			userInfo.setLikeMagz(userJsonObj.isNull("magazine") ? "" : userJsonObj.getString("magazine"));
			// Each tag has a display text, which falls back to a select-prompt placeholder, and an
			// id, which falls back to "0" when unset.
			userInfo.setHeightTag(userJsonObj.isNull("showBodyHeight") ? "选择身高" : userJsonObj.getString("showBodyHeight"));
			userInfo.setHeightTagId(userJsonObj.isNull("bodyHeight") ? "0" : userJsonObj.getString("bodyHeight"));
			userInfo.setWeightTag(userJsonObj.isNull("showBodyWeight") ? "选择体重" : userJsonObj.getString("showBodyWeight"));
			userInfo.setWeightTagId(userJsonObj.isNull("bodyWeight") ? "0" : userJsonObj.getString("bodyWeight"));
			userInfo.setBodyTag(userJsonObj.isNull("showBodyStyle") ? "选择体型" : userJsonObj.getString("showBodyStyle"));
			userInfo.setBodyTagId(userJsonObj.isNull("bodyStyle") ? "0" : userJsonObj.getString("bodyStyle"));
			userInfo.setSkinTag(userJsonObj.isNull("showSkinColor") ? "选择肤色" : userJsonObj.getString("showSkinColor"));
			userInfo.setSkinTagId(userJsonObj.isNull("skinColor") ? "0" : userJsonObj.getString("skinColor"));
			// Unlike the fields above, enableClothesRoom has no isNull guard, so a missing value
			// throws and the method returns null.
			userInfo.setOpenClothesRoom(userJsonObj.getInt("enableClothesRoom")==1?true:false);
			
			// "userSetting" is also required; its four push fields are read without guards.
			JSONObject userSetJsonObj = jsonObject.getJSONObject("userSetting");//包含用户推送相关信息
			// The mapping is inverted: a stored 0 means the switch is on, and any other value
			// means off.
			userInfo.setPushSwitchAllPush(userSetJsonObj.getInt("allPush")==0);
			userInfo.setPushSwitchEvaluate(userSetJsonObj.getInt("evaluatePush")==0);
			userInfo.setPushSwitchNotAttent(userSetJsonObj.getInt("notAttent")==0);
			userInfo.setPushSwitchPraise(userSetJsonObj.getInt("praisePush")==0);
			
			// intro is left at the UserInfo default when absent or null.
			if(!userJsonObj.isNull("intro")){
				userInfo.setIntro(userJsonObj.getString("intro"));
			}
			// ssid is required and read last, so any earlier exception means no id is ever set on
			// a returned object.
			userInfo.setId(userJsonObj.getInt("ssid"));//设置当前登录用户ID
			return userInfo;
		}catch(JSONException e){
			e.printStackTrace();
		}
		// Reached only after a JSONException, whose stack trace has been printed.
		return null;
	}
	
	/**
	 * 设置应用程序是否运行
	 * @param context
	 */
	public static void setAppRunState(Context context, boolean appIsRun){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putBoolean("app_is_running", appIsRun);
		editor.commit();
	}
	
	/**
	 * 判断应用程序是否正在运行
	 * @param context
	 * @return
	 */
	public static boolean appIsRun(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		// Defaults to false when the flag was never written.
		return pres.getBoolean("app_is_running", false);
	}
	
	/**
	 * 保存是否阅读了软件使用教程的状态
	 * @param context
	 */
	public static void setGuideReadState(Context context, boolean isRead){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putBoolean("is_read_guide", isRead);
		editor.commit();
	}
	/**
	 * 判断是否阅读过软件使用教程
	 * @param context
	 * @return
	 */
	public static boolean getGudieReadState(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		// Defaults to false, so the guide counts as unread on a fresh install.
		return pres.getBoolean("is_read_guide", false);
	}
	
	/**
	 * 日志输出入口，当前不输出任何内容
	 * @param tag
	 * @param msg
	 */
	public static void log(String tag, String msg){
	}
	
	
	/**
	 * 获取抽奖状态
	 * @param context
	 * @return
	 */
	public static boolean getLotteryStatus(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		// Defaults to false when setLotteryStatus has never been called.
		return pres.getBoolean("lottery_status", false);
	}
	
	public static void setLotteryStatus(Context context,boolean status){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putBoolean("lottery_status", status);
		editor.commit();
	}
	/**
	 * 设置是否有新私信信息
	 * @param hasNew
	 */
	public static void setHasNewPrvMailState(Context context, boolean hasNew){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putBoolean("has_new_prv_mail", hasNew);
		editor.commit();
	}
	/**
	 * 判断是否有新私信信息
	 * @param context
	 * @return
	 */
	public static boolean getNewPrvMailState(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		// Defaults to false until setHasNewPrvMailState stores true.
		return pres.getBoolean("has_new_prv_mail", false);
	}
	
	/**
	 * 设置是否有新未读消息
	 * @param hasNew
	 */
	public static void setHasNewMsgState(Context context, boolean hasNew){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putBoolean("has_new_msg", hasNew);
		editor.commit();
	}
	/**
	 * 判断是否有新未读消息
	 * @param context
	 * @return
	 */
	public static boolean getNewMsgState(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		// Defaults to false until setHasNewMsgState stores true.
		return pres.getBoolean("has_new_msg", false);
	}
	
	
	
	
	/**
	 * 保存从相机获取图片时，图片在系统中保存的URI
	 * @param context
	 * @param imageUri
	 */
	public static void setImageUri(Context context, String imageUri){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString("imguri", imageUri);
		editor.commit();
	}
	/**
	 * 获取从相机获取图片时，图片在系统中保存的URI
	 * @param context
	 * @return
	 */
	public static String getImageUri(Context context){
		SharedPreferences pres = context.getSharedPreferences("CENTAURUS_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		// Unlike getUserHeadUrl, the default here is an empty string, so callers should test for
		// empty rather than null.
		return pres.getString("imguri", "");
	}
	
	/**
	 * 保存图片到系统相册
	 */
	public static void saveImageToGallery(Context context ,String photoPath){
		// The DCIM path is computed here only for log, which has an empty body, and computed again
		// on the next line.
		log(null, "系统相册路径:" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath());
		String systemAlbumPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();//获取系统相册路径
		// The substring keeps the leading slash, so "/sdcard/app/p1.jpg" gives "/p1.jpg", which
		// joins straight onto the DCIM path; photoPath must contain a '/', since lastIndexOf
		// returns -1 otherwise and substring(-1) throws.
		String toFileName = photoPath.substring(photoPath.lastIndexOf("/"));//获取原始图片文件名,包含"/"
		// The copy lands directly in the DCIM root under the original file name.
		File objFile = new File(systemAlbumPath + toFileName);//创建目标文件对象
		
		FileUtils.copyFile(new File(photoPath), objFile);//将原始文件复制到目标文件位置
		
		//重新扫描相册，应用显示相册中的图片有变化
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(objFile);
		intent.setData(uri);
		// The scan broadcast names just this one file, so the system gallery picks it up without a
		// full rescan.
		context.sendBroadcast(intent);
	}
	
	
	/**
	 * 从本地上传队列中提取图片作为专辑封面路径
	 * @param collID
	 */
	public static String getLocalCollCoverPicPath(Context context,DbUtils db ,int collID){
		// Stays null when no row matches or the query throws a DbException.
		String coverPath = null;
		PhotoUploadQueue photoUploadQueue = null;
		try {
			// findFirst with ascending id order returns the earliest queued photo for this
			// articleId, which serves as the cover.
			photoUploadQueue = db.findFirst(Selector.from(PhotoUploadQueue.class)
					.where("articleId", "=", collID)
					.orderBy("id"));
			if(photoUploadQueue != null)
				coverPath = photoUploadQueue.getFilePath();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return coverPath;
	}
	/**
	 * 根据专辑ID，获取本地专辑图片路径数组(按数据库ID升序排序)
	 * @param dbUtils
	 * @param collID
	 * @return
	 */
	public static ArrayList<String> getLocalCollPicList(DbUtils dbUtils ,int collID){
		List<PhotoUploadQueue> list = null;
		try {
			list = dbUtils.findAll(Selector.from(PhotoUploadQueue.class)
					.where("articleId", "=", collID)
					.orderBy("id"));
			// An empty result returns null, not an empty list, so callers must null-check.
			if(list == null || list.size() <= 0){
				return null;
			}else{
				Iterator<PhotoUploadQueue> it = list.iterator();
				ArrayList<String> paths = new ArrayList<String>();
				// One path per row in ascending id order; duplicate paths are kept as stored.
				while (it.hasNext()) {
					paths.add(it.next().getFilePath());
				}
				return paths;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 根据评论ID，获取本地评论图片路径数组(按数据库ID升序排序)
	 * @param dbUtils
	 * @param commentId
	 * @return
	 */
	public static ArrayList<String> getLocalCommentPicList(DbUtils dbUtils ,int commentId){
		List<PhotoUploadQueue> list = null;
		try {
			// Comment ids are matched against the same articleId column used for collections, so a
			// comment id equal to a collection id returns that collection's photos too.
			list = dbUtils.findAll(Selector.from(PhotoUploadQueue.class)
					.where("articleId", "=", commentId)
					.orderBy("id"));
			if(list == null || list.size() <= 0){
				return null;
			}else{
				Iterator<PhotoUploadQueue> it = list.iterator();
				ArrayList<String> paths = new ArrayList<String>();
				while (it.hasNext()) {
					paths.add(it.next().getFilePath());
				}
				return paths;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 清除上传成功的图片文件
	 */
	public static void clearUploadSucceedPicFile(){
		try {
			// Uses the app-wide dbUtils from the BaseApplication singleton and selects only rows
			// whose isUploadCompleted is 1.
			List<PhotoUploadQueue> list = BaseApplication.getInstance().dbUtils.findAll(Selector.from(PhotoUploadQueue.class)
					.where("isUploadCompleted", "=", 1));
			if(list != null){
				Iterator<PhotoUploadQueue> it = list.iterator();
				File file = null;
				PhotoUploadQueue photoQueue = null;
				String photoPath = null;
				while (it.hasNext()) {
					photoQueue = it.next();
					photoPath = photoQueue.getFilePath();
					file = new File(photoPath);
					// The file is deleted only if it exists and the delete result is ignored, so a
					// file already missing still lets its row be removed.
					if(file.exists()){
						file.delete();
					}
					// A DbException here ends the loop through the outer catch, leaving the
					// remaining completed rows for a later call.
					BaseApplication.getInstance().dbUtils.delete(photoQueue);
					SystemUtils.log(TAG, "已清除上传成功图片文件:" + photoPath);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
}
