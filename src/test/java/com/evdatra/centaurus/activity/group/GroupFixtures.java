/*
 * Static helpers for group and topic tests. They insert users, groups, topics and group follows
 * into the backend's store and return the generated ids, read texts from rendered list rows, and
 * swap an endpoint handler out for the length of a block. Every helper goes through
 * Backend.get().store, so it works on the backend the current test uses.
 */
package com.evdatra.centaurus.activity.group;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.server.CentaurusServer;
import com.evdatra.centaurus.server.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Rows the group and topic tests put in the server's store, and what they read off the screens. */
public class GroupFixtures {
	static Store db() {
		return Backend.get().store;
	}

	static int user(String nickName) {
		// The generated id comes back as an Object in the inserted row map and is cast to Integer.
		return (Integer) db().insert("users", Store.row("nickName", nickName, "iconUrl", "")).get("id");
	}

	static int group(String title) {
		return (Integer) db().insert("groups", Store.row("title", title, "iconUrl", "")).get("id");
	}

	/** A published topic of the group. */
	static int topic(int userId, int groupId, String title, int praise) {
		// The topic's content is its title plus a fixed suffix, and fkType holds the group id,
		// which ties the topic to the group.
		return (Integer) db().insert("articles", Store.row("userId", userId, "title", title, "content", title + "的内容",
				"fkType", groupId, "state", 0, "praise", praise, "evaluate", 0, "publicTime", CentaurusServer.now())).get("id");
	}

	static void follow(int userId, int groupId) {
		db().insert("groupFollows", Store.row("userId", userId, "groupId", groupId));
	}

	static boolean follows(int userId, int groupId) {
		// The check is count > 0, so a user who follows a group twice still just counts as
		// following it.
		return db().count("groupFollows", f -> Store.num(f, "userId") == userId && Store.num(f, "groupId") == groupId) > 0;
	}

	/** The child of list whose TextView textId shows text, or null. */
	static View row(View list, int textId, String text) {
		// Only direct children of list are searched, and the first match wins; rows without the
		// textId view are skipped.
		ViewGroup rows = (ViewGroup) list;
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView t = (TextView) rows.getChildAt(i).findViewById(textId);
			if (t != null && text.equals(t.getText().toString())) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	/** The texts of TextView textId in the rows of list, in order. */
	static List<String> texts(View list, int textId) {
		ViewGroup rows = (ViewGroup) list;
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView t = (TextView) rows.getChildAt(i).findViewById(textId);
			if (t != null) {
				texts.add(t.getText().toString());
			}
		}
		return texts;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Runs during while the server fails endpoint with HTTP 500 once release opens, then restores the endpoint. */
	public static void failing(String endpoint, CountDownLatch release, Runnable during) {
		// The replacement handler blocks on release and then returns null. on() returns the
		// handler it replaces, which is kept for restoring. With a latch already at zero, every
		// call fails at once.
		CentaurusServer.Handler real = Backend.get().on(endpoint, r -> {
			release.await();
			return null;
		});
		try {
			during.run();
		} finally {
			// The latch is counted down in finally, which frees any request still blocked before
			// the real handler is put back, so no server thread is left waiting.
			release.countDown();
			Backend.get().on(endpoint, real);
		}
	}
}
