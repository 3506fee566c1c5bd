/*
 * Checks BaseActivity's shared behaviour: login state follows the stored user id and user info and
 * is cleared on logout, the application's exit finishes every open activity, and a destroyed
 * activity can be garbage-collected.
 */
package com.evdatra.centaurus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.conf.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	/**
	 * Stored user info JSON with a user block and a setting block; the test reads the nickname
	 * back from it.
	 */
	private static final String USER_JSON = "{\"user\":{\"ssid\":12,\"nickName\":\"mia\",\"enableClothesRoom\":1},"
			+ "\"userSetting\":{\"allPush\":0,\"evaluatePush\":0,\"notAttent\":0,\"praisePush\":0}}";

	@Test
	public void isLoginFollowsLoginAndLogout() {
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
		BaseApplication app = BaseApplication.getInstance();
		assertFalse(activity.isLogin());
		assertFalse(new BaseFragment().isLogin());
		// getUserInfo(false) is null both before login and after logout, while getUserInfo(true)
		// is used to read the stored info after login.
		assertNull(app.getUserInfo(false));

		// as UserLoginActivity stores a successful login
		SystemUtils.setLoginUserID(activity, 12);
		SystemUtils.setUserInfo(activity, USER_JSON);
		assertTrue(activity.isLogin());
		assertTrue(new BaseFragment().isLogin());
		assertEquals("mia", app.getUserInfo(true).getNickName());

		// as SystemSettingActivity logs out
		SystemUtils.clearUserLoginInfo(activity);
		app.clearUserInfoCache();
		assertFalse(activity.isLogin());
		assertFalse(new BaseFragment().isLogin());
		assertNull(app.getUserInfo(false));
	}

	@Test
	public void exitFinishesEveryOpenScreen() {
		BaseActivity first = Robolectric.buildActivity(BaseActivity.class).create().get();
		BaseActivity second = Robolectric.buildActivity(BaseActivity.class).create().get();
		BaseApplication.getInstance().exit();
		assertTrue(first.isFinishing());
		assertTrue(second.isFinishing());
	}

	@Test
	public void aDestroyedScreenIsLetGo() throws Exception {
		ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
		WeakReference<BaseActivity> kept = new WeakReference<BaseActivity>(screen.get());
		screen.pause().stop().destroy();
		// Dropping the controller removes the test's own strong reference, so only references held
		// elsewhere could keep the activity alive.
		screen = null;
		// Runs GC up to 20 times, 50 ms apart, about a second in all, since one call is not
		// guaranteed to collect.
		for (int i = 0; i < 20 && kept.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(kept.get());
	}
}
