/*
 * Holds server endpoint addresses as string constants, each built by appending a fixed path to
 * API_DOMAIN. API_DOMAIN comes from a method call rather than a literal, so none of these fields
 * is a compile-time constant. Callers therefore read the values from this class at run time
 * instead of copying them in when compiled. A domain given through the property thus reaches every
 * caller without rebuilding them.
 */
package com.evdatra.centaurus.conf;

/**
 * Every endpoint is built from API_DOMAIN, so changing the domain moves all of them. API_DOMAIN is
 * read once, when this class loads, from the system property centaurus.api.domain, defaulting to
 * the given server.
 */
public class API {
	/**服务器域名**/
	public static final String API_DOMAIN = System.getProperty("centaurus.api.domain", "https://www.app-server.example/centaurus");
	/**设备更新**/
	public static final String API_DEVICE_UPDATE = API_DOMAIN+"/api_device_update";
	/**用户相关**/
	public static final String GET_USER_INFO = API_DOMAIN+"/api_user_info";//用户详情
	/**
	 * The login and register paths start with clean_, while every other path here starts with
	 * api_.
	 */
	public static final String POST_USER_LOGIN =API_DOMAIN+"/clean_login";//用户登录
	public static final String POST_USER_REGISTER = API_DOMAIN+"/clean_register";//用户注册
	public static final String UPDATE_PUSH_SETTING = API_DOMAIN+"/api_user_pushsetting";//更改推送状态
	public static final String POST_INVITE = API_DOMAIN+"/api_invite";//邀请好友
	/**
	 * The path is api_third_party_register, so this sign-in is sent to a register endpoint, which
	 * the field name does not show.
	 */
	public static final String POST_THRID_LOGIN = API_DOMAIN+"/api_third_party_register";//第三方登陆
	public static final String API_USER_MODIFY_PWD = API_DOMAIN+"/api_updatePwd";//修改密码
	public static final String API_USER_EVALUATE = API_DOMAIN+"/api_save_evaluate";//评论
	public static final String POST_REPORT = API_DOMAIN+"/api_report_insert";//举报
	public static final String UPDATE_USER_INFO = API_DOMAIN+"/api_user_update";//修改用户信息
	public static final String UPLOAD_USER_HEAD = API_DOMAIN+"/api_user_headIcon";//上传头像
	public static final String API_USER_MSG_SEND = API_DOMAIN+"/api_userMessage_send";//发送私信
	public static final String API_USER_DIALOGS = API_DOMAIN+"/api_userMessage_session";//私信查看
	/**
	 * These three share the api_userMessage_ path prefix with the two fields above.
	 */
	public static final String DEL_PRV_MSG = API_DOMAIN+"/api_userMessage_delete";
	public static final String API_USERMSG_INDEX = API_DOMAIN+"/api_userMessage_index";
	public static final String API_USERMSG_LIST = API_DOMAIN+"/api_userMessage_list";
	
	public static final String API_FAVORITE_LIST = API_DOMAIN+"/api_favorite_list";//收藏列表
	public static final String POST_FAVORITE = API_DOMAIN+"/api_favorite_save";//收藏或取消收藏
	public static final String API_ARTICLE_RECORD = API_DOMAIN+"/api_article_publicRecord";//历史记录
	public static final String API_ARTICLE_DYNAMIC = API_DOMAIN+"/api_article_dynamic";//文章动态
	/**
	 * One path covers both cancelling and re-releasing, so the URL alone does not select the
	 * action.
	 */
	public static final String API_ARTICLE_CANCEL_OR_RELEASE = API_DOMAIN+"/api_article_cancel_or_rerelease";//取消或重发文章
	/**
	 * The three lottery fields share the api_lottery_ path prefix.
	 */
	public static final String API_LOTTERY_TICKET_LIST = API_DOMAIN+"/api_lottery_ticket_list";//抽奖券列表
	public static final String API_LOTTERY_WINNERNUM = API_DOMAIN+"/api_lottery_winnerNum";//获取中奖号码
	public static final String API_LOTTERY_DRAW = API_DOMAIN+"/api_lottery_draw";//参加抽奖
	
	/**积分相关**/
	public static final String API_SCORE_DETAIL = API_DOMAIN+"/api_score_detail";//积分流水
	/**
	 * Sits under the score heading but its path starts with api_sms_. With a domain D its value is
	 * D followed by /api_sms_record.
	 */
	public static final String API_SMS_RECORD = API_DOMAIN+"/api_sms_record";//短信验证码流水
	public static final String API_PARAM_SETTING_DESCRIPTIONS = API_DOMAIN+"/api_param_setting_descriptions";
	
	/**标签相关**/
	public static final String GET_USER_TAG_ITEM_LIST = API_DOMAIN+"/api_all_labelOption";
	
