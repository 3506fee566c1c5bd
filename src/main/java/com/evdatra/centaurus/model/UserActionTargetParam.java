/*
 * A request body with setters only for a user action on a target. userId is a String, unlike the
 * int IDs elsewhere, so that it can also hold a guest value.
 */
package com.evdatra.centaurus.model;

/**
 * 用户操作(赞、评论、分享等)请求参数,字段名即请求JSON的键
 */
public class UserActionTargetParam {

	private String userId; // 登录用户ID,未登录时为 guest_客户端ID
	private int tid; // 目标ID(文章、照片或评论)
	private String targetCode; // 操作类型,见SystemConfig.USER_ACTION_TARGET_*
	private int evaluateId; // 目标评论ID
	private String content; // 评论内容

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public void setTargetCode(String targetCode) {
		this.targetCode = targetCode;
	}

	public void setEvaluateId(int evaluateId) {
		this.evaluateId = evaluateId;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
