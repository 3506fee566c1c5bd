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
import com.evdatra.centaurus.server.Store;
import com.evdatra.centaurus.service.PhotoUploadQueue;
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
		Backend.waitFor(() -> "赞 0".equals(total.getText().toString()));
		// 在别处已经赞过
		db().insert("praises", Store.row("userKey", String.valueOf(me), "targetCode", "Praise", "tid", art));
		detail.findViewById(R.id.clickGoodButton).performClick();
		Backend.waitFor(() -> "您已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("赞 0", total.getText().toString());
		assertEquals(0, num(db().get("articles", art), "praise"));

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
		wardrobe.setType(2);
		wardrobe.setUserId(me);
		wardrobe.setClothesType("upClothes");
		wardrobe.setFilePath(image(tmp.getRoot(), "w.png", 30, 40).getPath());
		PhotoUploadQueue orphan = new PhotoUploadQueue();
		orphan.setType(1);
		orphan.setArticleId(-me);
		orphan.setFilePath(image(tmp.getRoot(), "o.png", 30, 40).getPath());
		BaseApplication.getInstance().dbUtils.save(wardrobe);
		BaseApplication.getInstance().dbUtils.save(orphan);

		CollocationFixtures.runUploadService(() -> db().count("wardrobePhotos", p -> num(p, "userId") == me && "upClothes".equals(p.get("clothesType"))) == 1);
		Thread.sleep(300);
		Backend.waitFor(() -> true);
		List<Integer> pending = new ArrayList<Integer>();
		List<PhotoUploadQueue> rows = BaseApplication.getInstance().dbUtils.findAll(Selector.from(PhotoUploadQueue.class)
				.where("isUploadCompleted", "=", 0).and("isUploading", "=", 0));
		for (PhotoUploadQueue row : rows) {
			pending.add(row.getId());
		}
		assertTrue(pending.contains(orphan.getId()));
		assertTrue(!pending.contains(wardrobe.getId()));
	}
}
