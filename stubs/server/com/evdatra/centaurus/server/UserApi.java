// The backend replacement for this project: the endpoints of the user centre: wardrobe photos, favourites list, post records, dynamics, scores, follows and black lists.
//
// Tables (besides StartApi's and ArticleApi's): wardrobePhotos also hold isCover (1 for the cover of its
// kind); wardrobeVisits (watcherId, userId, lastPhotoId: the newest photo of userId's wardrobe that
// watcherId has seen); scores, the score ledger (userId, scoreType one of SCORE_TYPES, score, negative
// when spent, time); follows and blacks also hold the time.
package com.evdatra.centaurus.server;

import static com.evdatra.centaurus.server.CentaurusServer.fail;
import static com.evdatra.centaurus.server.CentaurusServer.ok;
import static com.evdatra.centaurus.server.Store.num;
import static com.evdatra.centaurus.server.Store.row;
import static com.evdatra.centaurus.server.Store.str;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserApi {
	/** The wardrobe's kinds (wardrobePhotos.clothesType) and their labels, in the order the wardrobe shows them. */
	static final String[] CLOTHES_LABELS = { "上装", "裙装", "下装" };
	/** favorites.itemType (outfit, answered question, topic) and the item types the favourites list names them by. */
	static final String[] FAVORITE_TYPES = { "1", "2", "3" };
	static final String[] FAVORITE_ITEMS = { "article", "answer", "group" };
	/** The kinds of the score ledger (scores.scoreType) and the words of a ledger line, as api_score_detail sums them. */
	static final String[] SCORE_TYPES = { "register", "article", "share", "evaluate", "praise", "daysign", "gift", "lottery" };
	static final String[] SCORE_WORDS = { "注册", "发表内容", "分享", "评论", "点赞", "每日签到", "系统赠送", "抽奖" };
	/** The coins a post, a share, a comment and a praise earn (ScoreDetailActivity: articleSum, shareSum, evaluateSum, praiseSum). */
	static final int REGISTER_SCORE = 10, ARTICLE_SCORE = 5, SHARE_SCORE = 2, EVALUATE_SCORE = 1, PRAISE_SCORE = 1;
	/** SystemConfig.USER_OPERATION_*: follow, unfollow, black list, out of the black list. */
	static final int FOCUS = 1, CANCEL_FOCUS = 2, BLACK_LIST = 3, CANCEL_BLACK_LIST = 4;
	/** How many of the newest follows the followed-users book shows on top. */
	static final int LATEST_CONCERN = 4;

	public static void register(CentaurusServer server) {
		Store db = server.store;

		server.on("api_clothesroom_index", r -> {
			int userId = r.intParam("userId");
			int watcherId = r.intParam("watcherId");
			Map<String, Object> user = db.get("users", userId);
			if (user == null) {
				return fail("用户不存在");
			}
			// what the watcher had seen of this wardrobe: photos newer than that are new to them
			Map<String, Object> visit = db.first("wardrobeVisits", v -> num(v, "watcherId") == watcherId && num(v, "userId") == userId);
			int seen = visit == null ? 0 : num(visit, "lastPhotoId");
			int newest = seen;
			List<Map<String, Object>> list = new ArrayList<>();
			for (int i = 0; i < StartApi.CLOTHES_TYPES.length; i++) {
				List<Map<String, Object>> photos = photos(db, userId, StartApi.CLOTHES_TYPES[i]);
				boolean updated = false;
				for (Map<String, Object> p : photos) {
					updated |= watcherId > 0 && num(p, "id") > seen;
					newest = Math.max(newest, num(p, "id"));
				}
				list.add(row("enumValue", StartApi.CLOTHES_TYPES[i], "label", CLOTHES_LABELS[i], "count", photos.size(),
						"readClothesRoomFlag", updated, "cover", cover(photos)));
			}
			if (watcherId > 0) {
				if (visit == null) {
					db.insert("wardrobeVisits", row("watcherId", watcherId, "userId", userId, "lastPhotoId", newest));
				} else {
					db.update("wardrobeVisits", num(visit, "id"), row("lastPhotoId", newest));
				}
			}
			Map<String, Object> reply = ok();
			reply.put("isVisable", num(user, "enableClothesRoom") == 1 ? 1 : 0);
			reply.put("list", list);
			return reply;
		});

		server.on("api_clothesroom_setting", r -> {
			int userId = r.intParam("userId");
			if (db.get("users", userId) == null) {
				return fail("用户不存在");
			}
			db.update("users", userId, row("enableClothesRoom", r.intParam("isOpen") == 1 ? 1 : 0));
			return ok();
		});

		server.on("api_clothesroom_list", r -> {
			List<Map<String, Object>> photos = photos(db, r.intParam("userId"), r.param("clothesType"));
			// the photos by upload day, newest day and photo first
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map<String, Object> p : StartApi.newestFirst(new ArrayList<>(photos))) {
				String day = str(p, "time").substring(0, 10);
				@SuppressWarnings("unchecked")
				List<Object> ofDay = (List<Object>) map.computeIfAbsent(day, k -> new ArrayList<Object>());
				ofDay.add(row("id", p.get("id"), "url", p.get("picUrl")));
			}
			Map<String, Object> reply = ok();
			reply.put("keys", new ArrayList<>(map.keySet()));
			reply.put("map", map);
			reply.put("cover", cover(photos));
			return reply;
		});

		server.on("api_setcover", r -> {
			int userId = r.intParam("userId");
			Map<String, Object> photo = db.get("wardrobePhotos", r.intParam("picId"));
			if (photo == null || num(photo, "userId") != userId || !str(photo, "clothesType").equals(r.param("enumValue"))) {
				return fail("照片不存在");
			}
			for (Map<String, Object> p : photos(db, userId, r.param("enumValue"))) {
				db.update("wardrobePhotos", num(p, "id"), row("isCover", p.get("id").equals(photo.get("id")) ? 1 : 0));
			}
			return ok();
		});

		server.on("api_clothesroom_delete", r -> {
			int picId = r.intParam("picid");
			if (db.delete("wardrobePhotos", p -> num(p, "id") == picId && num(p, "userId") == r.intParam("userId")) == 0) {
				return fail("照片不存在");
			}
			return ok();
		});

		server.on("api_clothesroom_get", r -> {
			int picId = r.intParam("picId");
			Map<String, Object> photo = db.get("wardrobePhotos", picId);
			if (photo == null) {
				return fail("照片不存在");
			}
			Map<String, Object> owner = db.get("users", num(photo, "userId"));
			List<String> praisers = new ArrayList<>();
			for (Map<String, Object> p : db.find("praises", p -> "PraiseToClothesRoom".equals(p.get("targetCode")) && num(p, "tid") == picId)) {
				Map<String, Object> u = db.get("users", num(p, "userKey"));
				praisers.add(u == null ? "游客" : str(u, "nickName"));
			}
			int type = Arrays.asList(StartApi.CLOTHES_TYPES).indexOf(str(photo, "clothesType"));
			Map<String, Object> reply = ok();
			reply.put("userId", num(photo, "userId"));
			reply.put("nickName", str(owner, "nickName"));
			reply.put("headIcon", str(owner, "iconUrl").isEmpty() ? null : str(owner, "iconUrl"));
			reply.put("photoUrl", photo.get("picUrl"));
			reply.put("clothesType", type < 0 ? str(photo, "clothesType") : CLOTHES_LABELS[type]);
			reply.put("uploadDate", str(photo, "time"));
			reply.put("praise", num(photo, "praise"));
			reply.put("evaluate", num(photo, "evaluate"));
			reply.put("isPraise", ArticleApi.praised(db, ArticleApi.viewer(r), "PraiseToClothesRoom", picId));
			reply.put("praisePerson", String.join("、", praisers));
			return reply;
		});

		server.on("api_clothesroom_pic_evaluate", r -> {
			int picId = r.intParam("picId");
			int pageSize = r.intParam("pageSize") > 0 ? r.intParam("pageSize") : 10;
			List<Map<String, Object>> comments = StartApi.newestFirst(db.find("evaluations",
					e -> "clothesroom".equals(e.get("targetType")) && num(e, "tid") == picId && num(e, "parentId") == 0));
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> e : CentaurusServer.page(comments, r.intParam("pageNo"), pageSize)) {
				list.add(ArticleApi.evaluationItem(db, e, ArticleApi.viewer(r)));
			}
			Map<String, Object> reply = ok();
			reply.put("map", row("pageCount", CentaurusServer.pageCount(comments.size(), pageSize), "list", list));
			return reply;
		});

		server.on("api_favorite_list", r -> {
			int userId = r.intParam("userId");
			int pageSize = r.intParam("pageSize") > 0 ? r.intParam("pageSize") : 10;
			List<Map<String, Object>> lst = new ArrayList<>();
			for (Map<String, Object> f : StartApi.newestFirst(db.find("favorites", f -> num(f, "userId") == userId))) {
				Map<String, Object> a = db.get("articles", num(f, "itemId"));
				int type = Arrays.asList(FAVORITE_TYPES).indexOf(str(f, "itemType"));
				if (a != null && type >= 0) {
					List<Map<String, Object>> pics = StartApi.pictures(db, num(a, "id"));
					lst.add(row("itemId", a.get("id"), "itemType", FAVORITE_ITEMS[type], "title", str(a, "title"), "content", str(a, "content"),
							"url", pics.isEmpty() ? null : pics.get(0).get("picUrl"), "showFavoriteTime", str(f, "time")));
				}
			}
			Map<String, Object> reply = ok();
			reply.put("pages", CentaurusServer.pageCount(lst.size(), pageSize));
			reply.put("lst", CentaurusServer.page(lst, r.intParam("pageNo"), pageSize));
			return reply;
		});

		server.on("api_article_publicRecord", r -> {
			int userId = r.intParam("userId");
			// the user's outfits and topics, by month from this month back to the month of the first one
			List<Map<String, Object>> posts = StartApi.newestFirst(db.find("articles",
					a -> num(a, "userId") == userId && (num(a, "fkType") == StartApi.COLLOCATION || num(a, "fkType") > 0)));
			String month = CentaurusServer.now().substring(0, 7);
			String first = posts.isEmpty() ? month : str(posts.get(posts.size() - 1), "publicTime").substring(0, 7);
			List<Object> list = new ArrayList<>();
			while (month.compareTo(first) >= 0) {
				final String m = month;
				List<Object> subList = new ArrayList<>();
				for (Map<String, Object> a : posts) {
					String time = str(a, "publicTime");
					if (time.startsWith(m)) {
						subList.add(row("id", a.get("id"), "content", str(a, "content").isEmpty() ? str(a, "title") : str(a, "content"),
								"fkType", num(a, "fkType"), "state", num(a, "state"), "publicDate", time.substring(0, 10),
								"publicMonth", Integer.parseInt(time.substring(5, 7)), "publicDay", Integer.parseInt(time.substring(8, 10))));
					}
				}
				list.add(row("name", m.substring(0, 4) + "年" + Integer.parseInt(m.substring(5)) + "月", "subList", subList));
				int y = Integer.parseInt(m.substring(0, 4)), mo = Integer.parseInt(m.substring(5)) - 1;
				month = mo == 0 ? String.format("%04d-12", y - 1) : String.format("%04d-%02d", y, mo);
			}
			Map<String, Object> reply = ok();
			reply.put("list", list);
			return reply;
		});

		server.on("api_article_cancel_or_rerelease", r -> {
			Map<String, Object> a = db.get("articles", r.intParam("id"));
			int state = r.intParam("state");
			// a published article can be cancelled and a cancelled one published again; a shielded one stays
			if (a == null || (state != StartApi.PUBLISHED && state != 2) || (num(a, "state") != StartApi.PUBLISHED && num(a, "state") != 2)) {
				return fail("操作失败");
			}
			db.update("articles", num(a, "id"), row("state", state));
			Map<String, Object> reply = ok();
			reply.put("id", num(a, "id"));
			reply.put("state", state);
			return reply;
		});

		server.on("api_article_dynamic", r -> {
			int userId = r.intParam("userId");
			int pageSize = r.intParam("pageSize") > 0 ? r.intParam("pageSize") : 10;
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> a : StartApi.newestFirst(db.find("articles", a -> num(a, "userId") == userId
					&& num(a, "state") == StartApi.PUBLISHED && (num(a, "fkType") == StartApi.COLLOCATION || num(a, "fkType") > 0)))) {
				List<Map<String, Object>> pics = StartApi.pictures(db, num(a, "id"));
				list.add(row("id", a.get("id"), "fkType", num(a, "fkType"), "content", str(a, "content").isEmpty() ? str(a, "title") : str(a, "content"),
						"cover", pics.isEmpty() ? null : pics.get(0).get("picUrl"), "showPublicTime", a.get("publicTime")));
			}
			Map<String, Object> reply = ok();
			reply.put("pageCount", CentaurusServer.pageCount(list.size(), pageSize));
			reply.put("list", CentaurusServer.page(list, r.intParam("pageNo"), pageSize));
			return reply;
		});

		server.on("api_score_detail", r -> {
			int userId = r.intParam("userId");
			int pageSize = r.intParam("pageSize") > 0 ? r.intParam("pageSize") : 10;
			List<Map<String, Object>> ledger = StartApi.newestFirst(db.find("scores", s -> num(s, "userId") == userId));
			Map<String, Object> map = new LinkedHashMap<>();
			int sum = 0;
			for (int i = 0; i < SCORE_TYPES.length; i++) {
				int typeSum = 0;
				for (Map<String, Object> s : ledger) {
					typeSum += SCORE_TYPES[i].equals(s.get("scoreType")) ? num(s, "score") : 0;
				}
				// the lottery line tells what was spent
				map.put(SCORE_TYPES[i] + "Sum", SCORE_TYPES[i].equals("lottery") ? -typeSum : typeSum);
				sum += typeSum;
			}
			map.put("scoreSum", sum);
			List<Object> lines = new ArrayList<>();
			for (Map<String, Object> s : ledger) {
				int type = Arrays.asList(SCORE_TYPES).indexOf(str(s, "scoreType"));
				lines.add(str(s, "time") + " " + (type < 0 ? str(s, "scoreType") : SCORE_WORDS[type]) + " " + (num(s, "score") > 0 ? "+" : "") + num(s, "score"));
			}
			map.put("pageCount", CentaurusServer.pageCount(lines.size(), pageSize));
			map.put("list", CentaurusServer.page(lines, r.intParam("pageNo"), pageSize));
			Map<String, Object> reply = ok();
			reply.put("map", map);
			return reply;
		});

		server.on("api_concern_list", r -> {
			int myId = r.intParam("my_id");
			// 1: the users I follow; 2: the users who follow me
			boolean mine = r.intParam("listType") != 2;
			List<Map<String, Object>> follows = StartApi.newestFirst(db.find("follows", f -> num(f, mine ? "userId" : "targetId") == myId));
			List<Map<String, Object>> users = new ArrayList<>();
			for (Map<String, Object> f : follows) {
				Map<String, Object> u = db.get("users", num(f, mine ? "targetId" : "userId"));
				if (u != null) {
					users.add(row("other_id", u.get("id"), "other_name", str(u, "nickName"), "iconUrl", str(u, "iconUrl")));
				}
			}
			Map<String, Object> reply = ok();
			reply.put("lastestConcern", new ArrayList<>(users.subList(0, Math.min(LATEST_CONCERN, users.size()))));
			users.sort(Comparator.comparing(u -> initial(str(u, "other_name")) + str(u, "other_name")));
			for (Map<String, Object> u : users) {
				String letter = initial(str(u, "other_name"));
				@SuppressWarnings("unchecked")
				List<Object> ofLetter = (List<Object>) reply.computeIfAbsent(letter, k -> new ArrayList<Object>());
				ofLetter.add(u);
			}
			return reply;
		});

		server.on("api_concern_operation", r -> {
			int myId = r.intParam("my_id");
			int otherId = r.intParam("other_id");
			int action = r.intParam("actionType");
			Map<String, Object> me = db.get("users", myId);
			if (me == null || db.get("users", otherId) == null || myId == otherId) {
				return fail("参数错误");
			}
			String table = action == FOCUS || action == CANCEL_FOCUS ? "follows" : "blacks";
			boolean there = db.count(table, f -> num(f, "userId") == myId && num(f, "targetId") == otherId) > 0;
			if (action == FOCUS || action == BLACK_LIST) {
				if (!there) {
					db.insert(table, row("userId", myId, "targetId", otherId, "time", CentaurusServer.now()));
					if (action == FOCUS) {
						MessageApi.notice(db, otherId, myId, "003", myId, 0, str(me, "nickName") + " 关注了你");
					}
				}
			} else if (action == CANCEL_FOCUS || action == CANCEL_BLACK_LIST) {
				db.delete(table, f -> num(f, "userId") == myId && num(f, "targetId") == otherId);
			} else {
				return fail("参数错误");
			}
			return ok();
		});
	}

	/** A user's photos of one kind of the wardrobe, oldest first. */
	static List<Map<String, Object>> photos(Store db, int userId, String clothesType) {
		return db.find("wardrobePhotos", p -> num(p, "userId") == userId && str(p, "clothesType").equals(clothesType));
	}

	/** The cover of a kind: the photo set as cover, else the newest; null without photos. */
	static Object cover(List<Map<String, Object>> photos) {
		for (Map<String, Object> p : photos) {
			if (num(p, "isCover") == 1) {
				return p.get("picUrl");
			}
		}
		return photos.isEmpty() ? null : photos.get(photos.size() - 1).get("picUrl");
	}

	/** The index letter of a name: its first letter, or the pinyin initial of its first Chinese character; else "#". */
	static String initial(String name) {
		if (name.isEmpty()) {
			return "#";
		}
		char c = name.charAt(0);
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyin != null && pinyin.length > 0) {
			c = pinyin[0].charAt(0);
		}
		c = Character.toUpperCase(c);
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}

	/** Scores what a user did through api_sendUserAction (targetCode Share, Evaluate..., Praise...). */
	static void action(Store db, int userId, String targetCode) {
		if (targetCode.equals("Share")) {
			score(db, userId, "share", SHARE_SCORE);
		} else if (targetCode.startsWith("Evaluate")) {
			score(db, userId, "evaluate", EVALUATE_SCORE);
		} else if (targetCode.startsWith("Praise")) {
			score(db, userId, "praise", PRAISE_SCORE);
		}
	}

	/** Puts score (negative when spent) for what a user did (one of SCORE_TYPES) in the ledger and on the user's balance. */
	static void score(Store db, int userId, String scoreType, int score) {
		Map<String, Object> user = db.get("users", userId);
		if (user != null) {
			db.insert("scores", row("userId", userId, "scoreType", scoreType, "score", score, "time", CentaurusServer.now()));
			db.update("users", userId, row("score", num(user, "score") + score));
		}
	}
}
