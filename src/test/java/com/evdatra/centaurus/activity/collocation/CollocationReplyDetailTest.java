/*
 * Seeds the server store with a question article (fkType -2) that has two pictures and one answer
 * with one picture. It then opens the reply detail screen with that article id and checks that the
 * question text, both pictures, the answer row, its picture and the reply date label all render.
 * The @After settle drains outstanding backend work so one test's requests do not leak into the
 * next.
 */
package com.evdatra.centaurus.activity.collocation;

import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.db;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.findText;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.unique;
import static com.evdatra.centaurus.activity.collocation.CollocationFixtures.user;
import static com.evdatra.centaurus.server.Store.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.server.CentaurusServer;
import com.evdatra.centaurus.server.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollocationReplyDetailTest {

	@After
	public void settle() {
		Backend.settle();
	}

	@Test
	public void opensAQuestionWithTheCollocatorsAnswers() {
		// The return value is unused; the call only makes sure the backend exists before the
		// fixtures seed rows into its store.
		Backend.get();
		String question = unique("what to wear");
		int asker = user(unique("asker"));
		// num pulls the generated "id" out of the inserted row map, and later rows use it as their
		// articleId foreign key.
		int art = num(db().insert("articles", Store.row("userId", asker, "content", question, "fkType", -2, "state", 0)), "id");
		String pic = Backend.get().base() + "/static/post_guide.png";
		// Two pictures with sortNo 0 and 1 are added, so the photo grid assertion below expects
		// exactly 2 children.
		for (int i = 0; i < 2; i++) {
			db().insert("articlePics", Store.row("articleId", art, "picUrl", pic, "sortNo", i));
		}
		String answer = unique("a white shirt");
		// The answer's generated id is needed to attach its single picture, which makes the
		// answer's own grid hold 1 child.
		int answerId = num(db().insert("answers", Store.row("articleId", art, "content", answer, "publicTime", CentaurusServer.now())), "id");
		db().insert("answerPics", Store.row("answerId", answerId, "picUrl", pic));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollocationReplyDetailActivity.class).putExtra("art_id", art);
		CollocationReplyDetailActivity detail = Robolectric.buildActivity(CollocationReplyDetailActivity.class, intent).setup().get();
		// The test polls for the summary text instead of sleeping, because every assertion after
		// it depends on the asynchronous load having finished.
		Backend.waitFor(() -> question.equals(((TextView) detail.findViewById(R.id.collocationSummaryTextView)).getText().toString()));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.dataScrollView).getVisibility());
		assertEquals(2, ((ViewGroup) detail.findViewById(R.id.collPhotoGridLayout)).getChildCount());
		ViewGroup answers = (ViewGroup) detail.findViewById(R.id.replayListView);
		assertEquals(1, answers.getChildCount());
		assertNotNull(findText(answers, answer));
		assertEquals(1, ((ViewGroup) answers.findViewById(R.id.replyCollPhotoGridListView)).getChildCount());
		// Only the suffix is checked, since publicTime is "now" and the formatted date in front of
		// it changes from run to run.
		assertTrue(((TextView) answers.findViewById(R.id.replayDateTextView)).getText().toString().endsWith(" 回复"));
	}
}
