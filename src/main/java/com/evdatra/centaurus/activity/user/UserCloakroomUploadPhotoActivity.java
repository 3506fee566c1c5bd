/*
 * Lets the user gather up to eight photos from a local album or the camera, shows them as
 * thumbnails in a grid, and on upload writes one PhotoUploadQueue row per photo to the app
 * database before finishing. Camera shots take a longer path. The target path is kept through
 * SystemUtils so it survives the activity being recreated; the file is compressed and sent to
 * ImageRotateActivity, and the rotated Bitmap handed back through BaseApplication overwrites the
 * original file. Album picks are copied into SystemConfig.FILE_STORE_BASE_PATH, compressed and
 * added. photoArrayList drives the grid and the upload, photoPathList mirrors the paths for saved
 * instance state, and the add-photo tile is moved to the end of the grid while fewer than eight
 * photos are shown.
 */
package com.evdatra.centaurus.activity.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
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
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.activity.pub.ImageRotateActivity;
import com.evdatra.centaurus.activity.pub.SinglerPicBrowseActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ChoosePhotoDialog;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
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

public class UserCloakroomUploadPhotoActivity extends BaseActivity {
	private static final String TAG = "UserCloakroomUploadPhotoActivity";
	//最大上传照片数量
	private static final int MAX_PHOTO_UPLOAD_NUM = 8;
	//压缩照片的高度
	final int PHOTO_COMPRESS_HEIGHT = 720;
	/**
	 * Set as the tag of the add-photo tile; addPhotoToView and delPhoto compare String.valueOf of
	 * each child's tag with it, while photo tiles are tagged with their file path instead.
	 */
	private static final String ADD_PHOTO_TAG = "ADD_PHOTO_BUTTON";
	@ViewInject(R.id.photoGridView)
	private GridLayout photoGridView;//照片List
	
	@ViewInject(R.id.uploadPhotoButton)
	private Button uploadPhotoButton;
	
