// The backend replacement for this project: the endpoints the app calls as it starts and on the first
// show of MainActivity's four tabs (version check, push device, ads, outfit index, lottery counts and
// tips, user info; the group tab's are in GroupApi).
package com.evdatra.centaurus.server;

import static com.evdatra.centaurus.server.CentaurusServer.fail;
import static com.evdatra.centaurus.server.CentaurusServer.ok;
import static com.evdatra.centaurus.server.Store.num;
import static com.evdatra.centaurus.server.Store.row;
import static com.evdatra.centaurus.server.Store.str;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class StartApi {
	/** articles.fkType of an outfit; a topic has its group's id, a consultation -2. */
	static final int COLLOCATION = -1;
	/** articles.state of a published article (1 shielded, 2 cancelled). */
	static final int PUBLISHED = 0;
	static final String[] CLOTHES_TYPES = { "upClothes", "skirt", "downClothes" };
	static final String[] BODY_TAGS = { "bodyHeight", "bodyWeight", "bodyStyle", "skinColor" };
	static final String[] MATCH_FIELDS = { "matchHeight", "matchWeight", "matchStyle", "matchSkinColor" };

	public static void register(CentaurusServer server) {
		Store db = server.store;
		// The app's own version (AndroidManifest versionCode 1): no update shows until a newer row goes in.
		db.insert("versions", row("appType", 0, "osType", 0, "downloadURL", "", "loadInfo", "", "versionName", "1.0", "versionSequ", 1));

		server.on("api_get_version", r -> {
			List<Map<String, Object>> all = db.find("versions", v -> true);
			Map<String, Object> reply = ok();
			reply.put("version", all.get(all.size() - 1));
			return reply;
		});

		server.on("api_device_update", r -> {
			String token = r.param("deviceToken");
			if (token == null || token.isEmpty()) {
				return fail("deviceToken is empty");
			}
			Map<String, Object> device = row("userId", r.intParam("userId"), "deviceToken", token,
					"deviceType", r.param("deviceType"), "clientType", r.param("clientType"), "time", CentaurusServer.now());
			Map<String, Object> old = db.first("devices", d -> token.equals(d.get("deviceToken")));
			if (old == null) {
				db.insert("devices", device);
			} else {
				db.update("devices", num(old, "id"), device);
			}
			return ok();
		});

		server.on("api_advertise_list", r -> {
			List<Map<String, Object>> ads = db.find("ads", a -> true);
			ads.sort(Comparator.comparingInt(a -> num(a, "orderNum")));
			Map<String, Object> reply = ok();
			reply.put("list", ads);
			return reply;
		});

		server.on("api_main_page", r -> {
			int userId = r.intParam("userId");
			int pageSize = r.intParam("pageSize") > 0 ? r.intParam("pageSize") : 10;
			int queryType = r.param("querytype") != null ? r.intParam("querytype") : r.intParam("queryType");
			Map<String, Object> user = db.get("users", userId);
			List<Map<String, Object>> list = new ArrayList<>();
			if (queryType == 3) {
				// the users this user follows, each with its newest topic, outfit and wardrobe photos
				for (Map<String, Object> f : newestFirst(db.find("follows", f -> num(f, "userId") == userId))) {
					Map<String, Object> friend = db.get("users", num(f, "targetId"));
					if (friend != null) {
						list.add(followItem(db, friend));
					}
				}
			} else {
				for (Map<String, Object> a : newestFirst(db.find("articles", a -> num(a, "fkType") == COLLOCATION && num(a, "state") == PUBLISHED))) {
					Map<String, Object> item = collocationItem(db, a);
					if (queryType != 2) {
						list.add(item);
					} else if (user != null && match(user, a, item)) {
						list.add(item);
					}
				}
			}
			Map<String, Object> reply = ok();
			reply.put("map", row("pageCount", CentaurusServer.pageCount(list.size(), pageSize),
					"list", CentaurusServer.page(list, r.intParam("pageNo"), pageSize)));
			return reply;
		});

		server.on("api_param_setting_descriptions", r -> {
			Map<String, Object> reply = ok();
			reply.put("descriptions", db.find("paramSettings", p -> true));
			return reply;
		});

		server.on("api_lottery_winnerNum", r -> {
			int userId = r.intParam("userId");
			Map<String, Object> reply = ok();
			reply.put("unusedCount", db.count("lotteryTickets", t -> num(t, "userId") == userId && num(t, "state") == 1));
			reply.put("winnerNum", db.count("lotteryWinners", w -> true));
			return reply;
		});

		server.on("api_user_info", r -> {
			int id = r.intParam("ssid");
			int watcherId = r.intParam("watcherId");
			Map<String, Object> user = db.get("users", id);
			if (user == null) {
				return fail("用户不存在");
			}
			user.remove("password");
			// the client requires user.ssid, user.enableClothesRoom and the four userSetting flags (0 = on)
			user.put("ssid", id);
			user.put("enableClothesRoom", num(user, "enableClothesRoom"));
			Map<String, Object> reply = ok();
			reply.put("user", user);
			reply.put("userSetting", row("allPush", num(user, "allPush"), "evaluatePush", num(user, "evaluatePush"),
					"notAttent", num(user, "notAttent"), "praisePush", num(user, "praisePush")));
			reply.put("score", num(user, "score"));
			reply.put("myCare", db.count("follows", f -> num(f, "userId") == id));
			reply.put("whoCareMe", db.count("follows", f -> num(f, "targetId") == id));
			reply.put("noticeMsg", db.count("notices", n -> num(n, "userId") == id && num(n, "isRead") == 0));
			reply.put("privateMsg", db.count("privateMessages", m -> num(m, "toId") == id && num(m, "isRead") == 0));
			int praise = 0;
			for (Map<String, Object> a : db.find("articles", a -> num(a, "userId") == id)) {
				praise += num(a, "praise");
			}
			reply.put("praiseNum", praise);
			reply.put("isMyFriend", db.count("follows", f -> num(f, "userId") == watcherId && num(f, "targetId") == id) > 0 ? 1 : 0);
			reply.put("isInBlackList", db.count("blacks", b -> num(b, "userId") == watcherId && num(b, "targetId") == id) > 0 ? 1 : 0);
			// photos in the wardrobe newer than the newest the watcher has seen (UserApi's wardrobeVisits)
			Map<String, Object> visit = db.first("wardrobeVisits", v -> num(v, "watcherId") == watcherId && num(v, "userId") == id);
			int seen = visit == null ? 0 : num(visit, "lastPhotoId");
			reply.put("readClothesRoomFlag", watcherId > 0 && db.count("wardrobePhotos", p -> num(p, "userId") == id && num(p, "id") > seen) > 0);
			return reply;
		});
	}

	static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
		Collections.reverse(rows);
		return rows;
	}

	/** The pictures of an article (articlePics rows), in sortNo order, cover first. */
	static List<Map<String, Object>> pictures(Store db, int articleId) {
		List<Map<String, Object>> pics = db.find("articlePics", p -> num(p, "articleId") == articleId);
		pics.sort(Comparator.comparingInt((Map<String, Object> p) -> -num(p, "isCover")).thenComparingInt(p -> num(p, "sortNo")));
		return pics;
	}

	/** An outfit as the outfit lists show it. */
	static Map<String, Object> collocationItem(Store db, Map<String, Object> a) {
		Map<String, Object> author = db.get("users", num(a, "userId"));
		List<Map<String, Object>> pics = pictures(db, num(a, "id"));
		return row("id", a.get("id"), "userId", num(a, "userId"), "nickName", str(author, "nickName"),
				"headIcon", str(author, "iconUrl"), "content", str(a, "content"), "praise", num(a, "praise"),
				"evaluate", num(a, "evaluate"), "picUrl", pics.isEmpty() ? null : pics.get(0).get("picUrl"));
	}

	/** Puts the match flags of a's body tags with the user's into item; true when any matches. */
	static boolean match(Map<String, Object> user, Map<String, Object> a, Map<String, Object> item) {
		boolean any = false;
		for (int i = 0; i < BODY_TAGS.length; i++) {
			String tag = str(user, BODY_TAGS[i]);
			boolean same = !tag.isEmpty() && !tag.equals("0") && tag.equals(str(a, BODY_TAGS[i]));
			item.put(MATCH_FIELDS[i], same ? 1 : 0);
			any |= same;
		}
		return any;
	}

	/** A followed user as the attention list shows it. */
	static Map<String, Object> followItem(Store db, Map<String, Object> friend) {
		int friendId = num(friend, "id");
		Map<String, Object> item = row("userId", friendId, "nickName", str(friend, "nickName"), "headIcon", str(friend, "iconUrl"),
				"enableClothesRoom", num(friend, "enableClothesRoom"));
		List<Map<String, Object>> topics = db.find("articles", a -> num(a, "userId") == friendId && num(a, "fkType") > 0 && num(a, "state") == PUBLISHED);
		if (!topics.isEmpty()) {
			Map<String, Object> topic = topics.get(topics.size() - 1);
			item.put("interestId", topic.get("id"));
			item.put("interestContent", str(topic, "title"));
		}
		List<Map<String, Object>> outfits = db.find("articles", a -> num(a, "userId") == friendId && num(a, "fkType") == COLLOCATION && num(a, "state") == PUBLISHED);
		if (!outfits.isEmpty()) {
			int artId = num(outfits.get(outfits.size() - 1), "id");
			List<Object> artImgs = new ArrayList<>();
			for (Map<String, Object> p : pictures(db, artId)) {
				artImgs.add(p.get("picUrl"));
			}
			item.put("artId", artId);
			item.put("artImgs", artImgs);
		}
		for (String type : CLOTHES_TYPES) {
			List<Map<String, Object>> photos = db.find("wardrobePhotos", p -> num(p, "userId") == friendId && type.equals(p.get("clothesType")));
			if (!photos.isEmpty()) {
				item.put(type, photos.get(photos.size() - 1).get("picUrl"));
			}
		}
		return item;
	}
}
