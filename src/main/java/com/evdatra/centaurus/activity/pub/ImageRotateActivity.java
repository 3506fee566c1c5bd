/*
 * Lets the user rotate one image in 90-degree steps and returns the whole rotated bitmap,
 * uncropped, through BaseApplication. onCreate needs the image URI and result code extras. It
 * clears the cached bitmap for the path, loads the image into a helper ImageView, and copies it
 * into the CropImageView on success. Rotate turns the view's image; save stores the view's current
 * bitmap on the application and returns the caller's result code.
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
 * 图片旋转界面类
 *
 */
public class ImageRotateActivity extends BaseActivity {
    private static final String TAG = "ImageRotateActivity";
    /**
     * 结果码KEY
     */
    public static final String RESULT_CODE = "result_code";

    /**
     * 要旋转的图片路径KEY
     */
    public static final String CROP_IMAGE_URI = "crop_image_uri";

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
     * Caller-chosen code returned by saveButton, after which the caller reads cropedImageBitMap.
     */
    private int resultCode = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_rotate);
        ViewUtils.inject(this);
        Bundle bundle = this.getIntent().getExtras();
        // If either key is missing, a toast is shown and the screen closes.
        if (bundle != null && bundle.containsKey(CROP_IMAGE_URI) && bundle.containsKey(RESULT_CODE)) {
            cropImageUri = Uri.parse(bundle.getString(CROP_IMAGE_URI));
            resultCode = bundle.getInt(RESULT_CODE);

            SystemUtils.log(TAG, "旋转处理图片路径:" + cropImageUri.getPath());
            // The cache is cleared so a file rewritten at the same path is loaded fresh. The URI's
            // path part is the key for both this call and the load below.
            BaseApplication.getInstance().bitmapUtils.clearCache(cropImageUri.getPath());
            BaseApplication.getInstance().bitmapUtils.display(tempImageView, cropImageUri.getPath(), new BitmapLoadCallBack<View>() {

                @Override
                public void onLoadCompleted(View view, String uri,
                                            Bitmap bitmap, BitmapDisplayConfig config,
                                            BitmapLoadFrom from) {
                    if (bitmap != null) {
                        cropImageView.setImageBitmap(bitmap);
                    }

                }

                // A failed load is ignored, and the screen stays open with no image in the rotate
                // view.
                @Override
                public void onLoadFailed(View view, String uri, Drawable drawable) {

                }
            });
        } else {
            Toast.makeText(this, "旋转图片未找到", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 保存按钮事件
     *
     * @param view
     */
    @OnClick(R.id.saveButton)
    private void saveButton(View view) {
        // getByteCount is the bitmap's pixel memory, for example 4 bytes per pixel for ARGB_8888.
        // It is logged only when a bitmap is present.
        if (cropImageView.getImageBitmap() != null) {
            SystemUtils.log(TAG, "旋转后BITMAP不为空,大小:" + cropImageView.getImageBitmap().getByteCount());
        }
        ((BaseApplication) this.getApplication()).cropedImageBitMap = cropImageView.getImageBitmap();
        setResult(resultCode, getIntent());
        finish();
    }

    @OnClick(R.id.rotateButton)
    private void rotateButtonOnClick(View view) {
        // Each tap turns the image a further 90 degrees, and saving keeps whatever orientation is
        // current.
        cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
    }

}
