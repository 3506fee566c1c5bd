/*
 * A progress dialog preset with a fixed loading message; callers only construct and show it.
 */
package com.evdatra.centaurus.fragment;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载数据时显示的进度对话框
 */
public class ParsecProgressDialog extends ProgressDialog {

	public ParsecProgressDialog(Context context) {
		super(context);
		setMessage("加载中...");
	}
}
