/*
 * A DbUtils row that links a user to a followed group. group_id is an Integer and can therefore be
 * null.
 */
package com.evdatra.centaurus.model;

/**
 * 用户关注的兴趣小组,由DbUtils保存在本地;按列 user_id、group_id 查询
 */
public class UserFocusGroup {

	private int id;
	private Integer group_id;
	private int user_id;

	public Integer getGroup_id() {
		return group_id;
	}

	public void setGroup_id(Integer group_id) {
		this.group_id = group_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
}
