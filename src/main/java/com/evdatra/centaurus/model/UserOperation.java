/*
 * Records one action between the current user (my_id) and another user (other_id), with the action
 * as an int code; all three fields default to 0 until set.
 */
package com.evdatra.centaurus.model;

public class UserOperation {

	private int my_id;// 当前用户的ID
	private int other_id;// 其他用户的ID
	private int actionType;// 动作

	public int getMy_id() {
		return my_id;
	}

	public void setMy_id(int my_id) {
		this.my_id = my_id;
	}

	public int getOther_id() {
		return other_id;
	}

	public void setOther_id(int other_id) {
		this.other_id = other_id;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}
}
