// The backend replacement for this project: the endpoints of interest groups and their topics: the group list, following groups, best/hot/new topics, invitations.
package com.evdatra.centaurus.server;

import static com.evdatra.centaurus.server.CentaurusServer.SUCCESS;
import static com.evdatra.centaurus.server.CentaurusServer.fail;
import static com.evdatra.centaurus.server.CentaurusServer.ok;
import static com.evdatra.centaurus.server.CentaurusServer.reply;
import static com.evdatra.centaurus.server.StartApi.PUBLISHED;
import static com.evdatra.centaurus.server.StartApi.newestFirst;
import static com.evdatra.centaurus.server.Store.num;
import static com.evdatra.centaurus.server.Store.row;
import static com.evdatra.centaurus.server.Store.str;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GroupApi {
	/** notices.noticeType of an invitation to a topic (util/NoticeType.Invite). */
	static final String INVITE = "001";
	/** How many topics a followed group shows: its best one and the newest. */
	static final int GROUP_TOPICS = 5;

	public static void register(CentaurusServer server) {
		Store db = server.store;

		server.on("api_interesting_list", r -> {
			int userId = r.intParam("userId");
			List<Map<String, Object>> lst = new ArrayList<>();
			for (Map<String, Object> g : db.find("groups", g -> true)) {
				int id = num(g, "id");
				g.put("concernNum", db.count("groupFollows", f -> num(f, "groupId") == id));
				g.put("totalArticle", topics(db, id).size());
				g.put("isConcern", following(db, userId, id) ? 1 : 0);
				lst.add(g);
			}
			Map<String, Object> reply = ok();
			reply.put("lst", lst);
			return reply;
		});

		server.on("api_interesting_concern", r -> {
			int userId = r.intParam("userId");
			int groupId = r.intParam("interestingId");
			if (db.get("users", userId) == null || db.get("groups", groupId) == null) {
				return fail("用户或小组不存在");
			}
			if (!following(db, userId, groupId)) {
				db.insert("groupFollows", row("userId", userId, "groupId", groupId));
			}
			return reply(SUCCESS, "关注成功");
		});

		server.on("api_interesting_cancelConcern", r -> {
			int userId = r.intParam("userId");
			int groupId = r.intParam("interestingId");
			db.delete("groupFollows", f -> num(f, "userId") == userId && num(f, "groupId") == groupId);
			return reply(SUCCESS, "已取消关注");
		});

		server.on("api_interesting_concernList", r -> {
			int userId = r.intParam("userId");
			List<Map<String, Object>> lst = new ArrayList<>();
			for (Map<String, Object> f : db.find("groupFollows", f -> num(f, "userId") == userId)) {
				Map<String, Object> g = db.get("groups", num(f, "groupId"));
				if (g == null) {
					continue;
				}
				// the group's best topic (most praised and commented) first, then its newest ones
				List<Map<String, Object>> newest = topics(db, num(g, "id"));
				List<Map<String, Object>> picked = new ArrayList<>();
				Map<String, Object> best = newest.stream().max(Comparator.comparingInt(GroupApi::heat)).orElse(null);
				if (best != null && heat(best) > 0) {
					picked.add(best);
				}
				for (Map<String, Object> t : newest) {
					if (picked.size() < GROUP_TOPICS && !picked.contains(t)) {
						picked.add(t);
					}
				}
				List<Map<String, Object>> articles = new ArrayList<>();
				for (Map<String, Object> t : picked) {
					articles.add(row("id", t.get("id"), "title", str(t, "title"), "showPublicTime", t.get("publicTime")));
				}
				g.put("articles", articles);
				lst.add(g);
			}
			Map<String, Object> reply = ok();
			reply.put("lst", lst);
			return reply;
		});

		server.on("api_interesting_hotArticle", r -> {
			int groupId = r.intParam("groupId");
			List<Map<String, Object>> hot = topics(db, groupId);
			hot.sort(Comparator.comparingInt(a -> -heat(a)));
			List<Map<String, Object>> lst = new ArrayList<>();
			for (Map<String, Object> t : CentaurusServer.page(hot, 1, 20)) {
				lst.add(topicItem(db, t));
			}
			Map<String, Object> reply = ok();
			reply.put("lst", lst);
			return reply;
		});

		server.on("api_interesting_lastestArticle", r -> {
			int groupId = r.intParam("groupId");
			int pageSize = r.intParam("pageSize") > 0 ? r.intParam("pageSize") : 10;
			List<Map<String, Object>> newest = groupId > 0 ? topics(db, groupId) : new ArrayList<>();
			List<Map<String, Object>> lst = new ArrayList<>();
			for (Map<String, Object> t : CentaurusServer.page(newest, r.intParam("pageNo"), pageSize)) {
				lst.add(topicItem(db, t));
			}
			Map<String, Object> reply = ok();
			reply.put("lst", lst);
			// an empty group still has its one (empty) page, so the client shows its not-found view
			reply.put("pages", Math.max(1, CentaurusServer.pageCount(newest.size(), pageSize)));
			return reply;
		});

		server.on("api_invite", r -> {
			int from = r.intParam("sendUserId");
			Map<String, Object> topic = db.get("articles", r.intParam("tid"));
			if (db.get("users", from) == null || topic == null) {
				return fail("用户或话题不存在");
			}
			JsonElement to = r.json().get("receiveUserId");
			if (to != null && to.isJsonArray()) {
				for (JsonElement id : to.getAsJsonArray()) {
					MessageApi.notice(db, id.getAsInt(), from, INVITE, num(topic, "id"), num(topic, "fkType"), str(topic, "title"));
				}
			}
			return ok();
		});
	}

	/** The published topics of a group (of all groups when groupId is 0 or less), newest first. */
	static List<Map<String, Object>> topics(Store db, int groupId) {
		return newestFirst(db.find("articles", a -> num(a, "fkType") > 0 && (groupId <= 0 || num(a, "fkType") == groupId)
				&& num(a, "state") == PUBLISHED));
	}

	static boolean following(Store db, int userId, int groupId) {
		return db.count("groupFollows", f -> num(f, "userId") == userId && num(f, "groupId") == groupId) > 0;
	}

	static int heat(Map<String, Object> topic) {
		return num(topic, "praise") + num(topic, "evaluate");
	}

	/** A topic as the hot and new topic lists show it. */
	static Map<String, Object> topicItem(Store db, Map<String, Object> t) {
		return row("id", t.get("id"), "iconUrl", str(db.get("users", num(t, "userId")), "iconUrl"),
				"title", str(t, "title"), "content", str(t, "content"), "evaluate", num(t, "evaluate"),
				"praise", num(t, "praise"), "showPublicTime", t.get("publicTime"));
	}
}
