/*
 * Checks three record screens against Backend's Store: favourites, the article record grouped by
 * month, and the score ledger. Each test seeds rows, starts the screen through UserFixtures and
 * waits for the reply to fill its list. list unwraps the pull-to-refresh view, and rows and row
 * read the adapter behind the header wrapper, so counts and positions exclude the header views,
 * and rows built by getView need no layout.
 */
package com.evdatra.centaurus.activity.user;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.collocation.CollocationDetailActivity;
import com.evdatra.centaurus.server.CentaurusServer;
import com.evdatra.centaurus.server.Store;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserRecordsTest {

	@After
	public void settle() {
		Backend.settle();
	}

	@Test
	public void listsTheFavouritesAndOpensOne() {
		Store db = Backend.get().store;
		int me = UserFixtures.login(UserFixtures.user("collector"));
		// The outfit carries its text in content and the topic in title; the favourites list shows
		// the topic's title.
		int outfit = article(UserFixtures.user("author"), -1, "", "白衬衫配牛仔裤", 0);
		int topic = article(UserFixtures.user("author"), 1, "春天穿什么", "", 0);
		// The outfit's cover picture, so its row has an image to load.
		db.insert("articlePics", Store.row("articleId", outfit, "picUrl", Backend.get().base() + "/files/none.png", "isCover", 1));
		db.insert("favorites", Store.row("userId", me, "itemId", outfit, "itemType", "1", "time", CentaurusServer.now()));
		// itemType 1 marks an outfit favourite and 3 a topic; inserted second, the topic is listed
		// first.
		db.insert("favorites", Store.row("userId", me, "itemId", topic, "itemType", "3", "time", CentaurusServer.now()));

		Activity favorites = UserFixtures.start(FavoriteActivity.class);
		ListView list = list(favorites);
		Backend.waitFor(() -> rows(list) == 2);
		// the newest first
		assertEquals("春天穿什么", text(row(list, 0), R.id.userfavorite_listitem_content));
		assertEquals("话题", text(row(list, 0), R.id.userfavorite_listitem_type));
		assertEquals("搭配", text(row(list, 1), R.id.userfavorite_listitem_type));
		// List positions count the header view, so position 2 is data row 1, the outfit; clicking
		// it opens CollocationDetailActivity with its art_id.
		list.performItemClick(null, 2, 0);
		Intent next = Backend.nextStarted();
		assertEquals(CollocationDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(outfit, next.getIntExtra("art_id", 0));
	}

	@Test
	public void cancelsAndReReleasesMyPosts() {
		Store db = Backend.get().store;
		int me = UserFixtures.login(UserFixtures.user("poster"));
		int published = article(me, -1, "", "今天的搭配", 0);
		// state 1 gives this record a state text of its own instead of the cancel label a
		// published article shows.
		article(me, 2, "被屏蔽的话题", "", 1);
		Activity records = UserFixtures.start(ArticleRecordActivity.class);
		ViewGroup months = (ViewGroup) records.findViewById(R.id.article_record_scroll_container);
		Backend.waitFor(() -> months.getChildCount() > 0);
		// Both articles are published now, so they share the first month group, the newer topic
		// first.
		ViewGroup thisMonth = (ViewGroup) months.getChildAt(0).findViewById(R.id.article_record_month_container);
		assertEquals(2, thisMonth.getChildCount());
		assertEquals("内容违规", text(thisMonth.getChildAt(0), R.id.article_record_state));
		View state = thisMonth.getChildAt(1).findViewById(R.id.article_record_state);
		assertEquals("今天的搭配", text(thisMonth.getChildAt(1), R.id.article_record_content));
		assertEquals("取消发布", ((TextView) state).getText().toString());

		// Cancelling sets the article's state to 2 and turns the label into the re-release action;
		// a second click sets state back to 0.
		state.performClick();
		Backend.waitFor(() -> "重新发布".equals(((TextView) state).getText().toString()));
		assertEquals(2, Store.num(db.get("articles", published), "state"));
		state.performClick();
		Backend.waitFor(() -> "取消发布".equals(((TextView) state).getText().toString()));
		assertEquals(0, Store.num(db.get("articles", published), "state"));
	}

	@Test
	public void showsTheScoreSumsAndTheLedger() {
		Store db = Backend.get().store;
		int me = UserFixtures.login(UserFixtures.user("scorer"));
		db.insert("scores", Store.row("userId", me, "scoreType", "register", "score", 10, "time", "2026-01-01 08:00:00"));
		db.insert("scores", Store.row("userId", me, "scoreType", "article", "score", 5, "time", "2026-01-02 08:00:00"));
		db.insert("scores", Store.row("userId", me, "scoreType", "lottery", "score", -3, "time", "2026-01-03 08:00:00"));
		Activity scores = UserFixtures.start(ScoreDetailActivity.class);
		ListView list = list(scores);
		// 12 rows: one total, eight per-type sums in rows 1 to 8, then the three entries newest
		// first in rows 9 to 11.
		Backend.waitFor(() -> rows(list) == 12);
		// The total is 10 + 5 - 3 = 12; the lottery sum row shows 3 spent, while its ledger row
		// keeps the minus sign.
		assertEquals("总计 12 金币", text(row(list, 0), R.id.scoredetail_content));
		assertEquals("注册送 10 金币", text(row(list, 1), R.id.scoredetail_content));
		assertEquals("通过发表内容获得 5 金币", text(row(list, 2), R.id.scoredetail_content));
		assertEquals("抽奖共消费 3 金币", text(row(list, 8), R.id.scoredetail_content));
		assertEquals("2026-01-03 08:00:00 抽奖 -3 金币", text(row(list, 9), R.id.scoredetail_content));
		assertEquals("2026-01-01 08:00:00 注册 +10 金币", text(row(list, 11), R.id.scoredetail_content));
	}

	/** An article of userId (fkType -1 an outfit, a group's id a topic) published now; its id. */
	static int article(int userId, int fkType, String title, String content, int state) {
		// Published now with no praise or evaluations; the id is read from the row the Store
		// returns.
		return (Integer) Backend.get().store.insert("articles", Store.row("userId", userId, "fkType", fkType, "title", title,
				"content", content, "state", state, "praise", 0, "evaluate", 0, "publicTime", CentaurusServer.now())).get("id");
	}

	static ListView list(Activity a) {
		// The screen's list sits inside a PullToRefreshListView; getRefreshableView returns the
		// ListView itself.
		return ((PullToRefreshListView) a.findViewById(R.id.msg_listview)).getRefreshableView();
	}

	static ListAdapter rowsOf(ListView list) {
		// ListView wraps its adapter in a HeaderViewListAdapter once headers are added; the
		// wrapped adapter holds only the data rows.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static int rows(ListView list) {
		return rowsOf(list).getCount();
	}

	/** The row the list's own adapter makes for item i. */
	static View row(ListView list, int i) {
		// Builds a fresh row with no convertView, so it can be read even if the list never laid it
		// out.
		return rowsOf(list).getView(i, null, list);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
