/*
 * Robolectric tests for the interest-group screens: the group tab of MainActivity,
 * SetFocusGroupActivity and InterestGroupDetailActivity, run against a Backend store seeded with
 * the GroupFixtures helpers (user, group, follow, topic). Each test seeds rows, builds a screen,
 * waits until a list row with a given text appears, then clicks and checks the server store, the
 * app's local UserFocusGroup table, the latest toast or the next started Intent. setUp touches
 * Backend before any screen is built, and settle runs after every test. A test sets the login user
 * through SystemUtils before building the screen whose follow state or requests depend on it.
 */
package com.evdatra.centaurus.activity.group;

import static com.evdatra.centaurus.activity.group.GroupFixtures.db;
import static com.evdatra.centaurus.activity.group.GroupFixtures.failing;
import static com.evdatra.centaurus.activity.group.GroupFixtures.follow;
import static com.evdatra.centaurus.activity.group.GroupFixtures.follows;
import static com.evdatra.centaurus.activity.group.GroupFixtures.group;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.pull;
import static com.evdatra.centaurus.activity.group.GroupFixtures.row;
import static com.evdatra.centaurus.activity.group.GroupFixtures.text;
import static com.evdatra.centaurus.activity.group.GroupFixtures.texts;
import static com.evdatra.centaurus.activity.group.GroupFixtures.topic;
import static com.evdatra.centaurus.activity.group.GroupFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.MainActivity;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.model.UserFocusGroup;
import com.evdatra.centaurus.server.Store;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class InterestGroupTest {

	@After
	public void settle() {
		Backend.settle();
	}
	/**
	 * Application context from setUp, used for the SystemUtils login and for building intents.
	 */
	private Context ctx;

	@Before
	public void setUp() {
		// Backend.get is called for its effect before any activity exists; the returned instance
		// is not kept here.
		Backend.get();
		ctx = RuntimeEnvironment.getApplication();
	}

	/** MainActivity on its group tab: the tab fragment fragmentId of InterestGroupIndexFragment. */
	private static Fragment groupTab(int fragmentId) {
		// setup drives the activity through create, start and resume, so its views exist before
		// the tab button is clicked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.groupButton).performClick();
		// The tab fragments sit inside InterestGroupIndexFragment, so they are looked up through
		// its child fragment manager and not through the activity's.
		return main.getSupportFragmentManager().findFragmentById(R.id.interestGroupIndexFragment).getChildFragmentManager().findFragmentById(fragmentId);
	}

	/**
	 * The list is found again from root on every check, so a list rebuilt while waiting is still
	 * seen. Once waitFor returns, the row is looked up once more, because waitFor only tells
	 * whether the condition held and does not hand the row back.
	 */
	private static View waitForRow(View root, int listId, int textId, String text) {
		Backend.waitFor(() -> row(root.findViewById(listId), textId, text) != null);
		return row(root.findViewById(listId), textId, text);
	}

	/**
	 * Reads the app's own SQLite rows for userId through xUtils DbUtils. The tests treat a null
	 * result and an empty list alike as no local follow.
	 */
	private static List<UserFocusGroup> localFollows(int userId) throws Exception {
		return BaseApplication.getInstance().dbUtils.findAll(Selector.from(UserFocusGroup.class).where("user_id", "=", userId));
	}

	@Test
	public void allGroupsListsEachGroupWithItsFollowersAndPublishedTopics() {
		int author = user("作者");
		int g = group("读书会");
		follow(author, g);
		topic(author, g, "第一本书", 0);
		int shielded = topic(author, g, "被屏蔽的", 0);
		// Setting state to 1 on the second topic makes the topic total of 1 asserted below show
		// that topics in that state are not counted. The two topics would otherwise give 2.
		db().update("articles", shielded, Store.row("state", 1));

		Fragment all = groupTab(R.id.allGroupFragment);
		assertFalse(all.isHidden());
		View item = waitForRow(all.getView(), R.id.dataListView, R.id.groupNameTextView, "读书会");
		// One follower, because the author followed the group before the tab loaded.
		assertEquals("关注人数:1", text(item, R.id.focusTotalTextView));
		assertEquals("话题总数:1", text(item, R.id.topicTotalTextView));
		assertEquals("+ 关注", text(item, R.id.focusButton));

		// The item button opens the detail screen with the group_id and group_name extras. The
		// detail helper further down builds the activity from the same two extras.
		item.findViewById(R.id.itemButton).performClick();
		Intent detail = Backend.nextStarted();
		assertEquals(InterestGroupDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(g, detail.getIntExtra("group_id", 0));
		assertEquals("读书会", detail.getStringExtra("group_name"));
	}

	@Test
	public void followAndUnfollowAGroupOnTheServerAndInTheLocalTable() throws Exception {
		int me = user("关注者");
		int g = group("摄影组");
		// The login user must be set before the tab is built, since both the follow state shown on
		// the row and the follow request belong to this user.
		SystemUtils.setLoginUserID(ctx, me);
		Fragment all = groupTab(R.id.allGroupFragment);
		View item = waitForRow(all.getView(), R.id.dataListView, R.id.groupNameTextView, "摄影组");

		item.findViewById(R.id.focusButton).performClick();
		// The button label changes only after the server has answered. Waiting on it keeps the
		// server and local-table checks from running before the request is done.
		Backend.waitFor(() -> text(item, R.id.focusButton).equals("取消关注"));
		assertTrue(follows(me, g));
		// Following also writes a UserFocusGroup row to the local table, with the group's id.
		assertEquals(Integer.valueOf(g), localFollows(me).get(0).getGroup_id());

		item.findViewById(R.id.focusButton).performClick();
		Backend.waitFor(() -> text(item, R.id.focusButton).equals("+ 关注"));
		assertFalse(follows(me, g));
		// After the unfollow, DbUtils may return null instead of an empty list, so either result
		// passes.
		assertTrue(localFollows(me) == null || localFollows(me).isEmpty());
	}

	@Test
	public void chooseGroupsToFollow() {
		int me = user("选择者");
		int followed = group("旅行组");
		int g = group("美食组");
		follow(me, followed);
		SystemUtils.setLoginUserID(ctx, me);
		// Opened with is_show_title false. In TopicTest the same activity, started from the post
		// screen, shows "选择" on its buttons instead of the follow labels.
		Intent intent = new Intent(ctx, SetFocusGroupActivity.class).putExtra("is_show_title", false);
		SetFocusGroupActivity activity = Robolectric.buildActivity(SetFocusGroupActivity.class, intent).setup().get();
		View root = activity.getWindow().getDecorView();
		View followedItem = waitForRow(root, R.id.dataListView, R.id.groupNameTextView, "旅行组");
		// The group followed through the fixture, and so only on the server, already shows the
		// unfollow label. The follow state therefore comes from the server list.
		assertEquals("取消关注", text(followedItem, R.id.focusButton));
		// No wait is needed here because both groups arrive in the same list load as "旅行组".
		View item = row(root.findViewById(R.id.dataListView), R.id.groupNameTextView, "美食组");

		item.findViewById(R.id.focusButton).performClick();
		Backend.waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(follows(me, g));
		// After a follow from this screen the toast shows and the same row's button switches to
		// the unfollow label.
		assertEquals("取消关注", text(item, R.id.focusButton));
	}

	@Test
	public void myGroupsShowTheirBestTopicThenTheNewest() {
		int me = user("组员");
		int g = group("跑步组");
		follow(me, g);
		// The fourth argument of topic ends up as the praise count, as the hot-topics test shows
		// with " 50". Here one topic has 9 and five newer ones have 0.
		int best = topic(me, g, "最热的", 9);
		for (int i = 1; i <= 5; i++) {
			topic(me, g, "新话题" + i, 0);
		}
		SystemUtils.setLoginUserID(ctx, me);
		Fragment mine = groupTab(R.id.myFocusGroupFragment);
		assertFalse(mine.isHidden());
		View item = waitForRow(mine.getView(), R.id.dataListView, R.id.groupNameTextView, "跑步组");
		View topics = item.findViewById(R.id.bestNewTopicListView);
		// The row shows the best topic first, then the four newest, newest first. That makes five
		// titles, so the oldest, "新话题1", is dropped.
		assertEquals(Arrays.asList("最热的", "新话题5", "新话题4", "新话题3", "新话题2"), texts(topics, R.id.topicTitleTextView));

		((ViewGroup) topics).getChildAt(0).performClick();
		Intent detail = Backend.nextStarted();
		assertEquals(TopicDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(best, detail.getIntExtra("art_id", 0));
	}

	@Test
	public void myGroupsAskToFollowSomeWhenThereAreNone() {
		// A brand-new user follows nothing, so the my-groups tab falls back to its empty view.
		SystemUtils.setLoginUserID(ctx, user("新人"));
		Fragment mine = groupTab(R.id.myFocusGroupFragment);
		// The empty view's retry button carries the prompt text.
		Backend.waitFor(() -> text(mine.getView(), R.id.tryAginButton).startsWith("您还未关注过兴趣小组"));
		assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.notFoundDataView).getVisibility());
	}

	@Test
	public void hotTopicsAreOrderedByPraiseAndComments() {
		int author = user("热门作者");
		int g1 = group("篮球组");
		int g2 = group("足球组");
		topic(author, g1, "冷门话题", 0);
		// The two topics sit in different groups with praise 0 and 50. The hot list spans all
		// groups, so "热门话题" must come before "冷门话题".
		int hot = topic(author, g2, "热门话题", 50);
		Fragment hotTab = groupTab(R.id.hotTopicFragment);
		View root = hotTab.getActivity().findViewById(R.id.interestGroupIndexFragment);
		// The hot tab starts hidden. Its tab button lives in the index fragment's view, and the
		// test waits until the fragment is shown before reading its list.
		root.findViewById(R.id.hotTopicTabButton).performClick();
		Backend.waitFor(() -> !hotTab.isHidden());
		View item = waitForRow(hotTab.getView(), R.id.dataListView, R.id.topicTitleTextView, "热门话题");
		// The praise count is shown with a leading space.
		assertEquals(" 50", text(item, R.id.goodTotalTextView));
		// The summary is the content the topic fixture wrote, which for this title reads
		// "热门话题的内容".
		assertEquals("热门话题的内容", text(item, R.id.topicSummaryTextView));
		List<String> titles = texts(hotTab.getView().findViewById(R.id.dataListView), R.id.topicTitleTextView);
		assertTrue(titles.indexOf("热门话题") < titles.indexOf("冷门话题"));

		item.findViewById(R.id.itemButton).performClick();
		assertEquals(hot, Backend.nextStarted().getIntExtra("art_id", 0));
	}

	/**
	 * Builds the detail screen with the same two extras the group list's item button sends.
	 */
	private static InterestGroupDetailActivity detail(int groupId, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterestGroupDetailActivity.class)
				.putExtra("group_id", groupId).putExtra("group_name", name);
		return Robolectric.buildActivity(InterestGroupDetailActivity.class, intent).setup().get();
	}

	@Test
	public void newTopicsOfAGroupComeNewestFirst() {
		int author = user("新作者");
		int g = group("手工组");
		// "旧话题" is older and has more praise. The new-topics tab orders by time alone, so "新话题"
		// must come first.
		topic(author, g, "旧话题", 3);
		topic(author, g, "新话题", 0);
		// A topic in another group, which must not appear; that is why the list is awaited at
		// exactly two rows.
		topic(author, group("别的组"), "别组话题", 0);
		InterestGroupDetailActivity activity = detail(g, "手工组");
		activity.findViewById(R.id.bestNewTopicTabButton).performClick();
		Fragment newTab = activity.getSupportFragmentManager().findFragmentById(R.id.newTopicFragment);
		Backend.waitFor(() -> !newTab.isHidden());
		View list = newTab.getView().findViewById(R.id.dataListView);
		Backend.waitFor(() -> texts(list, R.id.topicTitleTextView).size() == 2);
		assertEquals(Arrays.asList("新话题", "旧话题"), texts(list, R.id.topicTitleTextView));
		// The time label of each row ends with "发布".
		assertTrue(text(((ViewGroup) list).getChildAt(0), R.id.publicTimeTextView).endsWith("发布"));
	}

	@Test
	public void aGroupWithoutTopicsShowsItsNotFoundView() {
		InterestGroupDetailActivity activity = detail(group("空组"), "空组");
		activity.findViewById(R.id.bestNewTopicTabButton).performClick();
		View newTab = activity.getSupportFragmentManager().findFragmentById(R.id.newTopicFragment).getView();
		Backend.waitFor(() -> newTab.findViewById(R.id.notFoundDataView).getVisibility() == View.VISIBLE);
		// When the group has no topics, the not-found view replaces the scroll view, which is set
		// to GONE.
		assertEquals(View.GONE, newTab.findViewById(R.id.dataScrollView).getVisibility());
	}

	@Test
	public void groupDetailShowsTheGroupsHotTopicsAndPostsToIt() {
		int me = user("详情用户");
		int g = group("花艺组");
		topic(me, g, "插花", 1);
		// With praise 99, "种树" would top a hot list that spans all groups. Its absence shows that
		// the detail's hot tab is filtered to group g.
		topic(me, group("园艺组"), "种树", 99);
		SystemUtils.setLoginUserID(ctx, me);
		InterestGroupDetailActivity activity = detail(g, "花艺组");
		// The title comes from the group_name extra.
		assertEquals("花艺组", text(activity.getWindow().getDecorView(), R.id.titleTextView));
		Fragment hotTab = activity.getSupportFragmentManager().findFragmentById(R.id.hotTopicFragment);
		// The hot tab is the one visible when the detail screen opens, so no tab click is needed.
		assertFalse(hotTab.isHidden());
		View list = hotTab.getView().findViewById(R.id.dataListView);
		Backend.waitFor(() -> texts(list, R.id.topicTitleTextView).size() > 0);
		assertEquals(Arrays.asList("插花"), texts(list, R.id.topicTitleTextView));

		// The title bar's custom button starts PostTopicActivity with group_id preset to this
		// group.
		activity.findViewById(R.id.customButton).performClick();
		Intent post = Backend.nextStarted();
		assertEquals(PostTopicActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(g, post.getIntExtra("group_id", 0));
	}

	@Test
	public void followingAGroupThatIsGoneFailsAndKeepsTheButton() throws Exception {
		int me = user("迟到者");
		int g = group("解散组");
		SystemUtils.setLoginUserID(ctx, me);
		Intent intent = new Intent(ctx, SetFocusGroupActivity.class).putExtra("is_show_title", false);
		SetFocusGroupActivity activity = Robolectric.buildActivity(SetFocusGroupActivity.class, intent).setup().get();
		View item = waitForRow(activity.getWindow().getDecorView(), R.id.dataListView, R.id.groupNameTextView, "解散组");
		// The group is deleted only after its row is shown, so the follow request reaches the
		// server for a group that no longer exists.
		db().delete("groups", row -> Store.num(row, "id") == g);

		item.findViewById(R.id.focusButton).performClick();
		Backend.waitFor(() -> "用户或小组不存在".equals(ShadowToast.getTextOfLatestToast()));
		// On failure the button keeps the follow label, and neither the server nor the local table
		// gains a follow.
		assertEquals("+ 关注", text(item, R.id.focusButton));
		assertFalse(follows(me, g));
		assertTrue(localFollows(me) == null || localFollows(me).isEmpty());
	}

	@Test
	public void anUnfollowedGroupStaysUnfollowedWhenTheListReloads() throws Exception {
		int me = user("退组者");
		int g = group("退出组");
		follow(me, g);
		// followed earlier on this phone, so the local table has it too
		UserFocusGroup local = new UserFocusGroup();
		local.setGroup_id(g);
		local.setUser_id(me);
		BaseApplication.getInstance().dbUtils.save(local);
		SystemUtils.setLoginUserID(ctx, me);
		Fragment all = groupTab(R.id.allGroupFragment);
		View item = waitForRow(all.getView(), R.id.dataListView, R.id.groupNameTextView, "退出组");
		item.findViewById(R.id.focusButton).performClick();
		Backend.waitFor(() -> text(item, R.id.focusButton).equals("+ 关注"));

		// reloadDataHandler is static on AllGroupFragment, so the test can trigger a reload of the
		// list without touching the screen.
		AllGroupFragment.reloadDataHandler.sendEmptyMessage(0);
		// The reload counts as done once the row for "退出组" is a different view object from item.
		Backend.waitFor(() -> row(all.getView().findViewById(R.id.dataListView), R.id.groupNameTextView, "退出组") != item);
		// The rebuilt row must still read "+ 关注". This shows that the unfollow also cleared the
		// local row saved above, which would otherwise mark the group as followed again.
		assertEquals("+ 关注", text(row(all.getView().findViewById(R.id.dataListView), R.id.groupNameTextView, "退出组"), R.id.focusButton));
	}

	@Test
	public void theGroupListFailingAfterTheScreenIsGoneDoesNotCrash() {
		// The latch goes to failing together with the endpoint, and it is counted down only after
		// MainActivity has been destroyed.
		CountDownLatch left = new CountDownLatch(1);
		failing("api_interesting_list", left, () -> {
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			View all = main.get().getSupportFragmentManager().findFragmentById(R.id.interestGroupIndexFragment)
					.getChildFragmentManager().findFragmentById(R.id.allGroupFragment).getView();
			// The activity is taken through pause, stop and destroy before the latch is released,
			// while the all-groups view is still held.
			main.pause().stop().destroy();
			left.countDown();
			// Even after destroy, the kept view ends up showing the http_error_hint text on its
			// retry button, and no exception escapes.
			Backend.waitFor(() -> text(all, R.id.tryAginButton).equals(ctx.getString(R.string.http_error_hint)));
		});
	}

	@Test
	public void pullsEndWhenAGroupListFailsToLoad() {
		int me = user("下拉者");
		int g = group("下拉组");
		follow(me, g);
		topic(me, g, "下拉话题", 0);
		SystemUtils.setLoginUserID(ctx, me);
		Fragment mine = groupTab(R.id.myFocusGroupFragment);
		waitForRow(mine.getView(), R.id.dataListView, R.id.groupNameTextView, "下拉组");
		// Covers the my-groups list first, then the detail's hot tab and its new tab, each with
		// its own failing endpoint.
		pullFailing(mine.getView(), "api_interesting_concernList");

		InterestGroupDetailActivity activity = detail(g, "下拉组");
		View hot = activity.getSupportFragmentManager().findFragmentById(R.id.hotTopicFragment).getView();
		waitForRow(hot, R.id.dataListView, R.id.topicTitleTextView, "下拉话题");
		pullFailing(hot, "api_interesting_hotArticle");
		// The new tab is opened only after the hot tab's pull has finished.
		activity.findViewById(R.id.bestNewTopicTabButton).performClick();
		View newTab = activity.getSupportFragmentManager().findFragmentById(R.id.newTopicFragment).getView();
		waitForRow(newTab, R.id.dataListView, R.id.topicTitleTextView, "下拉话题");
		pullFailing(newTab, "api_interesting_lastestArticle");
	}

	/** Pulls the list of root down while the server fails endpoint: the error shows and the pull ends. */
	private static void pullFailing(View root, String endpoint) {
		// Each list fragment keeps its pull-to-refresh view under the dataScrollView id.
		PullToRefreshScrollView list = (PullToRefreshScrollView) root.findViewById(R.id.dataScrollView);
		// A latch of zero is already open when it is created.
		failing(endpoint, new CountDownLatch(0), () -> {
			pull(list);
			// The pull has to start a refresh at once, so the later check that refreshing stopped
			// has something to test.
			assertTrue(list.isRefreshing());
			Backend.waitFor(() -> root.findViewById(R.id.notFoundDataView).getVisibility() == View.VISIBLE);
		});
		// By the time failing returns, the error has been shown and the pull has ended.
		assertFalse(list.isRefreshing());
	}

	@Test
	public void aGroupDetailShowsItsOwnProgressAfterAnotherDetailIsClosed() {
		InterestGroupDetailActivity first = detail(group("先开的组"), "先开的组");
		View hot = first.getSupportFragmentManager().findFragmentById(R.id.hotTopicFragment).getView();
		// The first group has no topics, so its hot tab settles on the not-found view, whose retry
		// button is used below.
		Backend.waitFor(() -> hot.findViewById(R.id.notFoundDataView).getVisibility() == View.VISIBLE);
		Intent second = new Intent(ctx, InterestGroupDetailActivity.class).putExtra("group_id", group("后开的组")).putExtra("group_name", "后开的组");
		// A second detail screen is built and fully destroyed while the first one stays open.
		Robolectric.buildActivity(InterestGroupDetailActivity.class, second).setup().pause().stop().destroy();

		// Retrying on the first screen shows a dialog.
		hot.findViewById(R.id.tryAginButton).performClick();
		Backend.waitFor(() -> true);
		// The dialog's context wraps an activity. Its base context must be the first detail screen
		// and not the destroyed second one.
		assertSame(first, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}
}
