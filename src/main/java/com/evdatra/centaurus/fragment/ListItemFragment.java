/*
 * Renders one tappable list row with a label, an icon and an update flag, and opens a configured
 * activity when the row is tapped. The host sets the target with setItemClick and adjusts the row
 * through the other methods. Those methods use views injected in onCreateView, so they must run
 * after the view exists.
 */
package com.evdatra.centaurus.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.evdatra.centaurus.activity.BaseFragment;
import com.evdatra.centaurus.util.FontUtils;

public class ListItemFragment extends BaseFragment {
	private Class jumpActivityClass;

	private Bundle bundle;

	private Context context;

	@ViewInject(R.id.itemLabelTextView)
	private TextView itemLabelTextView;

	@ViewInject(R.id.itemIconImageView)
	private ImageView itemIconImageView;

	@ViewInject(R.id.updateFlagIconTextView)
	private TextView updateFlagIconTextView;

	@ViewInject(R.id.itemButton)
	private LinearLayout itemButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ic_list_item, container, false);
		// Fills the @ViewInject fields from this view and binds itemButtonOnClick to the row's
		// click.
		ViewUtils.inject(this, view);
		FontUtils.setFont(view);
		initView();
		return view;
	}

	private void initView() {

	}

	public void setItemText(String itemText) {
		this.itemLabelTextView.setText(itemText);
	}

	/**
	 * Only stores the target, and nothing starts until the row is tapped. A later call replaces
	 * both values.
	 */
	public void setItemClick(Class activityClass, Bundle bundle) {
		jumpActivityClass = activityClass;
		this.bundle = bundle;
	}

	@OnClick(R.id.itemButton)
	public void itemButtonOnClick(View v) {
		// With no target set, a tap does nothing. A null bundle launches the activity without
		// extras.
		if (jumpActivityClass != null) {
			Intent intent = new Intent(this.getActivity(), jumpActivityClass);
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			startActivity(intent);
		}

	}

	public void hideItemIcon() {
		itemIconImageView.setVisibility(View.GONE);
	}

	/**
	 * Takes a drawable resource id and resolves it through the fragment's resources, so the
	 * fragment must be attached.
	 */
	public void setItemIcon(int drawableID) {
		itemIconImageView.setImageDrawable(this.getResources().getDrawable(
				drawableID));

	}

	public LinearLayout getItemButtonView() {
		return itemButton;
	}

	public void showUpdateFlag() {
		updateFlagIconTextView.setVisibility(View.VISIBLE);

	}

	public void hideUpdateFlag() {
		updateFlagIconTextView.setVisibility(View.GONE);
	}
}
