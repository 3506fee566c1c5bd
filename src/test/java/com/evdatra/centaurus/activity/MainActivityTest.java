/*
 * Drives MainActivity through the real launch path against the stub server: welcome to guide to
 * main with tab switching, a second launch that must keep cached files, and the update dialog that
 * appears only for a newer server version. Backend.settle runs after each test so threads, replies
 * and static handlers do not carry over.
 */
package com.evdatra.centaurus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.server.Store;
import com.evdatra.centaurus.util.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void settle() {
		// Without this, a reply or thread from one test could reach screens of the next.
		Backend.settle();
	}

	@Test
	public void startReachesMainAndEachTabShowsItsFragment() {
		Store db = Backend.get().store;
		Robolectric.buildActivity(WellcomeActivity.class).setup();
		Intent next = Backend.nextStarted();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guideViewPager);
		pager.setCurrentItem(2);
		pager.getChildAt(2).performClick();
		next = Backend.nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Clicking the last guide page records the guide as read, which is what makes later starts
		// skip it.
		assertTrue(SystemUtils.getGudieReadState(guide));

		// A logged-in user is stored first so the main screen starts with that login state.
		int userId = (Integer) db.insert("users", Store.row("nickName", "tabs")).get("id");
		SystemUtils.setLoginUserID(RuntimeEnvironment.getApplication(), userId);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Backend.waitFor(() -> true);
		int[] buttons = { R.id.homeButton, R.id.masterButton, R.id.groupButton, R.id.myButton };
		int[] fragments = { R.id.collcationIndexFragment, R.id.lotteryFragment, R.id.interestGroupIndexFragment, R.id.userCenterFragment };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Backend.waitFor(() -> true);
			for (int j = 0; j < fragments.length; j++) {
				Fragment f = main.getSupportFragmentManager().findFragmentById(fragments[j]);
				// After each click exactly one fragment is shown: fragment j is visible only for
				// the button with the same index.
				assertEquals("tab " + i + ", fragment " + j, i == j, !f.isHidden());
			}
		}
	}

	@Test
	public void aSecondStartKeepsTheFileCache() throws Exception {
		Robolectric.buildActivity(WellcomeActivity.class).setup();
		Backend.nextStarted();
		// Waits until the first start has finished its init work before writing the file, so only
		// the second start could remove it.
		Backend.waitFor(() -> SystemUtils.getAppInitState(RuntimeEnvironment.getApplication()));
		File kept = new File(SystemConfig.FILE_STORE_BASE_PATH, "kept.jpg");
		FileUtils.writeFile(kept.getPath(), "photo");
		Robolectric.buildActivity(WellcomeActivity.class).setup();
		Backend.nextStarted();
		assertTrue(kept.exists());
	}

	@Test
	public void updateDialogShowsOnlyForANewerVersion() throws Exception {
		Store db = Backend.get().store;
		int devices = db.count("devices", d -> true);
		Robolectric.buildActivity(MainActivity.class).setup();
		// The version reply is asked before the push device update, so it is in once that is.
		Backend.waitFor(() -> db.count("devices", d -> true) > devices);
		// The sleep and the idle let a late version reply show its dialog, if any, before
		// asserting there is none.
		Thread.sleep(300);
		Backend.waitFor(() -> true);
		assertEquals(null, updateDialog());

		String apk = Backend.get().base() + "/files/centaurus2.apk";
		// versionSequ 2 marks this row as newer than the installed build; the stored apk URL is
		// what the download must use.
		Map<String, Object> newer = db.insert("versions", Store.row("versionName", "2.0", "versionSequ", 2, "downloadURL", apk));
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Backend.waitFor(() -> updateDialog() != null);
			Dialog dialog = updateDialog();
			assertTrue(dialog.isShowing());
			assertTrue(((TextView) dialog.findViewById(R.id.msgTextView)).getText().toString().contains("2.0"));
			// 确定 enqueues the download of the server's downloadURL into the download folder
			dialog.findViewById(R.id.sureButton).performClick();
			ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
			assertEquals(1, downloads.getRequestCount());
			assertEquals(apk, shadowOf(downloads.getRequest(0)).getUri().toString()); // ids count from 0 in each test
			// No toast means the click led to the download without an error message.
			assertEquals(null, ShadowToast.getTextOfLatestToast());
		} finally {
			// The version row is removed even on failure, since the store is shared by every test
			// in the run.
			db.delete("versions", v -> v.get("id").equals(newer.get("id")));
		}
	}

	private static Dialog updateDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only a MessageDialog that is still showing counts, so dismissed dialogs from earlier
			// in the test are ignored.
			if (d instanceof MessageDialog && d.isShowing()) {
				return d;
			}
		}
		return null;
	}
}
