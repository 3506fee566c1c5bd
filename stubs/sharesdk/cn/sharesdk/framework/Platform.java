/*
 * Stand-in for the ShareSDK share/sign-in SDK in this project: one share/sign-in platform, known
 * by its name. There is no sign-in or share service behind it: a sign-in (showUser) completes only
 * for a user a test gave the platform (ShareSDK.setTestUser), a share only when a test allowed it
 * (ShareSDK.setTestShareCompletes); otherwise the listener gets onError. The listener is called on
 * the main thread, since the callers touch the UI from it.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {
	/** The action a sign-in (showUser) reports; UserLoginActivity checks for 8. */
	static final int ACTION_USER_INFO = 8;
	/** The action a share reports. */
	static final int ACTION_SHARE = 9;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	/** Whether to sign in through the platform's own app; there is no such app here. */
	public void SSOSetting(boolean disabled) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Signs in and fetches the user; account is ignored (the callers pass null). */
	public void showUser(String account) {
		final String[] user = ShareSDK.getTestUser(name);
		if (user != null) {
			db.userId = user[0];
			db.userName = user[1];
			db.userIcon = user[2];
			// Reports an empty map, where ShareSDK passes the fetched user's fields in res; here
			// the user can only be read from getDb().
			complete(ACTION_USER_INFO, new HashMap<String, Object>());
		} else {
			fail(ACTION_USER_INFO, "no signed-in user on " + name);
		}
	}

	/** Forgets the signed-in user. */
	public void removeAccount() {
		db.userId = null;
		db.userName = null;
		db.userIcon = null;
	}

	/** Shares params (the fields OnekeyShare was given) on this platform. */
	public void share(HashMap<String, Object> params) {
		if (ShareSDK.shareCompletes()) {
			complete(ACTION_SHARE, params);
		} else {
			fail(ACTION_SHARE, "no share service for " + name);
		}
	}

	private void complete(final int action, final HashMap<String, Object> res) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		// Posted to the main thread, whereas ShareSDK calls the listener on a worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onComplete(Platform.this, action, res);
			}
		});
	}

	private void fail(final int action, String message) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		final Throwable t = new IllegalStateException(message);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onError(Platform.this, action, t);
			}
		});
	}
}
