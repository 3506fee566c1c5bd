/*
 * Shows a bottom-anchored dialog holding a guide image fetched from the API domain, sized to the
 * screen width, which the user can drag vertically. onCreate reads the real display size into
 * screenWidth and screenHeight before starting the load, so the load callback scales with the
 * measured width rather than the 720 by 1280 defaults. The touch listener keeps the last touch
 * point in mx and my between events. It turns each vertical change into a scroll of the image
 * view's content.
 */
package com.evdatra.centaurus.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.conf.SystemUtils;

public class PostGuideDialog extends Dialog {
	Context context;
	int screenWidth = 720;
	int screenHeight = 1280;
	private ImageView guideImageView;
	BitmapUtils bitmapUtils;
	private ScrollView scrollView;
	float mx; 
    float my = 0;
	public PostGuideDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		this.bitmapUtils = BaseApplication.getInstance().bitmapUtils;
	}
	/**
	 * Loads the guide image with the given bitmapUtils; the theme constructor uses the
	 * application's.
	 */
	public PostGuideDialog(Context context, BitmapUtils bitmapUtils) {
		super(context);
		this.context = context;
		this.bitmapUtils = bitmapUtils;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();

		window.setGravity(Gravity.BOTTOM);		
		Display display = window.getWindowManager().getDefaultDisplay();
		

		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		setContentView(R.layout.post_guide_img_dialog);
		guideImageView = (ImageView) findViewById(R.id.guideImageView);		
		
		bitmapUtils.display(guideImageView,
				API.API_DOMAIN + "/static/post_guide.png",
				new BitmapLoadCallBack<View>() {

					@Override
					public void onLoadCompleted(View view, String url,
							Bitmap bitmap, BitmapDisplayConfig config,
							BitmapLoadFrom from) {
						SystemUtils.log("PostGuideDialog", "屏幕宽度:" + screenWidth);
						ImageView imv = (ImageView) view;
						int imgWidth = bitmap.getWidth();
						int imgHeight = bitmap.getHeight();
						ViewGroup.LayoutParams layoutParams = imv.getLayoutParams();
						layoutParams.width = screenWidth;
						// Scales the height to keep the image's aspect ratio at full screen width,
						// then takes off 100 pixels. For a 720-wide screen and a 360 by 1000
						// bitmap, the height is 720 / 360 * 1000 - 100 = 1900.
						layoutParams.height = Math.round((float)screenWidth / (float)imgWidth * (float)imgHeight) - 100;
						imv.setLayoutParams(layoutParams);
						imv.setImageBitmap(bitmap);
					}

					@Override
					public void onLoadFailed(View view, String url,
							Drawable drawable) {

					}

				});
		
		guideImageView.setOnTouchListener(new View.OnTouchListener() { 
			@Override 
			public boolean onTouch(View view, MotionEvent event) { 
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mx = event.getX(); 
						my = event.getY();						
		                break; 
		            case MotionEvent.ACTION_MOVE: // 手指移动时按纵向位移滚动图片
		                float curX = event.getX();
		                float curY = event.getY();
		                // Previous y minus current y. A finger moving up from 500 to 470 gives 30,
		                // which scrolls the content 30 pixels so lower parts of the image come
		                // into view.
		                int y = (int) (my - curY);
		                guideImageView.scrollBy(0, y);
		                mx = curX;
		                my = curY;
		                break; 
		            // Applies whatever movement happened since the last move event.
		            case MotionEvent.ACTION_UP: 
		               event.getX();
		               int ytmp = (int) (my - event.getY());
		               guideImageView.scrollBy(0, ytmp); 
		               break; 
		            default: 
		                break; 
		        } 
		        // Consuming every event, including the down event, keeps the later move and up
		        // events coming to this listener.
		        return true; 
			} 
		}); 
		
	}
}
