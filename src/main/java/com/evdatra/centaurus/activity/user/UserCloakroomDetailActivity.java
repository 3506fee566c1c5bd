/*
 * Shows one clothing category of a user's cloakroom as grids of photos grouped under upload-date
 * headings, fetched by POST on every resume and on pull-to-refresh. loadData sends userID and
 * photoType, and showData rebuilds every view from the "keys" array and "map" object. While
 * building, it fills three shared collections (delete buttons, id-to-view map, "id|url" list) that
 * the browse, delete and cover actions read later. When the logged-in user owns the cloakroom, a
 * title-bar button toggles a manage mode that shows delete buttons and lets a long press set the
 * cover. Back leaves that mode before leaving the screen.
 */
package com.evdatra.centaurus.activity.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 某个衣橱详情
 */
public class UserCloakroomDetailActivity extends BaseActivity {
    public static final String TAG = "UserCloakroomUploadAdminActivity";

    @ViewInject(R.id.uploadPhotoButton)
    private Button uploadPhotoButton;
    @ViewInject(R.id.dataView)
    private LinearLayout dataView;
    @ViewInject(R.id.photoForDateListView)
    private LinearLayout photoForDateListView;

    /**
     * 下拉刷新控件
     */
    @ViewInject(R.id.dataScrollView)
    private PullToRefreshScrollView dataScrollView;

    private TitleBarFragment titleBarFragment;
    private ParsecProgressDialog progressDialog;
    /**
     * Sent as clothesType when loading, as enumValue when setting the cover, and passed on to the
     * upload screen; it stays empty if the extras lack "photo_type".
     */
    private String photoType = "";

    private String photoTypeLabel = "";

    @ViewInject(R.id.coverImageView)
    private ImageView coverImageView;

    /**
     * Holds the delete button of every photo currently shown and is rebuilt by showData;
     * switchDelMode and closeDelMode walk it to show or hide them all.
     */
    private ArrayList<FrameLayout> delBtnArrayList = new ArrayList<FrameLayout>();
    /**
     * Maps photo id to its inflated cell so delPhoto can remove exactly that cell; if the response
     * repeats an id, only the last cell is kept.
     */
    private HashMap<String, View> viewHashMap = new HashMap<String, View>();
    /**
     * Holds "id|url" strings in display order across all groups, so a photo's position here equals
     * the photoIndex handed to the browser; e.g. with two photos in the first group, the first
     * photo of the second group gets index 2.
     */
    private ArrayList<String> photoArrayList = new ArrayList<String>();

    /**
     * 是否为管理模式
     * true-可以删除照片
     * false-查看模式
     */
    private boolean isManagerView = false;

    /**
     * 执行下拉刷新
     */
    private boolean isPullLoadData = false;

    /**
     * 封面URL
     */
    private String coverPicUrl = "";

    /**
     * Caps decoded thumbnails at 80x80 (set in initView); only grid photos use it, while the cover
     * is shown without it.
     */
    private BitmapDisplayConfig bc = new BitmapDisplayConfig();

