/*
 * Checks a server reply for a newer app version, asks the user to confirm, downloads the APK
 * through the system DownloadManager and opens the installer once the download succeeds and its
 * signatures match the installed app. The request callback parses the JSON into newVersion and
 * sets hasNew by comparing the version sequence with the installed version code. If startDownload
 * was passed, a newer version opens the confirm dialog straight away. The broadcast receiver
 * registered in the constructor queries the download status on completion and removes the download
 * when connectivity is lost. downloadManager and downloadId are set by downloadApp and shared with
 * the receiver, and unRegistBroadcast undoes the constructor's registration.
 */
package com.evdatra.centaurus.util;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.model.Version;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtil implements Serializable {
	/**
	 * The download destination and the path rebuilt in getNewAppFilePath both use this directory
	 * name, so the installer opens the same file that was downloaded.
	 */
	public static final String APP_STORAGE_DIR = Environment.DIRECTORY_DOWNLOADS;
	private static final long serialVersionUID = 5658564320457347582L;
	BaseActivity baseActivity;
	IntentFilter intentFilter;
	Version newVersion;
	FragmentManager fragmentManager;
	/**
	 * When true, a successful version check opens the confirm dialog itself; otherwise the result
	 * is only reported through hasNew and the listener.
	 */
	private boolean startDownload = false;
	/**
	 * True only when the server's version sequence is strictly greater than the installed version
	 * code; set by the callback or by setNewVersion.
	 */
	private boolean hasNew = false;
	// 下载管理器
	DownloadManager downloadManager;
	// 下载任务ID
	long downloadId;

	/**
	 * Skips all work if baseActivity is null, and ignores completion broadcasts until downloadApp
	 * has created downloadManager.
	 */
	BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (baseActivity != null) {
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					// Losing the network cancels the queued download instead of leaving it
					// waiting.
					if (!isNetworkAvailable()) {
						removeDownload();
					}
				} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE
						.equals(action)
						&& downloadManager != null) {
					// Looks up the stored downloadId, not an id taken from the broadcast intent.
					queryDownloadStatus();
				}
			}
		}
	};

	public UpdateUtil(BaseActivity baseActivity, boolean startDownload) {
		this.baseActivity = baseActivity;
		this.startDownload = startDownload;
		intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// The receiver is registered on the activity here; unRegistBroadcast is the matching call.
		baseActivity.registerReceiver(br, intentFilter);
	}

	// 删除下载任务
	private void removeDownload() {
		if (downloadId != -1 && downloadManager != null) {
			// DownloadManager.remove cancels the task and deletes any file it has already written.
			downloadManager.remove(downloadId);
			downloadId = -1;
		}
	}

	// 检查下载状态
	private void queryDownloadStatus() {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = downloadManager.query(query);
		// If no row matches the id, nothing is done and the cursor is simply closed.
		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			// Paused and pending have no break, so they fall through to the running case; all
			// three only log and wait for a later broadcast.
			case DownloadManager.STATUS_PAUSED:
				Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				// 正在下载，不做任何事情
				Log.v("down", "STATUS_RUNNING");
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				// 完成
				Log.v("down", "下载完成，开始安装");
				// 自动安装
				installApp();
				break;
			case DownloadManager.STATUS_FAILED:
				// 清除已下载的内容
				Log.v("down", "STATUS_FAILED");
				Toast.makeText(baseActivity, "下载失败", Toast.LENGTH_LONG).show();
				removeDownload();
				break;
			}
		}
		c.close();
	}

	public void installApp() {
		try {
			String apkPath = getNewAppFilePath();
			// An APK whose package name or signatures differ from the running app is not
			// installed, and its download is removed.
			if (!isSignedLikeInstalledApp(apkPath)) {
				Log.v("down", "package check failed");
				Toast.makeText(baseActivity, "下载失败", Toast.LENGTH_LONG).show();
				removeDownload();
				return;
			}
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.parse("file://"
					+ apkPath),
					"application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			baseActivity.startActivity(install);
		} catch (Exception fe) {
			// Any failure is only printed; the user is shown no message here.
			fe.printStackTrace();
		}
	}

	/**
	 * Returns true only when the archive's package name equals this app's and its signature array
	 * equals the installed one element by element, in order; a null or an exception gives false.
	 */
	private boolean isSignedLikeInstalledApp(String apkPath) {
		try {
			PackageManager pm = baseActivity.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| !baseActivity.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(
					baseActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Needs newVersion to be set first, by the callback or setNewVersion. Confirming dismisses the
	 * dialog and starts downloadApp; cancelling only dismisses it.
	 */
	public void updateApp() {
		final Dialog dialog = new MessageDialog(baseActivity,
				R.style.DefaultDialogStyle);
		dialog.show();
		TextView msgTextView = (TextView) dialog
				.findViewById(R.id.msgTextView);
		msgTextView.setText("程序有新版本:" + newVersion.getVersionName() + "，确认更新？");
		Button sureButton = (Button) dialog
				.findViewById(R.id.sureButton);
		Button cancelButton = (Button) dialog
				.findViewById(R.id.cancelButton);
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				downloadApp();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connManager = (ConnectivityManager) baseActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as unavailable.
		return (connManager.getActiveNetworkInfo() != null) ? connManager
				.getActiveNetworkInfo().isAvailable() : false;
	}

	/**
	 * Deletes any earlier file at the target path before a new download is queued to that same
	 * name.
	 */
	private void removeOldAppPackage() {
		File oldApp = new File(getNewAppFilePath());
		if (oldApp.exists()) {
			oldApp.delete();
		}
	}

	/**
	 * For example, with en_app_name "app" and version sequence 12 this gives the external storage
	 * root, then the Downloads directory, then "app12.apk".
	 */
	public String getNewAppFilePath() {
		return Environment.getExternalStorageDirectory() + File.separator
				+ APP_STORAGE_DIR + File.separator + getAppName();
	}

	public void downloadApp() {
		// Clears the old file before the request, then keeps the system DownloadManager in a field
		// so the receiver can query it later.
		removeOldAppPackage();
		downloadManager = (DownloadManager) baseActivity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Request request;
		try {
			request = new DownloadManager.Request(Uri.parse(newVersion
					.getDownloadURL()));
			request.setDestinationInExternalPublicDir(APP_STORAGE_DIR,
					getAppName());
			request.setTitle(baseActivity.getResources().getString(
					R.string.app_name));
			request.setDescription(baseActivity.getResources().getString(R.string.update_online));
			// The download may use either Wi-Fi or mobile data.
			request.setAllowedNetworkTypes(Request.NETWORK_WIFI
					| Request.NETWORK_MOBILE);

			request.setShowRunningNotification(true);
			// 设置显示在下载管理视图中
			request.setVisibleInDownloadsUi(true);
			request.setMimeType("application/example.download.file");
			// Any exception while building or queuing the request, such as a bad URL, shows the
			// failure toast, and no download id is stored.
			downloadId = downloadManager.enqueue(request);
		} catch (Exception e) {
			Toast.makeText(baseActivity, "下载失败", Toast.LENGTH_LONG).show();
		}
	}

	private String getAppName() {
		// The file name is the English app name followed by the version sequence and ".apk".
		return baseActivity.getString(R.string.en_app_name)
				+ newVersion.getVersionSequ() + ".apk";
	}

	/**
	 * Handles the version check reply; the start and failure events are ignored.
	 */
	public RequestCallBack<String> callback = new RequestCallBack<String>() {

		@Override
		public void onStart() {
		}

		@Override
		public void onFailure(HttpException error, String msg) {
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			try {
				JSONObject jsonObject = new JSONObject(responseInfo.result);
				// A missing "status" key throws JSONException, which is only printed below.
				int status = jsonObject.getInt("status");
				if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
					JSONObject versionJson = jsonObject.optJSONObject("version");
					// Without a "version" object, state stays unchanged and the listener is not
					// called.
					if (versionJson != null) {
						newVersion = Version
								.getInstanceFromJSON(versionJson.toString());
						// For example, server sequence 12 against installed code 11 gives true,
						// and 12 against 12 gives false.
						hasNew = newVersion.getVersionSequ() > AppUtil
								.getVersionCode(baseActivity);
						if (startDownload) {
							if (hasNew) {
								updateApp();
							}
						}
						// The listener is told the result whether or not the dialog was shown.
						if(hasNewVersion!=null){
							hasNewVersion.hasNewVersion(hasNew);
						}
					}
				} else {
					String msg = jsonObject.getString("msg");
					TextUtility.isEmpty(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Callback that receives the result of each successful version check.
	 */
	public static interface HasNewVersion {
		public void hasNewVersion(boolean hasNew);
	}
	
	public void setHasNewVersion(HasNewVersion hasNewVersion){
		this.hasNewVersion = hasNewVersion;
	}
	
	private HasNewVersion hasNewVersion;

	public boolean hasNewVersion() {
		return hasNew;
	}

	/**
	 * Sets the version without a network check and recomputes hasNew the same way as the callback;
	 * version must not be null.
	 */
	public void setNewVersion(Version version) {
		this.newVersion = version;
		hasNew = newVersion.getVersionSequ() > AppUtil
				.getVersionCode(baseActivity);
	}

	public Version getNewVersion() {
		return newVersion;
	}

	/**
	 * Exceptions, such as for a receiver that is no longer registered, are printed and not
	 * rethrown.
	 */
	public void unRegistBroadcast() {
		try {
			baseActivity.unregisterReceiver(br);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
