/*
 * Tests the user centre fragment inside MainActivity: the figures it shows for a signed-in user,
 * the new-message flags raised by pushed messages, and the retry view shown when the signed-in id
 * matches no user. Follows, notices and private messages are seeded in Backend's store before
 * MainActivity is built. Each test waits until the fragment shows its data before asserting.
 */
package com.evdatra.centaurus.activity.user;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.MainActivity;
import com.evdatra.centaurus.activity.msg.SystemNoticeIndexActivity;
import com.evdatra.centaurus.server.Store;
import com.igexin.sdk.PushManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UserCenterFragmentTest {

	@After
	public void settle() {
		Backend.settle();
	}

	@Test
	public void showsTheUsersFiguresAndMarksNewMessages() {
		Store db = Backend.get().store;
		// The user is made with score 35, the figure asserted on the score field below.
		int me = UserFixtures.login(UserFixtures.user("centre", "score", 35));
		int fan = UserFixtures.user("fan");
		// One follower and two followed users produce the 1 and 2 asserted below.
		db.insert("follows", Store.row("userId", fan, "targetId", me));
		for (int other : new int[] { UserFixtures.user("a"), UserFixtures.user("b") }) {
			db.insert("follows", Store.row("userId", me, "targetId", other));
		}
		// One unread notice and one unread private message produce the two counts of 1.
		db.insert("notices", Store.row("userId", me, "fromUserId", fan, "noticeType", "003", "isRead", 0));
		db.insert("privateMessages", Store.row("toId", me, "fromId", fan, "isRead", 0));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.myButton).performClick();
		View centre = main.getSupportFragmentManager().findFragmentById(R.id.userCenterFragment).getView();
		// The nickname appearing shows that the fragment has loaded this user's figures.
		Backend.waitFor(() -> UserFixtures.nick(me).equals(text(centre, R.id.userNickNameTextView)));
		assertEquals("35", text(centre, R.id.userScoreTextView));
		assertEquals("1", text(centre, R.id.attenMyTotalTextView));
		assertEquals("2", text(centre, R.id.myAttenTotalTextView));
		assertEquals("1", text(centre, R.id.unReadMsgTotalTextView));
		assertEquals("1", text(centre, R.id.myPrvMailTotalTextView));

		// a pushed notice marks the messages, a pushed private message the mail
		PushManager.sendTestMessage(RuntimeEnvironment.getApplication(), "{\"noticeType\":\"003\"}".getBytes(StandardCharsets.UTF_8));
		Backend.waitFor(() -> centre.findViewById(R.id.newMsgFlagTextView).getVisibility() == View.VISIBLE);
		// A 003 push must leave the mail flag unset, so the two flags depend on noticeType.
		assertEquals(View.INVISIBLE, centre.findViewById(R.id.newPrvMailFlagTextView).getVisibility());
		PushManager.sendTestMessage(RuntimeEnvironment.getApplication(), "{\"noticeType\":\"006\"}".getBytes(StandardCharsets.UTF_8));
		Backend.waitFor(() -> centre.findViewById(R.id.newPrvMailFlagTextView).getVisibility() == View.VISIBLE);

		centre.findViewById(R.id.myMsgButton).performClick();
		// Opening messages clears the message flag within the click and starts the notice index.
		assertEquals(View.INVISIBLE, centre.findViewById(R.id.newMsgFlagTextView).getVisibility());
		assertEquals(SystemNoticeIndexActivity.class.getName(), Backend.nextStarted().getComponent().getClassName());
	}

	@Test
	public void anUnknownUserGetsTheRetryView() {
		// an id no users row has
		UserFixtures.login(Integer.MAX_VALUE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View centre = main.getSupportFragmentManager().findFragmentById(R.id.userCenterFragment).getView();
		// When the signed-in id matches no user, the retry view is shown and the data view is
		// hidden.
		Backend.waitFor(() -> centre.findViewById(R.id.notFoundDataView).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, centre.findViewById(R.id.dataView).getVisibility());
	}

	/**
	 * Reads a TextView's text as a String; an id missing under root gives NullPointerException.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
