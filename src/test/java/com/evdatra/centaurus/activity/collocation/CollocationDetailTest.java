/*
 * Robolectric tests of CollocationDetailActivity. prepare writes an owner, a logged-in viewer and
 * a two-photo outfit into the store; openDetail opens the screen for art and waits until the
 * comment list has loaded. The tests drive praise, comments with a photo, replies, photo removal,
 * favourites, sharing, reporting, full-screen photo browsing and pull-to-refresh, and check both
 * the views and the store rows and notices the server writes. The fields owner, me, art and
 * content are shared by prepare, openDetail and the tests, with art left at 0 meaning prepare has
 * not run yet. tearDown also turns ShareSDK's test share completion back off.
 */
package com.evdatra.centaurus.activity.collocation;

import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.db;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.findText;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.image;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.login;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.outfit;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.threadsOf;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.unique;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.user;
import static com.evdatra.centaurus.server.Store.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.pub.ManyPicBrowseActivity;
import com.evdatra.centaurus.activity.pub.SinglerPicBrowseActivity;
import com.evdatra.centaurus.fragment.ChoosePhotoDialog;
import com.evdatra.centaurus.server.CentaurusServer;
import com.evdatra.centaurus.server.Store;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import com.evdatra.centaurus.plugin.album2.LocalAlbumTest.MediaProvider;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import cn.sharesdk.framework.ShareSDK;

@RunWith(RobolectricTestRunner.class)
public class CollocationDetailTest {
	/**
	 * Holds the generated PNG files handed to the media provider; JUnit deletes the folder after
	 * each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for every test method, so art starts at 0 in each test.
	 */
	int owner, me, art;
	String content;

	@After
	public void tearDown() {
		Backend.settle();
		CollocationFixtures.logout();
		ShareSDK.setTestShareCompletes(false);
	}

	/** owner 的一条两张图的搭配, me 已登录(身高标签与搭配相同) */
	void prepare() {
		Backend.get();
		owner = user(unique("owner"));
		me = user(unique("me"));
		content = unique("outfit");
		// The outfit's bodyHeight "7" equals the height passed to login, which is the match the
		// first test expects to see as a pink height tag.
		art = outfit(owner, content, 2, "bodyHeight", "7");
		login(me, "7", "0", "0", "0");
	}

	CollocationDetailActivity openDetail() {
		// Tests that must add rows before the screen opens call prepare themselves; the rest let
		// openDetail do it.
		if (art == 0) {
			prepare();
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollocationDetailActivity.class).putExtra("art_id", art);
		CollocationDetailActivity detail = Robolectric.buildActivity(CollocationDetailActivity.class, intent).setup().get();
		// Either the empty-list message or at least one row means the comment request has
		// finished, whether or not the outfit has comments.
		Backend.waitFor(() -> findText(detail.findViewById(R.id.commentListView), detail.getString(R.string.no_comment_msg)) != null
				|| ((ViewGroup) detail.findViewById(R.id.commentListView)).getChildCount() > 0);
		return detail;
	}

	Map<String, Object> comment(int userId, int articleId, String text) {
		// Writes a top-level comment (parentId 0, no praise) on the outfit and returns the
		// inserted row, whose id the tests read.
		return db().insert("evaluations", Store.row("userId", userId, "targetType", "article", "tid", articleId, "parentId", 0,
				"content", text, "praise", 0, "time", CentaurusServer.now()));
	}

	int notices(int to, String type, int tid) {
		// Counts notices sent to user to whose noticeType string equals type and whose tid is the
		// given outfit.
		return db().count("notices", n -> num(n, "userId") == to && type.equals(n.get("noticeType")) && num(n, "tid") == tid);
	}

