/*
 * Static helpers shared by the collocation tests. They write rows straight into Backend's store,
 * build the login state the app reads through SystemUtils, make PNG files, and drive the album
 * picker, the upload service and pull-to-refresh. Other helpers search a view tree for text and
 * count live threads nested in a class. Rows are never removed, so tests use unique() names to
 * find their own rows among those left by earlier tests.
 */
package com.evdatra.centaurus.activity.collocation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.plugin.album2.LocalAlbum;
import com.evdatra.centaurus.server.CentaurusServer;
import com.evdatra.centaurus.server.Store;
import com.evdatra.centaurus.service.PollingService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

/** 搭配区测试的共用数据: 登录用户、搭配、图片文件、媒体库、上传服务 */
public class CollocationFixtures {
	/**
	 * Seeded once per JVM from the clock, so names differ between test runs sharing one store.
	 */
	static int seq = (int) (System.nanoTime() % 100000);

	static Store db() {
		return Backend.get().store;
	}

	static String unique(String prefix) {
		// Increments before appending; with seq at 41, unique("me") returns "me42" and leaves seq
		// at 42.
		return prefix + (++seq);
	}

	static int user(String nickName, Object... fields) {
		// fields are key-value pairs for Store.row; nickName is put last, so it wins over a
		// nickName passed in fields.
		Map<String, Object> row = Store.row(fields);
		row.put("nickName", nickName);
		return (Integer) db().insert("users", row).get("id");
	}

	/** 登录 userId,并保存 api_user_info 形式的用户信息(含身体标签) */
	static void login(int userId, String height, String weight, String body, String skin) {
		SystemUtils.setLoginUserID(RuntimeEnvironment.getApplication(), userId);
		// Stores user info in the JSON form of api_user_info: the four body tags come from the
		// arguments, while the display texts and push settings are fixed.
		SystemUtils.setUserInfo(RuntimeEnvironment.getApplication(), "{\"user\":{\"ssid\":" + userId + ",\"enableClothesRoom\":0,\"nickName\":\"u\""
				+ ",\"bodyHeight\":\"" + height + "\",\"showBodyHeight\":\"160\",\"bodyWeight\":\"" + weight + "\",\"showBodyWeight\":\"50kg\""
				+ ",\"bodyStyle\":\"" + body + "\",\"showBodyStyle\":\"标准\",\"skinColor\":\"" + skin + "\",\"showSkinColor\":\"白\"}"
				+ ",\"userSetting\":{\"allPush\":0,\"evaluatePush\":0,\"notAttent\":0,\"praisePush\":0}}");
		// The cached user info is cleared so the app reads the values just saved.
		BaseApplication.getInstance().clearUserInfoCache();
	}

	static void logout() {
		SystemUtils.clearUserLoginInfo(RuntimeEnvironment.getApplication());
		BaseApplication.getInstance().clearUserInfoCache();
	}

	/** 一条已发布的搭配,带 pics 张服务器上的图片 */
	static int outfit(int userId, String content, int pics, Object... fields) {
		// Defaults for a published outfit; fields are applied afterwards with putAll, so a
		// caller's value replaces a default.
		Map<String, Object> row = Store.row("userId", userId, "content", content, "fkType", -1, "state", 0, "publicTime", CentaurusServer.now());
		row.putAll(Store.row(fields));
		int id = (Integer) db().insert("articles", row).get("id");
		for (int i = 0; i < pics; i++) {
			// 服务器生成的指南图片,作为可加载的图片地址
			db().insert("articlePics", Store.row("articleId", id, "picUrl", Backend.get().base() + "/static/post_guide.png", "isCover", i == 0 ? 1 : 0, "sortNo", i));
		}
		return id;
	}

	static File image(File dir, String name, int width, int height) throws IOException {
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A solid colour gives a plain decodable image; PNG is lossless, so the quality 100
		// argument has no effect.
		bitmap.eraseColor(Color.MAGENTA);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** 运行一次上传服务(MainActivity 用 AlarmManager 定时启动它),等 done 成立 */
	static void runUploadService(java.util.function.BooleanSupplier done) {
		// Creates the service and delivers one start command with flags 0 and start id 0, then
		// waits for done.
		Robolectric.buildService(PollingService.class).create().startCommand(0, 0);
		Backend.waitFor(done);
	}

	/** 在 activity 打开的 LocalAlbum 里选前 count 张图片,完成后把结果交回 activity */
	static void pickInAlbum(Activity activity, int count) {
		// The activity's next started-for-result intent must be the LocalAlbum launch, since it is
		// replayed into a real LocalAlbum.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Activity album = Robolectric.buildActivity(LocalAlbum.class, started.intent).setup().get();
		GridView grid = (GridView) album.findViewById(R.id.local_album_list);
		for (int i = 0; i < count; i++) {
			// Clicks grid children 0 to count - 1, passing the index as both position and id.
			grid.performItemClick(grid.getChildAt(i), i, i);
		}
		album.findViewById(R.id.album_finish).performClick();
		// Delivers the album's result code back to the activity with null data, as if the album
		// had returned.
		shadowOf(activity).receiveResult(started.intent, shadowOf(album).getResultCode(), null);
	}

	/** app 启动的下一个 cls 界面(跳过之前启动的其他界面) */
	static Intent nextStarted(Class<?> cls) {
		// Discards every started intent that has no component or names another class until one for
		// cls comes up.
		while (true) {
			Intent next = Backend.nextStarted();
			if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
	}

	/** 像手指拉动后松开那样刷新 view: 只有能拉动又不在刷新中的 view 接受 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void pull(View pulled) {
		PullToRefreshBase view = (PullToRefreshBase) pulled;
		// A view that cannot be pulled, or that is already refreshing, fails the test at once.
		if (!view.isPullToRefreshEnabled() || view.isRefreshing()) {
			throw new AssertionError("the view takes no pull");
		}
		// Puts the view into the refreshing state; false asks for no scroll animation.
		view.setRefreshing(false);
		try {
			Field one = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
			Field two = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			one.setAccessible(true);
			two.setAccessible(true);
			// The listener is read from the library's private fields and called directly; the
			// single-method listener takes precedence over OnRefreshListener2, whose pull-down
			// callback is used otherwise.
			if (one.get(view) != null) {
				((PullToRefreshBase.OnRefreshListener) one.get(view)).onRefresh(view);
			} else {
				((PullToRefreshBase.OnRefreshListener2) two.get(view)).onPullDownToRefresh(view);
			}
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible field means the library's fields have other names, and
			// fails the test.
			throw new AssertionError(e);
		}
	}

	/** cls 里还在运行的线程(它的轮播) */
	static long threadsOf(Class<?> cls) {
		// Counts live threads whose own class is nested in cls, for example an anonymous Thread
		// subclass named cls$1; a plain Thread running a Runnable from cls is not counted.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith(cls.getName() + "$")).count();
	}

	/** root 下显示 text 的 TextView */
	static TextView findText(View root, String text) {
		// Depth-first in child order, matching the whole text exactly; returns the first match, or
		// null when no TextView shows it.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
