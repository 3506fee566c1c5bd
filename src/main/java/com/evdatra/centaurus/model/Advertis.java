/*
 * A plain data holder for one home-page ad, filled through setters. Only the image URL and the
 * jump URL have getters. id has no accessor here and is left to DbUtils as the stored key.
 */
package com.evdatra.centaurus.model;

/**
 * 首页焦点位广告,由DbUtils保存在本地(表按类名,id为自增主键)
 */
public class Advertis {

	private int id;
	private String adTitle;
	private String adImageUrl;
	private int playSort; // 播放顺序
	private String jumpUrl; // 点击后打开的链接

	public void setAdTitle(String adTitle) {
		this.adTitle = adTitle;
	}

	public String getAdImageUrl() {
		return adImageUrl;
	}

	public void setAdImageUrl(String adImageUrl) {
		this.adImageUrl = adImageUrl;
	}

	public void setPlaySort(int playSort) {
		this.playSort = playSort;
	}

	public String getJumpUrl() {
		return jumpUrl;
	}

	public void setJumpUrl(String jumpUrl) {
		this.jumpUrl = jumpUrl;
	}
}
