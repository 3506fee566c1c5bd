/*
 * Represents one photo being added: its cached local file path, its size and cover flag, and the
 * LinearLayout button and TextView that upload code updates for it. Equality and hashing both use
 * only photoPath, so two Photo objects for the same file count as one in sets and as map keys.
 */
package com.evdatra.centaurus.model;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 用来代表一张图片（主要是用于添加搭配的时候进行一些记录）
 * 
 *
 */
public class Photo {
	
	/**
	 * 当前这个Photo对象对应的缓存在本地的文件路径，当该对象需要显示的时候，从这里读取并显示
	 */
	private String photoPath;
	/**
	 * 当前这个Photo对象对应的一个添加照片的按钮实例，这个对象主要是为了在上传照片等一系列操作的时候改变整个按钮的UI显示
	 */
	private LinearLayout addPhotoBtnView;
	/**
	 * 当前这个Photo对象对应的一个UI控件的对象，主要是为了进行照片上传进度的详细刷新
	 */
	private TextView uploadStateTextView;
	/**
	 * 当前这个Photo对象是不是封面
	 */
	private boolean isCover;
	
	/**
	 * 当前这个Photo对象对应的图片的宽
	 */
	private int photoWidth;
	
	/**
	 * 当前这个Photo对象对应的图片的高
	 */

	private int photoHeight;
	public String getPhotoPath() {
		return photoPath;
	}
	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
	public LinearLayout getAddPhotoBtnView() {
		return addPhotoBtnView;
	}
	public void setAddPhotoBtnView(LinearLayout addPhotoBtnView) {
		this.addPhotoBtnView = addPhotoBtnView;
	}
	public TextView getUploadStateTextView() {
		return uploadStateTextView;
	}
	public void setUploadStateTextView(TextView uploadStateTextView) {
		this.uploadStateTextView = uploadStateTextView;
	}
	public boolean isCover() {
		return isCover;
	}
	public void setCover(boolean isCover) {
		this.isCover = isCover;
	}
	public int getPhotoWidth() {
		return photoWidth;
	}
	public void setPhotoWidth(int photoWidth) {
		this.photoWidth = photoWidth;
	}
	public int getPhotoHeight() {
		return photoHeight;
	}
	public void setPhotoHeight(int photoHeight) {
		this.photoHeight = photoHeight;
	}
	
	/**
	 * Two Photos are equal when they have the same photoPath. A null photoPath matches only the
	 * same object.
	 */
	@Override
	public boolean equals(Object o) {
		// && binds tighter than ||, so this reads as either the same object, or a Photo whose
		// non-null path equals this one's.
		return o == this || o instanceof Photo && this.photoPath != null && this.photoPath.equals(((Photo) o).photoPath);
	}
	@Override
	public int hashCode() {
		// Matches equals: equal paths give equal hashes and a null path hashes to 0; changing
		// photoPath while the object sits in a hash set or map key leaves it in its old bucket.
		return photoPath == null ? 0 : photoPath.hashCode();
	}
}
