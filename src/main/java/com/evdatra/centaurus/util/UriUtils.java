/*
 * Turns an image Uri into a file-system path. Document Uris from the media documents provider are
 * rewritten to a MediaStore image Uri by their numeric id. Other content Uris are queried for the
 * DATA column, and any other scheme returns the Uri's path part. A null result means the query
 * gave no cursor or no row.
 */
package com.evdatra.centaurus.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 由图片Uri取得文件路径
 */
public class UriUtils {

	/**
	 * Android 4.4及以上: 同时处理系统文档选择器返回的文档Uri
	 */
	public static String getPath(Context context, Uri uri) {
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// 文档ID形如 "image:123"
			String id = DocumentsContract.getDocumentId(uri).split(":")[1];
			// The part after the colon, e.g. 123 from image:123, is parsed as a long and appended
			// to the external images collection Uri before the DATA column is queried.
			return getDataColumn(context, ContentUris.withAppendedId(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)));
		}
		return getPathOld(context, uri);
	}

	/**
	 * content:// 查询媒体库的文件路径,其余(file:// 或路径)直接取路径
	 */
	public static String getPathOld(Context context, Uri uri) {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri);
		}
		return uri.getPath();
	}

	private static String getDataColumn(Context context, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Only the first row is read, so an empty cursor yields null; the finally closes the
			// cursor on both paths.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