	@Test
	public void opensTheDetailAndPraisesTheOutfitAndAComment() {
		prepare();
		String said = unique("nice");
		// The comment is written by a third user so its praise notice is checked against that user
		// rather than the owner.
		int other = user(unique("other"));
		int commentId = num(comment(other, art, said), "id");
		CollocationDetailActivity detail = openDetail();
		assertEquals(content, ((TextView) detail.findViewById(R.id.collocationSummaryTextView)).getText().toString());
		assertEquals("赞 0", ((TextView) detail.findViewById(R.id.clickGoodsTotalTextView)).getText().toString());
		// One page per picture, matching the two pictures written by prepare.
		assertEquals(2, ((ViewPager) detail.findViewById(R.id.photoViewPager)).getAdapter().getCount());
		assertEquals(detail.getResources().getColor(R.color.pink), ((TextView) detail.findViewById(R.id.heightTagTextView)).getCurrentTextColor());
		assertNotNull(findText(detail.findViewById(R.id.commentListView), said));

		detail.findViewById(R.id.clickGoodButton).performClick();
		Backend.waitFor(() -> "赞 1".equals(((TextView) detail.findViewById(R.id.clickGoodsTotalTextView)).getText().toString()));
		// The praise must reach the store as well as the label, together with one notice to the
		// owner.
		assertEquals(1, num(db().get("articles", art), "praise"));
		assertEquals(1, notices(owner, "005", art));
		// A second praise is refused with a toast, which is checked at once without waiting.
		detail.findViewById(R.id.clickGoodButton).performClick();
		assertEquals("您已经点过赞了", ShadowToast.getTextOfLatestToast());

		View row = commentRow(detail, said);
		row.findViewById(R.id.commentClickGoodButton).performClick();
		// Praising a comment updates the count in its own row and sends a notice to the comment's
		// author.
		Backend.waitFor(() -> "1".equals(((TextView) row.findViewById(R.id.commentGoodTotalTextView)).getText().toString()));
		assertEquals(1, num(db().get("evaluations", commentId), "praise"));
		assertEquals(1, notices(other, "015", art));
	}

	/** 评论列表里内容为 said 的那一行 */
	static View commentRow(CollocationDetailActivity detail, String said) {
		// Climbs from the text to its first ancestor that holds a comment praise button, which is
		// the whole comment row; the text must be on screen, or findText returns null.
		View v = findText(detail.findViewById(R.id.commentListView), said);
		while (v.findViewById(R.id.commentClickGoodButton) == null) {
			v = (View) v.getParent();
		}
		return v;
	}

	@Test
	public void commentsWithAPhotoAndRepliesToAComment() throws Exception {
		// One 60 by 80 PNG in the media provider, so the album shows a single picture to pick.
		MediaProvider.put(Arrays.asList(image(tmp.getRoot(), unique("c") + ".png", 60, 80)));
		prepare();
		String first = unique("first");
		int ownerComment = num(comment(owner, art, first), "id");
		CollocationDetailActivity detail = openDetail();
		// The add-image button opens ChoosePhotoDialog; its album button starts LocalAlbum for a
		// result, which pickInAlbum completes.
		detail.findViewById(R.id.addImageButton).performClick();
		((ChoosePhotoDialog) ShadowDialog.getLatestDialog()).getAlbumButton().performClick();
		CollocationFixtures.pickInAlbum(detail, 1);
		ViewGroup picGrid = (ViewGroup) detail.findViewById(R.id.picGridView);
		assertEquals(1, picGrid.getChildCount());

		String said = unique("with photo");
		((EditText) detail.findViewById(R.id.commentEditText)).setText(said);
		// Submitting must post the comment, raise the outfit's evaluate count, notify the owner
		// and empty the picked-photo grid.
		detail.findViewById(R.id.subCommentButton).performClick();
		Backend.waitFor(() -> findText(detail.findViewById(R.id.commentListView), said) != null);
		Map<String, Object> mine = db().first("evaluations", e -> said.equals(e.get("content")));
		assertEquals(art, num(mine, "tid"));
		assertEquals(1, num(db().get("articles", art), "evaluate"));
		assertEquals(1, notices(owner, "004", art));
		assertEquals(0, picGrid.getChildCount());
		// The photo is uploaded separately by one run of PollingService; the wait ends once
		// exactly one picture row points at the new comment.
		CollocationFixtures.runUploadService(() -> db().count("evaluationPics", p -> num(p, "evaluateId") == num(mine, "id")) == 1);
		String second = unique("second");
		((EditText) detail.findViewById(R.id.commentEditText)).setText(second);
		detail.findViewById(R.id.subCommentButton).performClick();
		Backend.waitFor(() -> findText(detail.findViewById(R.id.commentListView), second) != null);
		assertEquals("评论 2", ((TextView) detail.findViewById(R.id.commentTotalTextView)).getText().toString());

		// 回复 owner 的评论
		View row = commentRow(detail, first);
		// The reply button makes the next submit a reply to the owner's comment; the stored row's
		// parentId must be that comment's id.
		row.findViewById(R.id.replyCommentButton).performClick();
		String reply = unique("reply");
		((EditText) detail.findViewById(R.id.commentEditText)).setText(reply);
		detail.findViewById(R.id.subCommentButton).performClick();
		Backend.waitFor(() -> findText(detail.findViewById(R.id.commentListView), reply) != null);
		// The row is looked up again after the reply, so the assertion reads the row now on
		// screen.
		View shown = commentRow(detail, first);
		assertNotNull(findText(shown.findViewById(R.id.secondCommentListView), reply));
		assertEquals(ownerComment, num(db().first("evaluations", e -> reply.equals(e.get("content"))), "parentId"));
		assertEquals(1, notices(owner, "014", art));
		// 上传完成的评论照片随评论显示
		assertEquals(1, ((ViewGroup) commentRow(detail, said).findViewById(R.id.commentPhotoGridView)).getChildCount());
	}

