/*
 * Robolectric tests for posting and reading topics: PostTopicActivity, which takes its group from
 * SetFocusGroupActivity, photos from ChoosePhotoDialog and LocalAlbum, and invited users from
 * inviteFocusHandler, and TopicDetailActivity, which handles comments, replies, praise,
 * favourites, sharing and reports. Every action is checked against rows in the Backend store.
 * Photos are picked by writing PNG files to a temporary folder, giving them to MediaProvider and
 * then delivering the album result. Photo rows reach the store only after runUploads has started
 * PollingService.
 */
package com.evdatra.centaurus.activity.group;

import static com.evdatra.centaurus.activity.group.GroupFixtures.db;
import static com.evdatra.centaurus.activity.group.GroupFixtures.group;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.pull;
import static com.evdatra.centaurus.activity.group.GroupFixtures.row;
import static com.evdatra.centaurus.activity.group.GroupFixtures.text;
import static com.evdatra.centaurus.activity.group.GroupFixtures.texts;
import static com.evdatra.centaurus.activity.group.GroupFixtures.topic;
import static com.evdatra.centaurus.activity.group.GroupFixtures.user;
import static com.evdatra.centaurus.server.Store.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.sharesdk.framework.ShareSDK;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.user.UserAddressBookActivity;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ChoosePhotoDialog;
import com.evdatra.centaurus.plugin.album2.LocalAlbum;
import com.evdatra.centaurus.plugin.album2.LocalImageHelper;
import com.evdatra.centaurus.server.CentaurusServer;
import com.evdatra.centaurus.server.Store;
import com.evdatra.centaurus.service.PollingService;

