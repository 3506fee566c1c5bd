/*
 * Crops an image with a ClipImageLayout and returns the clip through BaseApplication. onCreate
 * needs only the image path extra. It drops that path from the bitmap cache and loads it into a
 * helper ImageView. On success the bitmap goes to the clip layout; a failed load shows a toast and
 * closes the screen. The crop button stores clip() on the application and returns a fixed result
 * code.
 */
package com.evdatra.centaurus.activity.pub;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.view.clipimg.ClipImageLayout;

/**
 * 图片裁剪静态界面类
 *
 */
public class ImageCropTwoActivity extends BaseActivity {
    private static final String TAG = "ImageCropTwoActivity";
    /**
     * 结果码KEY
     */
    public static final String RESULT_CODE = "result_code";

    /**
     * 要裁剪的图片路径KEY
     */
    public static final String CROP_IMAGE_URI = "crop_image_uri";

    /**
     * 裁剪图片路径
     */
    private String cropImagePath;
    @ViewInject(R.id.cropImageView)
    private ClipImageLayout cropImageView;
    @ViewInject(R.id.tempImageView)
    private ImageView tempImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop_2);
        ViewUtils.inject(this);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null && bundle.containsKey(CROP_IMAGE_URI)) {
            cropImagePath = bundle.getString(CROP_IMAGE_URI);
            SystemUtils.log(TAG, "待裁剪图片路径:" + cropImagePath);
            // Clearing the cache first makes the loader read the file again, so a file rewritten
            // at the same path is not shown from an older cached bitmap.
            BaseApplication.getInstance().bitmapUtils.clearCache(cropImagePath);
            // The callback runs later; until it delivers a bitmap, the clip layout has nothing set
            // by this screen.
            BaseApplication.getInstance().bitmapUtils.display(tempImageView, cropImagePath, new BitmapLoadCallBack<View>() {

                @Override
                public void onLoadCompleted(View view, String uri,
                                            Bitmap bitmap, BitmapDisplayConfig config,
                                            BitmapLoadFrom from) {
                    if (bitmap != null) {
                        cropImageView.setCropImageBitmap(bitmap);
                    }

                }

                @Override
                public void onLoadFailed(View view, String uri, Drawable drawable) {
                    // Here a failed load closes the screen rather than leaving the user with an
                    // empty clip area.
                    Toast.makeText(ImageCropTwoActivity.this, "加载图片失败,请重试", Toast.LENGTH_SHORT).show();
                    ImageCropTwoActivity.this.finish();
                }
            });
        } else {
            Toast.makeText(this, "裁剪图片未找到", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 裁剪按钮事件
     *
     * @param view
     */
    @OnClick(R.id.cropButton)
    private void cropButtonOnClick(View view) {
        BaseApplication.getInstance().cropedImageBitMap = cropImageView.clip();
        // The result code comes from SystemConfig, not from the extras, so callers must check for
        // that code. The intent goes back unchanged and the bitmap travels through the application
        // object.
        setResult(SystemConfig.PHOTO_CROP_RESOULT, getIntent());
        // The application's finishActivity and then finish are both called, in that order.
        BaseApplication.getInstance().finishActivity(this);
        finish();
    }

    /**
     * 取消按钮
     *
     * @param view
     */
    @OnClick(R.id.cancelButton)
    private void cancelButtonOnClick(View view) {
        finish();
    }

}
