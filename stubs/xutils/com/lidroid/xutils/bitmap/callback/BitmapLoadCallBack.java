// Replacement of xUtils 2 for this project: receives the outcome of BitmapUtils.display on the main thread.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public abstract class BitmapLoadCallBack<T extends View> {

	public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from);

	/** failedDrawable is null: no failed drawable is configured in this project. */
	public abstract void onLoadFailed(T container, String uri, Drawable failedDrawable);
}
