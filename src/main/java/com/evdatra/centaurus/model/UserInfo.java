/*
 * Holds a user's profile as plain fields with getters and setters: display data such as nickname,
 * avatar address and intro, body tags with their separate tag ids, counts of follows, likes and
 * messages, level, contact details, and several push and relationship flags. No method derives one
 * field from another, so callers must keep related values consistent themselves. Unset strings
 * stay null, ints 0 and booleans false.
 */
package com.evdatra.centaurus.model;

public class UserInfo {

	/** 用户头像地址 */
	private String iconUrl;
	/** 用户昵称 */
	private String nickName;

	/** 用户身高Tag */
	private String heightTag;
	/** 用户体重Tag */
	private String weightTag;
	/** 用户身材Tag */
	private String bodyTag;
	/** 用户肤质Tag */
	private String skinTag;
	/** 用户简介 */
	private String intro;
	/** 积分 */
	private int score;
	/** 我关注的人总数 */
	private int myCareTotal;

	/** 关注我的总数 */
	private int careMeTotal;
	/** 未读消息数 */
	private int unReadMsgCount;
	/** 用户身高TagID */
	private String heightTagId;
	/** 用户体重TagID */
	private String weightTagId;
	/** 用户身材TagID */
	private String bodyTagId;
	/** 用户肤质TagID */
	private String skinTagId;

	/** 用户邮箱 */
	private String mail;
	/** 用户电话 */
	private String mobilePhone;
	/** 出生年月 */
	private String birthday;
	/** 喜欢的品牌 */
	private String likeBrands;
	/** 喜欢的杂志 */
	private String likeMagz;

	/** 性别 */
	private String sex;
	/** 用户Id */
	private int id;
	/** 获得赞的总数 */
	private int goodTotal;
	/**
	 * 是否在黑名单,false不是,true是
	 */
	private boolean isBlacklist;

	/** 是否开启 关注推送 */
	private boolean pushSwitchNotAttent;
	/** 是否开启 评论推送 */
	private boolean pushSwitchEvaluate;
	/** 是否开启 赞推送 */
	private boolean pushSwitchPraise;
	/** 是否开启 所有推送 */
	private boolean pushSwitchAllPush;

	/** 未读私信总数 */
	private int prvMsgTotal;
	/** 等级标识 */
	private int level;
	/** 等级标签 */
	private String levelLabel;
	/** 地址 */
	private String address;

	/** 我(对方)与此人是否有关注关系 */
	private boolean isMyFriend;

	/** 是否开通我的衣橱 */
	private boolean isOpenClothesRoom;

	/** 是否已阅读我的衣橱 */
	private boolean isReadClothesRoomFlag = false;

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * The tag text and its id live in separate fields (heightTag and heightTagId, and likewise for
	 * weight, body and skin); setting one never updates the other.
	 */
	public String getHeightTag() {
		return heightTag;
	}

	public void setHeightTag(String heightTag) {
		this.heightTag = heightTag;
	}

	public String getWeightTag() {
		return weightTag;
	}

	public void setWeightTag(String weightTag) {
		this.weightTag = weightTag;
	}

	public String getBodyTag() {
		return bodyTag;
	}

	public void setBodyTag(String bodyTag) {
		this.bodyTag = bodyTag;
	}

	public String getSkinTag() {
		return skinTag;
	}

