/*
 * Handles the result of one string HTTP request for a screen. It shows a progress dialog when the
 * request starts and closes it when the request ends, and it hands the body to a
 * DisplayDataInterface. Each successful body is written to a local database under the request URL.
 * When a later request for that URL fails with caching on, the saved copy is shown instead and
 * flagged as coming from cache. Set the dialog option before the request starts, because onStart
 * reads it.
 */
package com.evdatra.centaurus.common;

import android.app.FragmentManager;
import android.content.Context;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ProgressDialogFragment;
import com.evdatra.centaurus.model.WebCacheModel;

import java.util.Date;

import org.json.JSONObject;

public class CommonRequestCallBack extends RequestCallBack<String> {

	private static final String TAG = "CommonRequestCallBack";
	boolean useCache = true;// 默认使用缓存
	boolean cancelTips = false;
	boolean displayProgressDialog = true;
	Context ctx;
	FragmentManager fragmgr;
	DisplayDataInterface ddi;
	/**
	 * Stays null when displayProgressDialog is false, so closeProgressDialog then does nothing.
	 */
	private ProgressDialogFragment pdf;
	/**
	 * Key of the cache row: onSuccess stores the body under it, and onFailure looks the row up by
	 * it.
	 */
	String url;
	
	/**
	 * 
	 * @param ddi
	 * @param ctx
	 * @param fragmgr
	 * @param useCache
	 *            如果网络获取不到数据,是否使用缓存比如从数据库中获取
	 * @param url
	 */
	public CommonRequestCallBack(DisplayDataInterface ddi, Context ctx,
			FragmentManager fragmgr, boolean useCache, String url) {
		this.ddi = ddi;
		this.ctx = ctx;
		this.fragmgr = fragmgr;
		this.useCache = useCache;
		this.url = url;
	}

	public void setCancelTips(boolean cancelTips) {
		this.cancelTips = cancelTips;
	}

	public void setDisplayProgressDialog(boolean displayProgressDialog) {
		this.displayProgressDialog = displayProgressDialog;
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		closeProgressDialog();
		if (cancelTips)
			Toast.makeText(ctx, R.string.request_cancel, Toast.LENGTH_SHORT)
					.show();
	}

	@Override
	public void onFailure(HttpException exception, String msg) {
		SystemUtils.log(TAG, "请求发生错误:" + exception.getMessage() + " ,其它错误信息:"
				+ msg);
		closeProgressDialog();

		// With caching on, processFail is never called, and a missing row only shows msg. With
		// caching off, the failure always goes to processFail.
		if (useCache) {
			///从数据库中尝试获取
			try {
				DbUtils db = DbUtils.create(ctx);
				WebCacheModel cacheModel = db.findById(WebCacheModel.class, url);
				if(cacheModel!=null){
					// fromCache is true here, so the receiver can tell stale content from a fresh
					// reply.
					ddi.displayData(cacheModel.getContent(),true,url);
				}else{
					Toast.makeText(ctx, msg,
							Toast.LENGTH_SHORT).show();
				}
				
			} catch (DbException e) {
				e.printStackTrace();
				Toast.makeText(ctx, e.getLocalizedMessage(),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			exception.printStackTrace();
			Toast.makeText(ctx, R.string.http_error_hint, Toast.LENGTH_SHORT)
					.show();
			ddi.processFail(exception, msg);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (displayProgressDialog) {
			pdf = new ProgressDialogFragment();
			pdf.show(fragmgr, "等待动画框");
		}
	}

	@Override
	public void onSuccess(ResponseInfo<String> respose) {
		SystemUtils.log(TAG, "服务器返回数据:" + respose.result);
		closeProgressDialog();
		
		// The body is cached before its status is checked, so a reply with a non-success status is
		// stored as well and can be replayed by a later failure.
		DbUtils db = DbUtils.create(ctx);
		WebCacheModel cacheModel = new WebCacheModel();
		cacheModel.setUrl(url);
		cacheModel.setReflashTime(new Date());
		cacheModel.setContent(respose.result);
		try {
			db.saveOrUpdate(cacheModel);
		} catch (DbException e) {
			e.printStackTrace();
		}

		try {
			JSONObject obj = new JSONObject(respose.result);

			// optInt returns 0 for a missing status, which equals API_RESPONSE_STATE_SUCCESS, so a
			// reply without status raises no message. A body that is not JSON shows the parse
			// error instead.
			if (obj.optInt(SystemConfig.JSON_KEY_STATUS) != SystemConfig.API_RESPONSE_STATE_SUCCESS) {
				Toast.makeText(ctx, obj.optString(SystemConfig.JSON_KEY_MSG),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT)
					.show();
		}
		// Called even after an error message, so the receiver must check the status itself.
		ddi.displayData(respose.result,false,url);
	}

	/**
	 * Any exception from dismiss is printed and swallowed, so closing the dialog never breaks the
	 * callback.
	 */
	private void closeProgressDialog() {
		if (pdf != null) {
			try {
				pdf.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * displayData gets the raw body, whether it came from cache, and the request URL. processFail
	 * is reached only when caching is off.
	 */
	public interface DisplayDataInterface {
		public void processFail(HttpException exception, String msg);

		public void displayData(String responseInfo,boolean fromCache,String url);
	}
}
