/*
 * Uploads photos queued as PhotoUploadQueue rows in the local database. Each start command runs
 * one scan. The scan selects rows that are neither completed nor uploading, flags each as
 * uploading, and posts its file and metadata to the endpoint chosen by its type. Asynchronous
 * callbacks reread the row by ID to record the outcome. Success marks the row completed. A bad
 * status, an unparsable reply or a transport failure clears the uploading flag so a later scan
 * takes the row again. The db and httpUtils fields are shared by every upload and callback.
 */
package com.evdatra.centaurus.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台服务
 * 
 * 
 */
public class PollingService extends Service {
	public static final String ACTION = "com.evdatra.centaurus.service.PollingService";
	public static final String TAG = "PollingService";
	/**
	 * Counts scans for the log only; it starts at 1 and is incremented after every scan, even one
	 * that found nothing or hit a database error.
	 */
	private long runTotal = 1;

	private DbUtils db;
	private HttpUtils httpUtils;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		db = DbUtils.create(this);
		httpUtils = new HttpUtils();
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Every start request, including repeats while the service runs, triggers a fresh scan;
		// this class schedules nothing itself.
		scanUploadQueue();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("图片上传服务已经停止");
	}

	/**
	 * 扫描上传队列
	 */
	private void scanUploadQueue() {
		// 扫描上传队列
		SystemUtils.log(TAG, "第[" + this.runTotal + "]次扫描上传队列");
		try {
			// Filtering on isUploading keeps rows already handed to a request, by this or an
			// earlier scan, from being sent twice; stored booleans are compared with 0.
			List<PhotoUploadQueue> uploadQueues = db.findAll(Selector.from(PhotoUploadQueue.class)
					.where("isUploadCompleted", "=", 0).and("isUploading", "=", 0));
			if (uploadQueues != null && uploadQueues.size() > 0) {
				SystemUtils.log(TAG, "本次上传队列大小: " + uploadQueues.size());
				for (PhotoUploadQueue uploadQueue : uploadQueues) {
					// 先标记为上传中,再次扫描时不会重复加入上传
					uploadQueue.setUploading(true);
					// The flag is persisted before the asynchronous request goes out. Without it,
					// a scan started before the callback arrives would select the same row again.
					db.update(uploadQueue);
					// Type 1 posts to API.UPLOAD_CONTEXT_PIC, 2 to
					// API.UPLOAD_CLOARKROOM_UPLOAD_PHOTO and 3 to API.UPLOAD_COMMENT_IMAGE; a row
					// of any other type keeps the flag just written but is sent nowhere.
					switch (uploadQueue.getType()) {
					case 1:
						SystemUtils.log(TAG, "上传搭配照片");
						uploadCollPhotoFile(uploadQueue);
						break;
					case 2:
						SystemUtils.log(TAG, "上传衣帽间照片");
						uploadCloakPhotoFile(uploadQueue);
						break;
					case 3:
						SystemUtils.log(TAG, "上传一级评论照片");
						uploadCommentPhotoFile(uploadQueue);
						break;
					default:
						break;
					}
				}
			} else {
				SystemUtils.log(TAG, "本次上传队列大小为: 0");
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		this.runTotal++;
	}

	/**
	 * 上传文件
	 * 
	 * @param photo
	 */
	private void uploadCollPhotoFile(final PhotoUploadQueue photo) {
		RequestParams params = new RequestParams();
		// isCover is sent as "1" or "0"; new File does not check that the stored path exists, and
		// a missing file is handled in onFailure below.
		params.addBodyParameter("articleId", String.valueOf(photo.getArticleId()));
		params.addBodyParameter("isCover", photo.isCover() ? "1" : "0"); // 是否为主图
																			// 0=否
																			// 1=是
		params.addBodyParameter("width", String.valueOf(photo.getWidth()));
		params.addBodyParameter("height", String.valueOf(photo.getHeight()));
		params.addBodyParameter("file", new File(photo.getFilePath()));
		params.addBodyParameter("sortNo", String.valueOf(photo.getSortNo()));
		// The 50000 ms timeout is set on the shared client on each call, so it also stays in
		// effect for later requests through httpUtils.
		httpUtils.configTimeout(50000);
		httpUtils.send(HttpRequest.HttpMethod.POST, API.UPLOAD_CONTEXT_PIC, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						try {
							// Reads the current row by ID and sets uploading again; if the row has
							// been deleted since the scan, nothing is written.
							PhotoUploadQueue photoUploadQueue = db.findById(PhotoUploadQueue.class, photo.getId());
							if (photoUploadQueue != null) {
								photoUploadQueue.setUploading(true);
								db.update(photoUploadQueue);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
						SystemUtils.log(TAG, "正在上传照片:" + photo.getFilePath());
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String rst = responseInfo.result;
						SystemUtils.log(TAG, "照片上传返回:" + rst);
						JSONObject jsb;
						try {
							jsb = new JSONObject(rst);
							// getInt throws JSONException when status is missing or not numeric;
							// that lands in the catch below and is handled as a failure.
							if (jsb.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								// 上传成功，标记为已上传完成
								try {
									// Setting completed and clearing uploading takes the row out
									// of the scan filter for good; the row itself stays in the
									// table.
									PhotoUploadQueue uploadQueue = db
											.findById(PhotoUploadQueue.class, photo.getId());
									if (uploadQueue != null) {
										if (uploadQueue != null) {
											uploadQueue.setUploadCompleted(true);
											uploadQueue.setUploading(false);
											db.update(uploadQueue);

										}
									}
								} catch (DbException e) {
									e.printStackTrace();
								}
								SystemUtils.log(TAG, "照片:" + photo.getFilePath() + ",上传完成");
							} else {
								SystemUtils.log(TAG, "照片:" + photo.getFilePath() + ",上传失败,失败原因:"
										+ jsb.optString("msg"));
								try {
									PhotoUploadQueue uploadQueue = db
											.findById(PhotoUploadQueue.class, photo.getId());
									if (uploadQueue != null) {
										// A non-success status resets both flags, so the next scan
										// resends the row.
										uploadQueue.setUploadCompleted(false);
										uploadQueue.setUploading(false);
										db.update(uploadQueue);
									}
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// The parse error is sent down the failure path with the JSONException
							// text as its message. Unless that text names FileNotFoundException,
							// the failure path resets the flags.
							onFailure(new HttpException(e), e.toString());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						SystemUtils.log(TAG, "照片:" + photo.getFilePath() + ",上传失败,失败原因:" + msg);
						// Only in this handler: if the failure message names
						// java.io.FileNotFoundException, the row is deleted instead of being reset
						// for another attempt. Any other failure resets both flags.
						if (msg.indexOf("java.io.FileNotFoundException") >= 0) {
							try {
								PhotoUploadQueue uploadQueue = db
										.findById(PhotoUploadQueue.class, photo.getId());
								if (uploadQueue != null) {
									db.delete(uploadQueue); // 删除上传队列记录
									SystemUtils.log(TAG, "照片文件不存在,删除上传队列");
								}
							} catch (DbException e) {
								e.printStackTrace();
							}

						} else {
							try {
								PhotoUploadQueue uploadQueue = db
										.findById(PhotoUploadQueue.class, photo.getId());
								if (uploadQueue != null) {
									uploadQueue.setUploadCompleted(false);
									uploadQueue.setUploading(false);
									db.update(uploadQueue);
								}
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * 上传文件
	 * 
	 * @param photo
	 */
	private void uploadCloakPhotoFile(final PhotoUploadQueue photo) {
		// Same flow as uploadCollPhotoFile for type 2 rows, but it sends userId and clothesType
		// instead of articleId and isCover.
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", String.valueOf(photo.getUserId()));
		params.addBodyParameter("clothesType", photo.getClothesType());
		params.addBodyParameter("width", String.valueOf(photo.getWidth()));
		params.addBodyParameter("height", String.valueOf(photo.getHeight()));
		params.addBodyParameter("file", new File(photo.getFilePath()));
		params.addBodyParameter("sortNo", String.valueOf(photo.getSortNo()));
		httpUtils.configTimeout(50000);
		httpUtils.send(HttpRequest.HttpMethod.POST, API.UPLOAD_CLOARKROOM_UPLOAD_PHOTO, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						try {
							PhotoUploadQueue photoUploadQueue = db.findById(PhotoUploadQueue.class, photo.getId());
							if (photoUploadQueue != null) {
								photoUploadQueue.setUploading(true);
								db.update(photoUploadQueue);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
						SystemUtils.log(TAG, "正在上传照片:" + photo.getFilePath());
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String rst = responseInfo.result;
						SystemUtils.log(TAG, "照片上传返回:" + rst);
						JSONObject jsb;
						try {
							jsb = new JSONObject(rst);
							if (jsb.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								// 上传成功，标记为已上传完成
								try {
									PhotoUploadQueue uploadQueue = db
											.findById(PhotoUploadQueue.class, photo.getId());
									if (uploadQueue != null) {
										if (uploadQueue != null) {
											uploadQueue.setUploadCompleted(true);
											uploadQueue.setUploading(false);
											db.update(uploadQueue);
										}
									}
								} catch (DbException e) {
									e.printStackTrace();
								}
								SystemUtils.log(TAG, "照片:" + photo.getFilePath() + ",上传完成");
							} else {
								SystemUtils.log(TAG, "照片:" + photo.getFilePath() + ",上传失败,失败原因:"
										+ jsb.optString("msg"));
								try {
									PhotoUploadQueue uploadQueue = db
											.findById(PhotoUploadQueue.class, photo.getId());
									if (uploadQueue != null) {
										uploadQueue.setUploadCompleted(false);
										uploadQueue.setUploading(false);
										db.update(uploadQueue);
									}
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							onFailure(new HttpException(e), e.toString());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Every failure, including a missing file, clears both flags, so such a
						// row is selected and resent by each later scan. Only the path is logged,
						// not the error or message.
						SystemUtils.log(TAG, "照片:" + photo.getFilePath() + ",上传失败");
						try {
							PhotoUploadQueue uploadQueue = db
									.findById(PhotoUploadQueue.class, photo.getId());
							if (uploadQueue != null) {
								uploadQueue.setUploadCompleted(false);
								uploadQueue.setUploading(false);
								db.update(uploadQueue);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 上传一级评论照片
	 * 
	 * @param photo
	 */
	private void uploadCommentPhotoFile(final PhotoUploadQueue photo) {
		// Type 3 rows send their articleId as evaluateId, with the same size, file and sortNo
		// fields and the same callback flow as the other uploads.
		RequestParams params = new RequestParams();
		params.addBodyParameter("evaluateId", String.valueOf(photo.getArticleId()));
		params.addBodyParameter("width", String.valueOf(photo.getWidth()));
		params.addBodyParameter("height", String.valueOf(photo.getHeight()));
		params.addBodyParameter("file", new File(photo.getFilePath()));
		params.addBodyParameter("sortNo", String.valueOf(photo.getSortNo()));
		httpUtils.configTimeout(50000);
		httpUtils.send(HttpRequest.HttpMethod.POST, API.UPLOAD_COMMENT_IMAGE, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						try {
							PhotoUploadQueue photoUploadQueue = db.findById(PhotoUploadQueue.class, photo.getId());
							if (photoUploadQueue != null) {
								photoUploadQueue.setUploading(true);
								db.update(photoUploadQueue);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
						SystemUtils.log(TAG, "正在上传照片:" + photo.getFilePath());
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String rst = responseInfo.result;
						SystemUtils.log(TAG, "照片上传返回:" + rst);
						JSONObject jsb;
						try {
							jsb = new JSONObject(rst);
							if (jsb.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								// 上传成功，标记为已上传完成
								try {
									PhotoUploadQueue uploadQueue = db
											.findById(PhotoUploadQueue.class, photo.getId());
									if (uploadQueue != null) {
										if (uploadQueue != null) {
											uploadQueue.setUploadCompleted(true);
											uploadQueue.setUploading(false);
											db.update(uploadQueue);
										}
									}
								} catch (DbException e) {
									e.printStackTrace();
								}
								SystemUtils.log(TAG, "照片:" + photo.getFilePath() + ",上传完成");
							} else {
								SystemUtils.log(TAG, "照片:" + photo.getFilePath() + ",上传失败,失败原因:"
										+ jsb.optString("msg"));
								try {
									PhotoUploadQueue uploadQueue = db
											.findById(PhotoUploadQueue.class, photo.getId());
									if (uploadQueue != null) {
										uploadQueue.setUploadCompleted(false);
										uploadQueue.setUploading(false);
										db.update(uploadQueue);
									}
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							onFailure(new HttpException(e), e.toString());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// As in uploadCloakPhotoFile, a failure resets both flags without checking
						// whether the file is missing.
						SystemUtils.log(TAG, "照片:" + photo.getFilePath() + ",上传失败");
						try {
							PhotoUploadQueue uploadQueue = db
									.findById(PhotoUploadQueue.class, photo.getId());
							if (uploadQueue != null) {
								uploadQueue.setUploadCompleted(false);
								uploadQueue.setUploading(false);
								db.update(uploadQueue);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
