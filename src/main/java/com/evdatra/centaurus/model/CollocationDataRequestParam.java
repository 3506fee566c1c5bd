/*
 * A request body that has setters only. Callers set paging, query type and user ID, and nothing in
 * this class reads the values back.
 */
package com.evdatra.centaurus.model;

/**
 * 搭配列表请求参数,字段名即请求JSON的键
 */
public class CollocationDataRequestParam {

	private int pageNo;
	private int pageSize;
	private int querytype;
	private int userId;

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setQuerytype(int querytype) {
		this.querytype = querytype;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}
