/*
 * Tests the private-message screens: the list of conversations with other users, a single
 * conversation, and sending. Messages go in as privateMessages rows with fromId, toId and isRead.
 * The tests read both the rendered views and the rows the screens update, such as read marks and
 * the per-side delete flags. A blacks row makes the send refuse.
 */
package com.evdatra.centaurus.activity.msg;

import static com.evdatra.centaurus.activity.msg.MessageFixtures.*;
import static com.evdatra.centaurus.activity.msg.MessageListsTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.user.MsgOtherUserListActivity;
import com.evdatra.centaurus.activity.user.UserDialogsActivity;
import com.evdatra.centaurus.server.MessageApi;
import com.evdatra.centaurus.server.Store;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivateMessageTest {

	@After
	public void settle() {
		Backend.settle();
	}

	@Test
	public void conversationsListNewestFirstOpenOneAndDeleteAnother() {
		Store db = db();
		int me = login("私信主人");
		int jia = user("阿甲"), yi = user("阿乙");
		// jia's conversation holds two messages and yi's one. yi's was inserted last, so it heads
		// the list, and jia's row shows the latest of the pair, the reply from me.
		privateMessage(jia, me, "在吗");
		privateMessage(me, jia, "在");
		privateMessage(yi, me, "你好");
		// The invitation notice and the system message appear in their own header views, not as
		// conversation rows.
		MessageApi.notice(db, me, jia, "001", article(jia, "雨天穿搭", 2), 2, "");
		db.insert("systemMessages", Store.row("userId", me, "title", "私信页的系统消息", "content", "", "time", "2026-02-01 09:00:00"));

		MsgOtherUserListActivity screen = Robolectric.buildActivity(MsgOtherUserListActivity.class).setup().get();
		LinearLayout container = (LinearLayout) screen.findViewById(R.id.msgOtherUserContainer);
		// The condition covers both the two conversation rows and the system-message text, so none
		// of the assertions below reads a view before it fills.
		Backend.waitFor(() -> container.getChildCount() == 2 && !text(screen.getWindow().getDecorView(), R.id.msgOtherUser_sysmsg).isEmpty());
		assertEquals("阿乙", text(container.getChildAt(0), R.id.msgotheruser_listitem_nickName));
		assertEquals("你好", text(container.getChildAt(0), R.id.msgotheruser_listitem_content));
		// The time shown is the stored time string unchanged.
		assertEquals(db.first("privateMessages", m -> Store.num(m, "fromId") == yi).get("time"), text(container.getChildAt(0), R.id.msgotheruser_listitem_time));
		assertEquals("阿甲", text(container.getChildAt(1), R.id.msgotheruser_listitem_nickName));
		assertEquals("在", text(container.getChildAt(1), R.id.msgotheruser_listitem_content));
		assertEquals("雨天穿搭", text(screen.getWindow().getDecorView(), R.id.msgOtherUser_invateMsg));
		assertEquals("私信页的系统消息", text(screen.getWindow().getDecorView(), R.id.msgOtherUser_sysmsg));

		clearStarted();
		// Tapping a row's itemView opens the conversation with the other user's id and nickname as
		// extras.
		container.getChildAt(1).findViewById(R.id.itemView).performClick();
		Intent next = Backend.nextStarted();
		assertEquals(UserDialogsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(jia, next.getIntExtra("OTHER_USER_ID", 0));
		assertEquals("阿甲", next.getStringExtra("OTHER_NICKNAME"));

		// Deleting needs confirmation: the row goes only after the dialog's sure button is
		// clicked.
		container.getChildAt(0).findViewById(R.id.delItemButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sureButton).performClick();
		Backend.waitFor(() -> container.getChildCount() == 1);
		assertEquals("阿甲", text(container.getChildAt(0), R.id.msgotheruser_listitem_nickName));
		// gone from this user's side only
		assertEquals(1, Store.num(db.first("privateMessages", m -> Store.num(m, "fromId") == yi), "toDeleted"));
		// me received yi's message, so deleting set toDeleted, while fromDeleted, the sender's
		// flag, stays 0.
		assertEquals(0, Store.num(db.first("privateMessages", m -> Store.num(m, "fromId") == yi), "fromDeleted"));
	}

	@Test
	public void conversationShowsBothSidesAndSendsOnlyAMessageWithText() {
		Store db = db();
		int me = login("对话主人");
		int friend = user("聊友");
		privateMessage(friend, me, "晚上好");
		privateMessage(me, friend, "你好呀");
		// The conversation takes the other user's id, nickname and an empty head icon from the
		// extras.
		Intent intent = new Intent().putExtra("OTHER_USER_ID", friend).putExtra("OTHER_NICKNAME", "聊友").putExtra("OTHER_USER_HEADICON", "");

		UserDialogsActivity dialogs = Robolectric.buildActivity(UserDialogsActivity.class, intent).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) dialogs.findViewById(R.id.user_dialogs_listview);
		Backend.waitFor(() -> rows(list).getCount() == 2);
		// oldest first; the other's message has the head on the left, one's own on the right
		assertEquals("晚上好", text(row(list, 0), R.id.userdialogs_listitem_content));
		// The side is read from child order: the other's row starts with the head icon, and one's
		// own row starts with the content view.
		assertEquals(R.id.userdialogs_listitem_headIcon, ((ViewGroup) row(list, 0)).getChildAt(0).getId());
		assertEquals("你好呀", text(row(list, 1), R.id.userdialogs_listitem_content));
		assertEquals(R.id.userdialogs_listitem_content, ((ViewGroup) row(list, 1)).getChildAt(0).getId());
		// seen, the friend's message is read
		assertEquals(0, db.count("privateMessages", m -> Store.num(m, "toId") == me && Store.num(m, "isRead") == 0));

		EditText reply = (EditText) dialogs.findViewById(R.id.user_dialogs_replytext);
		dialogs.findViewById(R.id.user_dialogs_replybtn).performClick();
		// An empty reply is refused at once with a toast, with nothing to wait for.
		assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
		reply.setText("明天见");
		dialogs.findViewById(R.id.user_dialogs_replybtn).performClick();
		// The sent message is appended last, the input is cleared, and the row is stored unread
		// for the friend, giving three messages involving me in all.
		Backend.waitFor(() -> rows(list).getCount() == 3);
		assertEquals("明天见", text(row(list, 2), R.id.userdialogs_listitem_content));
		assertEquals("", reply.getText().toString());
		assertEquals(1, db.count("privateMessages", m -> Store.num(m, "fromId") == me && Store.num(m, "toId") == friend
				&& "明天见".equals(m.get("message")) && Store.num(m, "isRead") == 0));
		assertEquals(3, db.count("privateMessages", m -> Store.num(m, "fromId") == me || Store.num(m, "toId") == me));
	}

	@Test
	public void aMessageToSomeoneWhoShieldedTheSenderIsNotSent() {
		Store db = db();
		int me = login("被屏蔽者");
		int other = user("屏蔽者");
		// other blocks me with this row (userId other, targetId me), so the send ends in a toast
		// and writes no row.
		db.insert("blacks", Store.row("userId", other, "targetId", me));
		Intent intent = new Intent().putExtra("OTHER_USER_ID", other).putExtra("OTHER_NICKNAME", "屏蔽者").putExtra("OTHER_USER_HEADICON", "");

		UserDialogsActivity dialogs = Robolectric.buildActivity(UserDialogsActivity.class, intent).setup().get();
		((EditText) dialogs.findViewById(R.id.user_dialogs_replytext)).setText("在吗");
		dialogs.findViewById(R.id.user_dialogs_replybtn).performClick();
		Backend.waitFor(() -> "对方已屏蔽你的私信".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, db.count("privateMessages", m -> Store.num(m, "fromId") == me));
	}
}
