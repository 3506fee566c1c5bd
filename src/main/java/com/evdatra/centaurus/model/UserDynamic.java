/*
 * A bean for one entry in the friends' activity feed, with a getter and a setter for every field.
 * fkType is an integer code that is not interpreted here, and time stays as text.
 */
package com.evdatra.centaurus.model;

/**
 * 好友动态列表中的一条动态
 */
public class UserDynamic {

	private int id;
	private int fkType;
	private String content;
	private String picUrl;
	private String time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFkType() {
		return fkType;
	}

	public void setFkType(int fkType) {
		this.fkType = fkType;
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
