// Replacement of xUtils 2 for this project: the callbacks of a request sent by HttpUtils, all run on the main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	/** Called on the sending thread before the request goes out. */
	public void onStart() {
	}

	/** Called if the request is cancelled. */
	public void onCancelled() {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
