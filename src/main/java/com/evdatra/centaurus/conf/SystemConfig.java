/*
 * Gathers app-wide constants: stored-key names, reply JSON keys and status codes, date patterns,
 * request and result codes, tag category ids and a storage path. CommonRequestCallBack reads
 * JSON_KEY_STATUS, JSON_KEY_MSG and API_RESPONSE_STATE_SUCCESS to decide whether to show a server
 * message. Most fields are final; the others are noted where they appear.
 */
package com.evdatra.centaurus.conf;

import android.os.Environment;

public class SystemConfig {
	/**
	 * The SHARE_ keys are plain strings. Two of them, user_id and user_head_url, repeat values
	 * from BundleConfig in separate fields.
	 */
	public static final String SHARED_PER_FILE = "CENTAURUS_SHARED_PREFERENCES";
	public static final String SHARE_USER_ID = "user_id";
	public static final String SHARE_USER_INFO = "user";
	public static final String SHARE_APP_IS_RUNNING = "app_is_running";
	public static final String SHARE_APP_INITED = "app_inited";
	public static final String SHARE_IS_READ_GUIDE = "is_read_guide";
	public static final String SHARE_HEIGHT_TAG = "height_tag";
	public static final String SHARE_BODY_TAG = "body_tag";
	public static final String SHARE_WEIGHT_TAG = "weight_tag";
	public static final String SHARE_SKIN_TAG = "skin_tag";
	public static final String SHARE_USER_LOGIN_NAME = "login_name";
	public static final String SHARE_USER_HEAD_URL = "user_head_url";
	public static final String SHARE_HAS_NEW_MSG = "has_new_msg";
	public static final String SHARE_HAS_NEW_PRV_MAIL = "has_new_prv_mail";
	public static final String SHARE_TAG_ITEM = "tag_items";
	public static final String SHARE_CLIENT_ID = "client_id";
	public static final String SHARE_IMGURI = "imguri";
	public static final String SHARE_LOTTERY_STATUS = "lottery_status";
	// =====================================================
	public static final String JSON_KEY_STATUS = "status";
	public static final String JSON_KEY_MSG = "msg";
	// ====================================================
	public static final int API_RESPONSE_STATE_SUCCESS = 0;
	public static final int API_RESPONSE_STATE_FIAL = 100;

	public static final int API_RESPONSE_STATE_SHIELD = 115;
	// ========================================
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT_NO_TIME = "yyyy-MM-dd";
	public static final String DATE_FORMAT_TIME = "HH:mm";// 时和分
	// ================================================
	public static final String QUERY_TYPE = "query_type";

	/**
	 * The codes 1 to 4 here and below are distinct, so one switch can handle all four without
	 * clashing.
	 */
	public static final int PHOTO_FROM_CAMERA = 1;// 拍照
	public static final int PHOTO_FROM_ALBUM = 2;// 相册

	public static final int PHOTO_CROP_RESOULT = 3;
	public static final int PHOTO_ROTATE_RESULT = 4;

	/**
	 * The only field here that is not final; any code may change it, and the new value is seen
	 * across the process.
	 */
	public static int NOTIFICATION_ID = 0;

	/**
	 * These content types are negative, -1 and -2, unlike the positive codes elsewhere in this
	 * class.
	 */
	public static final int CONTEXT_TYPE_COLLOCATION = -1;// 搭配
	public static final int CONTEXT_TYPE_CONSULT = -2;// 咨询

	/**
	 * Computed once when the class loads, by appending "/centaurus/" to the external storage
	 * directory's path. The trailing slash lets a file name be appended directly.
	 */
	public static final String FILE_STORE_BASE_PATH = Environment
			.getExternalStorageDirectory() + "/centaurus/";
	public static final String API_REQUEST_PARAM_NAME_JSON = "json";

	// ================================================================
	// 关注用户操作
	// 关注
	public static final int USER_OPERATION_FOCUS = 1;
	// 取消关注
	public static final int USER_OPERATION_CANCEL_FOCUS = 2;
	// 加入黑名单
	public static final int USER_OPERATION_BLACK_LIST = 3;
	// 从黑名单中移除
	public static final int USER_OPERATION_CANCEL_BLACK_LIST = 4;
	// 用户标签分类id
	public static final int TAG_HEIGHT_CATEGORY_ID = 724;
	/**
	 * Each category id is paired with a TAG_ name. The ids differ by steps of 100, from height 724
	 * through weight 824 and body 924 to skin 1024.
	 */
	public static final String TAG_HEIGHT = "TAG_HEIGHT";
	public static final int TAG_BODY_CATEGORY_ID = 924;
	public static final String TAG_BODY = "TAG_BODY";
	public static final int TAG_WEIGHT_CATEGORY_ID = 824;
	public static final String TAG_WEIGHT = "TAG_WEIGHT";
	public static final int TAG_SKIN_CATEGORY_ID = 1024;
	public static final String TAG_SKIN = "TAG_SKIN";
	public static final String ADS_POSITION_TYPE_FOCUS = "focus";

	// 用户操作的目标类型
	public static final String USER_ACTION_TARGET_PRAISE = "Praise";
	public static final String USER_ACTION_TARGET_EVALUATE = "Evaluate";
	public static final String USER_ACTION_TARGET_SHARE = "Share";
	public static final String USER_ACTION_TARGET_PRAISE_TO_CLOTHES_ROOM = "PraiseToClothesRoom";
	public static final String USER_ACTION_TARGET_EVALUATE_TO_CLOTHES_ROOM = "EvaluateToClothesRoom";
	/**
	 * Target values are case-sensitive strings in upper camel case, unlike the lower-case keys
	 * elsewhere in this class.
	 */
	public static final String USER_ACTION_TARGET_PARISE_TO_EVALUATE = "PraiseToEvaluate";

	/**
	 * A compile-time constant, so callers copy its value when compiled; changing it needs those
	 * callers rebuilt.
	 */
	public static final boolean DEBUG_MODE = false;
	


	// ======================分享结果==================
	public static final int SHARE_OK = 2;
	/**
	 * The three share results use 1 to 3 with SHARE_CANCEL as 1, so compare by name, not by order.
	 */
	public static final int SHARE_ERROR = 3;
	public static final int SHARE_CANCEL = 1;
	
	/**
	 * Favorite types are the strings "1" to "3", not ints, so they must be compared with equals.
	 */
	public static final String FAV_TYPE_COLL = "1";
	public static final String FAV_TYPE_COLL_REPLY = "2";
	public static final String FAV_TYPE_TOPIC = "3";
}
