/*
 * A plain bean for one entry in the favorites list, with a getter and a setter for every field.
 * favoriteType holds the kind of target as a code string, while typeStr carries a name for
 * display. time is kept as text rather than as a parsed date.
 */
package com.evdatra.centaurus.model;

/**
 * 收藏列表中的一条收藏
 */
public class Favorite {

	private int favoriteId;
	private String favoriteType; // article, answer 或 group
	private String typeStr; // 类型名称
	private String content;
	private String picUrl;
	private String time;

	public int getFavoriteId() {
		return favoriteId;
	}

	public void setFavoriteId(int favoriteId) {
		this.favoriteId = favoriteId;
	}

	public String getFavoriteType() {
		return favoriteType;
	}

	public void setFavoriteType(String favoriteType) {
		this.favoriteType = favoriteType;
	}

	public String getTypeStr() {
		return typeStr;
	}

	public void setTypeStr(String typeStr) {
		this.typeStr = typeStr;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
