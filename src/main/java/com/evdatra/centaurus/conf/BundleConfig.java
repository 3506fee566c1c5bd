/*
 * Holds shared string key constants. A writer and a reader that both use one of these fields agree
 * on the key, and changing a value breaks anything passed or stored under the old key.
 */
package com.evdatra.centaurus.conf;

public class BundleConfig {

	public static final String ART_ID = "art_id";
	public static final String TAB_ID = "tab_id";
	public static final String LIST_TYPE = "list_type";
	/**
	 * Same value, "json", as SystemConfig.API_REQUEST_PARAM_NAME_JSON, but the two are separate
	 * fields.
	 */
	public static final String JSON = "json";
	public static final String IS_SELECT_USER = "is_select_user";
	public static final String COMMENT_TOTAL = "comment_total";
	public static final String GOOD_TOTAL = "good_total";
	/**
	 * The value is "user_head_url", the same string as SystemConfig.SHARE_USER_HEAD_URL.
	 */
	public static final String USER_HREAD_URL = "user_head_url";
	public static final String GROUP_ID = "group_id";
	public static final String GROUP_NAME = "group_name";
	/**
	 * The value is "is_show_title", shorter than the field name.
	 */
	public static final String IS_SHOW_TITLE_BAR = "is_show_title";
	public static final String PHOTO_ID = "photo_id";
	public static final String CLOAKROOM_LABEL = "cloakroom_label";
	public static final String CLOAKROOM_IS_OPEN = "cloakroom_is_open";
	public static final String PHOTO_URL = "photo_url";
	public static final String RESULT_CODE= "result_code";
	public static final String MAX_CHOOSE_PHOTO_SIZE = "max_choose_photo_size";
	public static final String SURPLUS_CHOOSE_PHOTO_SIZE = "surplus_choose_photo_size";
	/**
	 * The value is "photo_type", without the upload prefix of the field name.
	 */
	public static final String UPLOAD_PHOTO_TYPE = "photo_type";
	public static final String STRING_ARRAY = "string_array";
	/** push消息ID */
	public static final String NOTIFICATION_MSG_ID = "notification_msg_id";
	/** push消息内容 */
	public static final String PUSH_MSG_CONTENT = "push_msg_content";
	public static final String USER_PHONE = "user_phone";
	/**
	 * Equal to SystemConfig.SHARE_USER_ID; editing one does not change the other.
	 */
	public static final String USER_ID = "user_id";
}
