/*
 * Shows a swipeable full-screen gallery of remote images passed in as an intent string array, with
 * a page counter and a top toolbar that a tap on any photo slides in or out. init() turns the
 * entries into PhotoInfo-tagged PhotoView pages built up front, hands them to SamplePagerAdapter
 * and picks the start page. handler() then creates the two main-thread handlers that the adapter
 * and the tap listener post to. The adapter's setPrimaryItem records the visible page in curPager,
 * and the page-code handler renders it into the counter.
 */
package com.evdatra.centaurus.activity.pub;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.model.PhotoInfo;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.view.HackyViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ManyPicBrowseActivity extends BaseActivity {

    private final static String TAG = "ManyPicBrowseActivity";

    @ViewInject(R.id.topToolBarView)
    private LinearLayout topToolBarView;

    @ViewInject(R.id.pageView)
    private LinearLayout pageView;

    @ViewInject(R.id.curpageTextView)
    private TextView curPageTextView;

    @ViewInject(R.id.countPageTextView)
    private TextView countPageTextView;

    @ViewInject(R.id.photoViewPager)
    private HackyViewPager photoViewPager;

    @ViewInject(R.id.backButton)
    private FrameLayout backButton;


    /**
     * One PhotoView per image in array order, so a pager position is also an index into this list;
     * pages are never recreated, only attached to and detached from the pager.
     */
    ArrayList<View> viewArrayList = new ArrayList<View>();

    private Handler setPageCodeHandler;
    /**
     * Index of the page last reported as primary; -1 guarantees that the first setPrimaryItem call
     * counts as a change.
     */
    int curPager = -1;
    int curBrowsePhotoID = 0;
    String curBrowsePhotoUrl = "";
    private Handler toolBarToggleHandler;
    private String[] picArray;
    private int picTotal = 0;
    /**
     * Page to open on, read from the "photo_id" extra and used directly as a pager position; it is
     * 0 when the extra is absent.
     */
    private int picViewNo = 0;
    private HashMap<Integer, PhotoInfo> photoInfoHashMap = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_many_pic_browse);
        ViewUtils.inject(this);
        FontUtils.setFont(getWindow().getDecorView());
        init();
        // The handlers are used only from setPrimaryItem and photo taps, so they must be assigned
        // before either callback can fire.
        handler();
    }

    public void init() {
        Bundle bundle = getIntent().getExtras();
        // Without the "string_array" extra the activity finishes and returns early, so no pages or
        // adapter are set up.
        if(bundle != null && bundle.containsKey("string_array")){
            picArray = bundle.getStringArray("string_array");
            picViewNo = bundle.containsKey("photo_id") ? bundle.getInt("photo_id") : 0;
            picTotal = picArray.length;
        }else{
            Toast.makeText(this,"参数错误",Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        for(int i=0; i < picArray.length; i++){
            // each entry is "id|url"
            String[] temp = picArray[i].split("\\|");
            PhotoInfo info = new PhotoInfo();
            info.setPicID(Integer.parseInt(temp[0]));
            info.setPicUrl(temp[1]);
            photoInfoHashMap.put(info.getPicID(), info);
            PhotoView photoView = new PhotoView(this);
            // The PhotoInfo tag is how setPrimaryItem later recovers the id and URL of the visible
            // page.
            photoView.setTag(info);
            photoView.setOnPhotoTapListener(new PhotoTabListener());
            BaseApplication.getInstance().bitmapUtils.display(photoView, info.getPicUrl());
            viewArrayList.add(photoView);
        }

        buildPageView();
        photoViewPager.setAdapter(new SamplePagerAdapter());
        if(picViewNo > 0){
            photoViewPager.setCurrentItem(picViewNo);
        }else{
            photoViewPager.setCurrentItem(0);
        }
    }

    public void handler() {
        setPageCodeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // curPager is read when the message is handled, not when it is sent, so the
                // counter shows the latest primary page, 1-based: position 0 displays "1".
                curPageTextView.setText(String.valueOf(curPager + 1));
            }
        };

        toolBarToggleHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // isShown() decides the direction: a visible toolbar slides up and becomes GONE,
                // and a hidden one slides down and becomes VISIBLE, so each tap flips it.
                if (topToolBarView.isShown()) {
                    topToolBarView.setAnimation(AnimationUtils.loadAnimation(ManyPicBrowseActivity.this, R.anim.push_up_out));
                    topToolBarView.setVisibility(View.GONE);
                } else {
                    topToolBarView.setAnimation(AnimationUtils.loadAnimation(ManyPicBrowseActivity.this, R.anim.push_down_in));
                    topToolBarView.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private class PhotoTabListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            toolBarToggleHandler.sendEmptyMessage(0);
        }
    }

    @OnClick(R.id.backButton)
    public void backButtonOnClick(View v){
        finish();
    }

    private void buildPageView() {
        if(this.picTotal > 0){
            countPageTextView.setText(String.valueOf(this.picTotal));
            curPageTextView.setText(String.valueOf(1));
            pageView.setVisibility(View.VISIBLE);
        }else{
            pageView.setVisibility(View.GONE);
        }
    }

    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return picTotal;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            container.addView(viewArrayList.get(position));
            return viewArrayList.get(position);
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            // ViewPager calls setPrimaryItem repeatedly, so this guard limits the counter update
            // and the id and URL bookkeeping to real page changes.
            if (position != curPager) {
                curPager = position;
                setPageCodeHandler.sendEmptyMessage(0);
                PhotoInfo photoInfo = (PhotoInfo)viewArrayList.get(position).getTag();
                curBrowsePhotoID = photoInfo.getPicID();
                curBrowsePhotoUrl = photoInfo.getPicUrl();
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewArrayList.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes any notifyDataSetChanged remove and re-add every page instead of
            // keeping the existing ones.
            return POSITION_NONE;
        }
    }

}
