// The backend replacement for this project: the endpoints of articles (outfits, topics, consultations) and what is done to them: saving with pictures, details, evaluations and replies, praises, shares, favourites, reports.
//
// Tables (besides StartApi's articles, articlePics, users, wardrobePhotos):
// evaluations (userId, targetType "article" or "clothesroom", tid the article's or wardrobe photo's id,
// parentId 0 for a comment or the id of the comment a reply answers, content, praise, time),
// evaluationPics (evaluateId, picUrl, width, height, sortNo), praises (userKey: the user's id or the
// guest's "guest_<clientId>", targetCode, tid), userActions (userId, targetCode, tid, time: every
// praise, evaluation and share), favorites (userId, itemId, itemType "1" outfit "2" answered question
// "3" topic, time), reports (userId, targetId, reportType, targetTitle, time), answers (articleId of a
// consultation, content, publicTime) with answerPics (answerId, picUrl).
package com.evdatra.centaurus.server;

import static com.evdatra.centaurus.server.CentaurusServer.fail;
import static com.evdatra.centaurus.server.CentaurusServer.ok;
import static com.evdatra.centaurus.server.CentaurusServer.reply;
import static com.evdatra.centaurus.server.Store.num;
import static com.evdatra.centaurus.server.Store.row;
import static com.evdatra.centaurus.server.Store.str;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArticleApi {
	static final String CONSULT = "-2";
	/** The label categories of SystemConfig.TAG_*_CATEGORY_ID, in StartApi.BODY_TAGS order. */
	static final int[] TAG_CATEGORIES = { 724, 824, 924, 1024 };

	public static void register(CentaurusServer server) {
		Store db = server.store;

		server.on("api_article_save", r -> {
			int userId = r.intParam("userId");
			String content = r.param("content");
			if (db.get("users", userId) == null) {
				return fail("请先登录");
			}
			if (content == null || content.trim().isEmpty()) {
				return fail("内容不能为空");
			}
			Map<String, Object> ticket = null;
			if (CONSULT.equals(r.param("fkType"))) {
				// a consultation spends one of the user's unused lottery tickets
				int ticketId = r.intParam("ticketId");
				MasterApi.expire(db);
				ticket = db.first("lotteryTickets", t -> num(t, "id") == ticketId && num(t, "userId") == userId && num(t, "state") == 1);
				if (ticket == null) {
					return fail("奖券不可用");
				}
			}
			Map<String, Object> article = row("userId", userId, "title", r.param("title") != null ? r.param("title") : "", "content", content,
					"fkType", r.intParam("fkType"), "state", StartApi.PUBLISHED, "praise", 0, "evaluate", 0,
					"publicTime", CentaurusServer.now());
			for (String tag : StartApi.BODY_TAGS) {
				article.put(tag, r.param(tag));
			}
			article = db.insert("articles", article);
			UserApi.score(db, userId, "article", UserApi.ARTICLE_SCORE);
			if (ticket != null) {
				db.update("lotteryTickets", num(ticket, "id"), row("state", 2, "articleId", article.get("id")));
			}
			Map<String, Object> reply = ok();
			reply.put("articleId", article.get("id"));
			return reply;
		});

		server.on("api_article_savePic", r -> {
			Map<String, Object> article = db.get("articles", r.intParam("articleId"));
			String url = r.file("file");
			if (article == null || url == null) {
				return fail(article == null ? "文章不存在" : "没有上传文件");
			}
			db.insert("articlePics", row("articleId", article.get("id"), "picUrl", url, "isCover", r.intParam("isCover"),
					"width", r.intParam("width"), "height", r.intParam("height"), "sortNo", r.intParam("sortNo")));
			return ok();
		});

		server.on("api_article_detail", r -> {
			Map<String, Object> a = db.get("articles", r.intParam("artId"));
			if (a == null || num(a, "state") == 2) {
				return fail("内容不存在");
			}
			if (num(a, "state") == 1) {
				return reply(CentaurusServer.SHIELD, "内容已被屏蔽");
			}
			Map<String, Object> author = db.get("users", num(a, "userId"));
			Map<String, Object> article = row("id", a.get("id"), "userId", num(a, "userId"), "title", str(a, "title"),
					"content", str(a, "content"), "fkType", num(a, "fkType"), "nickName", str(author, "nickName"),
					"headIcon", str(author, "iconUrl"), "showPublicTime", str(a, "publicTime"),
					"praise", num(a, "praise"), "evaluate", num(a, "evaluate"));
			List<Map<String, Object>> labelList = new ArrayList<>();
			for (int i = 0; i < TAG_CATEGORIES.length; i++) {
				if (!str(a, StartApi.BODY_TAGS[i]).isEmpty()) {
					labelList.add(row("category", TAG_CATEGORIES[i], "labelId", str(a, StartApi.BODY_TAGS[i])));
				}
			}
			Map<String, Object> reply = ok();
			reply.put("map", row("article", article, "picList", urls(StartApi.pictures(db, num(a, "id"))),
					"labelList", labelList, "isPraise", praised(db, viewer(r), "Praise", num(a, "id"))));
			return reply;
		});

		server.on("api_get_article_evaluate", r -> {
			int articleId = r.intParam("articleId");
			int pageSize = r.intParam("pageSize") > 0 ? r.intParam("pageSize") : 10;
			String viewer = viewer(r);
			List<Map<String, Object>> comments = StartApi.newestFirst(db.find("evaluations",
					e -> "article".equals(e.get("targetType")) && num(e, "tid") == articleId && num(e, "parentId") == 0));
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> e : CentaurusServer.page(comments, r.intParam("pageNo"), pageSize)) {
				list.add(evaluationItem(db, e, viewer));
			}
			Map<String, Object> reply = ok();
			reply.put("map", row("pageCount", CentaurusServer.pageCount(comments.size(), pageSize), "list", list));
			return reply;
		});

		server.on("api_sendUserAction", r -> {
			String userKey = r.param("userId");
			int userId = r.intParam("userId");
			String code = r.param("targetCode");
			int tid = r.intParam("tid");
			if (code == null || userKey == null) {
				return fail("参数错误");
			}
			Map<String, Object> reply = ok();
			switch (code) {
			case "Praise":
			case "PraiseToEvaluate":
			case "PraiseToClothesRoom": {
				String table = code.equals("Praise") ? "articles" : code.equals("PraiseToEvaluate") ? "evaluations" : "wardrobePhotos";
				Map<String, Object> target = db.get(table, tid);
				if (target == null) {
					return fail("内容不存在");
				}
				if (praised(db, userKey, code, tid)) {
					return fail("您已经赞过了");
				}
				db.insert("praises", row("userKey", userKey, "targetCode", code, "tid", tid));
				db.update(table, tid, row("praise", num(target, "praise") + 1));
				if (code.equals("Praise")) {
					MessageApi.notice(db, num(target, "userId"), userId, "005", tid, num(target, "fkType"), noticeText(target));
				} else if (code.equals("PraiseToEvaluate")) {
					Map<String, Object> a = evaluatedArticle(db, target);
					MessageApi.notice(db, num(target, "userId"), userId, "015", num(target, "tid"), num(a, "fkType"), str(target, "content"));
				} else {
					MessageApi.notice(db, num(target, "userId"), userId, "025", tid, 0, "");
				}
				break;
			}
			case "Evaluate":
			case "EvaluateToClothesRoom": {
				boolean article = code.equals("Evaluate");
				Map<String, Object> target = db.get(article ? "articles" : "wardrobePhotos", tid);
				String content = r.param("content");
				if (db.get("users", userId) == null) {
					return fail("请先登录");
				}
				if (target == null || content == null || content.trim().isEmpty()) {
					return fail(target == null ? "内容不存在" : "评论内容不能为空");
				}
				Map<String, Object> e = db.insert("evaluations", row("userId", userId, "targetType", article ? "article" : "clothesroom",
						"tid", tid, "parentId", 0, "content", content, "praise", 0, "time", CentaurusServer.now()));
				db.update(article ? "articles" : "wardrobePhotos", tid, row("evaluate", num(target, "evaluate") + 1));
				MessageApi.notice(db, num(target, "userId"), userId, article ? "004" : "024", tid, num(target, "fkType"), content);
				reply.put("map", row("evaluateId", e.get("id")));
				break;
			}
			case "Share":
				break;
			default:
				return fail("未知操作");
			}
			db.insert("userActions", row("userId", userId, "targetCode", code, "tid", tid, "time", CentaurusServer.now()));
			UserApi.action(db, userId, code);
			return reply;
		});

		server.on("api_evaluateToEvaluate", r -> {
			int userId = r.intParam("userId");
			String content = r.param("content");
			Map<String, Object> parent = db.get("evaluations", r.intParam("evaluateId"));
			if (db.get("users", userId) == null) {
				return fail("请先登录");
			}
			if (parent == null || content == null || content.trim().isEmpty()) {
				return fail(parent == null ? "评论不存在" : "评论内容不能为空");
			}
			db.insert("evaluations", row("userId", userId, "targetType", parent.get("targetType"), "tid", parent.get("tid"),
					"parentId", parent.get("id"), "content", content, "praise", 0, "time", CentaurusServer.now()));
			MessageApi.notice(db, num(parent, "userId"), userId, "014", num(parent, "tid"), num(evaluatedArticle(db, parent), "fkType"), content);
			return ok();
		});

		server.on("api_evaluateUploadPic", r -> {
			Map<String, Object> e = db.get("evaluations", r.intParam("evaluateId"));
			String url = r.file("file");
			if (e == null || url == null) {
				return fail(e == null ? "评论不存在" : "没有上传文件");
			}
			db.insert("evaluationPics", row("evaluateId", e.get("id"), "picUrl", url, "width", r.intParam("width"),
					"height", r.intParam("height"), "sortNo", r.intParam("sortNo")));
			return ok();
		});

		server.on("api_favorite_save", r -> {
			int userId = r.intParam("userId");
			int itemId = r.intParam("itemId");
			String itemType = r.param("itemType");
			if (db.get("users", userId) == null) {
				return fail("请先登录");
			}
			if (db.delete("favorites", f -> num(f, "userId") == userId && num(f, "itemId") == itemId && str(f, "itemType").equals(itemType)) > 0) {
				return reply(CentaurusServer.SUCCESS, "已取消收藏");
			}
			db.insert("favorites", row("userId", userId, "itemId", itemId, "itemType", itemType, "time", CentaurusServer.now()));
			return reply(CentaurusServer.SUCCESS, "收藏成功");
		});

		server.on("api_report_insert", r -> {
			if (db.get("articles", r.intParam("targetId")) == null) {
				return fail("举报内容不存在");
			}
			db.insert("reports", row("userId", r.intParam("userId"), "targetId", r.intParam("targetId"),
					"reportType", r.param("reportType"), "targetTitle", r.param("targetTitle"), "time", CentaurusServer.now()));
			return ok();
		});

		server.on("api_answer_detail", r -> {
			Map<String, Object> q = db.get("articles", r.intParam("id"));
			if (q == null || num(q, "fkType") != Integer.parseInt(CONSULT)) {
				return fail("提问不存在");
			}
			List<Map<String, Object>> answers = new ArrayList<>();
			for (Map<String, Object> a : db.find("answers", a -> num(a, "articleId") == num(q, "id"))) {
				answers.add(row("content", str(a, "content"), "showPublicTime", str(a, "publicTime"),
						"answerPictures", urls(db.find("answerPics", p -> num(p, "answerId") == num(a, "id")))));
			}
			Map<String, Object> reply = ok();
			reply.put("content", str(q, "content"));
			reply.put("questionPictures", urls(StartApi.pictures(db, num(q, "id"))));
			reply.put("answers", answers);
			return reply;
		});

		server.on("api_clothesroom_save", r -> {
			int userId = r.intParam("userId");
			String url = r.file("file");
			if (db.get("users", userId) == null || url == null) {
				return fail(url == null ? "没有上传文件" : "用户不存在");
			}
			db.insert("wardrobePhotos", row("userId", userId, "clothesType", r.param("clothesType"), "picUrl", url,
					"width", r.intParam("width"), "height", r.intParam("height"), "sortNo", r.intParam("sortNo"),
					"praise", 0, "evaluate", 0, "time", CentaurusServer.now()));
			return ok();
		});
	}

	/** Who is looking: the user's id, or for a guest (userId -1) the "guest_..." clientId. */
	static String viewer(Req r) {
		return r.intParam("userId") > 0 ? String.valueOf(r.intParam("userId")) : r.param("clientId");
	}

	static boolean praised(Store db, String userKey, String code, int tid) {
		return userKey != null && db.count("praises", p -> userKey.equals(p.get("userKey")) && code.equals(p.get("targetCode")) && num(p, "tid") == tid) > 0;
	}

	/** The picture rows as [{url}]. */
	static List<Map<String, Object>> urls(List<Map<String, Object>> pics) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> p : pics) {
			list.add(row("url", p.get("picUrl")));
		}
		return list;
	}

	/** The article an evaluation is on (null for a wardrobe photo's). */
	static Map<String, Object> evaluatedArticle(Store db, Map<String, Object> e) {
		return "article".equals(e.get("targetType")) ? db.get("articles", num(e, "tid")) : null;
	}

	static String noticeText(Map<String, Object> article) {
		return str(article, "title").isEmpty() ? str(article, "content") : str(article, "title");
	}

	/** A comment as the comment lists show it, with its pictures and its replies (remark: a JSON text). */
	static Map<String, Object> evaluationItem(Store db, Map<String, Object> e, String viewer) {
		int id = num(e, "id");
		Map<String, Object> user = db.get("users", num(e, "userId"));
		List<Map<String, Object>> pics = db.find("evaluationPics", p -> num(p, "evaluateId") == id);
		pics.sort((a, b) -> num(a, "sortNo") - num(b, "sortNo"));
		List<Map<String, Object>> replies = new ArrayList<>();
		for (Map<String, Object> s : db.find("evaluations", s -> num(s, "parentId") == id)) {
			Map<String, Object> u = db.get("users", num(s, "userId"));
			replies.add(row("userId", num(s, "userId"), "nickName", str(u, "nickName"), "iconUrl", str(u, "iconUrl"),
					"content", str(s, "content"), "publicTime", millis(str(s, "time"))));
		}
		return row("id", id, "userId", num(e, "userId"), "nickName", user == null ? null : user.get("nickName"),
				"headIcon", str(user, "iconUrl").isEmpty() ? null : str(user, "iconUrl"),
				"content", str(e, "content"), "showEvaluateTime", str(e, "time"), "piclist", urls(pics),
				"praiseCount", num(e, "praise"), "isPraise", praised(db, viewer, "PraiseToEvaluate", id),
				"remark", replies.isEmpty() ? null : new Gson().toJson(replies));
	}

	static long millis(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
