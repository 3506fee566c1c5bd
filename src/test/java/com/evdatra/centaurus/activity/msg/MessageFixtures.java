/*
 * Shared helpers for the message tests. They insert rows straight into the Backend store and log a
 * user in, which also writes the user-info JSON the screens read. They also read list rows through
 * PullToRefreshListView's header wrapper. click shifts the position by the header count, so item
 * listeners get the position a real tap would give.
 */
package com.evdatra.centaurus.activity.msg;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.server.CentaurusServer;
import com.evdatra.centaurus.server.Store;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.RuntimeEnvironment;

/** Rows in the server's store and list reading for the message area's tests. */
class MessageFixtures {

	static Store db() {
		return Backend.get().store;
	}

	static int user(String nickName) {
		// Returns the id the store assigned to the new users row.
		return (Integer) db().insert("users", Store.row("nickName", nickName, "iconUrl", "")).get("id");
	}

	/** A new user, logged in, with the user info the screens read. */
	static int login(String nickName) {
		int id = user(nickName);
		SystemUtils.setLoginUserID(RuntimeEnvironment.getApplication(), id);
		// The JSON uses ssid for the user id and zero for every push setting; clearUserInfoCache
		// then drops any copy cached from an earlier login.
		SystemUtils.setUserInfo(RuntimeEnvironment.getApplication(), "{\"user\":{\"ssid\":" + id + ",\"nickName\":\"" + nickName
				+ "\",\"enableClothesRoom\":0},\"userSetting\":{\"allPush\":0,\"evaluatePush\":0,\"notAttent\":0,\"praisePush\":0}}");
		BaseApplication.getInstance().clearUserInfoCache();
		return id;
	}

	/** A private message as api_userMessage_send stores it. */
	static void privateMessage(int from, int to, String message) {
		// Every message starts unread, stamped with CentaurusServer.now().
		db().insert("privateMessages", Store.row("fromId", from, "toId", to, "message", message, "time", CentaurusServer.now(), "isRead", 0));
	}

	static int article(int userId, String title, int fkType) {
		// The content is the title plus a full stop, and the state is 0.
		return (Integer) db().insert("articles", Store.row("userId", userId, "title", title, "content", title + "。",
				"fkType", fkType, "state", 0)).get("id");
	}

	/** The list's own adapter (without the pull-to-refresh header). */
	static ListAdapter rows(PullToRefreshListView list) {
		// The cast assumes the refreshable ListView has a header, which makes its adapter a
		// HeaderViewListAdapter; the wrapped adapter indexes rows without the header.
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	static View row(PullToRefreshListView list, int i) {
		// A null convertView makes the adapter build a fresh view from its current data, not
		// return the view on screen.
		return rows(list).getView(i, null, list.getRefreshableView());
	}

	/** Taps row i as the user would; the listeners take the header into account. */
	static void click(PullToRefreshListView list, int i) {
		ListView lv = list.getRefreshableView();
		// Adapter index i is clicked at list position i plus the header count, so row 1 under one
		// header is clicked at position 2.
		lv.performItemClick(row(list, i), i + lv.getHeaderViewsCount(), 0);
	}

	/** Forgets the activities started so far. */
	static void clearStarted() {
		// Drains Robolectric's queue of started activities, so the next Backend.nextStarted sees
		// only intents started after this call.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}
}
