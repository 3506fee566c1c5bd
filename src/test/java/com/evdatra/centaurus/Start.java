/*
 * Walks the app's launch path under Robolectric with native graphics and saves a PNG of each
 * screen. It seeds the stub server with groups and a system info text, then starts the welcome
 * screen. It passes the guide if it comes up, opens the main screen and each tab, and finally the
 * login screen if one was started.
 */
package com.evdatra.centaurus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evdatra.centaurus.activity.GuideActivity;
import com.evdatra.centaurus.activity.MainActivity;
import com.evdatra.centaurus.activity.WellcomeActivity;
import com.evdatra.centaurus.activity.user.UserLoginActivity;
import com.evdatra.centaurus.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as Android starts it, with stubs/server as its backend, from the
 * launcher activity on, and saves a PNG of each screen reached under target/screens/.
 * Run with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		// the interest groups the group tab lists
		for (String title : new String[] { "穿搭交流", "街拍分享", "护肤心得" }) {
			// Rows go into the shared server store before any screen starts, so the first requests
			// already see them.
			Backend.get().store.insert("groups", Store.row("title", title, "iconUrl", ""));
		}
		// the text of settings → 系统信息
		Backend.get().store.insert("systemInfos", Store.row("content", "<p>Centaurus 1.0：分享搭配、兴趣小组、问搭配师。</p>"));
		Activity welcome = Robolectric.buildActivity(WellcomeActivity.class).setup().get();
		shot(welcome, "1-welcome");
		Intent next = Backend.nextStarted();
		if (next.getComponent().getClassName().equals(GuideActivity.class.getName())) {
			GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
			// A condition that is already true just idles the main looper once, running whatever
			// background replies have posted.
			Backend.waitFor(() -> true);
			shot(guide, "2-guide");
			ViewPager pager = (ViewPager) guide.findViewById(R.id.guideViewPager);
			pager.setCurrentItem(2);
			pager.getChildAt(2).performClick();
			next = Backend.nextStarted();
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Backend.waitFor(() -> true);
		// The sleep lets background threads finish their requests, and the second wait delivers
		// their replies before the screenshot.
		Thread.sleep(1000);
		Backend.waitFor(() -> true);
		shot(main, "3-main-home");
		int[] tabs = { R.id.masterButton, R.id.groupButton, R.id.myButton };
		String[] names = { "4-main-master", "5-main-group", "6-main-my" };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			Thread.sleep(500);
			Backend.waitFor(() -> true);
			shot(main, names[i]);
		}
		// nobody is logged in: the "my" tab opens the login screen
		Intent login = Shadows.shadowOf(main).getNextStartedActivity();
		if (login != null) {
			shot(Robolectric.buildActivity(UserLoginActivity.class, login).setup().get(), "7-login");
		}
	}

	static void shot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out, since its current width and height size the
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
