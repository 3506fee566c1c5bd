// Replacement of xUtils 2 for this project: the query-string and body parameters of a request sent by HttpUtils.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	private final List<String[]> queryParams = new ArrayList<String[]>();
	private final List<Object[]> bodyParams = new ArrayList<Object[]>();

	public void addQueryStringParameter(String name, String value) {
		queryParams.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.add(new Object[] { name, file });
	}

	/** [name, value] pairs in the order added. */
	public List<String[]> getQueryParams() {
		return queryParams;
	}

	/** [name, value] pairs in the order added; each value is a String or a File. */
	public List<Object[]> getBodyParams() {
		return bodyParams;
	}
}
