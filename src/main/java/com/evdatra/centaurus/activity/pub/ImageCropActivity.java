/*
 * Lets the user frame a crop of one image on a CropImageView and returns the result through the
 * application object, not the intent. onCreate needs the image URI, output width, output height
 * and result code extras; the crop mode is optional. The shared bitmap loader first loads the
 * image into a helper ImageView. On success the bitmap is copied into the crop view, and the ratio
 * and mode are applied. The crop button stores the cropped bitmap on BaseApplication and returns
 * the caller's result code.
 */
package com.evdatra.centaurus.activity.pub;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.view.CropImageView;

/**
 * 图片裁剪静态界面类
 *
 */
public class ImageCropActivity extends BaseActivity {
	private static final String TAG = "ImageCropActivity";
	
	/**
	 * 结果码KEY
	 */
	public static final String RESULT_CODE = "result_code";
	/**
	 * 要裁剪的图片路径KEY
	 */
    public static final String CROP_IMAGE_URI = "crop_image_uri";
    /**
     * 裁剪 图片的 模式
     */
    public static final String CROP_MODE = "crop_mode";

    /**
     * 裁剪图片高度
     */
    public static final String OUTPUT_IMAGE_HEIGHT = "output_image_height";
    /**
     * 裁剪图片宽度
     */
    public static final String OUTPUT_IAMGE_WIDTH = "output_image_width";

    
    /**
     * 1:1裁剪
     */
    public static final String CROP_MODE_1_1 = "1:1";
	/**
	 * 16：9剪切
	 */
	public static final String CROP_MODE_16_9 = "16:9";
	/**
	 * 圆形裁剪
	 */
	public static final String CROP_MODE_CIRCLE = "circle";

    /**
     * 裁剪图片URI
     */
    private Uri cropImageUri;
    @ViewInject(R.id.cropImageView)
    private CropImageView cropImageView;
    @ViewInject(R.id.tempImageView)
    private ImageView tempImageView;
    /**
     * Result code taken from the extras, so the caller chooses it. On receiving it, the caller
     * reads the bitmap from BaseApplication.
     */
    private int resultCode = 0;
    
    
    /**
     * 输出图片的宽度
     */
    private int outputImageWidth =0;
    /**
     * 输出图片的高度
     */
    private int outputImageHeight = 0;
    
    /**
     * 裁剪模式
     */
    private String cropMode = CROP_MODE_1_1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        ViewUtils.inject(this);
        Bundle bundle = this.getIntent().getExtras();
        // All four keys must be present; if any is missing, a toast is shown and the screen
        // closes. CROP_MODE is not required and falls back to 1:1.
        if (bundle != null && bundle.containsKey(CROP_IMAGE_URI) && bundle.containsKey(OUTPUT_IAMGE_WIDTH)
                && bundle.containsKey(OUTPUT_IMAGE_HEIGHT) && bundle.containsKey(RESULT_CODE)) {
            cropImageUri = Uri.parse(bundle.getString(CROP_IMAGE_URI));
            resultCode = bundle.getInt(RESULT_CODE);
			outputImageWidth = bundle.getInt(OUTPUT_IAMGE_WIDTH);
			outputImageHeight = bundle.getInt(OUTPUT_IMAGE_HEIGHT);
			cropMode =bundle.getString(CROP_MODE, CROP_MODE_1_1);
			SystemUtils.log(TAG, "裁剪图片路径:"+cropImageUri.getPath());

            // The helper ImageView is only the load target; the crop view receives the bitmap in
            // the callback below.
            BaseApplication.getInstance().bitmapUtils.display(tempImageView, cropImageUri.getPath(),new BitmapLoadCallBack<View>(){

				@Override
				public void onLoadCompleted(View view, String uri,
						Bitmap bitmap, BitmapDisplayConfig config,
						BitmapLoadFrom from) {
					if(bitmap!=null){
						cropImageView.setImageBitmap(bitmap);
						cropImageView.setScaling(true);
						// The ratio from the output size is set first. A mode string matching none
						// of the three constants is followed by no setCropMode call.
						cropImageView.setCustomRatio(outputImageWidth,outputImageHeight);
						
						if(cropMode.equals(CROP_MODE_1_1)){
							SystemUtils.log(TAG, "等比裁剪");
							// 按钮等比裁剪
							cropImageView.setCropMode(CropImageView.CropMode.RATIO_1_1);
						}
						else if(cropMode.equals(CROP_MODE_16_9))	{
							SystemUtils.log(TAG, "宽幅裁剪");
							// 按钮宽幅裁剪
							cropImageView.setCropMode(CropImageView.CropMode.RATIO_16_9);
						}else if(cropMode.equals(CROP_MODE_CIRCLE)){
							SystemUtils.log(TAG, "圆形裁剪");
							// 按钮圆形裁剪
							cropImageView.setCropMode(CropImageView.CropMode.CIRCLE);
						}
					}
					
				}

				// A failed load does nothing, so the screen stays open with an empty crop view.
				@Override
				public void onLoadFailed(View view, String uri, Drawable drawable) {
					
				}});
        } else {
        	Toast.makeText(this, "裁剪图片未找到", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 裁剪按钮事件
     * @param view
     */
    @OnClick(R.id.cropButton)
    private void cropButtonOnClick(View view) {
        ((BaseApplication)this.getApplication()).cropedImageBitMap = cropImageView.getCroppedBitmap();
        // The original intent goes back unchanged. The bitmap travels through cropedImageBitMap
        // instead, which the next crop overwrites.
        setResult(resultCode, getIntent());
        finish();
    }
    /**
     * 取消按钮
     * @param view
     */
    @OnClick(R.id.cancelButton)
    private void cancelButtonOnClick(View view) {
        // Finishing without setResult returns the default canceled result and leaves
        // cropedImageBitMap as it was.
        finish();
    }

    @OnClick(R.id.rotateButton)
    private void rotateButtonOnClick(View view) {
        // Each tap turns the image a further 90 degrees.
        cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
    }

}
