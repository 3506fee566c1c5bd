/*
 * Helpers the account tests share. newPhone builds an eleven-digit number from the clock. logIn
 * writes a user row to Backend's store and records it through SystemUtils as the signed-in user,
 * so a screen built afterwards finds a session in place. withText searches a view tree for a
 * TextView by its exact text.
 */
package com.evdatra.centaurus.activity.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.server.Store;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** What the account tests share: a fresh phone number, a logged-in user, a view found by its text. */
class AccountFixtures {

	/** A mobile number no other test uses. */
	static String newPhone() {
		// Keeps the last eight decimal digits of System.nanoTime, zero-padded after 139, so the
		// result is eleven digits; for example, nanoTime 123456789012 gives 56789012 and so
		// 13956789012.
		return String.format("139%08d", System.nanoTime() % 100000000L);
	}

	/** Inserts the user, logs it in under loginName and keeps its api_user_info reply, as a login does. */
	static int logIn(Map<String, Object> user) throws IOException {
		Store db = Backend.get().store;
		// The id the store gives the new row is both the session's user id and the ssid sent to
		// api_user_info below.
		int id = (Integer) db.insert("users", user).get("id");
		Context ctx = RuntimeEnvironment.getApplication();
		SystemUtils.setLoginUserID(ctx, id);
		if (user.get("loginName") != null) {
			SystemUtils.setLoginName(ctx, (String) user.get("loginName"));
		}
		// The reply body is stored as an unparsed UTF-8 string. If the read fails, the IOException
		// reaches the caller with the id and login name already set.
		try (InputStream in = new URL(Backend.get().base() + "/api_user_info?ssid=" + id).openStream()) {
			SystemUtils.setUserInfo(ctx, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return id;
	}

	/** The view under root showing text (buttons the layout binds by android:onClick have no id). */
	static View withText(View root, String text) {
		// The root is tested before its children, so the result is the first match in depth-first
		// pre-order. The comparison is exact, with no trimming.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		// Returns null when nothing matches, and callers that click the result then throw
		// NullPointerException.
		return null;
	}
}
