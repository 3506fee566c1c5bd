/*
 * Shows a title-less dialog near the bottom of the screen with an underlined text link that opens
 * the score detail screen and then closes the dialog.
 */
package com.evdatra.centaurus.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.user.ScoreDetailActivity;

public class LotteryDialog extends Dialog {
	TextView getScoreTextView;
	Context context;
	String mTitle;

	public LotteryDialog(Context context) {
		super(context);
		this.context = context;
	}

	public LotteryDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		
		WindowManager.LayoutParams lp = window.getAttributes();
		// With bottom gravity, y is an offset up from the bottom edge, so the dialog sits 500
		// pixels above it.
		lp.y = 500;

		window.setAttributes(lp);

		setContentView(R.layout.lottery_dialog);

		getScoreTextView = (TextView) findViewById(R.id.scoreTextView);
		// setFlags replaces all paint flags with underline only, so anti-aliasing has to be
		// switched back on in the next line.
		getScoreTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		getScoreTextView.getPaint().setAntiAlias(true);
		getScoreTextView.setText("如何赚取金币");
		getScoreTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started from the context passed to the constructor. A non-activity context would
				// need a new-task flag for this call.
				Intent inent = new Intent(context,
						ScoreDetailActivity.class);
				context.startActivity(inent);
				LotteryDialog.this.dismiss();

			}
		});
	}
}
