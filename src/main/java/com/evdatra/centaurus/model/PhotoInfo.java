/*
 * A bean for one photo in the large-image viewer, holding its ID, its URL and two counters.
 */
package com.evdatra.centaurus.model;

/**
 * 浏览大图时的一张照片
 */
public class PhotoInfo {

	private int picID;
	private String picUrl;
	/**
	 * Starting at -1 rather than 0 lets callers tell a count that has not been loaded from a real
	 * count of zero.
	 */
	private int goodTotal = -1; // 赞数,未取得时为-1
	private int commentTotal = -1; // 评论数,未取得时为-1

	public int getPicID() {
		return picID;
	}

	public void setPicID(int picID) {
		this.picID = picID;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public int getGoodTotal() {
		return goodTotal;
	}

	public void setGoodTotal(int goodTotal) {
		this.goodTotal = goodTotal;
	}

	public int getCommentTotal() {
		return commentTotal;
	}

	public void setCommentTotal(int commentTotal) {
		this.commentTotal = commentTotal;
	}
}
