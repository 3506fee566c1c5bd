/*
 * Tests rules around outfit detail and the local photo upload queue. One test shows the server
 * refusing a repeated praise and refusing to show an outfit whose state is 1. The other tests show
 * PollingService draining PhotoUploadQueue rows, saved through the app's dbUtils, into server
 * tables. Upload tests save queue rows locally, run the upload service until a condition on the
 * server store holds, and then read the isUploading and isUploadCompleted flags back from the
 * local queue. tearDown settles the backend and logs out, so a login made in one test does not
 * carry over.
 */
package com.evdatra.centaurus.activity.collocation;

import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.db;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.image;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.login;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.outfit;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.unique;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.user;
import static com.evdatra.centaurus.server.Store.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.server.CentaurusServer;
import com.evdatra.centaurus.server.Store;
import com.evdatra.centaurus.service.PhotoUploadQueue;
import com.evdatra.centaurus.service.PollingService;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollocationRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		Backend.settle();
		CollocationFixtures.logout();
	}

	CollocationDetailActivity open(int art) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollocationDetailActivity.class).putExtra("art_id", art);
		return Robolectric.buildActivity(CollocationDetailActivity.class, intent).setup().get();
	}

	@Test
	public void theServerRefusesASecondPraiseAndAShieldedOutfit() {
		Backend.get();
		int me = user(unique("me"));
		login(me, "0", "0", "0", "0");
		int art = outfit(user(unique("owner")), unique("outfit"), 1);
		CollocationDetailActivity detail = open(art);
		TextView total = (TextView) detail.findViewById(R.id.clickGoodsTotalTextView);
		// The test waits for the loaded count first, so the click below happens on a fully loaded
		// screen.
		Backend.waitFor(() -> "赞 0".equals(total.getText().toString()));
		// 在别处已经赞过
		db().insert("praises", Store.row("userKey", String.valueOf(me), "targetCode", "Praise", "tid", art));
		// The praise row is written straight into the store after the screen loaded. The screen
		// still shows 0, and only the server knows about the earlier praise, so it refuses the
		// click and both the label and the article's praise column stay at 0.
		detail.findViewById(R.id.clickGoodButton).performClick();
		Backend.waitFor(() -> "您已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("赞 0", total.getText().toString());
		assertEquals(0, num(db().get("articles", art), "praise"));

		// The trailing "state", 1 pair sets the outfit's state. The detail then finishes itself
		// and toasts the blocked message, and because that happens only after the server replies,
		// the test polls isFinishing.
		int shielded = outfit(me, unique("shielded"), 1, "state", 1);
		CollocationDetailActivity closed = open(shielded);
		Backend.waitFor(closed::isFinishing);
		assertEquals("该搭配内容被屏蔽,禁止查看!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theUploadServiceUploadsWardrobePhotosAndKeepsFailedUploadsQueued() throws Exception {
		Backend.get();
		int me = user(unique("me"));
		PhotoUploadQueue wardrobe = new PhotoUploadQueue();
		// Type 2 with a clothesType is a wardrobe photo; once uploaded it shows up in
		// wardrobePhotos for userId me with clothesType "upClothes".
		wardrobe.setType(2);
		wardrobe.setUserId(me);
		wardrobe.setClothesType("upClothes");
		wardrobe.setFilePath(image(tmp.getRoot(), "w.png", 30, 40).getPath());
		PhotoUploadQueue orphan = new PhotoUploadQueue();
		orphan.setType(1);
		// The orphan is a type 1 row pointing at article -me, which is not an article this test
		// created; the test expects it to stay pending.
		orphan.setArticleId(-me);
		orphan.setFilePath(image(tmp.getRoot(), "o.png", 30, 40).getPath());
		BaseApplication.getInstance().dbUtils.save(wardrobe);
		BaseApplication.getInstance().dbUtils.save(orphan);

		// The service runs until the wardrobe photo reaches the server. The short sleep and the
		// trivial waitFor then give the orphan's attempt time to end before the flags are read.
		CollocationFixtures.runUploadService(() -> db().count("wardrobePhotos", p -> num(p, "userId") == me && "upClothes".equals(p.get("clothesType"))) == 1);
		Thread.sleep(300);
		Backend.waitFor(() -> true);
		List<Integer> pending = new ArrayList<Integer>();
		// A row counts as pending when it is neither completed nor uploading. The orphan must
		// still be pending, while the wardrobe row must have left that state.
		List<PhotoUploadQueue> rows = BaseApplication.getInstance().dbUtils.findAll(Selector.from(PhotoUploadQueue.class)
				.where("isUploadCompleted", "=", 0).and("isUploading", "=", 0));
		for (PhotoUploadQueue row : rows) {
			pending.add(row.getId());
		}
		assertTrue(pending.contains(orphan.getId()));
		assertTrue(!pending.contains(wardrobe.getId()));
	}

	@Test
	public void aMalformedUploadReplyKeepsThePhotoQueuedAndTwoStartsUploadItOnce() throws Exception {
		CentaurusServer server = Backend.get();
		int me = user(unique("me"));
		int art = outfit(me, unique("outfit"), 0);
		// An evaluation on the article is created. Queue rows of types 2 and 3 point at this
		// evaluation's id, and type 1 points at the article.
		int said = num(db().insert("evaluations", Store.row("userId", me, "targetType", "article", "tid", art, "parentId", 0, "content", "c")), "id");
		List<Integer> ids = new ArrayList<Integer>();
		// Type 1, 2 and 3 rows go, in that order, to the three endpoints listed below, and each of
		// them must reach its own server table once.
		for (int type = 1; type <= 3; type++) {
			PhotoUploadQueue row = new PhotoUploadQueue();
			row.setType(type);
			row.setArticleId(type == 1 ? art : said);
			row.setUserId(me);
			row.setFilePath(image(tmp.getRoot(), type + ".png", 30, 40).getPath());
			BaseApplication.getInstance().dbUtils.save(row);
			ids.add(row.getId());
		}
		// 回复里没有 status
		String[] endpoints = { "api_article_savePic", "api_clothesroom_save", "api_evaluateUploadPic" };
		CentaurusServer.Handler[] handlers = new CentaurusServer.Handler[3];
		for (int i = 0; i < 3; i++) {
			// Each endpoint answers with an empty row, so the reply has no status. on() returns
			// the previous handler, which is kept so it can be put back.
			handlers[i] = server.on(endpoints[i], r -> Store.row());
		}
		try {
			// The service runs until all three rows are back at isUploading 0, meaning the
			// malformed replies released them without marking them completed. The finally block
			// restores the real handlers even if the wait fails.
			CollocationFixtures.runUploadService(() -> queued(ids, "isUploading", 0) == 3);
		} finally {
			for (int i = 0; i < 3; i++) {
				server.on(endpoints[i], handlers[i]);
			}
		}
		// 两次启动之间主线程还没有运行上传的 onStart
		PollingService service = Robolectric.buildService(PollingService.class).create().get();
		// Two starts follow each other before the main looper runs either upload. Since each table
		// must end with exactly one row, the second start must not upload rows the first one
		// already picked up.
		service.onStart(null, 1);
		service.onStart(null, 2);
		// The test waits for all three rows to complete, then sleeps and waits for the server to
		// go idle, so any duplicate upload would have landed before the counts below.
		Backend.waitFor(() -> queued(ids, "isUploadCompleted", 1) == 3);
		Thread.sleep(300);
		Backend.waitFor(server::idle);
		assertEquals(1, db().count("articlePics", p -> num(p, "articleId") == art));
		assertEquals(1, db().count("evaluationPics", p -> num(p, "evaluateId") == said));
		assertEquals(1, db().count("wardrobePhotos", p -> num(p, "userId") == me));
	}

	/** ids 里 column 为 value 的上传队列行数 */
	static int queued(List<Integer> ids, String column, int value) {
		try {
			// Rows are selected by the column value across the whole local queue and then narrowed
			// to ids, so queue rows left by other tests are ignored.
			List<PhotoUploadQueue> rows = BaseApplication.getInstance().dbUtils.findAll(Selector.from(PhotoUploadQueue.class).where(column, "=", value));
			int n = 0;
			// A null result from findAll is treated as zero matching rows.
			for (PhotoUploadQueue row : rows != null ? rows : new ArrayList<PhotoUploadQueue>()) {
				n += ids.contains(row.getId()) ? 1 : 0;
			}
			return n;
		} catch (DbException e) {
			// DbException is rethrown unchecked, so the helper can be called from waitFor lambdas
			// and still fails the test.
			throw new AssertionError(e);
		}
	}
}
