/*
 * Robolectric tests for the profile and settings screens: editing user info, picking and cropping
 * a head icon, body tags, push switches and logout, the version check with system info, and
 * sending an opinion. Each test calls logIn first, so a user row exists and is recorded as signed
 * in before the screen is built. The test then acts through the views and checks both the UI
 * (toasts, field errors, dialogs, started intents) and the rows in Backend's store. Backend.settle
 * runs after every test.
 */
package com.evdatra.centaurus.activity.user;

import static com.evdatra.centaurus.activity.user.AccountFixtures.logIn;
import static com.evdatra.centaurus.activity.user.AccountFixtures.withText;
import static com.evdatra.centaurus.server.Store.num;
import static com.evdatra.centaurus.server.Store.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.MainActivity;
import com.evdatra.centaurus.activity.pub.ImageCropTwoActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.plugin.album2.LocalAlbumTest.MediaProvider;
import com.evdatra.centaurus.server.Store;
import com.evdatra.centaurus.view.clipimg.ClipImageLayout;
import com.igexin.sdk.PushManager;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
	/**
	 * The store is shared with the app under test, so assertions read exactly what its requests
	 * wrote.
	 */
	private final Store db = Backend.get().store;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void settle() {
		Backend.settle();
	}

	/**
	 * Casts without checking, so the id must name an EditText.
	 */
	private static EditText edit(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	@Test
	public void editInfoSavesTheProfileFields() throws Exception {
		// Only nickName and address are seeded. The area field shows the address column, and the
		// field is left untouched so it saves back unchanged.
		int id = logIn(row("nickName", "旧名", "address", "上海"));
		EditUserInfoActivity a = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
		assertEquals("旧名", edit(a, R.id.nickNameEditText).getText().toString());
		assertEquals("上海", edit(a, R.id.areaEditText).getText().toString());
		edit(a, R.id.nickNameEditText).setText("新名");
		// A birthday typed as yyyy-MM-dd is stored in showBirthday as the same text.
		edit(a, R.id.birthdayEditText).setText("1990-05-06");
		edit(a, R.id.likeBrandEditText).setText("布牌");
		edit(a, R.id.likeMagazineEditText).setText("时尚志");
		a.findViewById(R.id.submitButton).performClick();
		Backend.waitFor(() -> a.isFinishing());
		Map<String, Object> user = db.get("users", id);
		assertEquals("新名", user.get("nickName"));
		assertEquals("1990-05-06", user.get("showBirthday"));
		assertEquals("上海", user.get("address"));
		assertEquals("布牌", user.get("brand"));
		assertEquals("时尚志", user.get("magazine"));
	}

	@Test
	public void editInfoRefusesAnEmptyNicknameAndABadBirthday() throws Exception {
		int id = logIn(row("nickName", "留名"));
		EditUserInfoActivity a = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
		// A nickname of a single space is refused as empty.
		edit(a, R.id.nickNameEditText).setText(" ");
		a.findViewById(R.id.submitButton).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		edit(a, R.id.nickNameEditText).setText("改名");
		// Month 13 and day 40 fit the yyyy-MM-dd shape but are not a real date.
		edit(a, R.id.birthdayEditText).setText("1990-13-40");
		a.findViewById(R.id.submitButton).performClick();
		assertEquals("生日日期格式不对", ShadowToast.getTextOfLatestToast());
		// An always-true wait after both refusals gives queued work a chance to run before the
		// stored nickname is checked.
		Backend.waitFor(() -> true);
		assertEquals("留名", db.get("users", id).get("nickName"));
		assertTrue(!a.isFinishing());
	}

	@Test
	public void headIconIsPickedCroppedAndUploaded() throws Exception {
		int id = logIn(row("nickName", "换头像"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The user centre fragment is reached through MainActivity's my button.
		main.findViewById(R.id.myButton).performClick();
		View center = main.getSupportFragmentManager().findFragmentById(R.id.userCenterFragment).getView();
		// The nickname appearing shows that the fragment's user data has loaded.
		Backend.waitFor(() -> "换头像".equals(((TextView) center.findViewById(R.id.userNickNameTextView)).getText().toString()));
		center.findViewById(R.id.userHeadImageView).performClick();
		// Clicking the head icon shows a chooser dialog, and its album button starts an
		// ACTION_PICK for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.fromAlbumButton).performClick();
		ShadowActivity shadow = shadowOf(main);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// a gallery entry without a file path is passed over
		MediaProvider.put(Collections.singletonList(null));
		// Replies with content id 1, whose provider row has a null path, so no crop screen may
		// start.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
		assertNull(shadow.getNextStartedActivityForResult());

		File photo = new File(ctx.getCacheDir(), "album.jpg");
		// A real 400x300 JPEG written at quality 90 gives the crop screen a file it can decode.
		Bitmap picked = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			picked.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A file URI this time; the crop intent must carry its plain path under crop_image_uri.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ImageCropTwoActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(photo.getPath(), crop.getStringExtra("crop_image_uri"));

		ImageCropTwoActivity cropper = Robolectric.buildActivity(ImageCropTwoActivity.class, crop).setup().get();
		ClipImageLayout clip = (ClipImageLayout) cropper.findViewById(R.id.cropImageView);
		// The crop button is clicked only once the picture has loaded.
		Backend.waitFor(() -> hasPicture(clip));
		cropper.findViewById(R.id.cropButton).performClick();
		// The two activities were built separately, so the cropper's result code and intent are
		// passed to main by hand as the reply to the crop request.
		shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		Backend.waitFor(() -> "头像同步成功!".equals(ShadowToast.getTextOfLatestToast()));
		String url = (String) db.get("users", id).get("iconUrl");
		// The uploaded icon is served from the backend's files path, and the same URL is cached in
		// SystemUtils.
		assertTrue(url.startsWith(Backend.get().base() + "/files/"));
		assertEquals(url, SystemUtils.getUserHeadUrl(ctx));
		// The stored URL must return a non-empty body.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	/** Whether the crop screen has loaded its picture (it loads it in the background). */
	private static boolean hasPicture(ClipImageLayout clip) {
		try {
			return clip.clip() != null;
		} catch (NullPointerException e) {
			return false;
		}
	}

	@Test
	public void bodyTagsShowTheServersOptionsAndSaveTheChosenOne() throws Exception {
		int id = logIn(row("nickName", "身材"));
		SetBodyTagActivity a = Robolectric.buildActivity(SetBodyTagActivity.class).setup().get();
		GridLayout weights = (GridLayout) a.findViewById(R.id.weightTagGridLayout);
		// Only the weight grid is waited on; the loop below asserts the other three grids without
		// waiting.
		Backend.waitFor(() -> weights.getChildCount() > 0);
		// categories[i] pairs with grids[i], and each grid must have one child per labelOptions
		// row of its category.
		int[] categories = { SystemConfig.TAG_HEIGHT_CATEGORY_ID, SystemConfig.TAG_WEIGHT_CATEGORY_ID, SystemConfig.TAG_BODY_CATEGORY_ID, SystemConfig.TAG_SKIN_CATEGORY_ID };
		int[] grids = { R.id.heightTagGridLayout, R.id.weightTagGridLayout, R.id.bodyTagGridLayout, R.id.skinTagGridLayout };
		for (int i = 0; i < grids.length; i++) {
			int category = categories[i];
			assertEquals(db.count("labelOptions", o -> num(o, "categoryId") == category), ((GridLayout) a.findViewById(grids[i])).getChildCount());
		}
		// get(1) is the second weight option in store order, compared with the grid's second
		// child, so the grid must keep store order.
		Map<String, Object> option = db.find("labelOptions", o -> num(o, "categoryId") == SystemConfig.TAG_WEIGHT_CATEGORY_ID).get(1);
		Button button = (Button) weights.getChildAt(1).findViewById(R.id.setButton);
		assertEquals(option.get("labelName"), button.getText().toString());
		button.performClick();
		// The chosen button is marked by white text.
		assertEquals(Color.WHITE, button.getCurrentTextColor());
		// Saving stores the option's id in bodyWeight and its label name in showBodyWeight.
		Backend.waitFor(() -> num(db.get("users", id), "bodyWeight") == num(option, "id"));
		assertEquals(option.get("labelName"), db.get("users", id).get("showBodyWeight"));
	}

	@Test
	public void settingsSavePushSwitchesAndLogOut() throws Exception {
		int id = logIn(row("nickName", "设置"));
		SystemSettingActivity a = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
		// The switch sits inside an included row, so it is found by the row's id and then the
		// shared setSwitchButton id.
		SwitchButton comment = (SwitchButton) a.findViewById(R.id.commentPushSwitch).findViewById(R.id.setSwitchButton);
		assertTrue(comment.isChecked());
		comment.performClick();
		// The switch starts checked, and clicking it stores 1 in evaluatePush while allPush stays
		// 0.
		Backend.waitFor(() -> num(db.get("users", id), "evaluatePush") == 1);
		assertEquals(0, num(db.get("users", id), "allPush"));

		a.findViewById(R.id.exitLoginButton).performClick();
		// Logout takes effect only after the confirm dialog's sure button is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.sureButton).performClick();
		// After logout, the user id is 0 and no cached user info is left.
		assertEquals(0, SystemUtils.getUserID(ctx));
		assertNull(BaseApplication.getInstance().getUserInfo(false));
		Intent next = Backend.nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Logout reopens MainActivity with tab_id 100; the default of 0 makes a missing extra fail
		// the test.
		assertEquals(100, next.getIntExtra("tab_id", 0));
		String token = PushManager.getInstance().getClientid(ctx);
		Backend.waitFor(() -> db.first("devices", d -> token.equals(d.get("deviceToken"))) != null);
		// The device row for this push client id is left with userId 0, detached from the
		// logged-out user.
		assertEquals(0, num(db.first("devices", d -> token.equals(d.get("deviceToken"))), "userId"));
	}

	@Test
	public void settingsShowANewVersionAndSystemInfoOffersIt() throws Exception {
		logIn(row("nickName", "更新"));
		// A version row that the settings screen shows as an update, as the hint wait below
		// confirms.
		Map<String, Object> newer = db.insert("versions", row("versionName", "2.0", "versionSequ", 2, "downloadURL", ""));
		// Putting the new version's id in the content lets the web view check match this test's
		// row and no other.
		db.insert("systemInfos", row("content", "<p>版本说明 " + newer.get("id") + "</p>"));
		try {
			SystemSettingActivity a = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
			Backend.waitFor(() -> a.findViewById(R.id.updateHitView).getVisibility() == View.VISIBLE);
			a.findViewById(R.id.checkAppUpdateButton).performClick();
			Intent next = Backend.nextStarted();
			assertEquals(SystemInfoActivity.class.getName(), next.getComponent().getClassName());
			SystemInfoActivity info = Robolectric.buildActivity(SystemInfoActivity.class, next).setup().get();
			// Other dialogs may also have been shown, so the first MessageDialog among them is
			// picked.
			Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MessageDialog).findFirst().get();
			assertTrue(dialog.isShowing());
			assertEquals("程序有新版本:2.0，确认更新？", ((TextView) dialog.findViewById(R.id.msgTextView)).getText().toString());
			ShadowWebView page = shadowOf((WebView) info.findViewById(R.id.system_info_webview));
			Backend.waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
			// The content reaches the web view through loadDataWithBaseURL as unchanged data.
			assertEquals("<p>版本说明 " + newer.get("id") + "</p>", page.getLastLoadDataWithBaseURL().data);
		} finally {
			// Removes the version row even if the test fails, so later tests see no pending
			// update.
			db.delete("versions", v -> v.get("id").equals(newer.get("id")));
		}
	}

	@Test
	public void anOpinionOfTwoCharactersOrMoreIsSent() throws Exception {
		int id = logIn(row("nickName", "提意见"));
		UserEvaluateActivity a = Robolectric.buildActivity(UserEvaluateActivity.class).setup().get();
		EditText text = edit(a, R.id.evaluateEditView);
		View submit = withText(a.getWindow().getDecorView(), "提交");
		text.setText("好");
		submit.performClick();
		// A single character is refused with a field error inside the click.
		assertEquals("亲，建议请保持在2字以上哦", text.getError().toString());

		text.setText("希望多些搭配");
		submit.performClick();
		Backend.waitFor(() -> a.isFinishing());
		// The saved suggestion carries the user's id, the typed text and targetCode Suggestion.
		Map<String, Object> opinion = db.first("suggestions", s -> num(s, "userId") == id);
		assertEquals("希望多些搭配", opinion.get("content"));
		assertEquals("Suggestion", opinion.get("targetCode"));
		assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
	}
}
