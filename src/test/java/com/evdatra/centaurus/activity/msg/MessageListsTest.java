/*
 * Checks the notice index, the system-message list and the invitation and expert-reply lists
 * against rows put into the Backend store. Each test logs a user in and creates notices through
 * MessageApi.notice or direct inserts. It then builds the activity, waits for the list to fill,
 * and reads the rendered rows and the intents that taps start. The tests also check side effects:
 * notices marked read, read marks on system messages, and the new-message flag in SystemUtils.
 */
package com.evdatra.centaurus.activity.msg;

import static com.evdatra.centaurus.activity.msg.MessageFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.collocation.CollocationReplyDetailActivity;
import com.evdatra.centaurus.activity.friend.FriendDetailActivity;
import com.evdatra.centaurus.activity.group.TopicDetailActivity;
import com.evdatra.centaurus.activity.user.ExpertReplyMsgListActivity;
import com.evdatra.centaurus.activity.user.InviteMsgListActivity;
import com.evdatra.centaurus.activity.user.SystemMsgActivity;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.server.MessageApi;
import com.evdatra.centaurus.server.Store;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageListsTest {

	@After
	public void settle() {
		Backend.settle();
	}

	@Test
	public void noticeIndexShowsFollowsCommentsAndPraisesAndReadsThem() {
		Store db = db();
		int me = login("通知主人");
		int fan = user("小粉"), critic = user("评论家"), liker = user("点赞人");
		int topic = article(me, "春天穿什么", 3);
		// The four notices land one in the follow list, one in the comment list carrying its text,
		// and two in the praise list.
		MessageApi.notice(db, me, fan, "003", fan, 0, "");
		MessageApi.notice(db, me, critic, "004", topic, 3, "很有想法");
		MessageApi.notice(db, me, liker, "005", topic, 3, "");
		MessageApi.notice(db, me, liker, "015", topic, 3, "");
		// The new-message flag is set first, so the index can be seen to clear it on opening.
		SystemUtils.setHasNewMsgState(RuntimeEnvironment.getApplication(), true);

		SystemNoticeIndexActivity index = Robolectric.buildActivity(SystemNoticeIndexActivity.class).setup().get();
		// All three lists are awaited together, so no later assertion reads a list that has not
		// filled yet.
		Backend.waitFor(() -> rows(index.attent_view).getCount() == 1 && rows(index.evaluate_view).getCount() == 1
				&& rows(index.praise_view).getCount() == 2);
		assertFalse(SystemUtils.getNewMsgState(index));
		assertEquals("小粉 关注了你", text(row(index.attent_view, 0), R.id.attent_notice_listitem_content));
		assertEquals("评论家 评论了你的话题 “春天穿什么” ", text(row(index.evaluate_view, 0), R.id.evaluate_notice_listitem_content));
		assertEquals("很有想法", text(row(index.evaluate_view, 0), R.id.evaluate_notice_listitem_evaluate));
		// Of the two praises, the one inserted last shows first.
		assertEquals("点赞人 赞了你关于话题 “春天穿什么” 的评论 ", text(row(index.praise_view, 0), R.id.praise_notice_listitem_content));
		assertEquals("点赞人 赞了你的话题 “春天穿什么” ", text(row(index.praise_view, 1), R.id.praise_notice_listitem_content));
		// listed, they are read: the user centre's count of unread notices falls to none
		assertEquals(0, db.count("notices", n -> Store.num(n, "userId") == me && Store.num(n, "isRead") == 0));

		((RadioGroup) index.findViewById(R.id.tab_radio_group)).check(R.id.system_notice_praise);
		// Checking the praise tab moves the pager to page 2, and paging to 1 checks the comment
		// tab, so tabs and pager stay in step both ways.
		assertEquals(2, ((ViewPager) index.findViewById(R.id.pager_content)).getCurrentItem());
		((ViewPager) index.findViewById(R.id.pager_content)).setCurrentItem(1);
		assertEquals(R.id.system_notice_evaluate, ((RadioGroup) index.findViewById(R.id.tab_radio_group)).getCheckedRadioButtonId());

		clearStarted();
		click(index.praise_view, 1);
		// Praise row 1 is the praise of the topic itself, so its tap opens TopicDetailActivity
		// with the topic id as art_id.
		Intent detail = Backend.nextStarted();
		assertEquals(TopicDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(topic, detail.getIntExtra("art_id", 0));
		click(index.attent_view, 0);
		detail = Backend.nextStarted();
		assertEquals(FriendDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(fan, detail.getIntExtra("user_id", 0));
	}

	@Test
	public void systemMessagesListOnlyTheUsersAndOneOpensItsDetail() {
		Store db = db();
		int me = login("系统消息读者");
		int other = user("别人");
		// A message with userId 0 still lists for this user, next to the user's own message; the
		// message for the other user must not list.
		db.insert("systemMessages", Store.row("userId", 0, "title", "欢迎加入", "content", "你好<br>parsec_mmm半人马团队", "time", "2026-01-02 10:00:00"));
		db.insert("systemMessages", Store.row("userId", other, "title", "给别人的", "content", "别人", "time", "2026-01-03 10:00:00"));
		db.insert("systemMessages", Store.row("userId", me, "title", "积分到账", "content", "你得了10分", "time", "2026-01-04 10:00:00"));

		SystemMsgActivity msgs = Robolectric.buildActivity(SystemMsgActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) msgs.findViewById(R.id.msg_listview);
		Backend.waitFor(() -> rows(list).getCount() > 0);
		// newest first, and none of another user's
		assertEquals("积分到账", text(row(list, 0), R.id.common_msglist_title));
		assertEquals("欢迎加入", text(row(list, 1), R.id.common_msglist_title));
		// Any further rows are checked too, so the other user's message is absent from the whole
		// list.
		for (int i = 2; i < rows(list).getCount(); i++) {
			assertFalse(text(row(list, i), R.id.common_msglist_title).equals("给别人的"));
		}
		// The title color before opening, compared below with the color after the detail screen
		// has run.
		int unread = ((TextView) row(list, 1).findViewById(R.id.common_msglist_title)).getCurrentTextColor();

		clearStarted();
		click(list, 1);
		Intent next = Backend.nextStarted();
		SysMsgDetailActivity detail = Robolectric.buildActivity(SysMsgDetailActivity.class, next).setup().get();
		// The content is split at the marker: what comes before it, with the break tag gone and
		// trimmed, fills the web view, and what follows is the team name.
		assertEquals("你好", text(detail.getWindow().getDecorView(), R.id.sysmsg_detail_webview).trim());
		assertEquals("半人马团队", text(detail.getWindow().getDecorView(), R.id.sysmsg_detail_teamname));
		assertEquals("2026-01-02 10:00:00", text(detail.getWindow().getDecorView(), R.id.sysmsg_detail_time));
		// back on the list, the message read is grayed
		int read = ((TextView) row(list, 1).findViewById(R.id.common_msglist_title)).getCurrentTextColor();
		// row() rebuilds the view from the adapter's current data, so the gray comes from the read
		// state alone, without resuming the list activity.
		assertEquals(msgs.getResources().getColor(R.color.gray_up), read);
		assertTrue(read != unread);
	}

	@Test
	public void invitationsAndExpertRepliesListAndOpenTheirArticles() {
		Store db = db();
		int me = login("被邀请者");
		int friend = user("邀请人"), expert = user("搭配师");
		int topic = article(friend, "周末穿搭", 2);
		// The question has an empty title; the expert's reply notice carries the text that titles
		// its row.
		int question = article(me, "", -2);
		MessageApi.notice(db, me, friend, "001", topic, 2, "");
		MessageApi.notice(db, me, expert, "002", question, -2, "配一双白鞋");

		InviteMsgListActivity invites = Robolectric.buildActivity(InviteMsgListActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) invites.findViewById(R.id.msg_listview);
		// Only the invitation lists here; the expert reply goes to the other screen, so each list
		// waits for exactly one row.
		Backend.waitFor(() -> rows(list).getCount() == 1);
		assertEquals("邀请人", text(row(list, 0), R.id.invitemsg_listitem_nickName));
		assertEquals("邀请您点评话题“周末穿搭”", text(row(list, 0), R.id.invitemsg_listitem_content));
		clearStarted();
		click(list, 0);
		Intent next = Backend.nextStarted();
		assertEquals(TopicDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(topic, next.getIntExtra("art_id", 0));

		ExpertReplyMsgListActivity replies = Robolectric.buildActivity(ExpertReplyMsgListActivity.class).setup().get();
		PullToRefreshListView replyList = (PullToRefreshListView) replies.findViewById(R.id.msg_listview);
		Backend.waitFor(() -> rows(replyList).getCount() == 1);
		assertEquals("配一双白鞋", text(row(replyList, 0), R.id.common_msglist_title));
		click(replyList, 0);
		next = Backend.nextStarted();
		assertEquals(CollocationReplyDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(question, next.getIntExtra("art_id", 0));
	}

	/**
	 * Also used by the other message tests through a static import.
	 */
	static String text(android.view.View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
