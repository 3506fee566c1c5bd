/*
 * Drives the ask-an-expert screen end to end under Robolectric against the Backend store. Each
 * test inserts a logged-in user and a lottery ticket row, then opens the activity with the ticket
 * id as an extra. It then checks both the UI and the rows that publishing writes. pickPhoto walks
 * the real flow: the add-photo dialog, then the LocalAlbum activity, fed a generated PNG through
 * MediaProvider, with the album result handed back to the screen. Backend.waitFor polls until
 * background work is visible, and @After calls Backend.settle after every test.
 */
package com.evdatra.centaurus.activity.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.plugin.album2.LocalAlbum;
import com.evdatra.centaurus.server.Store;
import com.evdatra.centaurus.service.PollingService;

import com.evdatra.centaurus.plugin.album2.LocalAlbumTest.MediaProvider;
import java.util.Collections;
import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TalkToMasterActivityTest {

	@After
	public void settle() {
		Backend.settle();
	}
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Rows inserted through this store are the rows the activities under test read back, and the
	 * assertions below read the same store to see what the screens wrote.
	 */
	private final Store db = Backend.get().store;

	@Test
	public void askAMasterWithTextAndAPhotoSpendsTheTicket() throws Exception {
		int userId = login();
		int ticketId = ticket(userId, "2099-01-01 00:00:00");
		TalkToMasterActivity ask = open(ticketId);
		// Publishing before any photo is picked is refused with a dialog, not a toast, so the
		// message is read from the latest dialog's message view.
		ask.findViewById(R.id.publishCollButton).performClick();
		assertEquals("至少选择一张照片", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView)).getText().toString());

		pickPhoto(ask);
		// A single pick leaves two children in the grid; the recreation test expects the same
		// count after restore.
		assertEquals(2, ((GridLayout) ask.findViewById(R.id.photoGridView)).getChildCount());
		((EditText) ask.findViewById(R.id.summaryEditText)).setText("明天面试，穿什么好？");
		ask.findViewById(R.id.publishCollButton).performClick();
		// Publishing finishes the activity once its work is done, so waiting on isFinishing orders
		// the store checks below after the write.
		Backend.waitFor(ask::isFinishing);
		Map<String, Object> article = db.first("articles", a -> Store.num(a, "userId") == userId);
		// The article gets fkType -2, the type the expert-reply list test gives a question, and
		// the ticket's state moves from the 1 it was inserted with to 2.
		assertEquals(-2, Store.num(article, "fkType"));
		assertEquals("明天面试，穿什么好？", Store.str(article, "content"));
		assertEquals(2, Store.num(db.get("lotteryTickets", ticketId), "state"));

		// the queued photo goes up when the polling service runs
		Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
		// Exactly one articlePics row must point at the new article's id; waitFor keeps polling
		// until the count reaches one.
		Backend.waitFor(() -> db.count("articlePics", p -> Store.num(p, "articleId") == Store.num(article, "id")) == 1);
	}

	@Test
	public void askingIsRefusedWithoutATicketOrWithAnExpiredOne() throws Exception {
		int userId = login();
		// An intent without a ticket id makes the activity finish during setup and show the ticket
		// error toast.
		TalkToMasterActivity none = Robolectric.buildActivity(TalkToMasterActivity.class, new Intent()).setup().get();
		assertTrue(none.isFinishing());
		assertEquals("奖券异常", ShadowToast.getTextOfLatestToast());

		// A ticket whose end time has already passed still opens the screen; it is refused only on
		// publish, which sets its state to 3 and leaves no article for the user.
		int ticketId = ticket(userId, "2000-01-01 00:00:00");
		TalkToMasterActivity ask = open(ticketId);
		pickPhoto(ask);
		((EditText) ask.findViewById(R.id.summaryEditText)).setText("过期的券");
		ask.findViewById(R.id.publishCollButton).performClick();
		Backend.waitFor(() -> "奖券不可用".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, Store.num(db.get("lotteryTickets", ticketId), "state"));
		assertEquals(0, db.count("articles", a -> Store.num(a, "userId") == userId));
	}

	@Test
	public void theChosenPhotoAndTheRequestOutliveRecreation() throws Exception {
		int ticketId = ticket(login(), "2099-01-01 00:00:00");
		// Built with an ActivityController instead of open() so that the same controller can
		// recreate the activity below.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalkToMasterActivity.class).putExtra(TalkToMasterActivity.INTENT_RECORD_ID, ticketId);
		ActivityController<TalkToMasterActivity> ask = Robolectric.buildActivity(TalkToMasterActivity.class, intent).setup();
		pickPhoto(ask.get());
		((EditText) ask.get().findViewById(R.id.summaryEditText)).setText("约会穿什么？");
		// recreate() goes through saving and restoring instance state, so the picked photo and the
		// summary text must survive it.
		ask.recreate();
		assertEquals(2, ((GridLayout) ask.get().findViewById(R.id.photoGridView)).getChildCount());
		assertEquals("约会穿什么？", ((EditText) ask.get().findViewById(R.id.summaryEditText)).getText().toString());
	}

	private int login() {
		// Uses the id the store assigned to the new users row as the logged-in user.
		int userId = (Integer) db.insert("users", Store.row("nickName", "asker")).get("id");
		SystemUtils.setLoginUserID(RuntimeEnvironment.getApplication(), userId);
		return userId;
	}

	/**
	 * The ticket starts in state 1; only its end time differs between tests and decides whether
	 * publishing accepts it.
	 */
	private int ticket(int userId, String endTime) {
		return (Integer) db.insert("lotteryTickets", Store.row("userId", userId, "state", 1, "description", "搭配师咨询券",
				"createTime", "2000-01-01 00:00:00", "endTime", endTime)).get("id");
	}

	private TalkToMasterActivity open(int ticketId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalkToMasterActivity.class);
		intent.putExtra(TalkToMasterActivity.INTENT_RECORD_ID, ticketId);
		return Robolectric.buildActivity(TalkToMasterActivity.class, intent).setup().get();
	}

	/** Adds a photo through the add button, the choose dialog's album button and the album. */
	private void pickPhoto(TalkToMasterActivity ask) throws Exception {
		// A 40x30 ARGB PNG is written to a TemporaryFolder file, which JUnit removes after the
		// test; MediaProvider then offers that one file to LocalAlbum.
		File image = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MediaProvider.put(Collections.singletonList(image));
		ask.findViewById(R.id.addPhotoButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.fromAlbumButton).performClick();
		// The choose dialog starts the album for a result; the same intent both builds LocalAlbum
		// and serves as the request that receiveResult matches.
		Intent albumIntent = shadowOf(ask).getNextStartedActivityForResult().intent;
		Activity album = Robolectric.buildActivity(LocalAlbum.class, albumIntent).setup().get();
		GridView grid = (GridView) album.findViewById(R.id.local_album_list);
		// Cell 0 is the only image MediaProvider lists.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		album.findViewById(R.id.album_finish).performClick();
		// The result carries null data, so the photo the screen shows afterwards does not come
		// from this intent's extras.
		shadowOf(ask).receiveResult(albumIntent, Activity.RESULT_OK, null);
	}
}
