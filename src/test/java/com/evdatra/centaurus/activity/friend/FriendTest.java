/*
 * Covers the friend screens against the server's store. The tests show a friend's detail with
 * counters and row fragments that open posts, followed groups and profile; following, blocking
 * mail and unfollowing; the address book of followed users with a letter index and search;
 * refusals for guests and for following oneself; and pull-to-refresh ending on failure or on an
 * empty list. Each test seeds rows through UserFixtures and Store, starts an activity and polls
 * Backend.waitFor until the asynchronous load shows. The open helper clicks a row fragment and
 * builds the activity it started, article inserts a published article, and text reads a TextView.
 */
package com.evdatra.centaurus.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.collocation.CollocationFixtures;
import com.evdatra.centaurus.activity.group.GroupFixtures;
import com.evdatra.centaurus.activity.user.UserAddressBookActivity;
import com.evdatra.centaurus.activity.user.UserFixtures;
import com.evdatra.centaurus.activity.user.UserLoginActivity;
import com.evdatra.centaurus.server.CentaurusServer;
import com.evdatra.centaurus.server.Store;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FriendTest {

	@After
	public void settle() {
		Backend.settle();
	}

	@Test
	public void showsAFriendsDetailPostsFollowedGroupsAndProfile() {
		Store db = Backend.get().store;
		// These profile fields reappear later: score as "20", intro as the sign, and address,
		// brand and magazine on the profile screen.
		int friend = UserFixtures.user("friend", "score", 20, "intro", "爱穿裙子", "address", "上海", "brand", "无印", "magazine", "瑞丽");
		UserFixtures.login(UserFixtures.user("me"));
		// One fan follows the friend and the friend follows nobody, which gives the counters 1 and
		// 0.
		db.insert("follows", Store.row("userId", UserFixtures.user("fan"), "targetId", friend));
		int group = (Integer) db.insert("groups", Store.row("title", "通勤穿搭", "iconUrl", "")).get("id");
		db.insert("groupFollows", Store.row("userId", friend, "groupId", group));
		// The outfit (fkType -1) has 3 praises and the group topic has 0, so the praise total
		// shows 3.
		article(friend, -1, "", "周末的搭配", 3);
		article(friend, group, "周一穿什么", "", 0);
		db.insert("wardrobePhotos", Store.row("userId", friend, "clothesType", "skirt", "picUrl", ""));

		FragmentActivity detail = UserFixtures.start(FriendDetailActivity.class, "user_id", friend);
		Backend.waitFor(() -> UserFixtures.nick(friend).equals(text(detail, R.id.userNickNameTextView)));
		assertEquals("20", text(detail, R.id.userScoreTextView));
		assertEquals("爱穿裙子", text(detail, R.id.userSignTextView));
		assertEquals("1", text(detail, R.id.focusHeTotalTextView));
		assertEquals("0", text(detail, R.id.heFocusTotalTextView));
		assertEquals("3", text(detail, R.id.clickGoodTotalTextView));
		// a photo the watcher hasn't seen marks the wardrobe row
		assertEquals(View.VISIBLE, detail.findViewById(R.id.friendWardrobeItemFragment).findViewById(R.id.updateFlagIconTextView).getVisibility());

		Activity posts = open(detail, R.id.friendRecentItemFragment, FriendDynamicActivity.class);
		ListView rows = ((PullToRefreshListView) posts.findViewById(R.id.msg_listview)).getRefreshableView();
		// The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter, so the test reads
		// the wrapped adapter to count only the article rows.
		ListAdapter postsAdapter = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
		Backend.waitFor(() -> postsAdapter.getCount() == 2);
		// Row 0 shows the group topic's title; that article has a title but empty content.
		assertEquals("周一穿什么", text(postsAdapter.getView(0, null, rows), R.id.userdynamic_listitem_content));

		Activity groups = open(detail, R.id.friendGroupItemFragment, FriendFocusGroupActivity.class);
		ViewGroup list = (ViewGroup) groups.findViewById(R.id.dataListView);
		// The one followed group is listed with its name and the title of its topic.
		Backend.waitFor(() -> list.getChildCount() == 1);
		assertEquals("通勤穿搭", text(list.getChildAt(0), R.id.groupNameTextView));
		assertEquals("周一穿什么", text(list.getChildAt(0), R.id.topicTitleTextView));

		Activity profile = open(detail, R.id.friendDetailItemFragment, FriendInfoActivity.class);
		// The profile fields are asserted straight after setup, without polling.
		assertEquals("上海", text(profile, R.id.areaTextView));
		assertEquals("无印", text(profile, R.id.likeBrandTextView));
		assertEquals("瑞丽", text(profile, R.id.likeMagzTextView));
	}

	@Test
	public void followsBlackListsAndUnfollowsAUser() {
		Store db = Backend.get().store;
		int other = UserFixtures.user("other");
		int me = UserFixtures.login(UserFixtures.user("me"));
		FriendDetailActivity detail = UserFixtures.start(FriendDetailActivity.class, "user_id", other);
		Backend.waitFor(() -> UserFixtures.nick(other).equals(text(detail, R.id.userNickNameTextView)));
		// mail is blocked only for a followed user
		detail.findViewById(R.id.shiledPrvMailButton).performClick();
		// Blocking mail before following only opens a dialog asking to follow first.
		assertEquals("请先关注TA", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView)).getText().toString());

		detail.findViewById(R.id.focusButton).performClick();
		// Following flips the button label and stores a follows row plus a notice of type "003"
		// addressed to the followed user.
		Backend.waitFor(() -> "取消关注".equals(text(detail, R.id.focusButton)));
		assertEquals(1, db.count("follows", f -> Store.num(f, "userId") == me && Store.num(f, "targetId") == other));
		assertEquals(1, db.count("notices", n -> Store.num(n, "userId") == other && Store.num(n, "fromUserId") == me && "003".equals(n.get("noticeType"))));

		FriendDetailActivity again = UserFixtures.start(FriendDetailActivity.class, "user_id", other);
		// A fresh detail screen must show the followed state as loaded from the server.
		Backend.waitFor(() -> "取消关注".equals(text(again, R.id.focusButton)));
		again.findViewById(R.id.customButton).performClick();
		assertEquals(View.VISIBLE, again.findViewById(R.id.menuView).getVisibility());
		again.findViewById(R.id.shiledPrvMailButton).performClick();
		// The block button toggles: the first click adds a blacks row and changes the label, and
		// the second removes the row and restores the label.
		Backend.waitFor(() -> "接受私信".equals(text(again, R.id.shiledPrvMailButtonLabel)));
		assertEquals(1, db.count("blacks", b -> Store.num(b, "userId") == me && Store.num(b, "targetId") == other));
		again.findViewById(R.id.shiledPrvMailButton).performClick();
		Backend.waitFor(() -> "屏蔽私信".equals(text(again, R.id.shiledPrvMailButtonLabel)));
		assertEquals(0, db.count("blacks", b -> Store.num(b, "userId") == me));

		again.findViewById(R.id.focusButton).performClick();
		// Unfollowing restores the button label and removes the follows row.
		Backend.waitFor(() -> "关注TA".equals(text(again, R.id.focusButton)));
		assertEquals(0, db.count("follows", f -> Store.num(f, "userId") == me));
	}

	@Test
	public void listsTheFollowedUsersByLetterWithTheIndexAndSearch() {
		Store db = Backend.get().store;
		int me = UserFixtures.login(UserFixtures.user("me"));
		int bob = 0;
		// Nine names fall into 5 letter groups. amy, Anna and Alex go under A; bob, Bill and Ben
		// under B; and the Chinese names go under their pinyin initials L, W and Z, so W is group
		// 3.
		for (String name : new String[] { "张", "李", "王", "amy", "Anna", "Alex", "bob", "Bill", "Ben" }) {
			int u = UserFixtures.user(name);
			// bob's generated id is kept so the search result can be checked against it.
			bob = name.equals("bob") ? u : bob;
			db.insert("follows", Store.row("userId", me, "targetId", u));
		}
		Activity book = UserFixtures.start(UserAddressBookActivity.class);
		ViewGroup letters = (ViewGroup) book.findViewById(R.id.dataListView);
		// a Chinese name goes under its pinyin initial
		Backend.waitFor(() -> letters.getChildCount() == 5);
		assertEquals("A", text(letters.getChildAt(0), R.id.alphTextView));
		assertEquals("W", text(letters.getChildAt(3), R.id.alphTextView));
		ViewGroup bs = (ViewGroup) letters.getChildAt(1).findViewById(R.id.userListView);
		// Group B holds 3 users, with Ben sorted first.
		assertEquals(3, bs.getChildCount());
		assertTrue(text(bs.getChildAt(0), R.id.userNickNameTextView).startsWith("Ben"));
		// the newest follows on top
		ViewGroup latest = (ViewGroup) book.findViewById(R.id.latestFocusUserGridView);
		// The latest-follows grid shows 4 users, with Ben, the last one followed, first.
		assertEquals(4, latest.getChildCount());
		assertTrue(text(latest.getChildAt(0), R.id.userNickNameTextView).startsWith("Ben"));

		ViewGroup index = (ViewGroup) book.findViewById(R.id.alphIndexListView);
		index.getChildAt(2).performClick();
		// Clicking the third index entry selects B and scrolls the data view exactly to the top of
		// B's section, which must be below 0.
		assertEquals("B", text(book, R.id.curSelectAlphIndexTextView));
		int top = letters.getChildAt(1).getTop();
		assertTrue(top > 0);
		assertEquals(top, book.findViewById(R.id.dataScrollView).getScrollY());

		((TextView) book.findViewById(R.id.keyEditText)).setText("bob");
		ViewGroup found = (ViewGroup) book.findViewById(R.id.searchResultListView);
		// Typing "bob" leaves one search result, and clicking it opens that user's detail with
		// bob's id.
		assertEquals(1, found.getChildCount());
		found.getChildAt(0).performClick();
		Intent next = Backend.nextStarted();
		assertEquals(FriendDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(bob, next.getIntExtra("user_id", 0));
	}

	@Test
	public void aGuestIsSentToLoginAndNobodyFollowsThemselves() {
		int someone = UserFixtures.user("someone");
		FriendDetailActivity asGuest = UserFixtures.start(FriendDetailActivity.class, "user_id", someone);
		Backend.waitFor(() -> UserFixtures.nick(someone).equals(text(asGuest, R.id.userNickNameTextView)));
		asGuest.findViewById(R.id.focusButton).performClick();
		// A guest who presses follow is sent to the login screen instead.
		assertEquals(UserLoginActivity.class.getName(), Backend.nextStarted().getComponent().getClassName());

		UserFixtures.login(someone);
		FriendDetailActivity self = UserFixtures.start(FriendDetailActivity.class, "user_id", someone);
		Backend.waitFor(() -> UserFixtures.nick(someone).equals(text(self, R.id.userNickNameTextView)));
		self.findViewById(R.id.focusButton).performClick();
		// Following oneself is refused with a toast, and no follows row is written.
		assertEquals("您不能关注您自己", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Backend.get().store.count("follows", f -> Store.num(f, "userId") == someone));
	}

	@Test
	public void aPullOnTheFollowedGroupsEndsWhenTheListFailsOrEmpties() {
		Store db = Backend.get().store;
		int friend = UserFixtures.user("puller");
		int group = (Integer) db.insert("groups", Store.row("title", "下拉小组", "iconUrl", "")).get("id");
		db.insert("groupFollows", Store.row("userId", friend, "groupId", group));
		Activity groups = UserFixtures.start(FriendFocusGroupActivity.class, "user_id", friend);
		Backend.waitFor(() -> ((ViewGroup) groups.findViewById(R.id.dataListView)).getChildCount() == 1);
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) groups.findViewById(R.id.dataScrollView);
		// The latch is already open, so the endpoint fails on the first request. The pull must
		// show the not-found view and end the refresh.
		GroupFixtures.failing("api_interesting_concernList", new CountDownLatch(0), () -> {
			CollocationFixtures.pull(scroll);
			Backend.waitFor(() -> groups.findViewById(R.id.notFoundDataView).getVisibility() == View.VISIBLE);
		});
		assertFalse(scroll.isRefreshing());

		db.delete("groupFollows", f -> Store.num(f, "userId") == friend);
		CollocationFixtures.pull(scroll);
		// With no followed groups left, a pull hides the scroll view and also ends the refresh.
		Backend.waitFor(() -> scroll.getVisibility() == View.GONE);
		assertFalse(scroll.isRefreshing());
	}

	/** Clicks the list row fragment of detail, then starts the activity it opens. */
	static Activity open(FragmentActivity detail, int row, Class<? extends Activity> opened) {
		// the row's button is the fragment's view, under the fragment's id
		detail.getSupportFragmentManager().findFragmentById(row).getView().performClick();
		// The click only records a started intent; the test checks its target class and then
		// builds that activity from the same intent.
		Intent next = Backend.nextStarted();
		assertEquals(opened.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(opened, next).setup().get();
	}

	static void article(int userId, int fkType, String title, String content, int praise) {
		// State 0 and a publicTime of now make the row a published article; evaluate starts at 0.
		Backend.get().store.insert("articles", Store.row("userId", userId, "fkType", fkType, "title", title, "content", content,
				"state", 0, "praise", praise, "evaluate", 0, "publicTime", CentaurusServer.now()));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
