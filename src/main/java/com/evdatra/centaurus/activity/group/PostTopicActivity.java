/*
 * Lets a user write a topic with a title, a body, up to five photos, a target group and invited
 * users, then publish it. Photos come from the camera (compressed, then passed through a rotate
 * screen whose output overwrites the captured file) or from a local album picker (each copied into
 * the app's store directory and compressed). Every photo then goes through addPhotoToView, which
 * keeps photoArrayList, photoPathList and the grid's children in step. Two static Handlers let
 * other screens push back the chosen group and the invited users. Submitting posts the text first;
 * only once the server returns an article id are the photos queued in the local database and the
 * invitation sent.
 */
package com.evdatra.centaurus.activity.group;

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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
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
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.activity.pub.ImageRotateActivity;
import com.evdatra.centaurus.activity.pub.SinglerPicBrowseActivity;
import com.evdatra.centaurus.activity.user.UserAddressBookActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ChoosePhotoDialog;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.Photo;
import com.evdatra.centaurus.plugin.album2.LocalAlbum;
import com.evdatra.centaurus.plugin.album2.LocalImageHelper;
import com.evdatra.centaurus.plugin.album2.LocalImageHelper.LocalFile;
import com.evdatra.centaurus.service.PhotoUploadQueue;
import com.evdatra.centaurus.util.DateUtil;
import com.evdatra.centaurus.util.FileUtils;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.ImageUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.util.MD5Util;
import com.evdatra.centaurus.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostTopicActivity extends BaseActivity {
	private static final String TAG = "PostTopicActivity";
	@ViewInject(R.id.titleEditText)
	private EditText titleEditText;// 标题输入控件
	@ViewInject(R.id.contentEditText)
	private EditText contentEditText;// 发布内容输入控件
	@ViewInject(R.id.photoGridView)
	private GridLayout photoGridView;// 图片列表容器
	@ViewInject(R.id.inviteFriendListTextView)
	private TextView inviteFriendListTextView;// 邀请好友列表
	@ViewInject(R.id.inviteFriendButton)
	private LinearLayout inviteFriendButton;// 好友添加按钮
	@ViewInject(R.id.sendToGroupTextView)
	private TextView sendToGroupTextView;
	@ViewInject(R.id.sendToGroupButton)
	private LinearLayout sendToGroupButton;
	/**
	 * The single "add photo" tile, found by its ADD_PHOTO_TAG tag. It is removed and re-added so
	 * it always sits after the last photo; because it is one shared view, it must be detached
	 * before being added again, since Android rejects adding a view that already has a parent.
	 */
	private LinearLayout addPhotoView;// “添加照片”布局
	private LayoutInflater inflater;
	/**
	 * Passed to ImageUtils.compressImage for both camera and album photos.
	 */
	final int PHOTO_COMPRESS_HEIGHT = 720;
	/**
	 * Reassigned by every new instance in handler(); chooseSendGroupHandler expects the group name
	 * in msg.obj and its id in msg.arg1.
	 */
	public static Handler chooseSendGroupHandler;// 选择发送的小组
	/**
	 * Expects msg.obj to be a String[] of "id|name" entries, parsed by showInviteUser.
	 */
	public static Handler inviteFocusHandler;// 邀请用户列表
	// 已选照片
	private ArrayList<Photo> photoArrayList = new ArrayList<Photo>();
	private static final int MAX_PHOTO_UPLOAD_NUM = 5;
	private Uri imageURI;
	private static final String ADD_PHOTO_TAG = "ADD_PHOTO_BUTTON";
	// 已选照片路径列表
	private ArrayList<String> photoPathList = new ArrayList<String>();
	// 从小组跳转到此界面，不需再选择小组
	private int groupID;
	private String groupName;
	private TitleBarFragment titleBarFragment;
	
	/**
	 * Null until showInviteUser runs, and passed to sendInvite as it stands.
	 */
	private int[] inviteUserArray;
	/**
	 * Filled from the server's articleId before uploadContextPhoto and sendInvite run, both of
	 * which read it.
	 */
	private int postID;

	private ChoosePhotoDialog choosePhotoDialog;

	private  String summary;
	/**
	 * Caps thumbnails in the grid at 80x80; the size is set in initView.
	 */
	private BitmapDisplayConfig bc = new BitmapDisplayConfig();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_topic);
		// Injection must run before initView, which reads the injected views, such as
		// sendToGroupTextView and photoGridView.
		ViewUtils.inject(this);
		FontUtils.setFont(this.getWindow().getDecorView());
		initView();
		handler();
	}

	private void initView() {
		bc.setBitmapMaxSize(new BitmapSize(80, 80));
		choosePhotoDialog = new ChoosePhotoDialog(PostTopicActivity.this);
		Bundle bundle = this.getIntent().getExtras();
		// A launch that carries group_id preselects the group; otherwise groupID stays 0 and the
		// user must pick one.
		if (bundle != null && bundle.containsKey("group_id")) {
			groupID = bundle.getInt("group_id");
			groupName = bundle.getString("group_name");
			sendToGroupTextView.setText(groupName);
		}
		inflater = this.getLayoutInflater();

		// 初始化标题栏，设置标题栏文字
		titleBarFragment = (TitleBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title_bar_fragment);
		titleBarFragment.setTitleLabel("发布话题");

		// 生成“添加照片按钮”
		addPhotoView = (LinearLayout) inflater.inflate(R.layout.ic_add_image,
				null);

		// 添加“添加照片按钮”的标签，用于在列表中查找该按钮
		addPhotoView.setTag(ADD_PHOTO_TAG);
		FrameLayout addPhotoButton = (FrameLayout) addPhotoView
				.findViewById(R.id.addPhotoButton);
		addPhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once the photo count reaches MAX_PHOTO_UPLOAD_NUM, addPhotoToView no longer
				// shows this tile, so the chooser is normally reachable only below the limit.
				if (photoArrayList.size() > MAX_PHOTO_UPLOAD_NUM) {
					showMessageDialog(PostTopicActivity.this, "一次最多上传"
							+ MAX_PHOTO_UPLOAD_NUM + "张照片");
				} else {
					showPhotoChooseDialog("选择照片");
				}
			}
		});

		// 显示“添加照片按钮”
		photoGridView.addView(addPhotoView);
	}

	private void handler() {
		chooseSendGroupHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Overwrites any group that came from the intent.
				groupName = (String) msg.obj;
				groupID = msg.arg1;
				sendToGroupTextView.setText(groupName);
			}
		};
		inviteFocusHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				showInviteUser((String[]) msg.obj);
			}
		};

	}

	/**
	 * 打开手机本地图片文件夹
	 */
	public void openPhoneAlbum() {
		Intent intent = new Intent(this, LocalAlbum.class);
		// Asks the picker for only the free slots; for example, with 2 photos chosen it may return
		// at most 3.
		intent.putExtra("max_select_photo_size",MAX_PHOTO_UPLOAD_NUM - photoArrayList.size());
		startActivityForResult(intent, SystemConfig.PHOTO_FROM_ALBUM);
	}

	/**
	 * 调用手机摄像头拍照
	 */
	public void openPhoneCamera() {
		// The capture is written under FILE_STORE_BASE_PATH, so the camera is not started without
		// mounted external storage.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			showMessageDialog(PostTopicActivity.this, "SD卡不可用,无法保存照片!");
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The timestamp has one-second resolution; two captures in the same second get the
			// same file name.
			String fileName = DateUtil.getToday("yyyyMMddHHmmss") + ".jpg";
			File file = new File(SystemConfig.FILE_STORE_BASE_PATH);
			if (!file.exists() && !file.isDirectory()) {
				file.mkdirs();
			}
			String photoPath = SystemConfig.FILE_STORE_BASE_PATH + fileName;
			imageURI = Uri.fromFile(new File(photoPath));
			// The path is stored through SystemUtils so that onActivityResult reads it from there;
			// the imageURI field is not saved in instance state.
			SystemUtils.setImageUri(this, imageURI.getPath());
			// EXTRA_OUTPUT makes the camera write the full-size image to this file rather than
			// return a thumbnail.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, SystemConfig.PHOTO_FROM_CAMERA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked here; a cancelled capture leaves no file, so the exists() test
		// skips it.
		if (requestCode == SystemConfig.PHOTO_FROM_CAMERA) { // 调用相机拍摄
			String photoPath = SystemUtils.getImageUri(this);
			File file = new File(photoPath);
			if (file.exists()) {
				ImageUtils.compressImage(photoPath, PHOTO_COMPRESS_HEIGHT);
				// The photo is not added to the grid here; that happens when the rotate screen
				// returns PHOTO_ROTATE_RESULT.
				rotateImage(Uri.parse(photoPath));
				SystemUtils.saveImageToGallery(getApplicationContext(),photoPath);//保存新照片
			}
		} else if (requestCode == SystemConfig.PHOTO_FROM_ALBUM) {// 从本地相册读取
			// The picker sets this flag; it is reset at once so that a later result does not add
			// the same selection again.
			if (LocalImageHelper.getInstance().isResultOk()) {
				LocalImageHelper.getInstance().setResultOk(false); // 获取完图片数据
				List<LocalFile> files = LocalImageHelper.getInstance().getCheckedItems(); // 获取选择的图片
				for (int i = 0; i < files.size(); i++) {
					LocalFile localFile = files.get(i);
					String imagePath = "";
					// 按系统版本选择获取照片路径的方式
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						imagePath = UriUtils.getPath(getApplicationContext(), Uri.parse(localFile.getOriginalUri()));
					} else {
						imagePath = UriUtils.getPathOld(getApplicationContext(), Uri.parse(localFile.getOriginalUri()));
					}
					SystemUtils.log(TAG, "返回照片路径:" + imagePath);
					File file = new File(imagePath);
					// The target name is the MD5 of the source file's name plus .jpg, so picking
					// the same file twice copies to, and adds, the same path again.
					String newFileName = MD5Util.getMD5(file.getName().getBytes()) + ".jpg";
					File objFile = new File(SystemConfig.FILE_STORE_BASE_PATH + newFileName);
					// Copying first means compression rewrites the app's copy, never the album
					// original.
					boolean coped = FileUtils.copyFile(file, objFile);
					if (coped) {
						// 压缩，缩放生成新文件
						ImageUtils.compressImage(objFile.getPath(), PHOTO_COMPRESS_HEIGHT);
						addPhotoToView(objFile.getPath());
					}
				}
			}
			// Runs whether or not the result was OK, so a stale selection never carries over to
			// the next pick.
			LocalImageHelper.getInstance().getCheckedItems().clear();// 清空已选照片列表
		} else if (requestCode == SystemConfig.PHOTO_ROTATE_RESULT) {// 旋转照片
			// The rotate screen hands its bitmap back through the application object; the field is
			// nulled after use so it is not processed twice.
			Bitmap bitmap = ((BaseApplication) getApplicationContext()).cropedImageBitMap;
			if (bitmap != null) {
				try {
					// A fixed scratch name, overwritten each time and then copied over the camera
					// file stored by openPhoneCamera.
					String rotatedImageFileName = "rotated.jpg";
					ImageUtils.saveBitmpFile(bitmap, SystemConfig.FILE_STORE_BASE_PATH, rotatedImageFileName);
					// 拷贝到新文件
					String photoPath = SystemUtils.getImageUri(this);
					File objFile = new File(photoPath);
					// 将图片旋转后图片覆盖调用摄像头存储的原始图片
					boolean copyed = FileUtils.copyFile(new File(SystemConfig.FILE_STORE_BASE_PATH + rotatedImageFileName),objFile);
					if (copyed) {
						// The path is unchanged but the content is new, so the cached bitmap for
						// it must be dropped or the unrotated image would be displayed.
						BaseApplication.getInstance().bitmapUtils.clearCache(photoPath);//清空BitmapUtils缓存
						addPhotoToView(objFile.getPath());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				((BaseApplication) getApplicationContext()).cropedImageBitMap = null;
			} else {
				SystemUtils.log(TAG, "旋转图片后未正常返回Bitmap");
			}
		} else {
			SystemUtils.log(TAG, "用户未选择照片");
		}
		// Runs for every request code, so the chooser closes even when nothing was picked.
		choosePhotoDialog.dismiss();
	}

	/**
	 * 将照片添加到列表
	 * @param photoPath
	 */
	public void addPhotoToView(String photoPath) {
		// Each call records the path, moves the add tile behind the new thumbnail, and re-adds it
		// only below the limit; for example, adding the fifth photo makes the size 5, and the tile
		// stays off the grid.
		savePhotoPath(photoPath);// 记录本地照片路径，方便恢复

		// 先删除掉“添加照片”按钮
		for (int i = 0; i < photoGridView.getChildCount(); i++) {
			View view = photoGridView.getChildAt(i);
			if (String.valueOf(view.getTag()).equals(ADD_PHOTO_TAG)) {
				photoGridView.removeView(view);
				break;
			}
		}
		Photo newPhoto = new Photo();
		newPhoto.setPhotoPath(photoPath);
		// Width and height are always 0 here and are copied as they are into the upload queue.
		newPhoto.setPhotoWidth(0);
		newPhoto.setPhotoHeight(0);
		// Only the first photo added becomes the cover; later additions leave the flag false.
		if (photoArrayList.size() == 0) {
			newPhoto.setCover(true);
		}
		photoArrayList.add(newPhoto);
		View imageItemView = inflater.inflate(R.layout.ic_image_view, null);

		// delPhoto finds this view by comparing its tag with the photo path.
		imageItemView.setTag(photoPath);// 给View添加标签，以便于删除

		// 删除照片按钮
		FrameLayout delPhotoButton = (FrameLayout) imageItemView.findViewById(R.id.delPhotoButton);
		delPhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delPhotoSureDialog(photoPath);
			}
		});

		// 图片预览
		ImageView picImageView = (ImageView) imageItemView.findViewById(R.id.photoImageView);
		picImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PostTopicActivity.this,SinglerPicBrowseActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("photo_url", photoPath);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		BaseApplication.getInstance().bitmapUtils.display(picImageView, photoPath,bc);
		photoGridView.addView(imageItemView);

		// 未达到最大上传数时，再把“添加照片”按钮加到布局中
		if (photoArrayList.size() < MAX_PHOTO_UPLOAD_NUM) {
			photoGridView.addView(addPhotoView);
		}
	}

	// 判断是否已添加过此照片
	private boolean photoIsChoosed(String photoPath) {
		boolean isChoosed = false;
		Photo photo = new Photo();
		for (Iterator<Photo> iterator = photoArrayList.iterator(); iterator.hasNext();) {
			photo = iterator.next();
			if (photoPath.equals(photo.getPhotoPath())) {
				isChoosed = true;
				break;
			}
		}
		return isChoosed;
	}

	/**
	 * 更新布局，删除掉指定路径的照片
	 * 
	 * @param photoPath
	 */
	private void delPhoto(String photoPath) {
		// Clears the path from the saved list, the matching Photo, the grid view with that tag and
		// the file itself, in that order.
		photoPathList.remove(photoPath);
		
		// 删除对象
		int delPhotoIndex = -1;
		for (int i = 0; i < photoArrayList.size(); i++) {
			Photo photo = photoArrayList.get(i);
			if (photo.getPhotoPath().equals(photoPath)) {
				delPhotoIndex = i;
				break;
			}
		}
		if (delPhotoIndex >= 0) {
			photoArrayList.remove(delPhotoIndex);
		}

		// 删除视图
		boolean hasAddPhotoView = false;
		for (int i = 0; i < photoGridView.getChildCount(); i++) {
			View view = photoGridView.getChildAt(i);
			if (String.valueOf(view.getTag()).equals(photoPath)) {
				photoGridView.removeView(view);
				i--;// 移除后后续视图前移，重新检查当前位置
			}
			// After a removal, view still refers to the detached child, so its tag can still be
			// read safely.
			if (String.valueOf(view.getTag()).equals(ADD_PHOTO_TAG)) {
				hasAddPhotoView = true;
			}
		}
		// 如果布局中没有“添加照片”按钮，再把它加到布局中
		if (!hasAddPhotoView) {
			photoGridView.addView(addPhotoView);
		}
		// 删除文件
		File file = new File(photoPath);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 删除照片前的提框确认窗口
	 */
	public void delPhotoSureDialog(final String photoPath) {
		final Dialog dialog = new MessageDialog(this,R.style.DefaultDialogStyle);
		dialog.show();
		TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
		msgTextView.setText("确定要删除此照片？");

		Button sureButton = (Button) dialog.findViewById(R.id.sureButton);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
		sureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Deletion happens only through the confirm button, after the dialog is dismissed.
				delPhoto(photoPath);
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
	 * 放弃发表，清空所有已选择图片
	 */
	private void clearView() {
		// 删除文件
		for (int i = 0; i < photoArrayList.size(); i++) {
			Photo photo = photoArrayList.get(i);
			if (!TextUtils.isEmpty(photo.getPhotoPath())) {
				File file = new File(photo.getPhotoPath());
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With no photos, back leaves without asking, since there are no files to clean up.
		if (photoArrayList.size() > 0) {
			showBackSureDialog();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 
	 * 设置某一张照片为封面照
	 * @param photoIndex
	 *            作为封面照的照片序号
	 */
	private void setCoverPhoto(int photoIndex) {
		// Leaves exactly one cover when photoIndex is in range; for example, index 2 of 4 flags
		// only the third photo, and an index out of range clears every flag.
		for (int i = 0; i < photoArrayList.size(); i++) {
			Photo photo = photoArrayList.get(i);
			if (photoIndex == i) {
				photo.setCover(true);
			} else {
				photo.setCover(false);
			}
		}
	}

	/**
	 * 上传图文搭配内容
	 */
	private void uploadCollocationContext() {
		// 提交图文搭配数据
		RequestParams ajaxParams = new RequestParams();
		ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(this)));
		ajaxParams.addBodyParameter("title", titleEditText.getText().toString());
		ajaxParams.addBodyParameter("content", contentEditText.getText().toString());
		// The group id is sent in the fkType field.
		ajaxParams.addBodyParameter("fkType", String.valueOf(groupID));
		BaseApplication.getInstance().httpUtils.send(HttpMethod.POST,
				API.POST_CONTEXT, ajaxParams,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(PostTopicActivity.this,
								getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							// On success, the photos are queued before the invite is sent;
							// finish() in uploadContextPhoto only requests closing, so sendInvite
							// still runs.
							if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								postID = jsonObject.getInt("articleId");
								uploadContextPhoto();
								sendInvite();
							} else {
								Toast.makeText(PostTopicActivity.this,
										jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 提交按钮
	 * 
	 * @param v
	 */
	@OnClick(R.id.rightButton)
	public void submitButton(View v) {

		// Checks the title, then the body, then the group, and reports only the first failure.
		if (TextUtils.isEmpty(titleEditText.getText())) {
			Toast.makeText(this, "标题不能为空!", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(contentEditText.getText())) {
			Toast.makeText(this, "还是写点什么吧!", Toast.LENGTH_SHORT).show();
		} else if (groupID <= 0) {
			Toast.makeText(this, "请选择一个兴趣小组!", Toast.LENGTH_SHORT).show();
		} else {
			uploadCollocationContext();
		}
	}

	@OnClick(R.id.sendToGroupButton)
	private void sendToGroupButtonOnClick(View v) {
		// Started without a result request; the group comes back only when chooseSendGroupHandler
		// receives a message.
		Intent intent = new Intent(this, SetFocusGroupActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("is_show_title", true);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Replaces any earlier selection; for example, ["12|a","7|b"] gives inviteUserArray {12,7} and
	 * the text "a,b". An entry without "|" throws ArrayIndexOutOfBoundsException, and a
	 * non-numeric id throws NumberFormatException.
	 */
	private void showInviteUser(String[] inviteUserArr) {
		inviteUserArray = new int[inviteUserArr.length];
		String text = "";
		int arrLen = inviteUserArr.length;
		for (int i = 0; i < inviteUserArr.length; i++) {
			String[] temp = inviteUserArr[i].split("\\|");
			inviteUserArray[i] = Integer.parseInt(temp[0]);
			text += temp[1];
			if (i < arrLen - 1) {// 最后不需要加逗号
				text += ",";
			}
		}
		inviteFriendListTextView.setText(text);
	}

	@OnClick(R.id.addPeopleImageView)
	private void inviteFriendButtonOnClick(View v) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("is_select_user", true);
		Intent intent = new Intent(this, UserAddressBookActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Holds the payload that sendInvite serializes with JsonUtil.toJson into the "json" body
	 * field.
	 */
	class InviteParam {
		// 邀请发送者用户id
		private int sendUserId;
		// 邀请接收用户id列表
		private int[] receiveUserId;
		// 邀请关联的话题id
		private int tid;

		public int getSendUserId() {
			return sendUserId;
		}

		public void setSendUserId(int sendUserId) {
			this.sendUserId = sendUserId;
		}

		public int[] getReceiveUserId() {
			return receiveUserId;
		}

		public void setReceiveUserId(int[] receiveUserId) {
			this.receiveUserId = receiveUserId;
		}

		public int getTid() {
			return tid;
		}

		public void setTid(int tid) {
			this.tid = tid;
		}
	}

	/**
	 * Sent even when nobody was invited; receiveUserId is then null. A failure shows a toast, and
	 * a success is only logged.
	 */
	private void sendInvite() {
		RequestParams ajaxParams = new RequestParams();
		InviteParam inviteParam = new InviteParam();
		inviteParam.setSendUserId(SystemUtils.getUserID(this));
		inviteParam.setReceiveUserId(inviteUserArray);
		inviteParam.setTid(postID);
		ajaxParams.addBodyParameter("json", JsonUtil.toJson(inviteParam));
		BaseApplication.getInstance().httpUtils.send(HttpMethod.POST,
				API.POST_INVITE, ajaxParams,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(PostTopicActivity.this, "发送邀请失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						SystemUtils.log(PostTopicActivity.class.getName(), "发送邀请结果:" + responseInfo.result);
					}
				});
	}
	/**
	 * Saves one PhotoUploadQueue row per photo with type 1; sortNo is the list index, so the grid
	 * order becomes the upload order. A DbException skips that photo but still reports success and
	 * opens the topic detail for postID.
	 */
	private void uploadContextPhoto() {
		for (int i = 0; i < photoArrayList.size(); i++) {
			Photo photo = photoArrayList.get(i);
			if (!TextUtils.isEmpty(photo.getPhotoPath())) {
				PhotoUploadQueue photoUploadQueue = new PhotoUploadQueue();
				photoUploadQueue.setType(1);
				photoUploadQueue.setArticleId(postID);
				photoUploadQueue.setCover(photo.isCover());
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
		Toast.makeText(this,"发布成功!",Toast.LENGTH_SHORT).show();
		Bundle bundle = new Bundle();
		bundle.putInt("art_id", postID);
		Intent intent = new Intent(PostTopicActivity.this,TopicDetailActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		PostTopicActivity.this.finish();
	}

	@Override
	protected void onDestroy() {
		SystemUtils.log(null, "发布话题ACTIVITY正在被系统销毁");
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SystemUtils.log(null, "保存已选择的照片列表");
		// Only the path list and summary are saved; the Photo objects and the cover flags are
		// rebuilt from the paths.
		outState.putStringArrayList("photoPathList", photoPathList);
		outState.putString("summary", summary);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey("photoPathList")) {
			// Restores only into an empty list, so photos that are already present are not added
			// twice; addPhotoToView's call to savePhotoPath then finds each path already present
			// and does not duplicate it.
			if (photoArrayList.isEmpty()) {
				SystemUtils.log(null, "恢复已选择的照片列表");
				photoPathList = savedInstanceState.getStringArrayList("photoPathList");
				summary = savedInstanceState.getString("summary");
				contentEditText.setText(summary);
				for (String photoPath : photoPathList) {
					SystemUtils.log(null, photoPath);
					addPhotoToView(photoPath);
				}
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	// 保存已选择的照片
	private void savePhotoPath(String photoPath) {
		// Ignores a duplicate, so the same path is kept once even if it is added again.
		if (!photoPathList.contains(photoPath)) {
			photoPathList.add(photoPath);
		}
	}

	/**
	 * 照片选择窗口
	 */
	private void showPhotoChooseDialog(String title) {
		choosePhotoDialog.show();
		choosePhotoDialog.setTitle(title);
		// The listeners are reattached each time the dialog opens, which is harmless because each
		// click replaces the previous listener.
		choosePhotoDialog.getAlbumButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPhoneAlbum();
			}
		});
		choosePhotoDialog.getCameraButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPhoneCamera();
			}
		});
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		LayoutParams lp = choosePhotoDialog.getWindow().getAttributes();
		// Stretches the dialog to the full display width.
		lp.width = display.getWidth();
		choosePhotoDialog.getWindow().setAttributes(lp);
	}

	/**
	 * 旋转图片
	 * 
	 * @param uri
	 */
	private void rotateImage(Uri uri) {
		Intent intent = new Intent(this, ImageRotateActivity.class);
		Bundle bundle = new Bundle();
		// Passes the path string and the request code that the rotate screen is expected to return
		// with.
		bundle.putString("crop_image_uri", uri.toString());
		bundle.putInt("result_code", SystemConfig.PHOTO_ROTATE_RESULT);
		intent.putExtras(bundle);
		startActivityForResult(intent, SystemConfig.PHOTO_ROTATE_RESULT);
	}
	
	/**
	 * 返回时如已添加照片，提示是否放弃发布
	 */
	public void showBackSureDialog() {
		final Dialog dialog = new MessageDialog(this,R.style.DefaultDialogStyle);
		dialog.show();
		TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
		msgTextView.setText("您确定要放弃发布吗？");
		Button sureButton = (Button) dialog.findViewById(R.id.sureButton);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
		sureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On confirm, clears the app run state, deletes every chosen photo file and closes
				// without publishing; cancel only closes the dialog.
				SystemUtils.setAppRunState(PostTopicActivity.this, false);
				clearView();// 删除所有已添加照片
				dialog.dismiss();
				PostTopicActivity.this.finish();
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
