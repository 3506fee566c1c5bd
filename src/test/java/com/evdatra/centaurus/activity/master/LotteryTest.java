/*
 * Robolectric tests for the lottery on MainActivity's master tab and for LotteryRecordsActivity,
 * checked against Backend's store. A draw taps ring_imageview, advances the main looper by three
 * seconds and reads the result dialog; each draw costs 10 coins from users.score. The
 * lotteryPrizes table is shared by all tests, so its rows are captured when the test object is
 * built, onlyPrizes rewrites their weights, and restorePrizes writes the captured rows back after
 * each test. Ticket states 1, 2 and 3 show as unused, used and expired.
 */
package com.evdatra.centaurus.activity.master;

import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.MainActivity;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.LotteryDialog;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.server.CentaurusServer;
import com.evdatra.centaurus.server.Store;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LotteryTest {
	/**
	 * JUnit builds a new instance for each test, so these fields are set again every time.
	 */
	private final Store db = Backend.get().store;
	/**
	 * Captured before any test changes a weight, so restorePrizes can write the original rows
	 * back.
	 */
	private final List<Map<String, Object>> prizes = db.find("lotteryPrizes", p -> true);

	@After
	public void restorePrizes() {
		// Settling comes first, so no draw still in progress reads or writes the prizes while they
		// are restored.
		Backend.settle();
		for (Map<String, Object> p : prizes) {
			db.update("lotteryPrizes", (Integer) p.get("id"), p);
		}
	}

	@Test
	public void drawWithCoinsWinsATicketAndShowsTheResult() {
		// Exactly one draw's worth of coins.
		int userId = login(10);
		// Only ticket prizes keep a weight, so the draw has to win a ticket.
		onlyPrizes(true);
		int winners = db.count("lotteryWinners", w -> true);
		MainActivity main = lotteryTab();
		TextView winnerNum = (TextView) main.findViewById(R.id.lottery_user_num);
		Backend.waitFor(() -> winnerNum.getText().toString().equals(String.valueOf(winners)));
		// The tips button is clicked again on every check until a LotteryDialog shows, because the
		// tab may not have finished loading when the first click lands.
		Backend.waitFor(() -> {
			main.findViewById(R.id.lottery_tips_textview).performClick();
			return ShadowDialog.getLatestDialog() instanceof LotteryDialog;
		});
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) tips.findViewById(R.id.msgTextView)).getText().toString().contains("10金币"));
		tips.findViewById(R.id.sureButton).performClick();

		assertEquals("恭喜您抽中搭配师咨询券，请到抽奖记录里查看", draw(main));
		// 10 coins minus the 10 the draw costs leaves 0.
		assertEquals(0, Store.num(db.get("users", userId), "score"));
		Map<String, Object> ticket = db.first("lotteryTickets", t -> Store.num(t, "userId") == userId);
		// A new ticket starts in state 1, unused.
		assertEquals(1, Store.num(ticket, "state"));
		assertEquals(winners + 1, db.count("lotteryWinners", w -> true));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tip_imageview).getVisibility());
	}

	@Test
	public void drawIsRefusedWithoutCoinsAndALosingDrawGivesNoTicket() {
		int userId = login(9);
		MainActivity main = lotteryTab();
		// With 9 coins the draw is refused before it starts, and the score stays 9.
		assertEquals("金币不足，每次抽奖需要10金币", draw(main));
		assertEquals(9, Store.num(db.get("users", userId), "score"));

		db.update("users", userId, Store.row("score", 10));
		// Only prizes that are not tickets keep a weight, so this draw must lose.
		onlyPrizes(false);
		assertEquals("很遗憾，这次没有抽中，下次好运！", draw(main));
		assertEquals(0, Store.num(db.get("users", userId), "score"));
		assertEquals(0, db.count("lotteryTickets", t -> Store.num(t, "userId") == userId));
		// Only the losing draw is recorded; the refused draw left no lotteryDraws row.
		assertEquals(1, db.count("lotteryDraws", d -> Store.num(d, "userId") == userId));
	}

	@Test
	public void recordsListTicketsWithTheirStatesAndAnUnusedOneAsksAMaster() {
		int userId = login(0);
		int unused = ticket(userId, 1, "2099-01-01 00:00:00");
		ticket(userId, 2, "2099-01-01 00:00:00");
		// An unused ticket whose end time has already passed.
		int overdue = ticket(userId, 1, "2000-01-01 00:00:00");
		LotteryRecordsActivity records = Robolectric.buildActivity(LotteryRecordsActivity.class).setup().get();
		ListView list = ((PullToRefreshListView) records.findViewById(R.id.lottery_records_list)).getRefreshableView();
		// Three tickets plus two extra rows in the adapter, the same two extra rows as the 15 plus
		// 2 in the paging test.
		Backend.waitFor(() -> list.getAdapter().getCount() == 5);
		String[] states = { "已过期", "已使用", "未使用" };
		// Rows 1 to 3 hold the tickets in reverse order of insertion: the overdue one, then the
		// used one, then the unused one.
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i + 1, null, list);
			assertEquals(states[i], ((TextView) row.findViewById(R.id.record_state_textview)).getText().toString());
			assertEquals("有效期至：" + (i == 0 ? "2000-01-01 00:00:00" : "2099-01-01 00:00:00"), ((TextView) row.findViewById(R.id.record_date_textview)).getText().toString());
		}
		// Listing the records also stores the overdue ticket as state 3.
		assertEquals(3, Store.num(db.get("lotteryTickets", overdue), "state"));

		// Tapping the expired ticket starts nothing; only an unused ticket leads to
		// TalkToMasterActivity with its record id.
		list.performItemClick(null, 1, 0);
		assertEquals(null, shadowOf(records).getNextStartedActivity());
		list.performItemClick(null, 3, 0);
		Intent ask = shadowOf(records).getNextStartedActivity();
		assertEquals(TalkToMasterActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(unused, ask.getIntExtra(TalkToMasterActivity.INTENT_RECORD_ID, 0));

		// A new user with no tickets gets the not-found view, whose first child holds the message.
		login(0);
		LotteryRecordsActivity none = Robolectric.buildActivity(LotteryRecordsActivity.class).setup().get();
		View empty = none.findViewById(R.id.notFoundDataView);
		Backend.waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("没有找到抽奖记录", ((TextView) ((ViewGroup) empty).getChildAt(0)).getText().toString());
	}

	@Test
	public void aSecondTapDrawsNothingMoreAndLeavingCancelsTheDraw() throws Exception {
		int userId = login(30);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.masterButton).performClick();
		View ring = main.get().findViewById(R.id.ring_imageview);
		int shown = ShadowDialog.getShownDialogs().size();
		// The second tap arrives while the first draw is still running, and only one lotteryDraws
		// row may result.
		tap(ring);
		tap(ring);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Backend.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
		Backend.quiet();
		assertEquals(1, db.count("lotteryDraws", d -> Store.num(d, "userId") == userId));

		tap(ring);
		// This third draw's activity is destroyed before its three seconds pass.
		main.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Backend.quiet();
		// 30 minus 10 for the one finished draw gives 20, so the draw cut short by leaving took no
		// coins.
		assertEquals(20, Store.num(db.get("users", userId), "score"));
	}

	@Test
	public void moreRecordsLoadAfterAFailureAndAgainAfterAskingAMaster() throws Exception {
		int userId = login(0);
		for (int i = 0; i < 16; i++) {
			ticket(userId, 1, "2099-01-01 00:00:00");
		}
		LotteryRecordsActivity records = Robolectric.buildActivity(LotteryRecordsActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) records.findViewById(R.id.lottery_records_list);
		ListView rows = list.getRefreshableView();
		// 每页15条, 加上下拉与上拉的两行
		Backend.waitFor(() -> rows.getAdapter().getCount() == 17);
		// The handler is replaced by one returning null so the next page fails; the old handler is
		// restored in finally, even if the wait fails.
		CentaurusServer.Handler tickets = Backend.get().on("api_lottery_ticket_list", r -> null);
		try {
			pull(list);
			Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
		} finally {
			Backend.get().on("api_lottery_ticket_list", tickets);
		}
		// After the failure the pull has ended, so another pull can start.
		assertFalse(list.isRefreshing());
		pull(list);
		// The retried pull loads the sixteenth ticket, 16 plus 2 rows, and as the last page it
		// turns pull-to-refresh off.
		Backend.waitFor(() -> rows.getAdapter().getCount() == 18);
		assertFalse(list.isPullToRefreshEnabled());

		// 用一张券问过搭配师回来: 重新加载第一页, 还能再加载下一页
		rows.performItemClick(null, 1, 0);
		ShadowActivity.IntentForResult ask = shadowOf(records).getNextStartedActivityForResult();
		// Coming back from TalkToMasterActivity with RESULT_OK reloads the first page, 17 rows,
		// and the next pull loads the last ticket again.
		shadowOf(records).receiveResult(ask.intent, Activity.RESULT_OK, null);
		Backend.waitFor(() -> rows.getAdapter().getCount() == 17);
		pull(list);
		Backend.waitFor(() -> rows.getAdapter().getCount() == 18);
	}

	/** Taps v as a finger does: a disabled view takes the touch without a click. */
	private static void tap(View v) {
		// View.performClick calls the click listener even on a disabled view, so a real down and
		// up touch pair is sent to respect the enabled state.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
		// Runs the work posted on the main looper by the touch before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int login(int score) {
		// A fresh user with the given score is created and logged in on every call.
		int userId = (Integer) db.insert("users", Store.row("nickName", "lottery", "score", score)).get("id");
		SystemUtils.setLoginUserID(RuntimeEnvironment.getApplication(), userId);
		return userId;
	}

	private int ticket(int userId, int state, String endTime) {
		return (Integer) db.insert("lotteryTickets", Store.row("userId", userId, "state", state, "description", "搭配师咨询券",
				"createTime", "2000-01-01 00:00:00", "endTime", endTime)).get("id");
	}

	/** Leaves weight only on the prizes that are (or are not) tickets. */
	private void onlyPrizes(boolean tickets) {
		for (Map<String, Object> p : prizes) {
			// A prize with a non-empty description counts as a ticket prize.
			boolean ticket = !Store.str(p, "description").isEmpty();
			db.update("lotteryPrizes", (Integer) p.get("id"), Store.row("weight", ticket == tickets ? 1 : 0));
		}
	}

	private MainActivity lotteryTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.masterButton).performClick();
		// Lets the tab's first load go before the caller taps anything.
		Backend.waitFor(() -> true);
		return main;
	}

	/** Taps the ring, lets its three seconds pass, and returns the message of the result dialog. */
	private String draw(MainActivity main) {
		// The dialog count is taken before the tap, so the wait below stops only when a new dialog
		// appears.
		int shown = ShadowDialog.getShownDialogs().size();
		main.findViewById(R.id.ring_imageview).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Backend.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
		Dialog result = ShadowDialog.getLatestDialog();
		assertTrue(result instanceof MessageDialog);
		String msg = ((TextView) result.findViewById(R.id.msgTextView)).getText().toString();
		// The result dialog is confirmed, so the next draw's dialog is the newest one.
		result.findViewById(R.id.sureButton).performClick();
		return msg;
	}
}
