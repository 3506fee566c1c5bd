// Replacement of xUtils 2 for this project: the failure of a request sent by HttpUtils (a non-2xx status or an I/O error).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