	/**
	 * The field name and path differ here: this resolves to api_main_page. From this line to the
	 * system-message block the paths group by prefix, such as api_article_, api_interesting_,
	 * api_clothesroom_ and api_notice_.
	 */
	public static final String GET_COLLOCATION_DATA = API_DOMAIN+"/api_main_page";
	public static final String POST_CONTEXT = API_DOMAIN+"/api_article_save";
	public static final String UPLOAD_CONTEXT_PIC = API_DOMAIN+"/api_article_savePic";
	public static final String GET_COLLOCATION_DETAIL_DATA = API_DOMAIN+"/api_article_detail";
	public static final String GET_COLLOCATION_COMMENT_DATA = API_DOMAIN+"/api_get_article_evaluate";
	/**
	 * Resolves to api_concern_operation, while the next field resolves to api_sendUserAction.
	 */
	public static final String POST_USER_OPERATION = API_DOMAIN+"/api_concern_operation";
	public static final String POST_USER_ACTION_TARGET = API_DOMAIN+"/api_sendUserAction";
	public static final String GET_GROUP_NEW_TOPIC_LIST = API_DOMAIN+"/api_interesting_lastestArticle";//兴趣组的新文章
	public static final String GET_USER_FOCUS_LIST = API_DOMAIN+"/api_concern_list";//关注列表
	public static final String GET_INTEREST_GROUP_LIST = API_DOMAIN+"/api_interesting_list";//获取用户的兴趣组
	public static final String POST_USER_FOCUS_GROUP = API_DOMAIN+"/api_interesting_concern";//关注兴趣组
	public static final String POST_USER_CANCEL_FOCUS_GROUP = API_DOMAIN+"/api_interesting_cancelConcern";//取消关注兴趣组
	public static final String GET_USER_CLOAKROOM_INDEX = API_DOMAIN+"/api_clothesroom_index";//衣柜主页
	public static final String GET_USER_CLOAKROOM_UPLOAD_REC = API_DOMAIN+"/api_clothesroom_list";//衣柜列表
	/**
	 * Despite its place in the list, this path is under api_clothesroom_, not
	 * api_get_article_evaluate as used above.
	 */
	public static final String GET_COLLOCATION_PHOTO_COMMENT_LIST  = API_DOMAIN+"/api_clothesroom_pic_evaluate";//获取衣柜评论
	public static final String UPLOAD_COMMENT_IMAGE = API_DOMAIN+"/api_evaluateUploadPic";
	public static final String POST_COLLOCATION_REPLY_COMMENT = API_DOMAIN+"/api_evaluateToEvaluate";
	public static final String GET_COLL_REPLY_DETAIL = API_DOMAIN+"/api_answer_detail";
	public static final String API_USER_NOTICE_LIST = API_DOMAIN+"/api_notice_list";
	public static final String API_USER_READ_NOTICE = API_DOMAIN+"/api_read_notice";
	/**
	 * Its path ends in ByType, unlike the single-notice read above it.
	 */
	public static final String API_USER_READALL_NOTICE = API_DOMAIN+"/api_read_allNoticeByType";
	public static final String GET_FOCUS_GROUP_BEST_NEW_TOPIC = API_DOMAIN+"/api_interesting_concernList";
	public static final String GET_GROUP_HOT_TOPIC = API_DOMAIN+"/api_interesting_hotArticle";
	//获取衣柜照片信息
	public static final String GET_CLOARKROOM_PHOTO_INFO = API_DOMAIN+"/api_clothesroom_get";
	//删除衣柜内的照片
	public static final String DEL_CLOARKROOM_PHOTO = API_DOMAIN+"/api_clothesroom_delete";
	//重设衣柜封面
	public static final String SET_CLOARKROOM_COVER = API_DOMAIN+"/api_setcover";
	//衣柜上传
	public static final String UPLOAD_CLOARKROOM_UPLOAD_PHOTO = API_DOMAIN+"/api_clothesroom_save";
	//修改衣柜公开状态
	public static final String UPDATE_CLOAKROOM_OPEN_STATE = API_DOMAIN+"/api_clothesroom_setting";
	//取版本信息
	public static final String API_GET_VERSION = API_DOMAIN+"/api_get_version";
	/**系统消息相关**/
	public static final String API_SYSMSG_INDEX = API_DOMAIN+"/api_system_msglist";//获取系统消息列表
	/**
	 * Shares the api_system_ prefix with the list endpoint above. The system-info path uses
	 * api_get_ like the version endpoint.
	 */
	public static final String API_SYSMSG_DETAIL = API_DOMAIN+"/api_system_msgdetail";//获取系统消息详细信息
	
	public static final String API_GET_SYSTEMINFO = API_DOMAIN+"/api_get_systeminfo";//获取系统信息
	/**广告列表**/
	public static final String GET_ADS_DATA = API_DOMAIN+"/api_advertise_list";
	/**读系统消息**/
	public static final String API_USER_READ_SYSMSG = API_DOMAIN+"/api_read_system_msg";
}
