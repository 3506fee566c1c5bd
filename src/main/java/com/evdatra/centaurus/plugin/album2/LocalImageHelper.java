/*
 * A process-wide singleton, created eagerly, that carries one picking session's state between
 * LocalAlbum and the screen that opened it. The checked list is handed out by reference and edited
 * in place, and resultOk records whether the picker was confirmed. Nothing here resets either
 * value, so the caller has to clear the list and the flag after reading them, or the next picker
 * opens with the old selection.
 */
package com.evdatra.centaurus.plugin.album2;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地相册选图的共享状态：LocalAlbum 把选中的图片放进 checkedItems，点完成时置 resultOk，
 * 打开相册的页面在 onActivityResult 里取出选中的图片并复位
 */
public class LocalImageHelper {
	private static LocalImageHelper instance = new LocalImageHelper();

	/**
	 * 选中的图片
	 */
	private List<LocalFile> checkedItems = new ArrayList<LocalFile>();
	/**
	 * 是否点了完成
	 */
	private boolean resultOk = false;

	public static LocalImageHelper getInstance() {
		return instance;
	}

	public boolean isResultOk() {
		return resultOk;
	}

	public void setResultOk(boolean resultOk) {
		this.resultOk = resultOk;
	}

	public List<LocalFile> getCheckedItems() {
		return checkedItems;
	}

	/**
	 * 从 MediaStore 读取设备上的图片，新添加的在前；folderName 不为空时只取该文件夹的图片
	 */
	public List<LocalFile> getImages(Context context, String folderName) {
		List<LocalFile> files = new ArrayList<LocalFile>();
		// With no folder, both selection and args are null and the query returns every external
		// image. Otherwise the bucket name is bound as a parameter rather than pasted into the
		// SQL.
		String selection = folderName == null ? null : MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?";
		String[] selectionArgs = folderName == null ? null : new String[] { folderName };
		// Only the _ID column is fetched, newest first by DATE_ADDED. Each row becomes a content
		// URI built by appending that ID to the external images URI.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, selection, selectionArgs,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor gives an empty list instead of an exception.
		if (cursor == null) {
			return files;
		}
		while (cursor.moveToNext()) {
			LocalFile file = new LocalFile();
			file.originalUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString();
			files.add(file);
		}
		cursor.close();
		return files;
	}

	/**
	 * 一张本地图片
	 */
	public static class LocalFile {
		private String originalUri;// content://media/external/images/media/<id>

		public String getOriginalUri() {
			return originalUri;
		}
	}
}
