/*
 * Lets the user build and publish a post made of up to five photos, a written text and four body
 * tags (height, weight, body type, skin colour). onCreate injects the views, fills the tags from
 * the stored user info, and then fetches the tag choices from the server into tagHashMap. Photos
 * come in through onActivityResult from the album picker, or from the camera and then the rotate
 * screen, and each one passes through addPhotoToView. That method keeps photoArrayList,
 * photoPathList and the grid children in step. Publishing first posts the text and tags; only
 * after the server returns an article id are the photos written to a local upload queue.
 */
package com.evdatra.centaurus.activity.collocation;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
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
import com.evdatra.centaurus.activity.pub.ImageRotateActivity;
import com.evdatra.centaurus.activity.pub.SinglerPicBrowseActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ChoosePhotoDialog;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.Photo;
import com.evdatra.centaurus.model.UserBodyTagItem;
import com.evdatra.centaurus.model.UserInfo;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowCollocationActivity extends BaseActivity {
	
	private static final String TAG="ShowCollocationActivity"; 
	
	/**
	 * View tag that marks the "add photo" tile in the grid, so the tile can be found and moved to
	 * stay after the last photo.
	 */
	private static final String ADD_PHOTO_TAG="ADD_PHOTO_BUTTON";
	
	//最多上传5张照片
	private static final int MAX_PHOTO_UPLOAD_NUM=5;
	
	//保存标签数据
	private UserInfo userInfo;
	/**
	 * Tag ids are kept as strings because they are sent as-is in the publish request. They are set
	 * from the user info, from the first server item as a default, or from a click in the tag
	 * list.
	 */
	private String heightTagID;
	private String weightTagID;
	private String bodyTagID;
	private String skinTagID;
	
	/**
	 * Keyed by "TAG_HEIGHT", "TAG_WEIGHT", "TAG_BODY" or "TAG_SKIN". A key is absent until
	 * loadUserTagItemList has stored that list.
	 */
	private HashMap<String, ArrayList<UserBodyTagItem>> tagHashMap=new HashMap<String, ArrayList<UserBodyTagItem>>();
	
	private ChoosePhotoDialog choosePhotoDialog;
	private TitleBarFragment titleBarFragment;
	
	private LayoutInflater inflater;
	/**
	 * The one "add photo" tile, reused for the whole lifetime of the activity: it is detached and
	 * re-added rather than inflated again.
	 */
	private LinearLayout addPhotoView;
	@ViewInject(R.id.photoGridView)
	private GridLayout photoGridView;
	
	@ViewInject(R.id.tagSetView)
	private LinearLayout tagSetView;
	
	@ViewInject(R.id.tagListView)
	private LinearLayout tagListView;
	@ViewInject(R.id.popLayerTitleTextView)
	private TextView popLayerTitleTextView;
	@ViewInject(R.id.closePopLayerButton)
	private ImageView closePopLayerButton;
	//身高
	@ViewInject(R.id.heightTagTextView)
	private TextView heightTagTextView;
	@ViewInject(R.id.heightTagSetButton)
	private LinearLayout heightTagSetButton;
	//体重
	@ViewInject(R.id.weightTagTextView)
	private TextView weightTagTextView;
	@ViewInject(R.id.weightTagSetButton)
	private LinearLayout weightTagSetButton;
	//体型
	@ViewInject(R.id.bodyTagTextView)
	private TextView bodyTagTextView;
	@ViewInject(R.id.bodyTagSetButton)
	private LinearLayout bodyTagSetButton;
	//肤色
	@ViewInject(R.id.skinTagTextView)
	private TextView skinTagTextView;
	@ViewInject(R.id.skinTagSetButton)
	private LinearLayout skinTagSetButton;
	
	@ViewInject(R.id.summaryEditText)
	private EditText summaryEditText;//发布感受
	private String summary;
	private int postID;
	
	/**
	 * Passed to ImageUtils.compressImage for every camera photo and every album copy before it is
	 * shown.
	 */
	final int PHOTO_COMPRESS_HEIGHT=720;
	
	/**
	 * Photo objects in grid order; this list drives upload order and the cover flag. photoPathList
	 * holds only the paths, for saving and restoring instance state.
	 */
	private ArrayList<Photo> photoArrayList=new ArrayList<Photo>();
	private ArrayList<String> photoPathList=new ArrayList<String>();
	
	/**
	 * Compared with the photo count in doUploadPhoto to decide when the activity finishes.
	 */
	private int uploadPhotoTotal=0;//记录已经上传过的照片张数
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_collocation);
		// Injection must happen before initView, which uses the injected photoGridView and the tag
		// text views.
		ViewUtils.inject(this);
		FontUtils.setFont(this.getWindow().getDecorView());
		initView();
		handler();
		// The request is async, so its defaults in storeTagItem arrive after initTag has run; they
		// only fill ids that initTag left empty.
		loadUserTagItemList();
	}
	
	/**
	 * Limits grid thumbnails to 80x80 when bitmapUtils decodes them in addPhotoToView.
	 */
	private BitmapDisplayConfig bc=new BitmapDisplayConfig();
	
	private void initView() {
		bc.setBitmapMaxSize(new BitmapSize(80, 80));
		
		choosePhotoDialog=new ChoosePhotoDialog(this);
		userInfo = BaseApplication.getInstance().getUserInfo(false);
		
		inflater=getLayoutInflater();
		titleBarFragment = (TitleBarFragment)getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
		titleBarFragment.setTitleLabel("秀搭配");
		
		addPhotoView =(LinearLayout) inflater.inflate(R.layout.ic_add_image, null);
		addPhotoView.setTag(ADD_PHOTO_TAG);
		FrameLayout addPhotoButton=(FrameLayout) addPhotoView.findViewById(R.id.addPhotoButton);
		addPhotoButton.setOnClickListener(new View.OnClickListener() {//添加照片
			@Override
			public void onClick(View v) {
				// Checks the current photo count against MAX_PHOTO_UPLOAD_NUM before offering the
				// choose dialog. openPhoneAlbum also caps how many the picker may return.
				if(photoArrayList.size()>MAX_PHOTO_UPLOAD_NUM) {
					showMessageDialog(ShowCollocationActivity.this, "一次最多上传"+MAX_PHOTO_UPLOAD_NUM+"张照片");
					return;
				}
				showPhotoChooseDialog("选择照片");
			}
		});
		// The grid starts with only the add tile; photos are inserted ahead of it by
		// addPhotoToView.
		photoGridView.addView(addPhotoView);
		
		initTag();
	}
	
	/**
	 * 如果用户设置了客户身体特征标签，直接在标签栏目显示
	 */
	private void initTag() {
		// Each tag is applied only when both its label and its id are present. The height label is
		// cut at the first "(", so "165(a)" shows as "165".
		if(userInfo!=null&&userInfo.getHeightTag()!=null&&userInfo.getHeightTagId()!=null) {
			SystemUtils.log(TAG, "设置身高标签");
			String temp;
			if(userInfo.getHeightTag().contains("(")) {
				temp=userInfo.getHeightTag();
				temp=temp.substring(0, temp.indexOf("("));
			} else {
				temp=userInfo.getHeightTag();
			}
			this.heightTagTextView.setText(temp);
			this.heightTagID=userInfo.getHeightTagId();
		}
		
		if(userInfo!=null&&userInfo.getWeightTag()!=null&&userInfo.getWeightTagId()!=null) {
			SystemUtils.log(TAG, "设置体重标签");
			this.weightTagTextView.setText(userInfo.getWeightTag());
			this.weightTagID=userInfo.getWeightTagId();
		}
		
		if(userInfo!=null&&userInfo.getBodyTag()!=null&&userInfo.getBodyTagId()!=null) {
			SystemUtils.log(TAG, "设置体形标签");
			this.bodyTagTextView.setText(userInfo.getBodyTag());
			this.bodyTagID=userInfo.getBodyTagId();
		}
		
		if(userInfo!=null&&userInfo.getSkinTag()!=null&&userInfo.getSkinTagId()!=null) {
			SystemUtils.log(TAG, "设置皮肤标签");
			this.skinTagTextView.setText(userInfo.getSkinTag());
			this.skinTagID=userInfo.getSkinTagId();
		}
	}
	
	/**
	 * 消息机制，主要接收其他线程的一些中断或控制指令
	 */
	public static Handler clearViewHandler;
	/**
	 * Any message posted to clearViewHandler deletes the current photo files. The field is static,
	 * so it points at the handler of the most recently created instance.
	 */
	private void handler() {
		clearViewHandler=new Handler() {//执行监听事件
			public void handleMessage(Message msg) {
				clearView();
			}
		};
	}
	
	/**
	 * 身高点击设置身高
	 * @param v
	 */
	@OnClick(R.id.heightTagSetButton)
	public void heightTagSetButtonOnClick(View v) {
		showTagItemList("TAG_HEIGHT", "选择身高");
	}
	
	/**
	 * 点击设置体重
	 * @param v
	 */
	@OnClick(R.id.weightTagSetButton)
	public void weightTagSetButtonOnClick(View v){
		showTagItemList("TAG_WEIGHT", "选择体重");
	}
	
	/**
	 * 体型点击
	 * @param v
	 */
	@OnClick(R.id.bodyTagSetButton)
	public void bodyTagSetButtonOnClick(View v){
		showTagItemList("TAG_BODY", "选择体型");
	}
	
	/**
	 * 皮肤点击
	 * @param v
	 */
	@OnClick(R.id.skinTagSetButton)
	public void skinTagSetButtonOnClick(View v) {
		showTagItemList("TAG_SKIN", "选择肤色");
	}
	
	@OnClick(R.id.closePopLayerButton)
	public void closetPopLayerButtonOnClick(View v) {
		closeTagSetLayer();
	}
	
	public Uri imageURI;
	
	/**
	 * 调用本地相册获取照片
	 */
	public void openPhoneAlbum(){
		Intent intent=new Intent(ShowCollocationActivity.this, LocalAlbum.class);
		// Tells the picker how many photos are still allowed: with 2 photos already chosen, 5-2 =
		// 3.
		intent.putExtra("max_select_photo_size", MAX_PHOTO_UPLOAD_NUM-photoArrayList.size());
		startActivityForResult(intent, SystemConfig.PHOTO_FROM_ALBUM);
	}
	
	/**
	 * 调用本地摄像头拍照
	 */
	public void openPhoneCamera(){
		// Camera photos are written under FILE_STORE_BASE_PATH on external storage, so a missing
		// mount stops the flow before the camera starts.
		if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			 showMessageDialog(ShowCollocationActivity.this, "SD卡不可用,无法保存照片!");
		    return;
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    // File name is the current time to the second, e.g. 20240101120000.jpg style, so two
		    // shots in the same second share one name.
		    String fileName=DateUtil.getToday("yyyyMMddHHmmss")+".jpg"; // 照片命名
		    File out=new File(SystemConfig.FILE_STORE_BASE_PATH); // 创建照片的存储目录
		    if (!out.exists() && !out.isDirectory()) {
		    	out.mkdirs();
		    }
		    imageURI=Uri.fromFile(new File(SystemConfig.FILE_STORE_BASE_PATH, fileName));
		    // The path is also stored through SystemUtils; onActivityResult reads it back from
		    // there rather than from imageURI.
		    SystemUtils.setImageUri(ShowCollocationActivity.this, imageURI.getPath());
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
		    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		    startActivityForResult(intent, SystemConfig.PHOTO_FROM_CAMERA);
		}
	}
	
	/**
	 * 发布搭配按钮点击
	 * @param v
	 */
	@OnClick(R.id.publishCollButton)
	public void publishCollButtonOnClick(View v) {
		// Checks run in this order and only the first failing one is shown. A tag id blocks
		// publishing only when it equals "0"; a null id does not match these checks.
		if(photoArrayList.size()==0) {
			showMessageDialog(ShowCollocationActivity.this, "至少选择一张照片");
		} else if(TextUtils.isEmpty(summaryEditText.getText())) {
			showMessageDialog(ShowCollocationActivity.this, "请填写搭配感受");
		} else if("0".equals(heightTagID)) {
			showMessageDialog(ShowCollocationActivity.this, "请选择一下身高");
		} else if("0".equals(weightTagID)) {
			showMessageDialog(ShowCollocationActivity.this, "请选择一下体重");
		} else if("0".equals(bodyTagID)) {
			showMessageDialog(ShowCollocationActivity.this, "请选择一种体型");
		} else if("0".equals(skinTagID)) {
			showMessageDialog(ShowCollocationActivity.this, "请选择一种肤色");
		} else {
			uploadCollocationContext();
		}
	}
	
	/**
	 * 发布秀搭配
	 */
	private void uploadCollocationContext() {
		// The body sends the user id, the text, the content type and the four tag ids. The photos
		// are not sent here; they go through uploadContextPhoto after the server returns the
		// article id.
		RequestParams ajaxParams = new RequestParams();
		ajaxParams.addBodyParameter("userId",String.valueOf(SystemUtils.getUserID(ShowCollocationActivity.this)));
		ajaxParams.addBodyParameter("content",summaryEditText.getText().toString());
		ajaxParams.addBodyParameter("fkType",String.valueOf(SystemConfig.CONTEXT_TYPE_COLLOCATION));
		ajaxParams.addBodyParameter("bodyHeight",this.heightTagID);
		ajaxParams.addBodyParameter("bodyWeight",this.weightTagID);
		ajaxParams.addBodyParameter("bodyStyle",this.bodyTagID);
		ajaxParams.addBodyParameter("skinColor",this.skinTagID);
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
				API.POST_CONTEXT, ajaxParams,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception,String message) {
						Toast.makeText(ShowCollocationActivity.this,getString(R.string.http_error_hint),Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject=new JSONObject(responseInfo.result);
							// On success the returned articleId becomes postID, which every queued
							// photo is linked to. On a non-success status the server's msg is
							// shown and nothing is queued.
							if(jsonObject.getInt("status")==SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								postID=jsonObject.getInt("articleId");
								uploadContextPhoto();
							} else {
								Toast.makeText(ShowCollocationActivity.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
                    public void onStart() {
						Toast.makeText(ShowCollocationActivity.this, "正在提交,请稍候...", Toast.LENGTH_LONG).show();
                    }
			});
	}
	
	/**
	 * 上传搭配图集
	 */
	private void uploadContextPhoto() {
		// Photos are not sent from here: each one becomes a PhotoUploadQueue row saved with
		// dbUtils, tagged with type 1, postID, the cover flag and its grid index as sortNo. A
		// photo with an empty path is skipped but still uses up its index, so sortNo can have
		// gaps.
		for(int i=0;i<photoArrayList.size();i++) {
			Photo photo=photoArrayList.get(i);
			if(!TextUtils.isEmpty(photo.getPhotoPath())) {
				PhotoUploadQueue photoUploadQueue=new PhotoUploadQueue();
				photoUploadQueue.setType(1);
				photoUploadQueue.setArticleId(postID);
				photoUploadQueue.setCover(photo.isCover());
				photoUploadQueue.setFilePath(photo.getPhotoPath());
				photoUploadQueue.setWidth(photo.getPhotoWidth());
				photoUploadQueue.setHeight(photo.getPhotoHeight());
				photoUploadQueue.setSortNo(i);//按排序上传
				try {
					BaseApplication.getInstance().dbUtils.save(photoUploadQueue);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}
		// A save failure is only printed, so the success toast and the jump run even if some rows
		// were not saved. clearView is not called on this path, so the photo files stay on disk
		// for the queued rows.
		Toast.makeText(ShowCollocationActivity.this, "发布搭配成功!", Toast.LENGTH_SHORT).show();
		Bundle bundle = new Bundle();
		bundle.putInt("art_id",postID);
		jumpActivity(ShowCollocationActivity.this, CollocationDetailActivity.class,bundle);
		finish();
	}
	
	/**
	 * 上传照片
	 */
	public void doUploadPhoto(final String photoPath) {
			// Sends a single file with isCover "1" and zero dimensions for the current postID.
			RequestParams ajaxParams = new RequestParams();
			ajaxParams.addBodyParameter("articleId",String.valueOf(postID));
			ajaxParams.addBodyParameter("isCover","1");//是否封面
			ajaxParams.addBodyParameter("width","0");
			ajaxParams.addBodyParameter("height","0");
			ajaxParams.addBodyParameter("file",new File(photoPath));
			BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
					API.UPLOAD_CONTEXT_PIC, ajaxParams,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception,String message) {
						
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject=new JSONObject(responseInfo.result);
							// The status is read but not branched on; the activity finishes only
							// when uploadPhotoTotal equals the photo count.
							jsonObject.getInt("status");
							if(uploadPhotoTotal==photoArrayList.size()) {//全部上传完成
								ShowCollocationActivity.this.finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
                    public void onStart() {
                    }
			});
	}
	
	/*****************************标签数据		BEG*************************************/
	
	/**
	 * 加载用户身体特征标签列表数据
	 */
	private void loadUserTagItemList() {
		SystemUtils.log(null, "本地不存在身体特征标签数据,加载远程数据.");
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET,
				API.GET_USER_TAG_ITEM_LIST,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception,String message) {
						Toast.makeText(ShowCollocationActivity.this, "获得身体特征标签失败", Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						SystemUtils.log(TAG, "取得身体特征标签数据:"+responseInfo.result);
						try {
							JSONObject jsonObject=new JSONObject(responseInfo.result);
							if(jsonObject.getInt("status")==SystemConfig.API_RESPONSE_STATE_SUCCESS) {//获取成功
								//保存获取到的身体标签
								SystemUtils.setBodyTagItems(ShowCollocationActivity.this, jsonObject.getString("map"));
								saveTagItemList(jsonObject.getJSONObject("map"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
			});
	}
	
	/**
	 * Lists are read in order height, body, weight, skin. A missing key throws and skips the lists
	 * after it: without "styleList", weight and skin are never stored, and their set buttons do
	 * nothing.
	 */
	private void saveTagItemList(JSONObject jsonObject){
		//身高
		try {
			JSONArray heightTagJsonArray=jsonObject.getJSONArray("heightList");
			storeTagItem("TAG_HEIGHT",heightTagJsonArray);
			//******************************************分隔线
			JSONArray bodyTagJsonArray=jsonObject.getJSONArray("styleList");
			storeTagItem("TAG_BODY",bodyTagJsonArray);
			//******************************************分隔线
			JSONArray weightTagJsonArray=jsonObject.getJSONArray("weightList");
			storeTagItem("TAG_WEIGHT",weightTagJsonArray);
			//******************************************分隔线
			JSONArray skinColorTagJsonArray=jsonObject.getJSONArray("skinColorList");
			storeTagItem("TAG_SKIN",skinColorTagJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 按名称保存数据
	 * @param TAG_NAME
	 * @param jsonArray
	 */
	private void storeTagItem(String TAG_NAME,JSONArray jsonArray){
		try {
			JSONObject tagObj=new JSONObject();
			ArrayList<UserBodyTagItem> tagArrayList=new ArrayList<UserBodyTagItem>();
			for(int i=0;i<jsonArray.length();i++) {
				tagObj=jsonArray.getJSONObject(i);
				UserBodyTagItem item=new UserBodyTagItem();
				item.setTagID(tagObj.getInt("id"));
				item.setTagName(tagObj.getString("labelName"));
				tagArrayList.add(item);
				//选择默认值
				if(i==0) {
					if(TAG_NAME.equals("TAG_HEIGHT")) {
						if(TextUtils.isEmpty(this.heightTagID)) {
							this.heightTagID=String.valueOf(item.getTagID());
							this.heightTagTextView.setText(item.getTagName());
						}
					} else if(TAG_NAME.equals("TAG_BODY")) {
						if(TextUtils.isEmpty(this.bodyTagID)) {
							this.bodyTagID=String.valueOf(item.getTagID());
							this.bodyTagTextView.setText(item.getTagName());
						}
					} else if(TAG_NAME.equals("TAG_SKIN")) {
						if(TextUtils.isEmpty(this.skinTagID)) {
							this.skinTagID=String.valueOf(item.getTagID());
							this.skinTagTextView.setText(item.getTagName());
						}
					} else if(TAG_NAME.equals("TAG_WEIGHT")) {
						if(TextUtils.isEmpty(this.weightTagID)) {
							this.weightTagID=String.valueOf(item.getTagID());
							this.weightTagTextView.setText(item.getTagName());
						}
					}
				}
			}
			tagHashMap.put(TAG_NAME, tagArrayList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 展示用户身体特征标签列表
	 * @param tag_name:标签名称
	 * @param popLayerTitle:弹出层标题
	 */
	private void showTagItemList(final String tag_name,String popLayerTitle) {
		final LayoutInflater inflater = getLayoutInflater();
		ArrayList<UserBodyTagItem> arrayList=tagHashMap.get(tag_name);
		// Returns silently until loadUserTagItemList has stored this list, so early taps on a tag
		// button do nothing.
		if(arrayList==null) {//标签数据尚未加载
			return;
		}
		this.popLayerTitleTextView.setText(popLayerTitle);
		tagListView.removeAllViews();
		UserBodyTagItem tagItem=new UserBodyTagItem();
		for(int i=0;i<arrayList.size();i++) {
			tagItem=arrayList.get(i);
			View view=inflater.inflate(R.layout.ic_tag_list_item, null);
			LinearLayout itemButton=(LinearLayout)view.findViewById(R.id.itemButton);
			final TextView itemLabelTextView=(TextView)view.findViewById(R.id.itemLabelTextView);
			// The tag id is kept on the label view as an Integer. The click handler reads it back
			// with toString, which is why the ids are held as strings.
			itemLabelTextView.setTag(tagItem.getTagID());
			itemLabelTextView.setText(tagItem.getTagName());
			itemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The height label is cut to its first three characters, so "170cm" shows as
					// "170". Other tags show the full label.
					if(tag_name=="TAG_HEIGHT") {
				    	String temp=itemLabelTextView.getText().toString();
				    	if(temp.length()>3) {
				    		temp=temp.substring(0, 3);
				    	}
						heightTagTextView.setText(temp);
						heightTagID=itemLabelTextView.getTag().toString();
					} else if(tag_name=="TAG_WEIGHT") {
						weightTagID=itemLabelTextView.getTag().toString();
						weightTagTextView.setText(itemLabelTextView.getText());
					} else if(tag_name=="TAG_BODY") {
						bodyTagID=itemLabelTextView.getTag().toString();
						bodyTagTextView.setText(itemLabelTextView.getText());
					} else if(tag_name=="TAG_SKIN") {
						skinTagID=itemLabelTextView.getTag().toString();
						skinTagTextView.setText(itemLabelTextView.getText());
					}
					closeTagSetLayer();
				}
			});
			tagListView.addView(view);
		}
		// The same tagSetView layer serves all four tag types; only its title and rows change per
		// call.
		Animation animation=AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		tagSetView.setAnimation(animation);
		tagSetView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 关闭设置层
	 */
	private void closeTagSetLayer() {
		Animation animation=AnimationUtils.loadAnimation(this, R.anim.push_down_out);
		tagSetView.setAnimation(animation);
		tagSetView.setVisibility(View.GONE);
	}
	
	/**
	 * 拍照之后回调显示照片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		// For a camera shot the photo is compressed and sent to the rotate screen. It is added to
		// the grid only when that screen returns with PHOTO_ROTATE_RESULT.
		if(requestCode==SystemConfig.PHOTO_FROM_CAMERA){//拍照结果
			String photoPath=SystemUtils.getImageUri(this);
			File file=new File(photoPath);
			if(file.exists()) {
				ImageUtils.compressImage(photoPath, PHOTO_COMPRESS_HEIGHT);
				
				rotateImage(Uri.parse(photoPath));
				
				SystemUtils.saveImageToGallery(getApplicationContext(), photoPath);
			}
		} else if(requestCode==SystemConfig.PHOTO_FROM_ALBUM) {//相册选择结果
			// The flag is reset right away so a later return from the album does not process the
			// same selection again.
			if(LocalImageHelper.getInstance().isResultOk()){
				LocalImageHelper.getInstance().setResultOk(false);
				List<LocalImageHelper.LocalFile> files = LocalImageHelper.getInstance().getCheckedItems();
				for(int i=0;i<files.size();i++) {
					LocalImageHelper.LocalFile localFile=files.get(i);
					String imagePath = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						imagePath=UriUtils.getPath(getApplicationContext(), Uri.parse(localFile.getOriginalUri()));
					} else {
						imagePath=UriUtils.getPathOld(getApplicationContext(), Uri.parse(localFile.getOriginalUri()));
					}
					SystemUtils.log(TAG, "返回照片路径:"+imagePath);
					File file=new File(imagePath);
					//复存相册图片的名称MD5编码
					String newFileName=MD5Util.getMD5(file.getName().getBytes())+".jpg";
					File objFile=new File(SystemConfig.FILE_STORE_BASE_PATH+newFileName);
					boolean coped=FileUtils.copyFile(file, objFile);
					if(coped) {
						ImageUtils.compressImage(objFile.getPath(), PHOTO_COMPRESS_HEIGHT);
						addPhotoToView(objFile.getPath());
					}
				}
			}
			// Runs whether or not the result was OK, so the picker starts empty next time.
			LocalImageHelper.getInstance().getCheckedItems().clear();
		} else if(requestCode==SystemConfig.PHOTO_ROTATE_RESULT){//旋转图片页面返回 
			// The rotate screen hands its bitmap back through a field on BaseApplication, not
			// through the Intent. The field is cleared afterwards so an old bitmap is not reused.
			Bitmap bitmap=((BaseApplication)this.getApplication()).cropedImageBitMap;
			if(bitmap!=null) {
				try {
					String rotatedImageFileName="rotated.jpg";
					ImageUtils.saveBitmpFile(bitmap, SystemConfig.FILE_STORE_BASE_PATH, rotatedImageFileName);
					String photoPath=SystemUtils.getImageUri(this);
					File objFile=new File(photoPath);
					// The rotated bitmap is saved as rotated.jpg and then copied over the original
					// camera file, so the photo keeps its stored path.
					boolean copyed=FileUtils.copyFile(new File(SystemConfig.FILE_STORE_BASE_PATH+rotatedImageFileName), objFile);
					if(copyed) {
						// The cache entry for this path is cleared because the path is unchanged;
						// otherwise the thumbnail would still show the unrotated image.
						BaseApplication.getInstance().bitmapUtils.clearCache(photoPath);
						addPhotoToView(objFile.getPath());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				((BaseApplication)this.getApplicationContext()).cropedImageBitMap=null;
			} else {
				SystemUtils.log(TAG, "旋转图片后未正常返回Bitmap");
			}
		} else {
			SystemUtils.log(TAG, "用户未选择照片");
		}
		// Runs for every request code, including cancelled ones, so the choose dialog never stays
		// open after returning.
		choosePhotoDialog.dismiss();
	}
	
	/**
	 * 显示选中的照片
	 * @param photoPath
	 */
	public void addPhotoToView(String photoPath){
		// The path is recorded before the grid is touched; photoPathList skips duplicates.
		savePhotoPath(photoPath);
		// The add tile is removed first so it can be appended after the new photo and stay last.
		for(int i=0;i<photoGridView.getChildCount();i++) {
			View view=photoGridView.getChildAt(i);
			if(String.valueOf(view.getTag()).equals(ADD_PHOTO_TAG)) {
				photoGridView.removeView(view);
				break;
			}
		}
		Photo newPhoto=new Photo();
		newPhoto.setPhotoPath(photoPath);
		newPhoto.setPhotoWidth(0);
		newPhoto.setPhotoHeight(0);
		// The first photo becomes the cover. Later photos keep the Photo default, and
		// setCoverPhoto can move the flag.
		if(photoArrayList.size()==0) {//第一张照片自动设定为默认封面
			newPhoto.setCover(true);
		}
		photoArrayList.add(newPhoto);
		View imageItemView=inflater.inflate(R.layout.ic_image_view, null);
		// The view is tagged with its path so delPhoto can find it in the grid.
		imageItemView.setTag(photoPath);
		FrameLayout delPhotoButton=(FrameLayout)imageItemView.findViewById(R.id.delPhotoButton);
		delPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delPhotoSureDialog(photoPath);
			}
		});
		ImageView picImageView=(ImageView)imageItemView.findViewById(R.id.photoImageView);
		picImageView.setOnClickListener(new View.OnClickListener() {//点击
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowCollocationActivity.this, SinglerPicBrowseActivity.class);
	    		Bundle bundle = new Bundle();
	    		bundle.putString("photo_url", photoPath);
	    		intent.putExtras(bundle);
	    		startActivity(intent);
			}
		});
		BaseApplication.getInstance().bitmapUtils.display(picImageView,photoPath,bc);
		photoGridView.addView(imageItemView);
		// The add tile is put back only while fewer than five photos are shown; on the fifth it
		// stays detached until delPhoto re-adds it.
		if(photoArrayList.size()<MAX_PHOTO_UPLOAD_NUM) {//可继续添加图片
			photoGridView.addView(addPhotoView);
		}
	}
	
	/**
	 * 旋转图片
	 * @param photoUri
	 */
	private void rotateImage(Uri photoUri){
		Intent intent=new Intent(ShowCollocationActivity.this, ImageRotateActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("crop_image_uri", photoUri.toString());
		bundle.putInt("result_code", SystemConfig.PHOTO_ROTATE_RESULT);//旋转页面返回标识
		intent.putExtras(bundle);
		startActivityForResult(intent, SystemConfig.PHOTO_ROTATE_RESULT);
	}
	
	/**
	 * 判断照片是否已被选择
	 * @param photoPath
	 * @return
	 */
	@SuppressWarnings("unused")
	private boolean photoIsChoosed(String photoPath) {
		boolean choosed=false;
		Photo item=new Photo();
		for(Iterator<Photo> iterator=photoArrayList.iterator();iterator.hasNext();) {
			item=iterator.next();
			if(photoPath.equals(item.getPhotoPath())) {
				choosed=true;
				break;
			}
		}
		return choosed;
	}
	
	/**
	 * 按照片地址删除照片
	 * @param photoPath
	 */
	private void delPhoto(String photoPath) {
		// Removes the path from both lists and its view from the grid. The add tile is re-added if
		// it is missing, which is the case after reaching five photos. The file on disk is deleted
		// last.
		photoPathList.remove(photoPath);
		int delPhotoIndex=-1;
		for(int i=0;i<photoArrayList.size();i++) {
			Photo photo=photoArrayList.get(i);
			if(photo.getPhotoPath().equals(photoPath)) {
				delPhotoIndex=i;
				break;
			}
		}
		if(delPhotoIndex>=0) {//找到照片
			photoArrayList.remove(delPhotoIndex);
		}
		
		boolean hasAddPhotoView=false;
		for(int i=0;i<photoGridView.getChildCount();i++) {
			View view=photoGridView.getChildAt(i);
			if(String.valueOf(view.getTag()).equals(photoPath)) {
				photoGridView.removeView(view);
				i--;//移除后下标回退，避免跳过下一个子视图
			}
			if(String.valueOf(view.getTag()).equals(ADD_PHOTO_TAG)) {
				hasAddPhotoView=true;
			}
		}
		if(!hasAddPhotoView) {//添加照片按钮再次显示
			photoGridView.addView(addPhotoView);
		}
		File file=new File(photoPath);
		if(file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * 确认删除照片
	 */
	public void delPhotoSureDialog(final String photoPath) {
		final Dialog dialog = new MessageDialog(ShowCollocationActivity.this, R.style.DefaultDialogStyle);
		dialog.show();
		TextView msgTextView=(TextView)dialog.findViewById(R.id.msgTextView);
		msgTextView.setText("确定要删除此照片？");
		Button sureButton=(Button)dialog.findViewById(R.id.sureButton);
		Button cancelButton=(Button)dialog.findViewById(R.id.cancelButton);
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				delPhoto(photoPath);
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
	 * 处理秀搭配发布不完整，清除暂存照片文件
	 */
	private void clearView() {
		// Deletes only the files; the lists and grid views are left as they are.
		for(int i=0;i<photoArrayList.size();i++) {
			Photo aPhoto=photoArrayList.get(i);
			if(!TextUtils.isEmpty(aPhoto.getPhotoPath())) {
				File file=new File(aPhoto.getPhotoPath());
				if(file.exists()) {
					file.delete();
				}
			}
		}
	}
	
	/**
	 * 设置相册封面
	 * @param photoIndex
	 */
	private void setCoverPhoto(int photoIndex) {
		for(int i=0;i<photoArrayList.size();i++) {
			Photo figure=photoArrayList.get(i);
			if(photoIndex==i) {
				figure.setCover(true);
			} else {
				figure.setCover(false);
			}
		}
	}
	
	@SuppressWarnings("unused")
	public String getRealPathFromURI(Uri contentUri) {
        // Returns the DATA column of the first row, or null when the query returns no rows.
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
            res = cursor.getString(column_index);
        }
    	cursor.close();
        return res;
    }
	
	/**
	 * 界面被系统销毁
	 */
	@Override
	protected void onDestroy() {
		SystemUtils.log(null, "发布搭配ACTIVITY正在被系统销毁");
		super.onDestroy();
	}
	
	/**
	 * 记录所选择的照片地址
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SystemUtils.log(null, "保存已选择的照片列表");
		// Only the paths and the text are saved. Tag choices and postID are not saved.
		outState.putStringArrayList("photoPathList", photoPathList);
		summary=summaryEditText.getText().toString();
		outState.putString("summary", summary);
		super.onSaveInstanceState(outState);
	}

	/**
	 * 恢复已选择的照片列表
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores only into an empty grid, so photos are not added twice. addPhotoToView calls
		// savePhotoPath, which finds each path already present and so leaves the list being
		// iterated unchanged.
		if(savedInstanceState.containsKey("photoPathList")&&photoArrayList.size()==0) {
			SystemUtils.log(null, "恢复已选择的照片列表");
			photoPathList=savedInstanceState.getStringArrayList("photoPathList");
			summary=savedInstanceState.getString("summary");
			summaryEditText.setText(summary);
			for (Iterator<String> iterator = photoPathList.iterator(); iterator.hasNext();) {
			    String photoPath=iterator.next();
			    SystemUtils.log(null, photoPath);
			    addPhotoToView(photoPath);
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 保存用户选择的照片路径
	 * @param photoPath
	 */
	private void savePhotoPath(String photoPath){
		if(!photoPathList.contains(photoPath)) {
			photoPathList.add(photoPath);
		}
	}
	
	/**
	 * 显示操作流程
	 */
	@OnClick(R.id.guideButton)
	private void guideButtonOnClick(View v) {
		jumpActivity(this, PostGuideActivity.class, null);
	}
	
	/**
	 * 显示相册选择照片对话框
	 */
	private void showPhotoChooseDialog(String title) {
		// The dialog is shown before its window attributes are changed. The album and camera
		// listeners are set again on each call.
		choosePhotoDialog.show();
		choosePhotoDialog.setTitle(title);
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
		// Widens the dialog to the full display width.
		lp.width = display.getWidth(); //设置宽度
		choosePhotoDialog.getWindow().setAttributes(lp);
	}
	
	/**
	 * 监听返回键按钮
	 */
	@Override
	public void onBackPressed() {
		// The user is asked to confirm only when photos exist; with none, back closes the screen
		// at once.
		if(photoArrayList.size()>0) {
			showBackSureDialog();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * 返回确认对话框显示
	 */
	public void showBackSureDialog() {
		final Dialog dialog = new MessageDialog(ShowCollocationActivity.this, R.style.DefaultDialogStyle);
		dialog.show();
		TextView msgTextView=(TextView)dialog.findViewById(R.id.msgTextView);
		msgTextView.setText("您确定要放弃发布吗？");
		Button sureButton=(Button)dialog.findViewById(R.id.sureButton);
		Button cancelButton=(Button)dialog.findViewById(R.id.cancelButton);
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemUtils.setAppRunState(ShowCollocationActivity.this, false);
				// Deletes the photo files before finishing, because nothing was queued for upload
				// on this path.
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
