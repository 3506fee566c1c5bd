/*
 * A persisted record of one photo waiting for upload. The type code says what the photo belongs to
 * and therefore how articleId is to be read. width, height, sortNo and isCover describe the photo
 * within its group, and the two flags track upload progress. The flags have setters only, so this
 * class never reads them back.
 */
package com.evdatra.centaurus.service;

/**
 * 照片上传队列: 一张等待PollingService上传的照片,由DbUtils保存在本地
 * (id为自增主键;按列 articleId、isUploadCompleted、isUploading 查询,布尔值存为1/0)
 */
public class PhotoUploadQueue {

	/**
	 * Has a getter but no setter; its value comes from storage as the auto-increment key.
	 */
	private int id;
	private int type; // 1搭配照片 2衣帽间照片 3一级评论照片
	private int articleId; // 文章ID,评论照片时为评论ID
	private int userId;
	/**
	 * Only meaningful for type 2, the wardrobe photos.
	 */
	private String clothesType; // 衣帽间照片分类
	private String filePath;
	private int width;
	private int height;
	private int sortNo;
	private boolean isCover; // 是否为封面
	private boolean isUploadCompleted;
	private boolean isUploading;

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getArticleId() {
		return articleId;
	}

	public void setArticleId(int articleId) {
		this.articleId = articleId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getClothesType() {
		return clothesType;
	}

	public void setClothesType(String clothesType) {
		this.clothesType = clothesType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getSortNo() {
		return sortNo;
	}

	public void setSortNo(int sortNo) {
		this.sortNo = sortNo;
	}

	public boolean isCover() {
		return isCover;
	}

	public void setCover(boolean cover) {
		this.isCover = cover;
	}

	public void setUploadCompleted(boolean uploadCompleted) {
		this.isUploadCompleted = uploadCompleted;
	}

	public void setUploading(boolean uploading) {
		this.isUploading = uploading;
	}
}
