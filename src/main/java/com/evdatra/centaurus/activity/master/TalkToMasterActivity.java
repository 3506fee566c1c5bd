/*
 * Lets the user compose a consultation request: a text summary plus up to MAX_PHOTO_UPLOAD_NUM
 * photos, taken with the camera or picked from the in-app album and shown as thumbnails in a grid.
 * Photos come back through onActivityResult, are copied or compressed under
 * SystemConfig.FILE_STORE_BASE_PATH and passed to addPhotoToView, which keeps photoArrayList,
 * photoPathList and the grid children in step. Publishing posts the text first. Only after the
 * server returns an articleId does uploadContextPhoto save one PhotoUploadQueue row per photo, and
 * then the screen closes. photoPathList and the summary are saved in onSaveInstanceState and
 * replayed through addPhotoToView on restore.
 */
package com.evdatra.centaurus.activity.master;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.lidroid.xutils.exception.DbException;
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
import com.evdatra.centaurus.activity.collocation.PostGuideActivity;
import com.evdatra.centaurus.activity.pub.ImageRotateActivity;
import com.evdatra.centaurus.activity.pub.SinglerPicBrowseActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ChoosePhotoDialog;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.Photo;
import com.evdatra.centaurus.plugin.album2.LocalAlbum;
import com.evdatra.centaurus.plugin.album2.LocalImageHelper;
import com.evdatra.centaurus.service.PhotoUploadQueue;
import com.evdatra.centaurus.util.DateUtil;
import com.evdatra.centaurus.util.FileUtils;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.ImageUtils;
import com.evdatra.centaurus.util.MD5Util;
import com.evdatra.centaurus.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求搭配
 */
public class TalkToMasterActivity extends BaseActivity {

    /**
     * Log tag used by the onActivityResult branches.
     */
    private static final String TAG = "TalkToMasterActivity";

    /**
     * Caps the photo count. The album picker is given the remaining room (with 5 chosen it may
     * pick 15), and addPhotoToView stops re-adding the add button once the list reaches this size.
     */
    private static final int MAX_PHOTO_UPLOAD_NUM = 20; //最多可选照片张数
    /**
     * Lets the grid loops tell the add button apart from thumbnails, which are tagged with their
     * file path instead.
     */
    private static final String ADD_PHOTO_TAG = "ADD_PHOTO_BUTTON"; //默认添加照片按钮的标签
    /**
     * Height limit handed to ImageUtils.compressImage for both camera and album photos.
     */
    final int PHOTO_COMPRESS_HEIGHT = 720; //图片最大高度

    /**
     * Read from the INTENT_RECORD_ID extra; 0 counts as invalid, and the value is sent as the
     * ticketId parameter when posting.
     */
    private int recordId;  //奖券ID
    private TitleBarFragment titleBarFragment;
    @ViewInject(R.id.tagSetView)
    private LinearLayout tagSetView;
    @ViewInject(R.id.closePopLayerButton)
    private ImageView closePopLayerButton;
    @ViewInject(R.id.tagListView)
    private LinearLayout tagListView;
    @ViewInject(R.id.popLayerTitleTextView)
    private TextView popLayerTitleTextView;
    /**
     * One inflated instance is reused: it is removed and re-added so it always sits after the last
     * thumbnail.
     */
    private LinearLayout addPhotoView; //添加按钮
    private LayoutInflater inflater;
    @ViewInject(R.id.summaryEditText)
    private EditText summaryEditText;
    @ViewInject(R.id.photoGridView)
    private GridLayout photoGridView;
    private ChoosePhotoDialog choosePhotoDialog; //选择照片对话框
    /**
     * Filled only during instance-state save and restore; the post itself reads the EditText
     * directly.
     */
    private String summary;//请求描述
    /**
     * Camera output location; its path is also persisted through SystemUtils.setImageUri, and
     * onActivityResult reads it from there rather than from this field.
     */
    private Uri imageURI;//相机获取的原始图片地址
    /**
     * Article id returned by the text post; every queued photo row and doUploadPhoto refer to it,
     * so it must be set before photos are queued.
     */
    private int postID;