    /**
     * 用户ID
     */
    private int userID;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_cloakroom_detail);
        // Injection must follow setContentView so the @ViewInject fields resolve and @OnClick
        // methods bind; initView relies on those fields.
        ViewUtils.inject(this);
        handler();
        // No load happens here; onResume, which always follows onCreate, makes the first request.
        initView();
    }


    private void initView() {
        bc.setBitmapMaxSize(new BitmapSize(80, 80));
        progressDialog = new ParsecProgressDialog(this);
        titleBarFragment = (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);

        Bundle bundle = getIntent().getExtras();

        // Without extras or without "photo_type", userID stays 0, photoType stays empty and the
        // title is left unchanged.
        if (bundle != null && bundle.containsKey("photo_type")) {
            if(bundle.containsKey("user_id")){
                userID = bundle.getInt("user_id");
            }
            else{
                //默认为当前用户
                userID = SystemUtils.getUserID(this);
            }
            // Bundle.getString yields null here when "cloakroom_label" is absent.
            photoTypeLabel = bundle.getString("cloakroom_label");
            photoType = bundle.getString("photo_type");

            titleBarFragment.setTitleLabel(photoTypeLabel);
        }

        //如果当前页面是该用户,则上传按钮显示,并且替换titlebar的关注图标为管理图标
        if (isLogin() && userID == SystemUtils.getUserID(this)) {
            uploadPhotoButton.setVisibility(View.VISIBLE);

            //隐藏关注收藏按钮,改为管理按钮
            titleBarFragment.showCustomButtonIcon(false);
            titleBarFragment.setCustomButtonLabel("管理", 0);
            titleBarFragment.getCustomButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //如果没有进入照片删除模式
                    if (!isManagerView) {
                        Toast.makeText(UserCloakroomDetailActivity.this, "长按小图可设置衣橱封面哦", Toast.LENGTH_SHORT).show();
                        // Entering manage mode shows a toast about long-pressing a thumbnail to
                        // set the cover; the same button later leaves the mode.
                        switchDelMode();
                    } else {
                        closeDelMode();
                    }

                }
            });
            titleBarFragment.showCustomButton();


        } else {
            uploadPhotoButton.setVisibility(View.GONE);
        }

        dataScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("松开刷新");
        dataScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Tells onStart to skip the blocking progress dialog, since the pull view already
                // shows its own indicator.
                isPullLoadData = true;
                loadData();
            }
        });
    }

    private void handler() {

    }


    @OnClick(R.id.tryAginButton)
    public void tryAginButtonOnClick(View v) {
        // Reloads with the same userID and photoType without any extra state reset.
        loadData();
    }


    /**
     * 上传照片按钮事件
     *
     * @param v
     */
    @OnClick(R.id.uploadPhotoButton)
    public void uplaodPhotoButton(View v) {

        // Only photo_type is passed; when the user returns, onResume reloads and shows any new
        // uploads.
        Intent intent = new Intent(this, UserCloakroomUploadPhotoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("photo_type", photoType);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 读取衣橱数据
     */
    private void loadData() {

        RequestParams params = new RequestParams();
        // Uses userID, which may be another user's, whereas delete and cover requests use the
        // logged-in user's id.
        params.addBodyParameter("userId", String.valueOf(userID));
        params.addBodyParameter("clothesType", photoType);
        SystemUtils.log(TAG, "衣橱类型:" + photoType);
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.GET_USER_CLOAKROOM_UPLOAD_REC, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                // Both the dialog and the pull indicator are ended here so neither is left
                // spinning; dataView keeps its previous visibility.
                Toast.makeText(UserCloakroomDetailActivity.this, "数据加载失败,请下拉屏幕重试", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                dataScrollView.onRefreshComplete();
            }

            @Override
            public void onSuccess(ResponseInfo<String> info) {
                SystemUtils.log("UserCloakroomUploadAdminActivity", "某个衣橱详情数据:" + info.result);
                progressDialog.dismiss();
                dataScrollView.onRefreshComplete();
                try {
                    JSONObject json = new JSONObject(info.result);

                    // showData throws JSONException when "keys", "map", "cover" or a photo field
                    // is missing; views built before the throw stay, but dataView is then hidden.
                    showData(json);

                    dataView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    dataView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onStart() {
                if (!isPullLoadData) {
                    progressDialog.show();
                }
                // Reset after each start so only a pull-triggered load skips the dialog; retry and
                // resume loads show it.
                isPullLoadData = false;

            }
        });
    }

    /**
     * 显示衣橱相册数据
     *
     * @param json
     * @throws JSONException
     */
    private void showData(JSONObject json) throws JSONException {

        //先清空照片存储ID集合
        photoArrayList.clear();
        // All three collections are cleared first so indexes restart at 0 and no stale cells or
        // buttons survive a reload.
        delBtnArrayList.clear();
        viewHashMap.clear();

        // "keys" gives the group order and headings; "map" maps each key to an array of photos
        // with "url" and "id".
        JSONArray keys = json.getJSONArray("keys");
        JSONObject photoForDateJsonObject = json.getJSONObject("map");

        //显示衣橱封面
        if (photoForDateJsonObject.length() > 0) {
            // Read only when the map has entries; an empty cover string leaves coverImageView with
            // whatever visibility it already had.
            coverPicUrl = json.getString("cover");
            if (!TextUtils.isEmpty(coverPicUrl) && coverPicUrl.length() > 0) {
                coverImageView.setVisibility(View.VISIBLE);
                BaseApplication.getInstance().bitmapUtils.display(coverImageView, coverPicUrl);
            }
        }


        JSONArray photoForDateJsonArray = new JSONArray();
        //所有分组中照片的连续序号
        int p = 0;
        // With no keys, the else branch clears all groups and hides the cover.
        if (keys.length() > 0) {
            //先清空相关数据
            photoForDateListView.removeAllViews();

            for (int i = 0; i < keys.length(); i++) {
                // Copied into a final local so the delete listener knows which group grid to
                // search; it matches the "photo_group_" tag set below.
                int photo_group_id = i;
                String key = keys.getString(i);
                // getJSONArray throws if a key from "keys" has no array in "map".
                photoForDateJsonArray = photoForDateJsonObject.getJSONArray(key);

                View photoForDateListViewItem = (LayoutInflater.from(this)).inflate(R.layout.ic_user_cloakroom_upload_rec_item, null);

                TextView uploadDateTextView = (TextView) photoForDateListViewItem.findViewById(R.id.uploadDateTextView);
                uploadDateTextView.setText(key);

                //设置字体工整
                FontUtils.setFont(uploadDateTextView);

                GridLayout photoListView = (GridLayout) photoForDateListViewItem.findViewById(R.id.photoListView);
                // The tag lets delPhoto find this grid later with findViewWithTag.
                photoListView.setTag("photo_group_" + i);
                for (int j = 0; j < photoForDateJsonArray.length(); j++) {
                    JSONObject photoJsonObject = photoForDateJsonArray.getJSONObject(j);
                    View photoListViewItem = (LayoutInflater.from(this)).inflate(R.layout.ic_photo_item, null);

                    //照片URL
                    final String picUrl = photoJsonObject.getString("url");
                    //照片ID
                    final String picId = photoJsonObject.getString("id");
                    //当前照片在照片列表中的实际位置
                    final int photoIndex = p;

                    //显示照片
                    ImageView photoImageView = (ImageView) photoListViewItem.findViewById(R.id.photoImageView);
                    BaseApplication.getInstance().bitmapUtils.display(photoImageView, picUrl, bc);

                    //点击查看大图事件
                    photoImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(UserCloakroomDetailActivity.this, UserCloakroomPhotoBrowseActivity.class);
                            Bundle bundle = new Bundle();
                            // The list is serialized at click time, so it reflects deletions made
                            // since the screen was built.
                            bundle.putString("string_array", JsonUtil.toJson(photoArrayList));
                            bundle.putInt("photo_id", photoIndex);
                            bundle.putInt("user_id", userID);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });

                    //长按设置封面事件
                    photoImageView.setLongClickable(true);
                    photoImageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Long press acts only in manage mode; returning false otherwise
                            // leaves the event unconsumed.
                            if (isManagerView) {
                                setCover(picId, picUrl);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });

                    //删除图片按钮
                    FrameLayout delBtn = (FrameLayout) photoListViewItem.findViewById(R.id.delPhotoButton);
                    delBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletion is always confirmed through a dialog before any request is
                            // sent.
                            delPhotoSureDialog(picId, picUrl, photo_group_id);
                        }
                    });
                    delBtnArrayList.add(delBtn);
                    viewHashMap.put(picId, photoListViewItem);

                    //将picID和picURL存储,方便进入大图浏览
                    photoArrayList.add(picId + "|" + picUrl);
                    p++;


                    photoListView.addView(photoListViewItem);

                }
                photoForDateListView.addView(photoForDateListViewItem);
            }

            //如果是管理模式,则重新设置一次
            if (isManagerView) {
                // Re-applies manage mode after a reload so the newly built delete buttons match
                // the current mode.
                switchDelMode();
            }
        } else {
            //当前衣橱没有数据
            coverImageView.setVisibility(View.INVISIBLE);
            photoForDateListView.removeAllViews();
        }
    }


    /**
     * 切换到删除模式
     */
    private void switchDelMode() {

        // The flag is set before the buttons change, so long presses work even while there are no
        // buttons yet.
        isManagerView = true;
        Iterator it = delBtnArrayList.iterator();

        titleBarFragment.setCustomButtonLabel("完成", 0);

        while (it.hasNext()) {
            FrameLayout delBtn = (FrameLayout) it.next();
            delBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 关闭删除模式
     */
    private void closeDelMode() {
        // Clearing the flag also disables cover setting by long press.
        isManagerView = false;
        Iterator it = delBtnArrayList.iterator();

        titleBarFragment.setCustomButtonLabel("管理", 0);

        while (it.hasNext()) {
            FrameLayout delBtn = (FrameLayout) it.next();
            delBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 删除照片确认提示框
     */
    public void delPhotoSureDialog(final String photoId, final String picUrl, final int photoGroupId) {
        final Dialog dialog = new MessageDialog(this, R.style.DefaultDialogStyle);
        dialog.show();
        TextView textView = (TextView) dialog.findViewById(R.id.msgTextView);
        textView.setText("确定要删除此照片？");
        Button sureButton = (Button) dialog.findViewById(R.id.sureButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before the request, so a second confirm cannot come from
                // this dialog.
                delPhoto(photoId, picUrl, photoGroupId);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 删除照片请求
     */
    public void delPhoto(final String photoId, final String photoUrl, final int photoGroupId) {
        RequestParams params = new RequestParams();
        // Sends the logged-in user's id; the delete buttons are reachable only when that id equals
        // userID.
        params.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(this)));
        params.addBodyParameter("picid", photoId);
        params.addBodyParameter("url", photoUrl);
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.DEL_CLOARKROOM_PHOTO, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(UserCloakroomDetailActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> info) {
                try {
                    JSONObject json = new JSONObject(info.result);
                    // Any status other than the success constant is shown as a failure toast; a
                    // body that is not JSON is only printed.
                    if (json.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                        GridLayout photoGroupGridLayout = (GridLayout) photoForDateListView.findViewWithTag("photo_group_" + photoGroupId);
                        // Removes the cell at once so the photo disappears before any reload
                        // arrives.
                        photoGroupGridLayout.removeView(viewHashMap.get(photoId));
                        String photoEntry = photoId + "|" + photoUrl;
                        // An entry already missing from the list, e.g. after a reload in between,
                        // skips the follow-up below.
                        if (photoArrayList.contains(photoEntry)) {
                            Log.d("UserCloakroomActivity", "照片存在,移除");
                            photoArrayList.remove(photoEntry);

                            //照片已全部删除则清空显示,否则重新请求新数据
                            if (photoArrayList.size() == 0) {
                                coverImageView.setVisibility(View.INVISIBLE);
                                photoForDateListView.removeAllViews();
                            } else {
                                loadData();
                            }

                        }

                    } else {
                        Toast.makeText(UserCloakroomDetailActivity.this, "删除失败,请稍候再试", Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * 设置衣橱封面
     *
     * @param photoId
     * @param photoUrl
     */
    public void setCover(final String photoId, final String photoUrl) {

        // Logs the request inputs, including the logged-in user's id, before sending.
        SystemUtils.log(TAG, "衣橱类型代码:" + photoType + " 照片ID:" + photoId + " 照片URL:" + photoUrl + " 用户ID:" + String.valueOf(SystemUtils.getUserID(this)));

        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(this)));
        params.addBodyParameter("picId", photoId);
        // The cover is tied to the category through photoType, which is the same value used to
        // load this screen.
        params.addBodyParameter("enumValue", photoType);


        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, API.SET_CLOARKROOM_COVER, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(UserCloakroomDetailActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> info) {
                SystemUtils.log(TAG, "封面设置返回:" + info.result);
                try {
                    JSONObject jsonObject = new JSONObject(info.result);
                    if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                        // The cover is updated locally only when the server reports success; the
                        // next reload replaces it with the server's "cover" value.
                        coverPicUrl = photoUrl;
                        coverImageView.setVisibility(View.VISIBLE);
                        BaseApplication.getInstance().bitmapUtils.display(coverImageView, photoUrl);
                    } else {
                        Toast.makeText(UserCloakroomDetailActivity.this, "设置衣橱封面失败,请稍候再试", Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate and returns from the upload or
        // browse screens, so the grid is always rebuilt.
        loadData();
    }

    @Override
    public void onBackPressed() {
        //如果在管理模式,则切换到查看模式
        if (isManagerView) {
            // Back first leaves manage mode and only a second back closes the screen.
            closeDelMode();
        } else {
            super.onBackPressed();
        }
    }
}
