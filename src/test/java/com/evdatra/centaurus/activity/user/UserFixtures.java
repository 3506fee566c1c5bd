/*
 * Helpers the user-centre tests share: user inserts a users row whose nickname gets a run-wide
 * counter appended, so repeated names stay distinct; login stores the id as the logged-in user and
 * returns it so the calls can nest; nick reads the stored name back; start builds an intent from
 * key and value extras and runs the activity through setup.
 */
package com.evdatra.centaurus.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.server.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Rows and screens the user centre's tests share. */
public class UserFixtures {
	/**
	 * Shared by every test in the run, so suffixes keep rising: two calls to user("owner") give
	 * nicknames ending in consecutive numbers, such as owner1 and owner2.
	 */
	private static final AtomicInteger next = new AtomicInteger();

	/** A new user (fields and values after the nickname); its id. */
	public static int user(String nickName, Object... fields) {
		Map<String, Object> row = Store.row(fields);
		// The nickname is written after the extra fields, so a nickName among them is replaced.
		row.put("nickName", nickName + next.incrementAndGet());
		return (Integer) Backend.get().store.insert("users", row).get("id");
	}

	public static int login(int userId) {
		SystemUtils.setLoginUserID(RuntimeEnvironment.getApplication(), userId);
		return userId;
	}

	public static String nick(int userId) {
		return Store.str(Backend.get().store.get("users", userId), "nickName");
	}

	/** Starts activity with these extras (key, value pairs of int or String). */
	public static <T extends Activity> T start(Class<T> activity, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
		Bundle bundle = new Bundle();
		// Walks the array in pairs, key then value; Integer values go in as ints and anything else
		// is cast to String, so an odd count or another value type throws.
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Integer) {
				bundle.putInt((String) extras[i], (Integer) extras[i + 1]);
			} else {
				bundle.putString((String) extras[i], (String) extras[i + 1]);
			}
		}
		intent.putExtras(bundle);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}
}
