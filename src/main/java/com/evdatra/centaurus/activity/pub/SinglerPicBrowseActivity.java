/*
 * Shows one remote image, given by the "photo_url" extra, in a zoomable PhotoView; tapping the
 * photo or the back button closes the activity.
 */
package com.evdatra.centaurus.activity.pub;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class SinglerPicBrowseActivity extends BaseActivity {

    private final static String TAG = "SinglerPicBrowseActivity";

    /**
     * Injected by ViewUtils.inject in onCreate, so it is null until that call has run.
     */
    @ViewInject(R.id.photoImageView)
    private PhotoView photoImgaeView;

    @ViewInject(R.id.topToolBarView)
    private LinearLayout topToolBarView;

    @ViewInject(R.id.backButton)
    private LinearLayout backButton;

    private String photoUrl = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singler_pic_browse);
        ViewUtils.inject(this);
        init();
        handler();
    }

    public void init() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.containsKey("photo_url")){
            photoUrl = bundle.getString("photo_url");
        }else{
            Toast.makeText(this,"参数错误",Toast.LENGTH_SHORT).show();
            this.finish();
        }

        photoImgaeView.setOnPhotoTapListener(new PhotoTabListener());
        // The URL goes straight to the application's shared bitmapUtils, which loads the image
        // into the PhotoView asynchronously.
        BaseApplication.getInstance().bitmapUtils.display(photoImgaeView, photoUrl);

    }

    /**
     * Empty; onCreate calls it after init(), and there is nothing for it to set up.
     */
    public void handler() {
    }


    private class PhotoTabListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            // A tap here closes the viewer, where the multi-image browser toggles its toolbar
            // instead.
            finish();
        }
    }

    @OnClick(R.id.backButton)
    public void backButtonOnClick(View v){
        finish();
    }



}