    /**
     * Photos in display order; the index becomes sortNo when queued, and the first one added is
     * flagged as cover.
     */
    private ArrayList<Photo> photoArrayList = new ArrayList<Photo>();
    /**
     * Distinct photo paths kept for instance-state saving; savePhotoPath and delPhoto keep it
     * aligned with photoArrayList.
     */
    private ArrayList<String> photoPathList = new ArrayList<String>();

    /**
     * Thumbnail decode settings, bounded to 80x80 in initView.
     */
    private BitmapDisplayConfig bc = new BitmapDisplayConfig();

    /**
     * Extra key under which callers pass recordId.
     */
    public static final String INTENT_RECORD_ID = "record_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_to_master);
        // Fills the @ViewInject fields and binds the @OnClick methods; it must run after
        // setContentView and before initView touches photoGridView.
        ViewUtils.inject(this);
        FontUtils.setFont(getWindow().getDecorView());

        // getExtras is null when the intent carries no extras, so getInt throws; the catch shows
        // the toast and finishes.
        try {
            Bundle bundle = this.getIntent().getExtras();
            recordId = bundle.getInt(INTENT_RECORD_ID);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "奖券异常", Toast.LENGTH_SHORT).show();
            finish();
        }

        // A missing key makes getInt return 0, which gets the same toast. finish only schedules
        // closing, so initView and handler below still run.
        if (recordId == 0) {
            Toast.makeText(this, "奖券异常", Toast.LENGTH_SHORT).show();
            finish();
        }

        initView();

        handler();
    }

    private void initView() {
        // Caps decoded thumbnail size for bitmapUtils.display in addPhotoToView.
        bc.setBitmapMaxSize(new BitmapSize(80, 80));

        choosePhotoDialog = new ChoosePhotoDialog(this);

        inflater = getLayoutInflater();

        //标题栏设置
        titleBarFragment = (TitleBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.title_bar_fragment);
        titleBarFragment.showBackButton(true);
        titleBarFragment.setTitleLabel(getString(R.string.request_for_collocate));

        // Inflated without a parent so it can be added to and removed from the grid freely.
        addPhotoView = (LinearLayout) inflater.inflate(R.layout.ic_add_image, null);
        addPhotoView.setTag(ADD_PHOTO_TAG);
        FrameLayout addPhotoButton = (FrameLayout) addPhotoView.findViewById(R.id.addPhotoButton);
        addPhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows a limit message past the cap, otherwise opens the album/camera chooser.
                if (photoArrayList.size() > MAX_PHOTO_UPLOAD_NUM) {
                    showMessageDialog(TalkToMasterActivity.this, "一次最多上传"+ MAX_PHOTO_UPLOAD_NUM+"张照片");
                } else {
                    showPhotoChooseDialog("选择照片");
                }
            }
        });
        // The grid starts with only the add button.
        photoGridView.addView(addPhotoView);

    }

    private void handler() {
        // Any message sent to this static handler, whatever its what value, calls clearView on the
        // instance that created it.
        clearViewHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                clearView();
            }

        };
    }

    /**
     * 调用系统相册
     **/
    public void openPhoneAlbum() {
        Intent intent = new Intent(this, LocalAlbum.class);
        // Tells the picker how many more it may select, e.g. 3 chosen leaves 17.
        intent.putExtra("max_select_photo_size", MAX_PHOTO_UPLOAD_NUM - photoArrayList.size());
        startActivityForResult(intent, SystemConfig.PHOTO_FROM_ALBUM);
    }

    /**
     * 打开相机
     */
    public void openPhoneCamera() {

        // The camera writes into external storage, so a dialog is shown instead when it is not
        // mounted.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            showMessageDialog(TalkToMasterActivity.this, "SD卡不可用,无法保存照片!");
        } else {
            Intent intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // The file is named after the current time to the second, placed under the base path.
            String fileName = DateUtil.getToday("yyyyMMddHHmmss")
                    + ".jpg";// 刻录的文件名称

            //打开相机图片保存路径
            File newPath = new File(SystemConfig.FILE_STORE_BASE_PATH);
            // Creates the whole directory chain when it is missing so the camera has somewhere to
            // write.
            if (!newPath.exists() && !newPath.isDirectory()) {
                newPath.mkdirs();
            }

            String photoPath = SystemConfig.FILE_STORE_BASE_PATH + fileName;
            imageURI = Uri.fromFile(new File(photoPath));
            // onActivityResult reads the path back through SystemUtils.getImageUri, because the
            // imageURI field is not kept in instance state.
            SystemUtils.setImageUri(this, imageURI.getPath());
            // With EXTRA_OUTPUT the camera writes the full image to this file, so the result
            // Intent's data is never read.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, SystemConfig.PHOTO_FROM_CAMERA);
        }
    }

    @OnClick(R.id.publishCollButton)
    public void publishCollButtonOnClick(View v) {
        // Validation order: at least one photo first, then non-empty text.
        if(photoArrayList.size() == 0) {
            showMessageDialog(this, "至少选择一张照片");
        } else if(TextUtils.isEmpty(summaryEditText.getText())) {
            showMessageDialog(this, "请填写请求内容");
        } else {
            uploadCollocationContext();
        }
    }

    /**
     * 上传文章内容
     */
    private void uploadCollocationContext() {

        // Only the text is posted here; fkType marks it as a consultation, and photos follow once
        // an article id comes back.
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(this)));
        params.addBodyParameter("content", summaryEditText.getText().toString());
        params.addBodyParameter("fkType", String.valueOf(SystemConfig.CONTEXT_TYPE_CONSULT));
        params.addBodyParameter("ticketId", String.valueOf(recordId)); //奖券ID
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                API.POST_CONTEXT, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        Toast.makeText(TalkToMasterActivity.this, "正在提交,请稍候...", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        showMessageDialog(TalkToMasterActivity.this,
                                getString(R.string.http_error_hint));
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // On a success status the articleId goes into postID and photos are
                        // queued. Any other status toasts the server's msg and queues nothing, and
                        // malformed JSON is only printed.
                        try {
                            JSONObject resultJS = new JSONObject(responseInfo.result);
                            int status = resultJS.getInt("status");
                            if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                                postID = resultJS.getInt("articleId");
                                uploadContextPhoto();
                            } else {
                                Toast.makeText(TalkToMasterActivity.this, resultJS.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * 上传图文
     */
    private void uploadContextPhoto() {

        // Each photo with a non-empty path becomes one queue row, with sortNo set to its list
        // index and width/height as stored (0 from addPhotoToView).
        for (int i = 0; i < photoArrayList.size(); i++) {
            Photo p = photoArrayList.get(i);
            if(!TextUtils.isEmpty(p.getPhotoPath())) {
                PhotoUploadQueue pu = new PhotoUploadQueue();
                pu.setType(1);
                pu.setArticleId(postID);
                pu.setCover(p.isCover());
                pu.setFilePath(p.getPhotoPath());
                pu.setWidth(p.getPhotoWidth());
                pu.setHeight(p.getPhotoHeight());
                pu.setSortNo(i);

                // A failed save is only printed; the loop goes on and the success toast still
                // shows.
                try {
                    BaseApplication.getInstance().dbUtils.save(pu);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }

        // The activity closes right after queuing; the actual uploads are left to whatever
        // consumes the saved PhotoUploadQueue rows.
        Toast.makeText(this, "发布提问成功!后台正在上传照片,请保持手机网络通畅.", Toast.LENGTH_SHORT).show();

        clearView();
        finish();
    }

    /**
     * @param photoIndex
     * @param srcImagePath
     * @param uploadStateTextView
     * @param isCover
     * @param width
     * @param height
     * @description 执行上传照片
     */
    public void doUploadPhoto(final int photoIndex, String srcImagePath,
                              final TextView uploadStateTextView, boolean isCover, int width, int height) {
        // Sends one file as multipart to the current postID. The callbacks show
        // uploadStateTextView on start and set its text from the outcome.
        RequestParams params = new RequestParams();
        params.addBodyParameter("articleId", String.valueOf(postID));
        params.addBodyParameter("isCover", (isCover ? "1" : "0"));
        params.addBodyParameter("width", String.valueOf(width));
        params.addBodyParameter("height", String.valueOf(height));
        params.addBodyParameter("file", new File(srcImagePath));
        BaseApplication.getInstance().httpUtils
                .send(HttpRequest.HttpMethod.POST,
                        API.UPLOAD_CONTEXT_PIC,
                        params, new RequestCallBack<String>() {

                            @Override
                            public void onStart() {
                                uploadStateTextView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                uploadStateTextView.setText("网络不可用\n上传失败");
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                try {
                                    // The label is set from the server status; unparsable JSON
                                    // leaves the text unchanged.
                                    JSONObject resultJS = new JSONObject(
                                            responseInfo.result);
                                    int status = resultJS.getInt("status");
                                    if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                                        uploadStateTextView.setText("上传成功");
                                    } else {
                                        uploadStateTextView.setText("上传失败");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
    }

    /**
     * 关闭浮层
     **/
    private void closeTagSetLayer() {
        // Starts a slide-down animation on the tag layer and hides it at once.
        Animation slideOutDown = AnimationUtils.loadAnimation(this,
                R.anim.push_down_out);
        tagSetView.setAnimation(slideOutDown);
        tagSetView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera branch: compress, open the rotate screen, and copy to the gallery; the thumbnail
        // is added only when the rotate result comes back.
        if (requestCode == SystemConfig.PHOTO_FROM_CAMERA) {
            //相机返回的照片路径
            String photoPath = SystemUtils.getImageUri(this);
            File photoFile = new File(photoPath);
            if (photoFile.exists()) {
                //压缩原始文件
                ImageUtils.compressImage(photoPath, PHOTO_COMPRESS_HEIGHT);

                //跳转旋转页面
                rotateImage(Uri.parse(photoPath));

                //保存图片文件到图库
                SystemUtils.saveImageToGallery(getApplicationContext(), photoPath);
            }
        } else if (requestCode == SystemConfig.PHOTO_FROM_ALBUM) {
            //相册返回的照片路径
            if(LocalImageHelper.getInstance().isResultOk()) {
                // Resets the flag so the same selection is not processed again on a later result.
                LocalImageHelper.getInstance().setResultOk(false);
                //获取选中图片地址
                List<LocalImageHelper.LocalFile> checkedItems = LocalImageHelper.getInstance().getCheckedItems();
                for (int i = 0; i < checkedItems.size(); i++) {
                    LocalImageHelper.LocalFile file = checkedItems.get(i);

                    String picPath;
                    // Before KitKat, URIs are resolved through the older UriUtils helper.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        picPath = UriUtils.getPathOld(getApplicationContext(), Uri.parse(file.getOriginalUri()));
                    } else {
                        picPath = UriUtils.getPath(getApplicationContext(), Uri.parse(file.getOriginalUri()));
                    }

                    SystemUtils.log(TAG, "返回照片路径:" + picPath);

                    File oldFile = new File(picPath);

                    //生成新文件名
                    String newFileName = MD5Util.getMD5(oldFile.getName().getBytes()) + ".jpg";
                    File newFile = new File(SystemConfig.FILE_STORE_BASE_PATH + newFileName);
                    //文件复制
                    boolean copyResult = FileUtils.copyFile(oldFile, newFile);

                    //压缩文件
                    if (copyResult) {
                        ImageUtils.compressImage(newFile.getPath(), PHOTO_COMPRESS_HEIGHT);
                        addPhotoToView(newFile.getPath());
                    }
                }
            }
            // Checked items are cleared whether or not the picker reported OK, so the next album
            // visit starts empty.
            LocalImageHelper.getInstance().getCheckedItems().clear();
        } else if (requestCode == SystemConfig.PHOTO_ROTATE_RESULT) { //返回结果为旋转图片
            // The rotated bitmap is handed over through a field on BaseApplication; null means the
            // rotate screen produced nothing.
            Bitmap cropedImageBitMap = ((BaseApplication) getApplicationContext()).cropedImageBitMap;
            if (cropedImageBitMap != null) {
                try {
                    //保存图片
                    String newImageFileName = "rotated.jpg";
                    ImageUtils.saveBitmpFile(cropedImageBitMap,
                            SystemConfig.FILE_STORE_BASE_PATH,
                            newImageFileName);

                    //复制到原始文件
                    String photoPath = SystemUtils.getImageUri(this);
                    File srcFile = new File(photoPath);
                    File distFile = new File(SystemConfig.FILE_STORE_BASE_PATH + newImageFileName);
                    // copyFile copies from the rotated file to the camera file.
                    boolean copied = FileUtils.copyFile(distFile, srcFile);

                    if (copied) {

                        //更新系统文件缓存，否则会读取缓存图片
                        BaseApplication.getInstance().bitmapUtils.clearCache(photoPath);

                        // The thumbnail is added here, only after the rotated image has replaced
                        // the camera file.
                        addPhotoToView(srcFile.getPath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ((BaseApplication) getApplicationContext()).cropedImageBitMap = null;
            } else {
                // Reached when the rotate screen returned without leaving a bitmap.
                SystemUtils.log(TAG, "旋转图片后未正常返回Bitmap");
            }
        } else {
            SystemUtils.log(TAG, "用户未选择照片");
        }
        // The chooser is dismissed for every request code, including the rotate result.
        choosePhotoDialog.dismiss();
    }

    /**
     * 添加照片到控件
     * @param newPhotoPath 照片路径
     */
    public void addPhotoToView(final String newPhotoPath) {
        //保存选中路径
        savePhotoPath(newPhotoPath);

        //除去"添加按钮"
        for (int i = 0; i < photoGridView.getChildCount(); i++) {
            // The add button is taken out so the new thumbnail lands before it; it is re-added at
            // the end.
            View v = photoGridView.getChildAt(i);
            if (String.valueOf(v.getTag()).equals(ADD_PHOTO_TAG)) {
                photoGridView.removeView(v);
                break;
            }
        }

        //照片对象放入队列
        Photo p = new Photo();
        // Dimensions are stored as 0, so queued rows carry width and height 0.
        p.setPhotoPath(newPhotoPath);
        p.setPhotoWidth(0);
        p.setPhotoHeight(0);
        // Only the first photo added becomes the cover.
        if (photoArrayList.size() == 0) { //第一张默认为封面
            p.setCover(true);
        }
        photoArrayList.add(p);

        //绑定到控件
        View imageItemView = inflater.inflate(R.layout.ic_image_view, null);
        // The path tag is how delPhoto finds this view again.
        imageItemView.setTag(newPhotoPath);

        FrameLayout delPhotoButton = (FrameLayout) imageItemView.findViewById(R.id.delPhotoButton);
        delPhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                delPhotoSureDialog(newPhotoPath);
            }
        });

        ImageView picImageView = (ImageView) imageItemView.findViewById(R.id.photoImageView);
        picImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TalkToMasterActivity.this, SinglerPicBrowseActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("photo_url", newPhotoPath);//传递一个photo_url到对方Activity
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Loads the thumbnail with bc's 80x80 limit.
        BaseApplication.getInstance().bitmapUtils.display(picImageView, newPhotoPath, bc);

        photoGridView.addView(imageItemView);

        // The 20th photo leaves the grid without an add button; delPhoto puts it back.
        if(photoArrayList.size() < MAX_PHOTO_UPLOAD_NUM){
            photoGridView.addView(addPhotoView);
        }
    }

    /**
     * 检测照片是否已经添加到阵列
     *
     * @param newPhotoPath 照片路径
     * @return
     */
    private boolean photoIsChoosed(String newPhotoPath) {
        // Linear scan of photoArrayList that returns true on the first equal path; an empty list
        // gives false, and a null argument throws on equals.
        boolean result;
        Iterator<Photo> localIterator = this.photoArrayList.iterator();
        Photo p =  new Photo();
        while (true) {
            if (localIterator.hasNext()) {
                p = localIterator.next();
                if (!newPhotoPath.equals(p.getPhotoPath())) {
                    continue;
                }

                result = true;
                break;
            }

            result = false;
            break;
        }
        return result;
    }

    /**
     * 删除照片
     *
     * @param delPhotoPath
     * @description 从显示视图和照片集合中删除
     */
    private void delPhoto(String delPhotoPath) {
        // Removes the path from the saved list, the first matching Photo, every grid view tagged
        // with it, and finally the file itself.
        photoPathList.remove(delPhotoPath);

        int delPhotoIndex = -1;
        for (int i = 0; i < photoArrayList.size(); i++) {
            Photo p = photoArrayList.get(i);
            if(p.getPhotoPath().equals(delPhotoPath)) {
                delPhotoIndex = i;
                break;
            }
        }
        if(delPhotoIndex >= 0) {
            photoArrayList.remove(delPhotoIndex);
        }

        boolean hasAddPhotoView = false;

        for (int i = 0; i < photoGridView.getChildCount(); i++) {
            View v = photoGridView.getChildAt(i);
            // Removal shifts the next child into index i, hence i--. v is still the removed view,
            // so the add-button check below sees the path tag and does not match.
            if (String.valueOf(v.getTag()).equals(delPhotoPath)) {
                photoGridView.removeView(v);
                //移除后下一个子控件前移到当前位置
                i--;
            }
            if (String.valueOf(v.getTag()).equals(ADD_PHOTO_TAG)) {
                hasAddPhotoView = true;
            }
        }
        // Re-adds the button as the last child when it is absent, e.g. deleting one of 20 photos
        // brings it back.
        if(!hasAddPhotoView) {
            photoGridView.addView(addPhotoView);
        }

        // Deletes the working file on disk: the camera file or the album copy, never the album
        // original.
        File delFile = new File(delPhotoPath);
        if (delFile.exists()) {
            delFile.delete();
        }
    }

    /**
     * @param delPhotoPath
     * @description 删除照片确认提示
     */
    public void delPhotoSureDialog(final String delPhotoPath) {
        // Only the confirm button calls delPhoto; both buttons close the dialog.
        final Dialog dialog = new MessageDialog(TalkToMasterActivity.this, R.style.DefaultDialogStyle);
        dialog.show();
        TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
        msgTextView.setText("确定要删除此照片？");
        Button sureButton = (Button) dialog.findViewById(R.id.sureButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        sureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                delPhoto(delPhotoPath);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void clearView() {
    }

    /**
     * Reassigned by handler() in every onCreate, so it refers to the most recently created
     * instance.
     */
    public static Handler clearViewHandler;

    /**
     * 设置封面，类似Android系统开关控件效果
     *
     * @param coverIndex 封面照片序号
     */
    private void setCoverPhoto(int coverIndex) {
        // Leaves exactly one cover at coverIndex, e.g. 1 with three photos flags only the second.
        // An out-of-range index clears them all.
        for (int i = 0; i < photoArrayList.size(); i++) {
            Photo p = photoArrayList.get(i);
            if(coverIndex == i) {
                p.setCover(true);
            } else {
                p.setCover(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        SystemUtils.log(null, "发布搭配咨询ACTIVITY正在被系统销毁");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SystemUtils.log(null, "保存已选择的照片列表");
        // Only paths and text are saved; photoArrayList and the thumbnails are rebuilt on restore.
        outState.putStringArrayList("photoPathList", photoPathList);
        summary = summaryEditText.getText().toString();
        outState.putString("summary", summary);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores only when nothing has been added yet, so the replay cannot double the photos.
        if (savedInstanceState.containsKey("photoPathList") && photoArrayList.size() == 0) {
            SystemUtils.log(null, "恢复已选择的照片列表");
            photoPathList = savedInstanceState.getStringArrayList("photoPathList");
            summary = savedInstanceState.getString("summary");
            summaryEditText.setText(summary);
            // addPhotoToView calls savePhotoPath, but each path is already in the restored list,
            // so the contains check stops the list from growing while it is iterated.
            for (String photo : photoPathList) {
                SystemUtils.log(null, photo);
                addPhotoToView(photo);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void savePhotoPath(String photoPath) {
        // Keeps paths distinct.
        if(!photoPathList.contains(photoPath)) {
            photoPathList.add(photoPath);
        }
    }

    /**
     * 显示选择照片对话框，相册，相机
     *
     * @param dialogTitle 对话框标题
     */
    private void showPhotoChooseDialog(String dialogTitle) {
        // Listeners are rebound each time the dialog opens, then the dialog is stretched to the
        // display width.
        choosePhotoDialog.show();
        choosePhotoDialog.setTitle(dialogTitle);

        choosePhotoDialog.getAlbumButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPhoneAlbum();
            }
        });

        choosePhotoDialog.getCameraButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPhoneCamera();
            }
        });

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = choosePhotoDialog.getWindow().getAttributes();
        lp.width = display.getWidth();
        choosePhotoDialog.getWindow().setAttributes(lp);
    }

    /**
     * 跳转照片旋转界面
     */
    private void rotateImage(Uri filePath) {
        Intent intent = new Intent(this, ImageRotateActivity.class);
        Bundle bundle = new Bundle();
        // Tells ImageRotateActivity which file to show and which result code to use; the answer
        // arrives in the PHOTO_ROTATE_RESULT branch.
        bundle.putString("crop_image_uri", filePath.toString());
        bundle.putInt("result_code", SystemConfig.PHOTO_ROTATE_RESULT);
        intent.putExtras(bundle);
        startActivityForResult(intent, SystemConfig.PHOTO_ROTATE_RESULT);
    }

    /**
     * 拍摄指南按钮点击事件
     *
     * @param v
     */
    @OnClick(R.id.guideButton)
    private void guideButtonOnClick(View v) {
        // Opens the photo guide screen through BaseActivity's helper.
        jumpActivity(this,
                PostGuideActivity.class, null);
    }

    /**
     * 拦截返回按钮事件
     */
    @Override
    public void onBackPressed() {
        // Asks before leaving only when photos are selected; text alone does not prompt.
        if(photoArrayList.size() > 0) {
            showBackSureDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 返回键弹出对话框
     */
    public void showBackSureDialog() {
        final Dialog dialog = new MessageDialog(TalkToMasterActivity.this, R.style.DefaultDialogStyle);
        dialog.show();
        TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
        msgTextView.setText("您确定要放弃发布吗？");
        Button sureButton = (Button) dialog.findViewById(R.id.sureButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        sureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marks the app run state false before closing this screen.
                SystemUtils.setAppRunState(TalkToMasterActivity.this, false);//正常退出APP运行状态置为false
                clearView();
                dialog.dismiss();
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


}
