// Replacement of xUtils 2 for this project: holds the request methods HttpUtils.send takes.
package com.lidroid.xutils.http.client;

public final class HttpRequest {

	private HttpRequest() {
	}

	public enum HttpMethod {
		GET, POST
	}
}