	public void setSkinTag(String skinTag) {
		this.skinTag = skinTag;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	/**
	 * score is an int set directly; no method here adds to it or bounds it.
	 */
	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * myCareTotal and careMeTotal are independent counters; neither setter adjusts the other or
	 * checks for negative values.
	 */
	public int getMyCareTotal() {
		return myCareTotal;
	}

	public void setMyCareTotal(int myCareTotal) {
		this.myCareTotal = myCareTotal;
	}

	public int getCareMeTotal() {
		return careMeTotal;
	}

	public void setCareMeTotal(int careMeTotal) {
		this.careMeTotal = careMeTotal;
	}

	/**
	 * unReadMsgCount and prvMsgTotal are separate counts; this class does not keep one in step
	 * with the other.
	 */
	public int getUnReadMsgCount() {
		return unReadMsgCount;
	}

	public void setUnReadMsgCount(int unReadMsgCount) {
		this.unReadMsgCount = unReadMsgCount;
	}

	/**
	 * Tag ids are kept as strings, not ints, so they pass through as given with no numeric check.
	 */
	public String getHeightTagId() {
		return heightTagId;
	}

	public void setHeightTagId(String heightTagId) {
		this.heightTagId = heightTagId;
	}

	public String getWeightTagId() {
		return weightTagId;
	}

	public void setWeightTagId(String weightTagId) {
		this.weightTagId = weightTagId;
	}

	public String getBodyTagId() {
		return bodyTagId;
	}

	public void setBodyTagId(String bodyTagId) {
		this.bodyTagId = bodyTagId;
	}

	public String getSkinTagId() {
		return skinTagId;
	}

	public void setSkinTagId(String skinTagId) {
		this.skinTagId = skinTagId;
	}

	/**
	 * The field is named isMyFriend but its accessors are isMyFriend and setMyFriend, so by bean
	 * conventions the property is myFriend while the field keeps the is prefix; the same holds for
	 * isOpenClothesRoom, isBlacklist and isReadClothesRoomFlag.
	 */
	public boolean isMyFriend() {
		return isMyFriend;
	}

	public void setMyFriend(boolean isMyFriend) {
		this.isMyFriend = isMyFriend;
	}

	public boolean isOpenClothesRoom() {
		return isOpenClothesRoom;
	}

	public void setOpenClothesRoom(boolean isOpenClothesRoom) {
		this.isOpenClothesRoom = isOpenClothesRoom;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	/**
	 * Birthday is stored as a string and is not parsed or checked here.
	 */
	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getLikeBrands() {
		return likeBrands;
	}

	public void setLikeBrands(String likeBrands) {
		this.likeBrands = likeBrands;
	}

	public String getLikeMagz() {
		return likeMagz;
	}

	public void setLikeMagz(String likeMagz) {
		this.likeMagz = likeMagz;
	}

	/**
	 * sex is free text; no set of allowed values is enforced.
	 */
	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	/**
	 * id is a primitive int, so an unset user reads as 0 rather than null.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getGoodTotal() {
		return goodTotal;
	}

	public void setGoodTotal(int goodTotal) {
		this.goodTotal = goodTotal;
	}

	/** 是否在黑名单,false不是,true是 */
	public boolean isBlacklist() {
		return isBlacklist;
	}

	/** 是否在黑名单,false不是,true是 */
	public void setBlacklist(boolean isBlacklist) {
		this.isBlacklist = isBlacklist;
	}

	public boolean isPushSwitchNotAttent() {
		return pushSwitchNotAttent;
	}

	public void setPushSwitchNotAttent(boolean pushSwitchNotAttent) {
		this.pushSwitchNotAttent = pushSwitchNotAttent;
	}

	public boolean isPushSwitchEvaluate() {
		return pushSwitchEvaluate;
	}

	public void setPushSwitchEvaluate(boolean pushSwitchEvaluate) {
		this.pushSwitchEvaluate = pushSwitchEvaluate;
	}

	public boolean isPushSwitchPraise() {
		return pushSwitchPraise;
	}

	public void setPushSwitchPraise(boolean pushSwitchPraise) {
		this.pushSwitchPraise = pushSwitchPraise;
	}

	/**
	 * pushSwitchAllPush is stored apart from the follow, comment and like switches; setting it
	 * leaves the other three with their own values.
	 */
	public boolean isPushSwitchAllPush() {
		return pushSwitchAllPush;
	}

	public void setPushSwitchAllPush(boolean pushSwitchAllPush) {
		this.pushSwitchAllPush = pushSwitchAllPush;
	}

	public int getPrvMsgTotal() {
		return prvMsgTotal;
	}

	public void setPrvMsgTotal(int prvMsgTotal) {
		this.prvMsgTotal = prvMsgTotal;
	}

	/**
	 * level and levelLabel are set separately; the label is not computed from the number.
	 */
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getLevelLabel() {
		return levelLabel;
	}

	public void setLevelLabel(String levelLabel) {
		this.levelLabel = levelLabel;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Initialised explicitly to false, which matches the default a boolean field gets anyway.
	 */
	public boolean isReadClothesRoomFlag() {
		return isReadClothesRoomFlag;
	}

	public void setReadClothesRoomFlag(boolean isReadClothesRoomFlag) {
		this.isReadClothesRoomFlag = isReadClothesRoomFlag;
	}

}