	private LinearLayout addPhotoView;//添加图片按钮
	private LayoutInflater inflater;
	private TitleBarFragment  titleBarFragment;
	/**
	 * Photos currently shown, in grid order; its size is checked against MAX_PHOTO_UPLOAD_NUM, and
	 * each photo's index becomes its sort number on upload.
	 */
	private ArrayList<Photo> photoArrayList=new ArrayList<Photo>();
	/**
	 * Paths of the shown photos, without duplicates, kept so onSaveInstanceState can store them
	 * and onRestoreInstanceState can rebuild the grid.
	 */
	private ArrayList<String> photoPathList=new ArrayList<String>();
	private Uri imageURI;
	/**
	 * Clothes type from the launching intent's photo_type extra; it stays empty when the extra is
	 * absent and is copied onto every queued upload.
	 */
	private String photoType="";
	public static final String tag = "UploadPhotoActivity";
	ParsecProgressDialog progressDialog;
	private ChoosePhotoDialog choosePhotoDialog;
	@Override
	//创建时
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_cloakroom_photo);
		ViewUtils.inject(this);
		FontUtils.setFont(getWindow().getDecorView());
		handler();
		initView();
		// Must run after initView, which creates choosePhotoDialog; the chooser opens as soon as
		// the screen is created.
		showPhotoChooseDialog("\u9009\u62e9\u7167\u7247");
		
	}

	/**
	 * bc is declared further down, but its field initializer runs at construction, before
	 * onCreate, so it can already be capped at 80x80 here for every thumbnail.
	 */
	private void initView(){
		//初始化界面
		inflater=getLayoutInflater();
		//初始化要显示的图片的大小，也避免大图片导致的OOM问题
		bc.setBitmapMaxSize(new BitmapSize(80,80));
		
		//创建选择照片对话框
		choosePhotoDialog = new ChoosePhotoDialog(UserCloakroomUploadPhotoActivity.this);
		//获取上一个页面传进来的照片类型
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null&&bundle.containsKey("photo_type")){
			photoType = bundle.getString("photo_type");
		}
		progressDialog = new ParsecProgressDialog(this);
		titleBarFragment= (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
		titleBarFragment.setTitleLabel("\u4e0a\u4f20\u7167\u7247");
		titleBarFragment.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	        	// The title-bar back button deletes the chosen photo files and finishes without
	        	// asking, unlike onBackPressed.
	        	clearView();
				UserCloakroomUploadPhotoActivity.this.finish();
			}
		});
		
		
		// Inflated once with no parent and reused: addPhotoToView and delPhoto detach and
		// re-attach this same view rather than inflating a new one.
		addPhotoView = (LinearLayout) getLayoutInflater().inflate(R.layout.ic_add_image, null);
		addPhotoView.setTag(ADD_PHOTO_TAG);
		FrameLayout addPhotoButton = (FrameLayout) addPhotoView.findViewById(R.id.addPhotoButton);
		addPhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoChooseDialog("\u9009\u62e9\u7167\u7247");
			}
		});
		this.photoGridView.addView(addPhotoView);
		
	}
	
	//事件
	private void handler(){
	
	}
	//缩略图显示配置
	private BitmapDisplayConfig bc= new BitmapDisplayConfig();
	
	//选择相册照片
	public void openPhoneAlbum(){
		Intent intent = new Intent(this, LocalAlbum.class);
		// Limits the album to the remaining slots, e.g. with 3 photos already chosen it allows 8 -
		// 3 = 5 more.
		intent.putExtra("max_select_photo_size", MAX_PHOTO_UPLOAD_NUM-photoArrayList.size());
		startActivityForResult(intent, SystemConfig.PHOTO_FROM_ALBUM);
	}
	//打开手机相机
	public void openPhoneCamera(){
		
		if(photoArrayList.size()>MAX_PHOTO_UPLOAD_NUM){
			showMessageDialog(this, "\u4e00\u6b21\u6700\u591a\u4e0a\u4f20" + MAX_PHOTO_UPLOAD_NUM + "\u5f20\u7167\u7247");
			return;
		}
		//先验证手机是否有sdcard
        String status = Environment.getExternalStorageState();
        // The camera writes to a file under FILE_STORE_BASE_PATH, so external storage must be
        // mounted; otherwise a message dialog is shown and no intent is started.
        if ( status.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			//指定开启系统相机的Action           
			String fileName = DateUtil.getToday("yyyyMMddHHmmss") + ".jpg";
			//创建保存照片的文件夹
			File file = new File(SystemConfig.FILE_STORE_BASE_PATH);
			if (!file.exists() && !file.isDirectory()) {// 如果不存在
				file.mkdirs();// 创建文件夹
			}
			// The file is named from the current time formatted as yyyyMMddHHmmss plus .jpg.
			String path = SystemConfig.FILE_STORE_BASE_PATH + fileName;
			imageURI = Uri.fromFile(new File(path));
			
			//保存照片路径，防止activity被系统销毁后丢失存放拍摄的照片的路径
			SystemUtils.setImageUri(this, imageURI.getPath());
			
			// With EXTRA_OUTPUT the camera writes its image to this file instead of returning it
			// in the result intent, so onActivityResult reads the file at the stored path.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);  
			
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, SystemConfig.PHOTO_FROM_CAMERA);
        } else {
        	showMessageDialog(this, "SD\u5361\u4e0d\u53ef\u7528,\u65e0\u6cd5\u4fdd\u5b58\u7167\u7247!");
            return;
        }
	}
	
	/**
	 * Each photo with a path becomes a database row with type 2, the clothes type, the user id,
	 * the width and height that addPhotoToView sets to 0, and its list index as sort number. A
	 * DbException is printed and the loop goes on to the next photo, so the activity still
	 * finishes if some rows were not saved. With no photos, only a toast is shown and the activity
	 * stays open.
	 */
	@OnClick(R.id.uploadPhotoButton)
	private void uploadContextPhoto(View view){
		//提交照片到后台，由后台处理
				if(photoArrayList.size()>0)
				{
					//把照片加入上传队列
					for(int i=0;i<photoArrayList.size();i++){
						Photo photo=photoArrayList.get(i);
						if(!TextUtils.isEmpty(photo.getPhotoPath())){
							
							PhotoUploadQueue photoUploadQueue=new PhotoUploadQueue();
							photoUploadQueue.setType(2);
							photoUploadQueue.setClothesType(photoType);
							photoUploadQueue.setUserId(SystemUtils.getUserID(UserCloakroomUploadPhotoActivity.this));
							photoUploadQueue.setFilePath(photo.getPhotoPath());
							photoUploadQueue.setWidth(photo.getPhotoWidth());
							photoUploadQueue.setHeight(photo.getPhotoHeight());
							photoUploadQueue.setSortNo(i);
							try {
								BaseApplication.getInstance().dbUtils.save(photoUploadQueue);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					}
					
						Toast.makeText(this, "\u6b63\u5728\u540e\u53f0\u4e0a\u4f20\u7167\u7247,\u8bf7\u4fdd\u6301\u624b\u673a\u7f51\u7edc\u901a\u7545.\u8bf7\u7a0d\u5019\u4e0b\u62c9\u5237\u65b0\u5f53\u524d\u754c\u9762!", Toast.LENGTH_SHORT).show();
						
					finish();
				}else{
					Toast.makeText(this, "\u60a8\u8fd8\u6ca1\u9009\u53d6\u7167\u7247\u5462!\u70b9\u51fb\u52a0\u53f7\u9009\u62e9\u7167\u7247", Toast.LENGTH_SHORT).show();
				}
	    	
	}
	
	
	
	//设置选取图片后带返回数据值得处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The camera branch does not check resultCode; whether a file exists at the stored path
		// decides if it is processed, so a capture that left no file is skipped.
		if (requestCode == SystemConfig.PHOTO_FROM_CAMERA) {
				//处理从系统相机返回的图片
			
	    		String imageUri = SystemUtils.getImageUri(this);
	    		
	    		// The path is read back from SystemUtils rather than imageURI, because that field
	    		// is lost if the activity was recreated while the camera was open.
	    		File imageFile = new File(imageUri);
	    		if(imageFile.exists()){//如果存在就压缩图片
	    			ImageUtils.compressImage(imageUri, PHOTO_COMPRESS_HEIGHT);
	    			// The photo is not added here; it reaches the grid only when
	    			// ImageRotateActivity returns under PHOTO_ROTATE_RESULT.
	    			rotateImage(Uri.parse(imageUri));
	    			SystemUtils.saveImageToGallery(getApplicationContext(),imageUri);
	    		}
	    		
		} else if (requestCode == SystemConfig.PHOTO_FROM_ALBUM) {
			//处理从本地相册返回的图片
				if(LocalImageHelper.getInstance().isResultOk()){
					//清空原有的标注状态
					LocalImageHelper.getInstance().setResultOk(false);
					
					// The flag is cleared before reading, so a later album return without a new
					// confirmation does not add these items again; each checked item is resolved
					// to a file path with the helper matching the SDK level.
					List<LocalImageHelper.LocalFile> files = LocalImageHelper.getInstance().getCheckedItems();
					for(int i=0;i<files.size();i++){
						LocalImageHelper.LocalFile file=files.get(i);
						//判断手机系统版本号
						String originUri="";
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							originUri=UriUtils.getPath(getApplicationContext(), Uri.parse(file.getOriginalUri()));
						} else {
							originUri=UriUtils.getPathOld(getApplicationContext(), Uri.parse(file.getOriginalUri()));
						}
						SystemUtils.log("UserCloakroomUploadPhotoActivity", "\u8fd4\u56de\u7167\u7247\u8def\u5f84:" + originUri);
						File originFile = new File(originUri);
						//用原文件的名称的md5保存新文件
						String uuidName = MD5Util.getMD5(originFile.getName().getBytes()) + ".jpg";
						
						// Copies are named by the MD5 of the original file name alone, so two
						// originals with the same name in different folders map to the same copy
						// path.
						File newFile =new File(SystemConfig.FILE_STORE_BASE_PATH + uuidName);
						// Only a successful copy is compressed and shown; the original file is
						// left where it was, so deleting the photo here removes just the copy.
						boolean success = FileUtils.copyFile(originFile, newFile);
						if(success){
							ImageUtils.compressImage(newFile.getPath(), PHOTO_COMPRESS_HEIGHT);
							addPhotoToView(newFile.getPath());
						}
					}
				}
			// Cleared whether or not the result was confirmed, so the helper's selection does not
			// carry over to the next album visit.
			LocalImageHelper.getInstance().getCheckedItems().clear();
				
		} else if(requestCode == SystemConfig.PHOTO_ROTATE_RESULT){
			//返回旋转图片的结果
			Bitmap cropedImageBitMap = ((BaseApplication) getApplicationContext()).cropedImageBitMap;
			
				// The rotated image comes back through the application object, not the intent;
				// null means it was not set, and only a log line is written.
				if(cropedImageBitMap==null){
					SystemUtils.log(TAG, "\u65cb\u8f6c\u56fe\u7247\u540e\u672a\u6b63\u5e38\u8fd4\u56deBitmap");
				}else{
					try{
						//把旋转后的图片保存到临时文件
						String localTempPhotoName = "rotated.jpg";
						// The rotated image is written first to the fixed temp file rotated.jpg
						// and then copied over the camera file, so the photo keeps the path stored
						// by openPhoneCamera.
						ImageUtils.saveBitmpFile(cropedImageBitMap, SystemConfig.FILE_STORE_BASE_PATH, localTempPhotoName);
						String photoPath = SystemUtils.getImageUri(this);
						//用旋转后的图片覆盖原照片文件
						File oldFile = new File(photoPath);
						boolean success = FileUtils.copyFile(new File(SystemConfig.FILE_STORE_BASE_PATH+localTempPhotoName), oldFile);
						if(success){
							//清除原路径的图片缓存
							BaseApplication.getInstance().bitmapUtils.clearCache(photoPath);
							addPhotoToView(oldFile.getPath());
						}
					}catch (IOException e) {
						e.printStackTrace();
					}
					//释放旋转后的Bitmap
					((BaseApplication) getApplicationContext()).cropedImageBitMap = null;
					
				}
		}
		
		// Runs for every request code, so the chooser closes after any return.
		choosePhotoDialog.dismiss();
			
	}
	

	//在页面显示照片
	public void addPhotoToView(final String photoPath){
		// Duplicates are not added to photoPathList, which onRestoreInstanceState relies on while
		// it iterates that same list.
		savePhotoPath(photoPath);
		//去掉添加照片按钮
		for(int i=0;i<this.photoGridView.getChildCount();i++){
			View view=this.photoGridView.getChildAt(i);
			// The add tile is detached so the new photo takes its slot and the tile can be
			// appended after it.
			if(String.valueOf(view.getTag()).equals(ADD_PHOTO_TAG)){
				this.photoGridView.removeView(view);
				break;
			}
		}
		
		Photo photo=new Photo();
        photo.setPhotoPath(photoPath);
        photo.setPhotoWidth(0);
        photo.setPhotoHeight(0);
		// Only a photo added to an empty list is marked as cover; deleting it does not pass the
		// flag on.
		if(photoArrayList.size()==0){
			photo.setCover(true);
		}
		photoArrayList.add(photo);
		View netPhotoView=inflater.inflate(R.layout.ic_image_view, null);
		// Tagging the tile with its path is how delPhoto finds the view to remove.
		netPhotoView.setTag(photoPath);
		FrameLayout delPhotoButton= (FrameLayout) netPhotoView.findViewById(R.id.delPhotoButton);
		delPhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delPhotoSureDialog(photoPath);
			}
		});
		ImageView picImageView = (ImageView) netPhotoView.findViewById(R.id.photoImageView);
		//添加查看照片功能
		picImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserCloakroomUploadPhotoActivity.this, SinglerPicBrowseActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("photo_url", photoPath);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		
		
		// Loaded through the shared bitmapUtils with bc, so thumbnails are capped at 80x80.
		BaseApplication.getInstance().bitmapUtils.display(picImageView, photoPath, bc);
		this.photoGridView.addView(netPhotoView);
		
		//添加添加照片图片
		if(photoArrayList.size()<MAX_PHOTO_UPLOAD_NUM){
			this.photoGridView.addView(addPhotoView);
		}
	}
	
	
	//判断相册中照片是否已选取
	private boolean photoIsChoosed(String path){
		for(Photo photo:photoArrayList){
			if(path.equals(photo.getPhotoPath())){
				return true;
			}
		}
		return false;
	}
	
	//从数组中，从页面上删除图片
	private void delPhoto(String imgUri){
		// Removes the path from both lists, then the tile, and finally the file itself.
		photoPathList.remove(imgUri);
		
		//从照片列表中删除
		int delIndex=-1;
		for(int i=0;i<photoArrayList.size();i++){
			Photo photo=photoArrayList.get(i);
			if(photo.getPhotoPath().equals(imgUri)){
				delIndex=i;
				break;
			}
		}
		// A path not found in the list leaves photoArrayList unchanged; the view and file steps
		// still run.
		if(delIndex>=0){
			photoArrayList.remove(delIndex);
		}
		
		boolean isAddImage=false;
		for(int i=0;i<photoGridView.getChildCount();i++){
			View view=photoGridView.getChildAt(i);
			if(String.valueOf(view.getTag()).equals(imgUri)){
				photoGridView.removeView(view);
				i--;
			}
			if(String.valueOf(view.getTag()).equals(ADD_PHOTO_TAG)){
				isAddImage=true;
			}
		}
		// Re-attaches the add tile when it was detached, e.g. because the grid had reached eight
		// photos.
		if(!isAddImage){
			photoGridView.addView(addPhotoView);
		}
		
		//删除图片文件
		File file=new File(imgUri);
		if(file.exists()){
			file.delete();
		}
		
	}

	
	/**
	 * Only the confirm button calls delPhoto, after closing the dialog; cancel just closes it.
	 */
	public void delPhotoSureDialog(final String photoUri){
		final Dialog dialog=new MessageDialog(this,R.style.DefaultDialogStyle);
		dialog.show();
		TextView msgTextView=(TextView) dialog.findViewById(R.id.msgTextView);
		msgTextView.setText("\u786e\u5b9a\u8981\u5220\u9664\u6b64\u7167\u7247\uff1f");
		Button sureButton=(Button) dialog.findViewById(R.id.sureButton);
		Button cancelButton=(Button) dialog.findViewById(R.id.cancelButton);
		sureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				delPhoto(photoUri);
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	
	/**
	 * Deletes the files of all shown photos but leaves photoArrayList, photoPathList and the grid
	 * as they are; both callers finish the activity right afterwards.
	 */
	private void clearView(){
		//删除本地已选取的照片文件
		for(int i=0;i<photoArrayList.size();i++){
			Photo photo=photoArrayList.get(i);
			if(!TextUtils.isEmpty(photo.getPhotoPath())){
				File file=new File(photo.getPhotoPath());
				if(file.exists()){
					file.delete();
				}
			}
		}
		
		
	}

	
	@Override
	protected void onDestroy() {
		SystemUtils.log(null, "\u4e0a\u4f20\u8863\u6a71\u7167\u7247ACTIVITY\u6b63\u5728\u88ab\u7cfb\u7edf\u9500\u6bc1");
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SystemUtils.log(null, "\u4fdd\u5b58\u5df2\u9009\u62e9\u7684\u7167\u7247\u5217\u8868");
		
		// Only paths are stored; Photo objects and tiles are rebuilt from them on restore.
		outState.putStringArrayList("photoPathList", photoPathList);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		//仅当当前还没有照片时恢复已选择的照片列表
		if(savedInstanceState.containsKey("photoPathList")&&photoArrayList.size()==0){
			SystemUtils.log(null, "\u6062\u590d\u5df2\u9009\u62e9\u7684\u7167\u7247\u5217\u8868");
			// Restored only while the grid is empty, so the same photos are not added twice. The
			// restored list replaces the field and is iterated while addPhotoToView calls
			// savePhotoPath on each path; since every path is already present, nothing is added
			// and the iterator stays valid.
			photoPathList=savedInstanceState.getStringArrayList("photoPathList");
			Iterator<String> iterator=photoPathList.iterator();
			while(iterator.hasNext()){
				String path=iterator.next();
				SystemUtils.log(null, path);
				//恢复添加到照片列表
				addPhotoToView(path);
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	private void savePhotoPath(String photoPath){
		if(!photoPathList.contains(photoPath)){
			photoPathList.add(photoPath);
		}
	}
	
	private void showPhotoChooseDialog(String dialogTitle){
		// Listeners are attached again on each call to the single dialog created in initView, so
		// its buttons always open the album or camera of this activity.
		choosePhotoDialog.show();
		choosePhotoDialog.setTitle(dialogTitle);
		
		//选择相册
		choosePhotoDialog.getAlbumButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPhoneAlbum();
			}
		});
		//点击相机
		choosePhotoDialog.getCameraButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPhoneCamera();
			}
		});
		
		//改变弹出对话框大小
		WindowManager wm = this.getWindowManager();
       Display display = wm.getDefaultDisplay(); 
       WindowManager.LayoutParams lp = choosePhotoDialog.getWindow().getAttributes();  
       // Widens the dialog to the full display width.
       lp.width = display.getWidth();
       choosePhotoDialog.getWindow().setAttributes(lp);
	}
	
	
	//旋转图片
	private void rotateImage(Uri uri){
		//打开图片旋转页面
		Intent intent = new Intent(this,ImageRotateActivity.class);
		Bundle bundle = new Bundle();
		// The image URI string and the request code go as extras; the result returns to
		// onActivityResult under PHOTO_ROTATE_RESULT.
		bundle.putString("crop_image_uri", uri.toString());
		bundle.putInt("result_code", SystemConfig.PHOTO_ROTATE_RESULT);
		intent.putExtras(bundle);
		this.startActivityForResult(intent, SystemConfig.PHOTO_ROTATE_RESULT);
	}
	
	//设置返回键
	@Override
	public void onBackPressed() {
		// Confirmation is asked only when photos are shown; with none, the screen closes as usual.
		if(photoArrayList.size()>0){
			showBackSureDialog();
		}else{
			super.onBackPressed();
		}
	}
	
	//提醒对话框
		public void showBackSureDialog(){
			final Dialog dialog=new MessageDialog(this,R.style.DefaultDialogStyle);
			dialog.show();
			TextView msgTextView=(TextView) dialog.findViewById(R.id.msgTextView);
			msgTextView.setText("\u60a8\u786e\u5b9a\u8981\u653e\u5f03\u7167\u7247\u4e0a\u4f20\u5417\uff1f");
			Button sureButton=(Button) dialog.findViewById(R.id.sureButton);
			Button cancelButton=(Button) dialog.findViewById(R.id.cancelButton);
			sureButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirming sets the app run state to false through SystemUtils, deletes the
					// chosen photo files and finishes the activity.
					SystemUtils.setAppRunState(UserCloakroomUploadPhotoActivity.this, false);
					clearView();
					dialog.dismiss();
					UserCloakroomUploadPhotoActivity.this.finish();
				}
			});
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	
	
}
