/*
 * A report request body with setters only; nothing in this class reads the user, target, type or
 * title back.
 */
package com.evdatra.centaurus.model;

/**
 * 举报请求参数,字段名即请求JSON的键
 */
public class Report {

	private int userId;
	private int targetId;
	private String reportType;
	private String targetTitle;

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public void setTargetTitle(String targetTitle) {
		this.targetTitle = targetTitle;
	}
}
