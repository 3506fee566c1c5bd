// Replacement of xUtils 2 for this project: where BitmapUtils got a displayed bitmap from.
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
	/** The memory cache of BitmapUtils. */
	MEMORY_CACHE,
	/** The url, file or asset itself. */
	URI
}
