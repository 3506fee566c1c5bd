/*
 * A dialog that inflates its layout in onCreate, which the platform runs on the first show().
 * Callers must therefore look up its views only after calling show().
 */
package com.evdatra.centaurus.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.evdatra.centaurus.R;

/**
 * 消息对话框: 一段消息和确定、取消两个按钮(msgTextView, sureButton, cancelButton),
 * 调用者在show()之后取出控件设置文字和点击事件
 */
public class MessageDialog extends Dialog {

	public MessageDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_message);
	}
}
