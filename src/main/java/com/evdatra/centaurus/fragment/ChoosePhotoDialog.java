/*
 * Shows a title-less dialog pinned to the bottom of the screen with album, camera, optional custom
 * and cancel buttons. Only the cancel button gets a handler here, and it dismisses the dialog.
 * Callers fetch the other buttons through the getters and attach their own listeners. Views are
 * looked up in onCreate, which runs on the first show(), so the setters and getters touch or
 * return null views if they are used before that.
 */
package com.evdatra.centaurus.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evdatra.centaurus.R;
import com.evdatra.centaurus.util.FontUtils;

public class ChoosePhotoDialog extends Dialog{
	Context context;
	
	private TextView titleTextView;
	
	private Button fromAlbumButton;

	private Button fromCameraButton;

	private Button customButton;
	
	private Button cancelButton;
	
	public ChoosePhotoDialog(Context context){
		super(context);
		this.context = context;
	}
	
	public ChoosePhotoDialog(Context context, int theme){
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow();
		// Requested before setContentView, because window features cannot be added once the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setGravity(Gravity.BOTTOM);    
		getWindow().setWindowAnimations(R.style.dialog_aniamtion);
        setContentView(R.layout.dialog_choose_dialog);
        
		FontUtils.setFont(getWindow().getDecorView());
		
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		fromAlbumButton = (Button)findViewById(R.id.fromAlbumButton);
		fromCameraButton = (Button)findViewById(R.id.fromCameraButton);
		customButton = (Button)findViewById(R.id.customButton);
		cancelButton = (Button)findViewById(R.id.cancelButton);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChoosePhotoDialog.this.dismiss();	
			}
		});
	}
	/**
	 * Writes into the layout's own title view, since the window title bar is removed. This String
	 * overload is chosen over Dialog.setTitle(CharSequence) whenever the argument is a String.
	 */
	public void setTitle(String title){
		titleTextView.setText(title);
	}
	public Button getAlbumButton() {
		return fromAlbumButton;
	}

	public Button getCameraButton() {
		return fromCameraButton;
	}

	public Button getCustomButton() {
		return customButton;
	}
	
	public void showCustomButton(){
		customButton.setVisibility(View.VISIBLE);
	}
	
	public void hideCustomButton(){
		customButton.setVisibility(View.GONE);
	}
	
	
	
	

}
