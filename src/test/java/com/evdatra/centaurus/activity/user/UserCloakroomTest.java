/*
 * Drives the wardrobe screens end to end under Robolectric against the in-process Backend and its
 * Store. Each test logs a user in through UserFixtures, seeds rows with photo or user, starts an
 * activity, clicks its views, then polls with Backend.waitFor until the screen or the Store shows
 * the server's answer. A screen launched by a click is caught with Backend.nextStarted and built
 * by hand from that intent, so every step of a flow runs in a known order. pick walks the album
 * picker and hands its result back to the upload screen, and the text helpers read a TextView's
 * string.
 */
package com.evdatra.centaurus.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.plugin.album2.LocalAlbum;
import com.evdatra.centaurus.server.Store;
import com.evdatra.centaurus.service.PollingService;
import com.kyleduo.switchbutton.SwitchButton;

import com.evdatra.centaurus.plugin.album2.LocalAlbumTest.MediaProvider;
import java.util.Collections;
import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserCloakroomTest {

	@After
	public void settle() {
		Backend.settle();
	}
	/**
	 * A fresh folder for each test holds the PNG files pick writes; JUnit deletes it when the test
	 * ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void uploadsAlbumPhotosUnderTheKindThroughTheUploadService() throws Exception {
		Store db = Backend.get().store;
		// login returns the id it is given, so me is the new user's id, the one the uploaded row
		// must carry.
		int me = UserFixtures.login(UserFixtures.user("upload"));
		// Extras go in as key and value pairs; the kind must travel on to the upload screen
		// through the intent, which the next assertion checks.
		Activity detail = UserFixtures.start(UserCloakroomDetailActivity.class, "photo_type", "skirt", "cloakroom_label", "裙装");
		detail.findViewById(R.id.uploadPhotoButton).performClick();
		// The click starts the upload screen rather than showing it here, so the test takes the
		// started intent and builds that activity itself.
		Intent next = Backend.nextStarted();
		assertEquals("skirt", next.getStringExtra("photo_type"));
		Activity upload = Robolectric.buildActivity(UserCloakroomUploadPhotoActivity.class, next).setup().get();
		// pick opens the photo source dialog of this screen, chooses the single PNG in the album
		// and delivers the album's result back here.
		File image = pick(upload, "skirt.png");
		// the chosen photo and the add button
		assertEquals(2, ((ViewGroup) upload.findViewById(R.id.photoGridView)).getChildCount());
		// The upload button finishes the screen at once; the transfer itself is left to
		// PollingService, which the test starts by hand.
		upload.findViewById(R.id.uploadPhotoButton).performClick();
		assertTrue(upload.isFinishing());

		// startCommand(0, 1) passes no flags and start id 1; the service then performs the pending
		// upload, so the test polls the Store until exactly one photo row for me exists.
		Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
		Backend.waitFor(() -> db.count("wardrobePhotos", p -> Store.num(p, "userId") == me) == 1);
		Map<String, Object> photo = db.first("wardrobePhotos", p -> Store.num(p, "userId") == me);
		assertEquals("skirt", photo.get("clothesType"));
		// Reads the stored picture back through its picUrl and compares only its byte count with
		// the PNG that pick wrote.
		try (InputStream in = new URL(Store.str(photo, "picUrl")).openStream()) {
			assertEquals(image.length(), in.readAllBytes().length);
		}
	}

	@Test
	public void keepsTheChosenPhotosWhenRecreatedAndDeletesOne() throws Exception {
		UserFixtures.login(UserFixtures.user("keep"));
		// The controller is kept rather than the activity because recreate builds a new instance;
		// upload.get() afterwards returns that new one.
		ActivityController<UserCloakroomUploadPhotoActivity> upload = Robolectric.buildActivity(UserCloakroomUploadPhotoActivity.class).setup();
		pick(upload.get(), "coat.png");
		// Recreation tears the screen down and rebuilds it; two grid cells afterwards mean the
		// chosen photo was carried over.
		upload.recreate();
		ViewGroup grid = (ViewGroup) upload.get().findViewById(R.id.photoGridView);
		assertEquals(2, grid.getChildCount());
		// the photo's cell sits just before the add button
		grid.getChildAt(0).findViewById(R.id.delPhotoButton).performClick();
		// Deleting needs confirmation: the cell's button opens a dialog and only its sure button
		// removes the cell, leaving the add button alone.
		ShadowDialog.getLatestDialog().findViewById(R.id.sureButton).performClick();
		assertEquals(1, grid.getChildCount());
	}

	/** Chooses one new photo from the album on the upload screen; the photo's file. */
	private File pick(Activity upload, String name) throws Exception {
		// A 30 by 45 ARGB bitmap saved as a real PNG, so the album can decode it into a thumbnail.
		File image = tmp.newFile(name);
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(30, 45, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Replaces the fake MediaStore's list with this one file, giving it _id 1 and the first
		// cell of the album grid.
		MediaProvider.put(Collections.singletonList(image));
		// Expects the upload screen's photo source dialog to be the latest dialog shown; the album
		// button is looked up on it.
		ShadowDialog.getLatestDialog().findViewById(R.id.fromAlbumButton).performClick();
		Intent albumIntent = Backend.nextStarted();
		Activity album = Robolectric.buildActivity(LocalAlbum.class, albumIntent).setup().get();
		GridView grid = (GridView) album.findViewById(R.id.local_album_list);
		// Selects the first and only image by position 0; album_finish then closes the picker with
		// that choice.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		album.findViewById(R.id.album_finish).performClick();
		// The two activities are built apart, so the album's RESULT_OK, with no data intent, is
		// delivered to the upload screen by hand, matched by the intent the album was started
		// with.
		shadowOf(upload).receiveResult(albumIntent, Activity.RESULT_OK, null);
		return image;
	}

	@Test
	public void opensAFriendsPhotoSetBrowsesItCommentsOnAPhotoAndPraisesIt() {
		Store db = Backend.get().store;
		// enableClothesRoom is set to 1 so a visitor may see this wardrobe.
		int owner = UserFixtures.user("owner", "enableClothesRoom", 1);
		// Both photos carry the same time; the first inserted has the lower id and is given 2
		// praises, which later tells the two apart on the browser.
		int older = photo(owner, "upClothes");
		photo(owner, "upClothes");
		db.update("wardrobePhotos", older, Store.row("praise", 2));
		int me = UserFixtures.login(UserFixtures.user("watcher"));

		Activity index = UserFixtures.start(UserCloakroomActivity.class, "user_id", owner);
		ViewGroup kinds = (ViewGroup) index.findViewById(R.id.gridView);
		// The kind grid fills once the server answers: three cells, and the first counts both
		// upClothes photos.
		Backend.waitFor(() -> kinds.getChildCount() == 3);
		assertEquals("2", text(kinds.getChildAt(0), R.id.photoTotalTextView));
		kinds.getChildAt(0).findViewById(R.id.coverImageView).performClick();
		Activity detail = Robolectric.buildActivity(UserCloakroomDetailActivity.class, Backend.nextStarted()).setup().get();
		ViewGroup days = (ViewGroup) detail.findViewById(R.id.photoForDateListView);
		// With one shared time, both photos fall under a single date row.
		Backend.waitFor(() -> days.getChildCount() == 1);
		ViewGroup photos = (ViewGroup) days.getChildAt(0).findViewById(R.id.photoListView);
		assertEquals(2, photos.getChildCount());
		// the newest first: the second is the older photo
		photos.getChildAt(1).findViewById(R.id.photoImageView).performClick();

		// The browser opens on the clicked photo: page 2, showing the older photo's 2 praises.
		Activity browse = Robolectric.buildActivity(UserCloakroomPhotoBrowseActivity.class, Backend.nextStarted()).setup().get();
		Backend.waitFor(() -> "赞 2".equals(text(browse, R.id.goodTotalTextView)));
		assertEquals("2", text(browse, R.id.curpageTextView));
		// a second browser has handlers of its own: paging this one still shows here
		UserFixtures.start(UserCloakroomPhotoBrowseActivity.class, "string_array", "[\"" + older + "|x\"]", "user_id", owner);
		ViewPager pager = (ViewPager) browse.findViewById(R.id.photoViewPager);
		// Page 1 holds the newer photo with no praise; going back to page 2 shows the older
		// photo's 2 again.
		pager.setCurrentItem(0);
		Backend.waitFor(() -> "1".equals(text(browse, R.id.curpageTextView)) && "赞 0".equals(text(browse, R.id.goodTotalTextView)));
		pager.setCurrentItem(1);
		Backend.waitFor(() -> "2".equals(text(browse, R.id.curpageTextView)) && "赞 2".equals(text(browse, R.id.goodTotalTextView)));
		// One praise takes the count from 2 to 3.
		browse.findViewById(R.id.clickGoodButton).performClick();
		Backend.waitFor(() -> "赞 3".equals(text(browse, R.id.goodTotalTextView)));
		browse.findViewById(R.id.clickCommentButton).performClick();
		((TextView) browse.findViewById(R.id.commentEditText)).setText("好看");
		browse.findViewById(R.id.subCommentButton).performClick();
		Backend.waitFor(() -> "评论 1".equals(text(browse, R.id.commentTotalTextView)));
		// Praising and commenting leave the owner one notice of type 025 and one of type 024.
		assertEquals(1, db.count("notices", n -> Store.num(n, "userId") == owner && "025".equals(n.get("noticeType"))));
		assertEquals(1, db.count("notices", n -> Store.num(n, "userId") == owner && "024".equals(n.get("noticeType"))));

		browse.findViewById(R.id.goComment).performClick();
		Intent next = Backend.nextStarted();
		// The comment page is opened for the photo currently on screen, the older one.
		assertEquals(older, next.getIntExtra("photo_id", 0));
		Activity comments = Robolectric.buildActivity(UserCloakroomPhotoCommentActivity.class, next).setup().get();
		ViewGroup list = (ViewGroup) comments.findViewById(R.id.commentListView);
		Backend.waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.commentContextTextView) != null);
		assertEquals("好看", text(list.getChildAt(0), R.id.commentContextTextView));
		assertEquals("上装", text(comments, R.id.cloakroomTypeTextView));
		assertEquals("3", text(comments, R.id.clickGoodsTotalTextView));
		// The nickname is read from the Store because user() appends a counter to the name it was
		// given.
		assertEquals(UserFixtures.nick(me) + " 觉得很赞", text(comments, R.id.whoClickGoodTextView));
		// The watcher does not own the photo, so the delete button stays hidden.
		assertEquals(View.GONE, comments.findViewById(R.id.delPhotoButton).getVisibility());
	}

	@Test
	public void setsTheCoverAndDeletesAPhotoInManageMode() {
		Store db = Backend.get().store;
		int me = UserFixtures.login(UserFixtures.user("manager"));
		int first = photo(me, "downClothes");
		// Both share one time and the newer, higher id is listed first, so cell 0 holds second and
		// cell 1 holds first.
		int second = photo(me, "downClothes");
		Activity detail = UserFixtures.start(UserCloakroomDetailActivity.class, "photo_type", "downClothes", "cloakroom_label", "下装");
		ViewGroup days = (ViewGroup) detail.findViewById(R.id.photoForDateListView);
		Backend.waitFor(() -> days.getChildCount() == 1);
		ViewGroup photos = (ViewGroup) days.getChildAt(0).findViewById(R.id.photoListView);
		// a long click sets the cover only in manage mode
		assertFalse(photos.getChildAt(1).findViewById(R.id.photoImageView).performLongClick());
		// The title bar's custom button switches to manage mode, which reveals each cell's delete
		// button.
		detail.findViewById(R.id.customButton).performClick();
		assertEquals(View.VISIBLE, photos.getChildAt(0).findViewById(R.id.delPhotoButton).getVisibility());
		photos.getChildAt(1).findViewById(R.id.photoImageView).performLongClick();
		Backend.waitFor(() -> Store.num(db.get("wardrobePhotos", first), "isCover") == 1);
		assertEquals(0, Store.num(db.get("wardrobePhotos", second), "isCover"));

		photos.getChildAt(0).findViewById(R.id.delPhotoButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sureButton).performClick();
		Backend.waitFor(() -> db.get("wardrobePhotos", second) == null);
		// The inner list is looked up again on every poll instead of reusing photos, so the count
		// comes from whatever row the list shows after it reloads.
		Backend.waitFor(() -> ((ViewGroup) ((ViewGroup) days.getChildAt(0)).findViewById(R.id.photoListView)).getChildCount() == 1);
		// the title bar resolves a colour resource given for the button label
		TitleBarFragment bar = (TitleBarFragment) ((FragmentActivity) detail).getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
		// setCustomButtonLabel takes a colour resource id; the label's text colour must equal that
		// resource resolved.
		bar.setCustomButtonLabel("完成", R.color.pink);
		assertEquals(detail.getResources().getColor(R.color.pink), ((TextView) detail.findViewById(R.id.customButtonLabel)).getCurrentTextColor());
	}

	@Test
	public void opensAndClosesTheWardrobeToOthers() {
		Store db = Backend.get().store;
		int me = UserFixtures.login(UserFixtures.user("closet"));
		Activity mine = UserFixtures.start(UserCloakroomActivity.class);
		// A new user's wardrobe starts closed, so the hint shows the text for opening it.
		Backend.waitFor(() -> "滑动开关来开放衣橱".equals(text(mine, R.id.switchBtnHitTextView)));
		SwitchButton open = (SwitchButton) mine.findViewById(R.id.openCloakroomSwitchButton);
		// The switch sends the change to the server; the hint changes once it answers and the user
		// row's enableClothesRoom becomes 1.
		open.setChecked(true);
		Backend.waitFor(() -> "滑动开关来关闭衣橱".equals(text(mine, R.id.switchBtnHitTextView)));
		assertEquals(1, Store.num(db.get("users", me), "enableClothesRoom"));

		UserFixtures.login(UserFixtures.user("visitor"));
		// A visitor to the open wardrobe sees its data but not the switch, which only the owner's
		// own screen shows.
		Activity theirs = UserFixtures.start(UserCloakroomActivity.class, "user_id", me);
		Backend.waitFor(() -> theirs.findViewById(R.id.dataView).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, theirs.findViewById(R.id.openCloakroomSwitchView).getVisibility());

		// The switch belongs to the owner's screen, so the owner logs in again before turning it
		// off.
		UserFixtures.login(me);
		open.setChecked(false);
		Backend.waitFor(() -> Store.num(db.get("users", me), "enableClothesRoom") == 0);
		Activity closed = UserFixtures.start(UserCloakroomActivity.class, "user_id", me);
		// Opened with user_id, even for the owner, a closed wardrobe shows the not-open view and
		// hides the data.
		Backend.waitFor(() -> closed.findViewById(R.id.noOpenView).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, closed.findViewById(R.id.dataView).getVisibility());
	}

	@Test
	public void marksTheKindsWithPhotosNewSinceTheWatchersLastVisit() {
		int owner = UserFixtures.user("owner", "enableClothesRoom", 1);
		photo(owner, "skirt");
		UserFixtures.login(UserFixtures.user("watcher"));
		Activity first = UserFixtures.start(UserCloakroomActivity.class, "user_id", owner);
		ViewGroup kinds = (ViewGroup) first.findViewById(R.id.gridView);
		// On the watcher's first visit the skirt photo counts as new, and cell 1 carries the flag.
		Backend.waitFor(() -> kinds.getChildCount() == 3);
		assertEquals(View.VISIBLE, kinds.getChildAt(1).findViewById(R.id.updateFlagIcon).getVisibility());

		photo(owner, "downClothes");
		// The second visit flags only what arrived since the first: cell 2, given a downClothes
		// photo, is flagged and cell 1's flag is gone.
		Activity second = UserFixtures.start(UserCloakroomActivity.class, "user_id", owner);
		ViewGroup again = (ViewGroup) second.findViewById(R.id.gridView);
		Backend.waitFor(() -> again.getChildCount() == 3);
		assertEquals(View.GONE, again.getChildAt(1).findViewById(R.id.updateFlagIcon).getVisibility());
		assertEquals(View.VISIBLE, again.getChildAt(2).findViewById(R.id.updateFlagIcon).getVisibility());
		// the owner's own view marks nothing
		UserFixtures.login(owner);
		// Started without user_id, the screen shows the logged-in user's own wardrobe.
		Activity own = UserFixtures.start(UserCloakroomActivity.class);
		ViewGroup ownKinds = (ViewGroup) own.findViewById(R.id.gridView);
		Backend.waitFor(() -> ownKinds.getChildCount() == 3);
		assertEquals(View.GONE, ownKinds.getChildAt(2).findViewById(R.id.updateFlagIcon).getVisibility());
	}

	@Test
	public void theOwnerDeletesAPhotoFromItsCommentPageAndAnEmptyCommentIsRefused() {
		Store db = Backend.get().store;
		int me = UserFixtures.login(UserFixtures.user("owner"));
		int pic = photo(me, "skirt");
		// string_array is a JSON array of strings, each a photo id, a bar and a second field; this
		// browser shows only pic.
		Activity browse = UserFixtures.start(UserCloakroomPhotoBrowseActivity.class, "string_array", "[\"" + pic + "|x\"]", "user_id", me);
		browse.findViewById(R.id.clickCommentButton).performClick();
		browse.findViewById(R.id.subCommentButton).performClick();
		// An empty comment box is refused with a toast.
		assertEquals("评论内容不能为空!", ShadowToast.getTextOfLatestToast());

		Activity page = UserFixtures.start(UserCloakroomPhotoCommentActivity.class, "photo_id", pic);
		// The delete button shows because the viewer owns the photo; it appears once the page has
		// loaded, so the test waits for it.
		Backend.waitFor(() -> page.findViewById(R.id.delPhotoButton).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.delPhotoButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sureButton).performClick();
		// After the confirmed delete the page finishes itself, and the row is gone from the Store.
		Backend.waitFor(page::isFinishing);
		assertEquals(null, db.get("wardrobePhotos", pic));
	}

	/** A photo of userId's wardrobe; its id. */
	static int photo(int userId, String clothesType) {
		// Every photo gets the same fixed time and the same image under the Backend's files path,
		// with praise and evaluate at 0; the id is read from the row the Store returns.
		return (Integer) Backend.get().store.insert("wardrobePhotos", Store.row("userId", userId, "clothesType", clothesType,
				"picUrl", Backend.get().base() + "/files/none.png", "praise", 0, "evaluate", 0, "time", "2026-01-02 10:00:00")).get("id");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
