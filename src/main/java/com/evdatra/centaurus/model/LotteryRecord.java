/*
 * Models one lottery record whose state runs from 1 to 3, reads and writes it as JSON with Gson,
 * and maps the state to a display label through getStateString.
 */
package com.evdatra.centaurus.model;

import com.google.gson.Gson;
import com.evdatra.centaurus.util.TextUtility;

public class LotteryRecord {

	private int id;
	private int state;
	
	private String showCreateTime;
	private String showEndTime;
	private String description;
	
	private String[] states = { "未使用", "已使用", "已过期"};

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getShowCreateTime() {
		return showCreateTime;
	}
	public void setShowCreateTime(String showCreateTime) {
		this.showCreateTime = showCreateTime;
	}
	public String getShowEndTime() {
		return showEndTime;
	}
	public void setShowEndTime(String showEndTime) {
		this.showEndTime = showEndTime;
	}
	/**
	 * Maps state 1, 2 or 3 to the unused, used or expired label at index state - 1; any other
	 * state, such as 0 giving index -1, throws inside the try and yields an empty string.
	 */
	public String getStateString() {
		String s = "";
		try {
			s = states[this.state - 1];
		} catch (Exception e) { }
		return s;
	}
	
	/**
	 * 通过JSON字符串生成LotteryRecord实例
	 *
	 * @param lotteryJValue
	 */
	public static LotteryRecord getInstanceFromJSON(String lotteryJValue) {
		if (TextUtility.isEmpty(lotteryJValue)) {
			return null;
		}
		Gson gson = new Gson();
		LotteryRecord lr =gson.fromJson(lotteryJValue, LotteryRecord.class);
		if (lr == null) {
			return null;
		}
		// Rejects states outside 1 to 3, including the 0 left when the JSON has no state, so every
		// returned record has a non-empty label.
		if (lr.getState() <1 || lr.getState() > 3) {
			return null;
		}
		return lr;
	}
	
	/**
	 * 将实例转为json字符串
	 */
	public String toJSONString() {
		// Gson writes each non-static, non-transient field, so the states label array appears in
		// the output too.
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
