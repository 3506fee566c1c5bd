/*
 * Builds a title bar with a back button that finishes the host activity, a title in a font loaded
 * from the app assets, an optional custom button with icon and label, and a tips image. The host
 * drives it through the setters after the view is created, since every setter works on views
 * injected in onCreateView. mContext is taken in onAttach, which runs before onCreateView, so
 * initView and the later setters can use it.
 */
package com.evdatra.centaurus.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.R;

public class TitleBarFragment extends Fragment {
	@ViewInject(R.id.titleTextView)
	private TextView titleTextView;

	@ViewInject(R.id.backButton)
	private LinearLayout backButton;
	@ViewInject(R.id.backButtonIcon)
	private ImageView backButtonIcon;
	@ViewInject(R.id.customButton)
	private LinearLayout customButton;
	@ViewInject(R.id.customButtonLabel)
	private TextView customButtonLabel;
	@ViewInject(R.id.customButtonIcon)
	private ImageView customButtonIcon;
	@ViewInject(R.id.tip_imageview)
	private ImageView tipsImageView;
	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ic_title_bar, container, false);
		// Fills the @ViewInject fields and binds backButtonOnClick to the back button. initView
		// relies on titleTextView being set here.
		ViewUtils.inject(this, view);

		initView();
		return view;
	}

	private void initView() {
		Typeface typeface = Typeface.createFromAsset(mContext.getAssets(),
				"font/SIMYOU.TTF");
		titleTextView.setTypeface(typeface);
	}

	@OnClick(R.id.backButton)
	public void backButtonOnClick(View v) {
		
		// Any exception from finishing, such as a missing activity after detach, is printed and
		// otherwise ignored.
		try{
			getActivity().finish();
		}catch(Exception e){
			e.printStackTrace();
		}
		

	}

	public void showBackButton(boolean isShow) {
		if (isShow){
			this.backButton.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE, so the hidden button keeps its space in the layout.
			this.backButton.setVisibility(View.INVISIBLE);
		}
		
	}

	public void setTitleLabel(String titleString) {
		titleTextView.setText(titleString);
	}

	public void setLeftButtonIcon(int resID) {
		backButtonIcon.setImageResource(resID);
	}

	public LinearLayout getLeftButton() {
		return backButton;
	}

	public void setCustomBtnIcon(int resID) {
		this.customButtonIcon.setImageResource(resID);
	}

	/**
	 * Starts the activity at once when called, rather than registering a click handler. A null
	 * bundle means the activity starts without extras.
	 */
	public void setCustomBtnClick(Class activityClass, Bundle bundle) {
		Intent intent = new Intent(mContext, activityClass);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	public void showCustomButton() {
		customButton.setVisibility(View.VISIBLE);
	}

	public LinearLayout getCustomButton() {
		return customButton;
	}

	public void showTipsView(boolean isShow) {
		if (isShow) {
			tipsImageView.setVisibility(View.VISIBLE);
		} else {
			tipsImageView.setVisibility(View.GONE);
		}
	}

	public void showCustomButtonIcon(boolean isShow) {
		customButtonIcon.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	public void setCustomButtonLabel(String btnLabel, int colorResId) {
		customButtonLabel.setText(btnLabel);
		// A positive id sets that color, while zero or a negative value falls back to the
		// NormalTextTheme text style. Either way the label is then made visible.
		if (colorResId > 0) {
			customButtonLabel.setTextColor(mContext.getResources().getColor(colorResId));
		} else {
			customButtonLabel.setTextAppearance(mContext,
					R.style.NormalTextTheme);
		}
		customButtonLabel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}
}