import com.evdatra.centaurus.plugin.album2.LocalAlbumTest.MediaProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class TopicTest {

	@After
	public void settle() {
		Backend.settle();
	}
	/**
	 * JUnit creates and deletes this folder around each test; pickPhotos writes its PNG files into
	 * it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Context ctx;

	@Before
	public void setUp() {
		Backend.get();
		ctx = RuntimeEnvironment.getApplication();
		// Each test starts with an empty media list, so images from an earlier test are never
		// offered.
		MediaProvider.put(new ArrayList<File>());
	}

	/** Picks count new images in the album the activity opens from its photo dialog, as LocalAlbum hands them back. */
	private void pickPhotos(Activity activity, int count) throws Exception {
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < count; i++) {
			File file = tmp.newFile();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// A 40 by 30 bitmap saved as PNG. PNG is lossless, so the quality argument of 100
				// has no effect.
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			files.add(file);
		}
		// The files are handed over before the album is opened, so the album lists exactly these.
		MediaProvider.put(files);
		((ChoosePhotoDialog) ShadowDialog.getLatestDialog()).getAlbumButton().performClick();
		Intent album = Backend.nextStarted();
		assertEquals(LocalAlbum.class.getName(), album.getComponent().getClassName());
		LocalImageHelper helper = LocalImageHelper.getInstance();
		// Every listed image is marked as checked, which picks all count files.
		helper.getCheckedItems().addAll(helper.getImages(ctx, null));
		helper.setResultOk(true);
		// The ok flag is set on the helper before the activity receives RESULT_OK for the album
		// intent.
		shadowOf(activity).receiveResult(album, Activity.RESULT_OK, null);
	}

	/** The photo upload queue's service, as MainActivity's alarm starts it. */
	private static void runUploads() {
		// create, then startCommand with flags 0 and start id 1, as one run of the service.
		Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
	}

	private static int count(String table, Predicate<Map<String, Object>> where) {
		return db().count(table, where);
	}

	@Test
	public void postATopicWithPhotosAndInvitedUsers() throws Exception {
		int me = user("发帖人");
		int friend = user("被邀请人");
		int g = group("发帖组");
		SystemUtils.setLoginUserID(ctx, me);
		PostTopicActivity post = Robolectric.buildActivity(PostTopicActivity.class).setup().get();

		post.findViewById(R.id.sendToGroupButton).performClick();
		Intent choose = Backend.nextStarted();
		SetFocusGroupActivity chooser = Robolectric.buildActivity(SetFocusGroupActivity.class, choose).setup().get();
		View list = chooser.findViewById(R.id.dataListView);
		Backend.waitFor(() -> row(list, R.id.groupNameTextView, "发帖组") != null);
		View item = row(list, R.id.groupNameTextView, "发帖组");
		assertEquals("选择", text(item, R.id.focusButton));
		item.findViewById(R.id.focusButton).performClick();
		assertTrue(chooser.isFinishing());
		// Picking a group finishes the chooser and puts the group's name on the post screen.
		Backend.waitFor(() -> text(post.getWindow().getDecorView(), R.id.sendToGroupTextView).equals("发帖组"));

		post.findViewById(R.id.addPhotoButton).performClick();
		pickPhotos(post, 2);
		// Two picked photos give three children in the grid, one more than the number of photos.
		assertEquals(3, ((ViewGroup) post.findViewById(R.id.photoGridView)).getChildCount());

		post.findViewById(R.id.addPeopleImageView).performClick();
		Intent book = Backend.nextStarted();
		assertEquals(UserAddressBookActivity.class.getName(), book.getComponent().getClassName());
		// The address book is opened in selection mode.
		assertTrue(book.getBooleanExtra("is_select_user", false));
		// UserAddressBookActivity hands the chosen users back as "id|nickName"
		Message chosen = Message.obtain();
		chosen.obj = new String[] { friend + "|被邀请人" };
		// inviteFocusHandler is static, so the chosen users are delivered straight to it, without
		// building the address book.
		PostTopicActivity.inviteFocusHandler.sendMessage(chosen);
		Backend.waitFor(() -> text(post.getWindow().getDecorView(), R.id.inviteFriendListTextView).equals("被邀请人"));

		((EditText) post.findViewById(R.id.titleEditText)).setText("周末去哪");
		((EditText) post.findViewById(R.id.contentEditText)).setText("大家推荐一下");
		// The right title button submits the topic and opens its detail screen with the new id in
		// art_id.
		post.findViewById(R.id.rightButton).performClick();
		Intent detail = Backend.nextStarted();
		assertEquals(TopicDetailActivity.class.getName(), detail.getComponent().getClassName());
		int id = detail.getIntExtra("art_id", 0);
		Map<String, Object> topic = db().get("articles", id);
		// fkType holds the group id chosen through the chooser.
		assertEquals(g, num(topic, "fkType"));
		assertEquals(me, num(topic, "userId"));
		assertEquals("周末去哪", topic.get("title"));
		// The invited friend gets exactly one notice of type "001" for this topic.
		Backend.waitFor(() -> count("notices", n -> num(n, "userId") == friend && "001".equals(n.get("noticeType")) && num(n, "tid") == id) == 1);

		runUploads();
		// Both photos reach articlePics only after the upload run, and exactly one of them is
		// marked as cover.
		Backend.waitFor(() -> count("articlePics", p -> num(p, "articleId") == id) == 2);
		assertEquals(1, count("articlePics", p -> num(p, "articleId") == id && num(p, "isCover") == 1));
	}

	@Test
	public void chosenPhotosStayWhenThePostScreenIsRecreated() throws Exception {
		SystemUtils.setLoginUserID(ctx, user("重建者"));
		ActivityController<PostTopicActivity> post = Robolectric.buildActivity(PostTopicActivity.class).setup();
		post.get().findViewById(R.id.addPhotoButton).performClick();
		pickPhotos(post.get(), 2);
		// recreate destroys the activity and builds a new one, so the three children show the
		// picked photos outlive it.
		post.recreate();
		assertEquals(3, ((ViewGroup) post.get().findViewById(R.id.photoGridView)).getChildCount());
	}

	private TopicDetailActivity open(int topicId) {
		Intent intent = new Intent(ctx, TopicDetailActivity.class).putExtra("art_id", topicId);
		TopicDetailActivity activity = Robolectric.buildActivity(TopicDetailActivity.class, intent).setup().get();
		// Returns only after the topic has loaded and dataView is shown; callers rely on this
		// before reading the screen.
		Backend.waitFor(() -> activity.findViewById(R.id.dataView).getVisibility() == View.VISIBLE);
		return activity;
	}

	@Test
	public void openATopicCommentWithAPhotoReplyPraiseFavouriteShareAndReport() throws Exception {
		int author = user("楼主");
		int me = user("读者");
		int t = topic(author, group("讨论组"), "今天穿什么", 0);
		// A picture row inserted straight into the store, with a URL under the Backend's base,
		// gives the topic one photo in topicPhotoListView.
		db().insert("articlePics", Store.row("articleId", t, "picUrl", Backend.get().base() + "/files/none.png", "isCover", 1, "sortNo", 0));
		SystemUtils.setLoginUserID(ctx, me);
		TopicDetailActivity a = open(t);
		View screen = a.getWindow().getDecorView();
		assertEquals("今天穿什么", text(screen, R.id.topicTitleTextView));
		assertEquals("楼主", text(screen, R.id.userNameTextView));
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.topicPhotoListView)).getChildCount());

		// a comment with a photo
		a.findViewById(R.id.addImageButton).performClick();
		pickPhotos(a, 1);
		// The comment grid shows just the one picked photo.
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.picGridView)).getChildCount());
		((EditText) a.findViewById(R.id.commentEditText)).setText("好看");
		a.findViewById(R.id.subCommentButton).performClick();
		View comments = a.findViewById(R.id.commentListView);
		Backend.waitFor(() -> row(comments, R.id.commentContextTextView, "好看") != null);
		assertEquals("评论 1", text(screen, R.id.commentTotalTextView));
		// The new comment's id is read from the store so its uploaded photo can be matched to it.
		int evaluateId = num(db().first("evaluations", e -> num(e, "tid") == t && num(e, "userId") == me), "id");
		runUploads();
		// The comment's photo row appears in evaluationPics only after the upload run.
		Backend.waitFor(() -> count("evaluationPics", p -> num(p, "evaluateId") == evaluateId) == 1);
		((EditText) a.findViewById(R.id.commentEditText)).setText("同意");
		a.findViewById(R.id.subCommentButton).performClick();
		Backend.waitFor(() -> row(comments, R.id.commentContextTextView, "同意") != null);
		assertEquals("评论 2", text(screen, R.id.commentTotalTextView));

		// a reply to it
		row(comments, R.id.commentContextTextView, "好看").findViewById(R.id.replyCommentButton).performClick();
		// Tapping reply on a comment puts that comment's text into the input's hint.
		assertEquals("评论:好看", ((EditText) a.findViewById(R.id.commentEditText)).getHint().toString());
		((EditText) a.findViewById(R.id.commentEditText)).setText("谢谢");
		a.findViewById(R.id.subCommentButton).performClick();
		Backend.waitFor(() -> {
			View c = row(comments, R.id.commentContextTextView, "好看");
			// The reply is nested under its parent in the parent's secondCommentListView, not
			// added as a third top-level comment.
			return c != null && row(c.findViewById(R.id.secondCommentListView), R.id.commentContextTextView, "谢谢") != null;
		});

		// praise
		a.findViewById(R.id.clickGoodButton).performClick();
		Backend.waitFor(() -> text(screen, R.id.clickGoodsTotalTextView).equals("赞 1"));
		// The praise is stored on the article, so praise goes from 0 to 1.
		assertEquals(1, num(db().get("articles", t), "praise"));

		// favourite
		a.findViewById(R.id.favButton).performClick();
		Backend.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// Favourite rows for topics carry the item type "3".
		assertEquals(1, count("favorites", f -> num(f, "userId") == me && num(f, "itemId") == t && "3".equals(f.get("itemType"))));

		// share: the stand-in completes it when the test lets it, and the share is recorded
		ShareSDK.setTestShareCompletes(true);
		try {
			a.findViewById(R.id.shareSingWeiboButton).performClick();
			// A completed share is recorded as a userActions row with targetCode "Share".
			Backend.waitFor(() -> count("userActions", u -> num(u, "userId") == me && "Share".equals(u.get("targetCode")) && num(u, "tid") == t) == 1);
			assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		} finally {
			ShareSDK.setTestShareCompletes(false);
		}

		// report
		a.findViewById(R.id.customButton).performClick();
		// The custom button only shows the report view; the report is sent by one of its buttons.
		assertEquals(View.VISIBLE, a.findViewById(R.id.reportView).getVisibility());
		a.findViewById(R.id.reportButton2).performClick();
		Backend.waitFor(() -> "感谢您的举报!".equals(ShadowToast.getTextOfLatestToast()));
		// reportButton2 files the report with the type "广告骚扰".
		assertNotNull(db().first("reports", r -> num(r, "userId") == me && num(r, "targetId") == t && "广告骚扰".equals(r.get("reportType"))));
	}

	@Test
	public void aTopicNeedsATitleAndAGroup() {
		int me = user("粗心人");
		SystemUtils.setLoginUserID(ctx, me);
		PostTopicActivity post = Robolectric.buildActivity(PostTopicActivity.class).setup().get();
		((EditText) post.findViewById(R.id.contentEditText)).setText("没有标题");
		post.findViewById(R.id.rightButton).performClick();
		// The title is checked first, so the group message shows only after a title has been
		// entered.
		assertEquals("标题不能为空!", ShadowToast.getTextOfLatestToast());
		((EditText) post.findViewById(R.id.titleEditText)).setText("有标题了");
		post.findViewById(R.id.rightButton).performClick();
		assertEquals("请选择一个兴趣小组!", ShadowToast.getTextOfLatestToast());
		Backend.waitFor(() -> true);
		// Neither rejected submit may leave an article row for this user.
		assertEquals(0, count("articles", a -> num(a, "userId") == me));
	}

	@Test
	public void aShieldedTopicClosesAndAPraisedOneIsNotPraisedAgain() {
		int author = user("被屏蔽者");
		int g = group("屏蔽组");
		int shielded = topic(author, g, "违规话题", 0);
		// Set to state 1, the shielded state this test is named for.
		db().update("articles", shielded, Store.row("state", 1));
		Intent intent = new Intent(ctx, TopicDetailActivity.class).putExtra("art_id", shielded);
		TopicDetailActivity closed = Robolectric.buildActivity(TopicDetailActivity.class, intent).setup().get();
		// A shielded topic makes the detail screen finish itself after showing the toast.
		Backend.waitFor(closed::isFinishing);
		assertEquals("该话题内容被屏蔽,禁止查看!", ShadowToast.getTextOfLatestToast());

		int me = user("点过赞的");
		int t = topic(author, g, "好话题", 1);
		// A praise row keyed by the user id as a string is what marks this user as having praised
		// the topic already.
		db().insert("praises", Store.row("userKey", String.valueOf(me), "targetCode", "Praise", "tid", t));
		SystemUtils.setLoginUserID(ctx, me);
		TopicDetailActivity a = open(t);
		a.findViewById(R.id.clickGoodButton).performClick();
		// The repeat praise is turned down at once, with the toast shown as soon as the button is
		// clicked.
		assertEquals("您已经点过赞了", ShadowToast.getTextOfLatestToast());
		Backend.waitFor(() -> true);
		// The stored praise stays at the 1 set by the fixture.
		assertEquals(1, num(db().get("articles", t), "praise"));
	}

	@Test
	public void aPullAfterMoreCommentsShowsTheFirstPageOnce() {
		int author = user("评论多的");
		int t = topic(author, group("评论组"), "热闹话题", 0);
		// Eleven comments, one more than the ten shown by the first page that the pull returns to
		// below.
		for (int i = 1; i <= 11; i++) {
			db().insert("evaluations", Store.row("userId", author, "targetType", "article", "tid", t, "parentId", 0,
					"content", "评论" + i, "praise", 0, "time", CentaurusServer.now()));
		}
		TopicDetailActivity a = open(t);
		View comments = a.findViewById(R.id.commentListView);
		Backend.waitFor(() -> comments.findViewWithTag("tag_load_more") != null);
		// The load-more row, found by its tag, brings in the eleventh comment.
		comments.findViewWithTag("tag_load_more").performClick();
		Backend.waitFor(() -> texts(comments, R.id.commentContextTextView).size() == 11);

		pull(a.findViewById(R.id.dataScrollView));
		Backend.waitFor(() -> texts(comments, R.id.commentContextTextView).size() != 11);
		List<String> shown = texts(comments, R.id.commentContextTextView);
		assertEquals(10, shown.size());
		// After a pull the list holds exactly ten distinct comments: the first page, with no
		// duplicates carried over from the earlier load-more.
		assertEquals(10, new HashSet<String>(shown).size());
	}
}
