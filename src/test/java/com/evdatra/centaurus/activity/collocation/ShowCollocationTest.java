/*
 * Drives the outfit-posting flow end to end. Photos are chosen from a stubbed album and from the
 * camera, the shot is rotated and the outfit is published, and the resulting detail is opened both
 * before and after the upload service runs. Separate tests cover the crop and rotate activities,
 * recreation of the posting screen, and the posting guide. Images are real PNG files written by
 * image() into a TemporaryFolder, so decoded sizes can be checked. open() logs in a new user with
 * four profile values and builds the posting activity, and tearDown settles the backend and logs
 * out.
 */
package com.evdatra.centaurus.activity.collocation;

import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.db;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.image;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.login;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.unique;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.user;
import static com.evdatra.centaurus.server.Store.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.pub.ImageCropActivity;
import com.evdatra.centaurus.activity.pub.ImageRotateActivity;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ChoosePhotoDialog;
import com.evdatra.centaurus.fragment.PostGuideDialog;
import com.evdatra.centaurus.view.CropImageView;

import com.evdatra.centaurus.plugin.album2.LocalAlbumTest.MediaProvider;
import com.evdatra.centaurus.server.Store;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShowCollocationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		Backend.settle();
		CollocationFixtures.logout();
	}

	ShowCollocationActivity open() {
		Backend.get();
		int me = user(unique("poster"));
		login(me, "11", "12", "13", "14");
		return Robolectric.buildActivity(ShowCollocationActivity.class).setup().get();
	}

	/**
	 * Clicking add photo shows ChoosePhotoDialog, taken here as Robolectric's latest dialog;
	 * callers must follow up with an album pick or a camera result.
	 */
	void choosePhoto(ShowCollocationActivity show, boolean fromAlbum) {
		show.findViewById(R.id.addPhotoButton).performClick();
		ChoosePhotoDialog dialog = (ChoosePhotoDialog) ShadowDialog.getLatestDialog();
		(fromAlbum ? dialog.getAlbumButton() : dialog.getCameraButton()).performClick();
	}

	@Test
	public void postsAnOutfitWhosePhotosTheUploadServiceUploads() throws Exception {
		// Two 50x70 images are stubbed as the album contents, and external storage is set to
		// mounted before the screen opens.
		MediaProvider.put(Arrays.asList(image(tmp.getRoot(), unique("a") + ".png", 50, 70), image(tmp.getRoot(), unique("b") + ".png", 50, 70)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShowCollocationActivity show = open();
		int me = SystemUtils.getUserID(show);
		ViewGroup grid = (ViewGroup) show.findViewById(R.id.photoGridView);
		choosePhoto(show, true);
		CollocationFixtures.pickInAlbum(show, 2);
		// Two picked photos give 3 grid children; each later photo adds one more child, so 4 are
		// expected after the camera shot.
		assertEquals(3, grid.getChildCount());

		// 拍照: 相机把照片写到 app 给的路径,再转一下
		choosePhoto(show, false);
		ShadowActivity.IntentForResult camera = shadowOf(show).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		// No camera runs. The test writes a 40x60 image where SystemUtils.getImageUri says the
		// shot goes, then answers the capture request with result code -1 (RESULT_OK) and no data.
		File shot = new File(SystemUtils.getImageUri(show));
		image(shot.getParentFile(), shot.getName(), 40, 60);
		shadowOf(show).receiveResult(camera.intent, -1, null);
		// The screen then asks ImageRotateActivity to rotate the shot, and that activity must have
		// its bitmap loaded before rotate and save are clicked.
		ShadowActivity.IntentForResult rotate = shadowOf(show).getNextStartedActivityForResult();
		assertEquals(ImageRotateActivity.class.getName(), rotate.intent.getComponent().getClassName());
		ImageRotateActivity rotator = Robolectric.buildActivity(ImageRotateActivity.class, rotate.intent).setup().get();
		Backend.waitFor(() -> ((CropImageView) rotator.findViewById(R.id.cropImageView)).getImageBitmap() != null);
		rotator.findViewById(R.id.rotateButton).performClick();
		rotator.findViewById(R.id.saveButton).performClick();
		// The rotator's result code and intent are delivered back to the posting screen by hand,
		// because the two activities were built separately.
		shadowOf(show).receiveResult(rotate.intent, shadowOf(rotator).getResultCode(), shadowOf(rotator).getResultIntent());
		assertEquals(4, grid.getChildCount());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shot.getPath(), bounds);
		// The shot was 40 wide and 60 high, so a width of 60 shows that one rotation was written
		// back to the same file.
		assertEquals(60, bounds.outWidth);

		String content = unique("my outfit");
		((EditText) show.findViewById(R.id.summaryEditText)).setText(content);
		// Publishing starts CollocationDetailActivity with art_id. The saved article carries
		// fkType -1 and takes bodyHeight "11" and skinColor "14" from the first and fourth login
		// values.
		show.findViewById(R.id.publishCollButton).performClick();
		Intent next = CollocationFixtures.nextStarted(CollocationDetailActivity.class);
		int art = next.getExtras().getInt("art_id");
		Map<String, Object> saved = db().get("articles", art);
		assertEquals(content, saved.get("content"));
		assertEquals(me, num(saved, "userId"));
		assertEquals(-1, num(saved, "fkType"));
		assertEquals("11", saved.get("bodyHeight"));
		assertEquals("14", saved.get("skinColor"));
		assertTrue(show.isFinishing());

		// 上传之前打开的详情显示队列里的照片
		CollocationDetailActivity detail = Robolectric.buildActivity(CollocationDetailActivity.class, next).setup().get();
		ViewPager photos = (ViewPager) detail.findViewById(R.id.photoViewPager);
		Backend.waitFor(() -> photos.getAdapter() != null);
		// The pager holds 3 photos (2 from the album and 1 from the camera), while the grid showed
		// 4 children.
		assertEquals(3, photos.getAdapter().getCount());
		// 只有文字的评论不显示照片, 即使评论与帖子各自编号时它会取到这条搭配的编号
		for (int e = 0; e < art - 1; e = num(db().insert("evaluations", Store.row()), "id")) {
		}
		// The loop above inserts empty evaluations until an id reaches art - 1. For example, with
		// art 5 it inserts ids 1 to 4, so if ids are sequential the next evaluation gets id 5.
		// Deleting the placeholders, which have no tid, leaves the id counter where it is.
		db().delete("evaluations", e -> !e.containsKey("tid"));
		String said = unique("text only");
		((EditText) detail.findViewById(R.id.commentEditText)).setText(said);
		detail.findViewById(R.id.subCommentButton).performClick();
		Backend.waitFor(() -> CollocationFixtures.findText(detail.findViewById(R.id.commentListView), said) != null);
		// The text-only comment may share the outfit's id, yet its photo grid must stay empty, so
		// queued outfit photos must not be matched to it.
		assertEquals(0, ((ViewGroup) CollocationDetailTest.commentRow(detail, said).findViewById(R.id.commentPhotoGridView)).getChildCount());

		// The first run waits for all three photos. Exactly one of them must be the cover with
		// sortNo 0, and the uploaded URLs must sit under the server's /files/ path.
		CollocationFixtures.runUploadService(() -> db().count("articlePics", p -> num(p, "articleId") == art) == 3);
		List<Map<String, Object>> pics = db().find("articlePics", p -> num(p, "articleId") == art);
		assertEquals(1, db().count("articlePics", p -> num(p, "articleId") == art && num(p, "isCover") == 1 && num(p, "sortNo") == 0));
		assertTrue(String.valueOf(pics.get(0).get("picUrl")).startsWith(Backend.get().base() + "/files/"));
		// 已上传完的照片不再上传
		CollocationFixtures.runUploadService(() -> true);
		Thread.sleep(300);
		Backend.waitFor(() -> true);
		assertEquals(3, db().count("articlePics", p -> num(p, "articleId") == art));
	}

	@Test
	public void theChosenPhotosAndTheTextOutliveRecreation() throws Exception {
		MediaProvider.put(Arrays.asList(image(tmp.getRoot(), unique("c") + ".png", 50, 70), image(tmp.getRoot(), unique("d") + ".png", 50, 70)));
		login(user(unique("poster")), "11", "12", "13", "14");
		ActivityController<ShowCollocationActivity> show = Robolectric.buildActivity(ShowCollocationActivity.class).setup();
		choosePhoto(show.get(), true);
		CollocationFixtures.pickInAlbum(show.get(), 2);
		((EditText) show.get().findViewById(R.id.summaryEditText)).setText("周末逛街");
		// Recreating the activity must restore both the 3 grid children and the typed summary.
		show.recreate();
		assertEquals(3, ((ViewGroup) show.get().findViewById(R.id.photoGridView)).getChildCount());
		assertEquals("周末逛街", ((EditText) show.get().findViewById(R.id.summaryEditText)).getText().toString());
	}

	@Test
	public void cropsAPhotoToItsFrame() throws Exception {
		Backend.get();
		File photo = image(tmp.getRoot(), "crop.png", 80, 120);
		// An 80x120 source is requested at a 100x100 output with result code 3.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCropActivity.class).putExtra(ImageCropActivity.CROP_IMAGE_URI, photo.getPath())
				.putExtra(ImageCropActivity.OUTPUT_IAMGE_WIDTH, 100).putExtra(ImageCropActivity.OUTPUT_IMAGE_HEIGHT, 100).putExtra(ImageCropActivity.RESULT_CODE, 3);
		ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();
		Backend.waitFor(() -> ((CropImageView) crop.findViewById(R.id.cropImageView)).getImageBitmap() != null);
		crop.findViewById(R.id.cropButton).performClick();
		Bitmap cropped = BaseApplication.getInstance().cropedImageBitMap;
		// The cropped bitmap is handed over through BaseApplication.cropedImageBitMap. It must be
		// square, with a side no larger than the source's 80 pixel width, and the given result
		// code must be returned.
		assertEquals(cropped.getWidth(), cropped.getHeight());
		assertTrue(cropped.getWidth() > 0 && cropped.getWidth() <= 80);
		assertEquals(3, shadowOf(crop).getResultCode());
		assertTrue(crop.isFinishing());
	}

	@Test
	public void savingTheRotationOfAPhotoThatDidNotLoadHandsBackNoBitmap() {
		Backend.get();
		// The path points at a file that was never written, so nothing loads before save is
		// clicked.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageRotateActivity.class)
				.putExtra(ImageRotateActivity.CROP_IMAGE_URI, new File(tmp.getRoot(), "gone.jpg").getPath()).putExtra(ImageRotateActivity.RESULT_CODE, 4);
		ImageRotateActivity rotator = Robolectric.buildActivity(ImageRotateActivity.class, intent).setup().get();
		rotator.findViewById(R.id.saveButton).performClick();
		// Saving still finishes with the requested result code 4, but it hands back no bitmap.
		assertNull(BaseApplication.getInstance().cropedImageBitMap);
		assertEquals(4, shadowOf(rotator).getResultCode());
		assertTrue(rotator.isFinishing());
	}

	@Test
	public void showsThePostingGuide() {
		ShowCollocationActivity show = open();
		show.findViewById(R.id.guideButton).performClick();
		Intent intent = shadowOf(show).getNextStartedActivity();
		assertEquals(PostGuideActivity.class.getName(), intent.getComponent().getClassName());
		PostGuideActivity guide = Robolectric.buildActivity(PostGuideActivity.class, intent).setup().get();
		// The guide activity shows its image as soon as setup ends, without waiting.
		assertNotNull(((ImageView) guide.findViewById(R.id.guideImageView)).getDrawable());

		// 对话框形式的指南从服务器取图片
		PostGuideDialog dialog = new PostGuideDialog(show, BaseApplication.getInstance().bitmapUtils);
		// The dialog built with bitmapUtils fetches its image, so the test polls for the drawable
		// and then checks that the image width matches the display width.
		dialog.show();
		ImageView image = (ImageView) dialog.findViewById(R.id.guideImageView);
		Backend.waitFor(() -> image.getDrawable() != null);
		assertEquals(show.getWindowManager().getDefaultDisplay().getWidth(), image.getLayoutParams().width);
		// 用主题构造的对话框同样取图片
		PostGuideDialog themed = new PostGuideDialog(show, R.style.DefaultDialogStyle);
		// The constructor that takes a theme must load the image too.
		themed.show();
		ImageView themedImage = (ImageView) themed.findViewById(R.id.guideImageView);
		Backend.waitFor(() -> themedImage.getDrawable() != null);
	}
}
