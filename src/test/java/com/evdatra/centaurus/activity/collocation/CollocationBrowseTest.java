/*
 * Robolectric tests of the collocation main page inside MainActivity. Each test writes users,
 * follows, outfits and ads straight into the server store through CollocationFixtures, logs a user
 * in, builds the activity and polls with Backend.waitFor until the expected text appears. The
 * first test walks the ad carousel, the all, similar and followed lists page by page, and then
 * opens a detail screen. The second makes a later page fail by swapping the api_main_page handler
 * and checks that the next load asks for the same page again. The third holds server replies
 * behind latches to check repeated pulls, replies that arrive after the screen is gone, and the
 * lifetime of the carousel thread.
 */
package com.evdatra.centaurus.activity.collocation;

import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.db;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.findText;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.login;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.outfit;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.pull;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.threadsOf;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.unique;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.MainActivity;
import com.evdatra.centaurus.server.CentaurusServer;
import com.evdatra.centaurus.server.Store;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollocationBrowseTest {

	/**
	 * Runs after every test, failed ones included, so the login saved by login() never carries
	 * over into the next test.
	 */
	@After
	public void tearDown() {
		Backend.settle();
		CollocationFixtures.logout();
	}

	@Test
	public void browsesAdsAndTheThreeListsPageByPage() {
		Backend.get();
		// The body tags 1 to 4 are the same values passed to login below, so the similar list
		// compares outfit tags against these.
		int me = user(unique("me"), "bodyHeight", "1", "bodyWeight", "2", "bodyStyle", "3", "skinColor", "4");
		String friendName = unique("friend");
		int friend = user(friendName);
		db().insert("follows", Store.row("userId", me, "targetId", friend));
		String friendOutfit = unique("friend outfit");
		outfit(friend, friendOutfit, 1);
		String similar = unique("similar"), other = unique("other");
		// Only the outfit whose bodyHeight "1" equals the user's height should appear in the
		// similar list; the one tagged "9" is the negative case.
		outfit(friend, similar, 1, "bodyHeight", "1");
		outfit(friend, other, 1, "bodyHeight", "9");
		String oldest = unique("oldest");
		outfit(me, oldest, 1);
		String newest = null;
		// Six outfits are published after oldest, which fills the six-item first page of the all
		// list and pushes oldest onto page 2.
		for (int i = 0; i < 6; i++) {
			// newest is assigned inside the call, so after the loop it holds the name of the last
			// outfit published.
			outfit(me, newest = unique("newer"), 1);
		}
		// The copy is needed because the waitFor lambda can only capture an effectively final
		// variable, and newest is reassigned in the loop.
		String lastNewer = newest;
		// Both ads point at the server's guide image so the carousel has loadable pictures;
		// orderNum 1 and 2 give them a fixed order.
		db().insert("ads", Store.row("adName", unique("ad"), "url", Backend.get().base() + "/static/post_guide.png", "orderNum", 1, "adUrl", ""));
		db().insert("ads", Store.row("adName", unique("ad"), "url", Backend.get().base() + "/static/post_guide.png", "orderNum", 2, "adUrl", ""));
		login(me, "1", "2", "3", "4");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Fragment index = main.getSupportFragmentManager().findFragmentById(R.id.collcationIndexFragment);
		View page = index.getView();
		// Waits for two separate requests: the ad adapter is set and the first page of the all
		// list shows the newest outfit.
		Backend.waitFor(() -> ((ViewPager) page.findViewById(R.id.adsViewPager)).getAdapter() != null
				&& findText(page, lastNewer) != null);
		assertEquals(View.VISIBLE, page.findViewById(R.id.focusPlayView).getVisibility());
		// The check is at least 2 rather than exactly 2 because the ads table is not emptied
		// before this test inserts into it.
		assertTrue(((ViewPager) page.findViewById(R.id.adsViewPager)).getAdapter().getCount() >= 2);

		// 全部搭配每页6条: 最早的一条在第2页
		AllCollocationListFragment all = (AllCollocationListFragment) index.getChildFragmentManager().findFragmentById(R.id.allCollocationListFragment);
		// oldest is absent until loadMoreData fetches page 2.
		assertNull(findText(all.getView(), oldest));
		all.loadMoreData();
		Backend.waitFor(() -> findText(all.getView(), oldest) != null);

		// Switching tabs must show the similar list; its content is checked by text, and the
		// outfit tagged "9" must stay out.
		page.findViewById(R.id.simiButton).performClick();
		SimilarCollocationListFragment simi = (SimilarCollocationListFragment) index.getChildFragmentManager().findFragmentById(R.id.similarCollocationListFragment);
		Backend.waitFor(() -> findText(simi.getView(), similar) != null);
		assertNull(findText(simi.getView(), other));
		assertTrue(simi.isVisible());

		page.findViewById(R.id.attenButton).performClick();
		AttenCollocationListFragment atten = (AttenCollocationListFragment) index.getChildFragmentManager().findFragmentById(R.id.attenCollocationListFragment);
		// The followed list shows people rather than outfits, so the friend's nickname is the text
		// to wait for.
		Backend.waitFor(() -> findText(atten.getView(), friendName) != null);
		assertTrue(atten.isVisible());

		// 点开一条搭配进入详情
		((View) findText(all.getView(), oldest).getParent()).performClick();
		Intent detail = Backend.nextStarted();
		assertEquals(CollocationDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertNotNull(detail.getExtras().get("art_id"));
	}

	@Test
	public void aLaterPageThatFailedLoadsOnTheNextPull() throws Exception {
		Backend.get();
		// A unique height keeps outfits written by earlier tests out of this user's similar list,
		// since login passes the same height.
		String height = unique("h");
		int me = user(unique("me"), "bodyHeight", height);
		int friend = user(unique("friend"));
		// 相似搭配每页6条, 关注的人每页10个: 最早的在第2页
		String firstSimilar = unique("similar");
		// Seven similar outfits with six per page; firstSimilar is published first and so is
		// expected on page 2.
		for (int i = 0; i < 7; i++) {
			outfit(friend, i == 0 ? firstSimilar : unique("similar"), 1, "bodyHeight", height);
		}
		String firstFollowed = unique("followed");
		// Eleven followed users with ten per page; each follow target is a fresh user, and
		// firstFollowed is expected on page 2.
		for (int i = 0; i < 11; i++) {
			db().insert("follows", Store.row("userId", me, "targetId", user(i == 0 ? firstFollowed : unique("followed"))));
		}
		login(me, height, "0", "0", "0");
		Fragment index = Robolectric.buildActivity(MainActivity.class).setup().get().getSupportFragmentManager().findFragmentById(R.id.collcationIndexFragment);
		SimilarCollocationListFragment simi = (SimilarCollocationListFragment) index.getChildFragmentManager().findFragmentById(R.id.similarCollocationListFragment);
		AttenCollocationListFragment atten = (AttenCollocationListFragment) index.getChildFragmentManager().findFragmentById(R.id.attenCollocationListFragment);
		// Once the first requests are done, the followed list must hold exactly one full page of
		// ten rows.
		Backend.quiet();
		assertEquals(10, ((ViewGroup) atten.getView().findViewById(R.id.dataView)).getChildCount());

		// A handler returning null makes every main-page request fail; the handler it replaces is
		// kept so the finally block can restore it even if the wait times out.
		CentaurusServer.Handler mainPage = Backend.get().on("api_main_page", r -> null);
		try {
			simi.loadMoreData();
			atten.loadMoreData();
			// Each failed loadMoreData shows one toast, so two toasts mean both lists have handled
			// their failure.
			Backend.waitFor(() -> ShadowToast.shownToastCount() == 2);
		} finally {
			Backend.get().on("api_main_page", mainPage);
		}
		// With the handler restored, these loads must ask for page 2 again; had the failed page
		// advanced the page number, page 3 would be empty and neither first item would ever show.
		simi.loadMoreData();
		atten.loadMoreData();
		Backend.waitFor(() -> findText(simi.getView(), firstSimilar) != null && findText(atten.getView(), firstFollowed) != null);
	}

	@Test
	public void adsPulledForTwiceShowOnceAndTheirCarouselEndsWithTheScreen() throws Exception {
		Backend.get();
		for (int i = 0; i < 2; i++) {
			// orderNum 0 and 1 give the two new ads a fixed order.
			db().insert("ads", Store.row("adName", unique("ad"), "url", Backend.get().base() + "/static/post_guide.png", "orderNum", i, "adUrl", ""));
		}
		// The expected count includes every ad row in the store, also rows written by earlier
		// tests.
		int ads = db().count("ads", a -> true);
		CountDownLatch arrive = new CountDownLatch(1);
		// A one-element array lets the lambda reach the replaced handler, which only becomes known
		// after on() returns; the wrapper blocks until arrive opens and then delegates to it.
		CentaurusServer.Handler[] adList = new CentaurusServer.Handler[1];
		adList[0] = Backend.get().on("api_advertise_list", r -> {
			arrive.await();
			return adList[0].handle(r);
		});
		ActivityController<MainActivity> main;
		try {
			// setup sends the first ad request, which stays blocked in the server handler.
			main = Robolectric.buildActivity(MainActivity.class).setup();
			// 广告还没到时连拉两次
			PullToRefreshBase<?> scroll = (PullToRefreshBase<?>) main.get().findViewById(R.id.dataScrollView);
			// Two pulls while the first ad reply is still held back; the asserts below require
			// that the ads are still shown only once.
			pull(scroll);
			pull(scroll);
		} finally {
			// Releasing the latch in finally keeps blocked server threads from hanging if building
			// the activity or pulling throws.
			arrive.countDown();
		}
		Backend.quiet();
		ViewGroup page = (ViewGroup) main.get().getSupportFragmentManager().findFragmentById(R.id.collcationIndexFragment).getView();
		// The pager and the row of page-number views must both hold each ad exactly once.
		assertEquals(ads, ((ViewPager) page.findViewById(R.id.adsViewPager)).getAdapter().getCount());
		assertEquals(ads, ((ViewGroup) page.findViewById(R.id.adsPageNoView)).getChildCount());
		// threadsOf counts live threads nested in CollocationIndexFragment; exactly one means one
		// carousel even after the repeated pulls.
		Backend.waitFor(() -> threadsOf(CollocationIndexFragment.class) == 1);
		// Destroying the screen must end the carousel thread.
		main.pause().stop().destroy();
		Backend.waitFor(() -> threadsOf(CollocationIndexFragment.class) == 0);

		// 广告、三个列表和个人信息的回复到之前就离开了: 列表先成功, 再失败
		int me = user(unique("me"), "bodyHeight", "1");
		int friend = user(unique("friend"));
		db().insert("follows", Store.row("userId", me, "targetId", friend));
		outfit(friend, unique("outfit"), 1, "bodyHeight", "1");
		login(me, "1", "0", "0", "0");
		CountDownLatch late = new CountDownLatch(1);
		Map<String, CentaurusServer.Handler> held = new HashMap<>();
		// Each handler waits for late and then calls the handler it replaced, looked up in held at
		// call time, when the map entry is already filled.
		for (String api : new String[] {"api_advertise_list", "api_main_page", "api_user_info"}) {
			held.put(api, Backend.get().on(api, r -> {
				late.await();
				return held.get(api).handle(r);
			}));
		}
		try {
			// The activity is created and destroyed while all three replies are still held, so
			// they arrive at a screen that is gone.
			Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		} finally {
			late.countDown();
			// Puts the replaced handlers back; each map entry maps an api name to its previous
			// handler.
			held.forEach(Backend.get()::on);
		}
		// Lets the late successful replies finish; the test fails here if handling them on a
		// destroyed screen throws.
		Backend.quiet();
		CountDownLatch failing = new CountDownLatch(1);
		// Second round: the main-page reply now fails, and again only after the screen has been
		// destroyed.
		Backend.get().on("api_main_page", r -> {
			failing.await();
			return null;
		});
		try {
			Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
			// Opening the latch here and again in finally is harmless, since counting down a latch
			// already at zero has no effect.
			failing.countDown();
			Backend.quiet();
		} finally {
			failing.countDown();
			// Restores the main-page handler kept from the first round.
			Backend.get().on("api_main_page", held.get("api_main_page"));
		}
	}
}