	@Test
	public void removesAPickedPhotoBeforeCommenting() throws Exception {
		// Two pictures are offered so that one can be removed and one kept.
		MediaProvider.put(Arrays.asList(image(tmp.getRoot(), unique("p") + ".png", 60, 80), image(tmp.getRoot(), unique("q") + ".png", 60, 80)));
		CollocationDetailActivity detail = openDetail();
		detail.findViewById(R.id.addImageButton).performClick();
		((ChoosePhotoDialog) ShadowDialog.getLatestDialog()).getAlbumButton().performClick();
		CollocationFixtures.pickInAlbum(detail, 2);
		ViewGroup picGrid = (ViewGroup) detail.findViewById(R.id.picGridView);
		// The kept view is held so the test can check that the same view stays at position 0, not
		// a rebuilt one.
		View first = picGrid.getChildAt(0);
		picGrid.getChildAt(1).findViewById(R.id.delPhotoButton).performClick();
		// Removal goes through a confirm dialog; the grid only shrinks after sureButton.
		ShadowDialog.getLatestDialog().findViewById(R.id.sureButton).performClick();
		assertEquals(1, picGrid.getChildCount());
		assertEquals(first, picGrid.getChildAt(0));
	}

	@Test
	public void favouritesAndUnfavourites() {
		CollocationDetailActivity detail = openDetail();
		detail.findViewById(R.id.favButton).performClick();
		Backend.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// A favourite row for this user and outfit with itemType "1"; unfavouriting must remove
		// it, so the second count ignores itemType.
		assertEquals(1, db().count("favorites", f -> num(f, "userId") == me && num(f, "itemId") == art && "1".equals(f.get("itemType"))));
		detail.findViewById(R.id.favButton).performClick();
		Backend.waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, db().count("favorites", f -> num(f, "userId") == me && num(f, "itemId") == art));
	}

	@Test
	public void aCompletedShareSendsTheShareAction() {
		CollocationDetailActivity detail = openDetail();
		// Makes the shared share call complete at once; tearDown turns this off again.
		ShareSDK.setTestShareCompletes(true);
		detail.findViewById(R.id.shareSingWeiboButton).performClick();
		// A completed share must write one Share action for this user and outfit, and show the
		// success toast.
		Backend.waitFor(() -> db().count("userActions", a -> num(a, "userId") == me && "Share".equals(a.get("targetCode")) && num(a, "tid") == art) == 1);
		assertTrue(ShadowToast.showedToast("分享成功"));
	}

	@Test
	public void reportsTheOutfit() {
		CollocationDetailActivity detail = openDetail();
		// The custom button shows the report panel; reportButton2 sends a report whose type is
		// stored as "广告骚扰", titled with the outfit content, and then hides the panel.
		detail.findViewById(R.id.customButton).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.reportView).getVisibility());
		detail.findViewById(R.id.reportButton2).performClick();
		Backend.waitFor(() -> "感谢您的举报!".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, Object> report = db().first("reports", r -> num(r, "targetId") == art);
		assertEquals(me, num(report, "userId"));
		assertEquals("广告骚扰", report.get("reportType"));
		assertEquals(content, report.get("targetTitle"));
		assertEquals(View.GONE, detail.findViewById(R.id.reportView).getVisibility());
	}

	@Test
	public void viewsItsPhotosFullScreen() {
		prepare();
		String said = unique("see");
		int id = num(comment(owner, art, said), "id");
		// Gives the comment one picture so its row shows a single photo view for the second half
		// of the test.
		db().insert("evaluationPics", Store.row("evaluateId", id, "picUrl", Backend.get().base() + "/static/post_guide.png"));
		CollocationDetailActivity detail = openDetail();
		// The row is found before any browse screen opens and is reused after coming back.
		View comment = commentRow(detail, said);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.photoViewPager);
		// A tap on a pager page opens ManyPicBrowseActivity, whose page counter shows "2" for the
		// outfit's two pictures.
		pager.getChildAt(0).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(ManyPicBrowseActivity.class.getName(), intent.getComponent().getClassName());
		ManyPicBrowseActivity browse = Robolectric.buildActivity(ManyPicBrowseActivity.class, intent).setup().get();
		assertEquals("2", ((TextView) browse.findViewById(R.id.countPageTextView)).getText().toString());
		ViewPager photos = (ViewPager) browse.findViewById(R.id.photoViewPager);
		// Waits until the first full-screen picture has loaded from the server.
		Backend.waitFor(() -> ((ImageView) photos.getChildAt(0)).getDrawable() != null);
		browse.findViewById(R.id.backButton).performClick();
		assertTrue(browse.isFinishing());

		// 评论里的单张照片用单图浏览
		comment.findViewById(R.id.photoImageView).performClick();
		intent = shadowOf(detail).getNextStartedActivity();
		SinglerPicBrowseActivity single = Robolectric.buildActivity(SinglerPicBrowseActivity.class, intent).setup().get();
		Backend.waitFor(() -> ((ImageView) single.findViewById(R.id.photoImageView)).getDrawable() != null);
	}

	@Test
	public void pullingToRefreshReloadsThePhotosWithOneCarouselThatEndsWithTheScreen() throws Exception {
		prepare();
		// Replaces the outfit from prepare with a three-picture one; openDetail is not used
		// because the ActivityController is needed to destroy the screen later.
		art = outfit(owner, content, 3);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollocationDetailActivity.class).putExtra("art_id", art);
		ActivityController<CollocationDetailActivity> detail = Robolectric.buildActivity(CollocationDetailActivity.class, intent).setup();
		ViewPager photos = (ViewPager) detail.get().findViewById(R.id.photoViewPager);
		Backend.waitFor(() -> photos.getAdapter() != null);
		// 翻到第二张时作者删了一张照片, 用户下拉刷新
		photos.setCurrentItem(1);
		db().delete("articlePics", p -> num(p, "articleId") == art && num(p, "sortNo") == 2);
		CollocationFixtures.pull((PullToRefreshBase<?>) detail.get().findViewById(R.id.dataScrollView));
		// After the pull the adapter must hold the two remaining pictures, and the pager must hold
		// exactly two page views with none left from before.
		Backend.waitFor(() -> photos.getAdapter().getCount() == 2);
		assertEquals(2, photos.getChildCount());
		// One carousel thread after the refresh means the reload did not start a second one;
		// destroying the screen must end it.
		Backend.waitFor(() -> threadsOf(CollocationDetailActivity.class) == 1);
		detail.pause().stop().destroy();
		Backend.waitFor(() -> threadsOf(CollocationDetailActivity.class) == 0);
	}
}
