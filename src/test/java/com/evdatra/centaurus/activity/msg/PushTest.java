/*
 * Exercises the push path. A payload handed to the push SDK's sendTestMessage reaches the app,
 * which may set the new-message flags and post a notification. Tapping that notification goes
 * through NotificationActivity to the matching screen. The tests compare notification counts
 * before and after to see whether one was posted. They follow the chain of screens by building
 * each intent that Backend.nextStarted returns.
 */
package com.evdatra.centaurus.activity.msg;

import static com.evdatra.centaurus.activity.msg.MessageFixtures.*;
import static com.evdatra.centaurus.activity.msg.MessageListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.MainActivity;
import com.evdatra.centaurus.activity.NotificationActivity;
import com.evdatra.centaurus.activity.WellcomeActivity;
import com.evdatra.centaurus.activity.user.UserDialogsActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.server.Store;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.igexin.sdk.PushManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@After
	public void settle() {
		Backend.settle();
	}

	@Test
	public void aPushShowsANotificationSetsTheMarkAndItsTapOpensTheMessage() {
		Store db = db();
		int me = login("推送接收者");
		int msgId = (Integer) db.insert("systemMessages", Store.row("userId", me, "title", "活动通知", "content", "周末有活动parsec_mmm活动组",
				"time", "2026-03-01 08:00:00")).get("id");
		Application app = RuntimeEnvironment.getApplication();
		// The private-mail flag starts false, so the push can be seen to set it.
		SystemUtils.setHasNewPrvMailState(app, false);
		// MainActivity is set up and the app marked running, so the tap goes straight to the
		// detail, unlike the cold-start test below.
		Robolectric.buildActivity(MainActivity.class).setup();
		SystemUtils.setAppRunState(app, true);
		ShadowNotificationManager notifications = notifications(app);
		// Counted before the push, since setup may already have posted notifications.
		int shown = notifications.size();

		// The payload's tid is the system message id, and its userId is the logged-in user.
		push(app, "{\"noticeType\":\"007\",\"tid\":" + msgId + ",\"userId\":" + me + ",\"title\":\"活动通知\"}");
		Backend.waitFor(() -> notifications.size() > shown);
		assertTrue(SystemUtils.getNewPrvMailState(app));
		// The notification is posted under SystemConfig.NOTIFICATION_ID, with the payload's title
		// as its text.
		Notification n = notifications.getNotification(SystemConfig.NOTIFICATION_ID);
		assertEquals("活动通知", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		clearStarted();
		// The content PendingIntent's saved intent is replayed into NotificationActivity, which
		// starts the detail, and the count drops back to what it was before the push.
		Robolectric.buildActivity(NotificationActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
		Intent next = Backend.nextStarted();
		assertEquals(SysMsgDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(shown, notifications.size());
		SysMsgDetailActivity detail = Robolectric.buildActivity(SysMsgDetailActivity.class, next).setup().get();
		Backend.waitFor(() -> !text(detail.getWindow().getDecorView(), R.id.sysmsg_detail_teamname).isEmpty());
		assertEquals("周末有活动", text(detail.getWindow().getDecorView(), R.id.sysmsg_detail_webview));
		assertEquals("活动组", text(detail.getWindow().getDecorView(), R.id.sysmsg_detail_teamname));
		// Opening the detail writes exactly one systemMsgReads row for this user and message.
		assertEquals(1, db.count("systemMsgReads", r -> Store.num(r, "userId") == me && Store.num(r, "msgId") == msgId));
	}

	@Test
	public void aPushForAnotherUserSetsTheNewMessageMarkButShowsNothing() {
		login("旁观者");
		int other = user("真正的收件人");
		Application app = RuntimeEnvironment.getApplication();
		SystemUtils.setHasNewMsgState(app, false);
		SystemUtils.setHasNewPrvMailState(app, false);
		int shown = notifications(app).size();

		// userId names someone other than the logged-in user: the new-message flag is still set,
		// but the private-mail flag stays off and nothing is posted.
		push(app, "{\"noticeType\":\"005\",\"userId\":" + other + ",\"title\":\"有人赞了你\"}");
		Backend.waitFor(() -> SystemUtils.getNewMsgState(app));
		assertFalse(SystemUtils.getNewPrvMailState(app));
		assertEquals(shown, notifications(app).size());
	}

	@Test
	public void aTapWhenTheAppIsNotRunningStartsItAndOpensTheConversation() {
		int me = login("冷启动的人");
		int friend = user("来信人");
		privateMessage(friend, me, "看到请回复");
		Application app = RuntimeEnvironment.getApplication();
		// App not running and the guide already read: the tap goes to the welcome screen, then
		// main, then the conversation, each started by the one before.
		SystemUtils.setAppRunState(app, false);
		SystemUtils.setGuideReadState(app, true);
		Intent tap = new Intent(app, NotificationActivity.class)
				.putExtra("push_msg_content", "{\"noticeType\":\"006\",\"tid\":" + friend + ",\"title\":\"你有新私信\"}");

		clearStarted();
		Robolectric.buildActivity(NotificationActivity.class, tap).setup();
		Intent welcome = Backend.nextStarted();
		assertEquals(WellcomeActivity.class.getName(), welcome.getComponent().getClassName());
		Robolectric.buildActivity(WellcomeActivity.class, welcome).setup();
		Intent main = Backend.nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, main).setup();
		Intent next = Backend.nextStarted();
		assertEquals(UserDialogsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(friend, next.getIntExtra("OTHER_USER_ID", 0));

		// the conversation first asks who the other user is
		UserDialogsActivity dialogs = Robolectric.buildActivity(UserDialogsActivity.class, next).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) dialogs.findViewById(R.id.user_dialogs_listview);
		Backend.waitFor(() -> rows(list).getCount() == 1);
		assertEquals("看到请回复", text(row(list, 0), R.id.userdialogs_listitem_content));
		// The title shows the sender's nickname from the users row.
		assertEquals("来信人", text(dialogs.getWindow().getDecorView(), R.id.titleTextView));
	}

	private static ShadowNotificationManager notifications(Context app) {
		// Robolectric's shadow of the system NotificationManager records every notification posted
		// in the test.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static void push(Context app, String payload) {
		// The payload is sent as UTF-8 bytes, which keeps the Chinese titles intact.
		PushManager.sendTestMessage(app, payload.getBytes(StandardCharsets.UTF_8));
	}
}
