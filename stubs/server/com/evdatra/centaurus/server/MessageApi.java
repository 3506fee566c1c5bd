// The backend replacement for this project: the endpoints of notices, system messages and private messages.
package com.evdatra.centaurus.server;

import static com.evdatra.centaurus.server.CentaurusServer.fail;
import static com.evdatra.centaurus.server.CentaurusServer.ok;
import static com.evdatra.centaurus.server.Store.num;
import static com.evdatra.centaurus.server.Store.row;
import static com.evdatra.centaurus.server.Store.str;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class MessageApi {
	private static final Gson GSON = new Gson();

	public static void register(CentaurusServer server) {
		Store db = server.store;

		// notices of one type ("A5" all praises, "A4" all comments, else one NoticeType value), newest first
		server.on("api_notice_list", r -> {
			int userId = r.intParam("userId");
			int pageSize = r.intParam("pageSize") > 0 ? r.intParam("pageSize") : 10;
			List<Map<String, Object>> notices = StartApi.newestFirst(db.find("notices", ofType(userId, r.param("noticeType"))));
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> n : CentaurusServer.page(notices, r.intParam("pageNo"), pageSize)) {
				Map<String, Object> item = row("id", n.get("id"), "createTimeStr", n.get("time"), "msg", GSON.toJson(noticeMsg(db, n)));
				if (num(n, "isRead") == 1) {
					item.put("readTime", n.get("readTime"));
				} else {
					// the app has no other call that reads a notice: one listed is read
					db.update("notices", num(n, "id"), row("isRead", 1, "readTime", CentaurusServer.now()));
				}
				list.add(item);
			}
			Map<String, Object> reply = ok();
			reply.put("map", row("pageCount", CentaurusServer.pageCount(notices.size(), pageSize), "list", list));
			return reply;
		});

		server.on("api_read_notice", r -> {
			int userId = r.intParam("userId");
			int noticeId = r.intParam("noticeId");
			return read(db, n -> num(n, "id") == noticeId && num(n, "userId") == userId) > 0 ? ok() : fail("消息不存在");
		});

		server.on("api_read_allNoticeByType", r -> {
			read(db, ofType(r.intParam("userId"), r.param("noticeType")));
			return ok();
		});

		// systemMessages (title, content, userId: 0 for everyone, time); systemMsgReads (userId, msgId)
		server.on("api_system_msglist", r -> {
			int userId = r.intParam("userId");
			int pageSize = r.intParam("pageSize") > 0 ? r.intParam("pageSize") : 10;
			List<Map<String, Object>> msgs = StartApi.newestFirst(db.find("systemMessages", m -> num(m, "userId") == 0 || num(m, "userId") == userId));
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> m : CentaurusServer.page(msgs, r.intParam("pageNo"), pageSize)) {
				Map<String, Object> item = systemMsg(m);
				item.put("isRead", db.count("systemMsgReads", s -> num(s, "userId") == userId && num(s, "msgId") == num(m, "id")) > 0 ? 1 : 0);
				list.add(item);
			}
			Map<String, Object> reply = ok();
			reply.put("map", row("pageCount", CentaurusServer.pageCount(msgs.size(), pageSize), "list", list));
			return reply;
		});

		server.on("api_system_msgdetail", r -> {
			Map<String, Object> m = readSystemMsg(db, r.intParam("userId"), r.intParam("msgId"));
			if (m == null) {
				return fail("消息不存在");
			}
			Map<String, Object> reply = ok();
			reply.put("map", row("sysmsg", systemMsg(m)));
			return reply;
		});

		server.on("api_read_system_msg", r -> readSystemMsg(db, r.intParam("userId"), r.intParam("msgId")) != null ? ok() : fail("消息不存在"));

		// the newest invitation, expert reply and system message
		server.on("api_userMessage_index", r -> {
			int userId = r.intParam("userId");
			Map<String, Object> map = new LinkedHashMap<>();
			String[][] kinds = { { "invite", "001", "articleTitle" }, { "expertReply", "002", "title" } };
			for (String[] k : kinds) {
				List<Map<String, Object>> found = db.find("notices", ofType(userId, k[1]));
				Map<String, Object> last = found.isEmpty() ? null : found.get(found.size() - 1);
				map.put(k[0], last == null ? "" : noticeMsg(db, last).get(k[2]));
				map.put(k[0] + "Time", str(last, "time"));
			}
			List<Map<String, Object>> msgs = db.find("systemMessages", m -> num(m, "userId") == 0 || num(m, "userId") == userId);
			Map<String, Object> last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
			map.put("sysmsg", str(last, "title"));
			map.put("sysmsgTime", str(last, "time"));
			Map<String, Object> reply = ok();
			reply.put("map", map);
			return reply;
		});

		// privateMessages (fromId, toId, message, time, isRead, fromDeleted, toDeleted): one row per message
		server.on("api_userMessage_send", r -> {
			int sender = r.intParam("sender");
			int receiver = r.intParam("receiver");
			String message = r.param("message");
			if (message == null || message.trim().isEmpty()) {
				return fail("不能发送空消息");
			}
			if (db.get("users", sender) == null || db.get("users", receiver) == null || sender == receiver) {
				return fail("用户不存在");
			}
			if (db.count("blacks", b -> num(b, "userId") == receiver && num(b, "targetId") == sender) > 0) {
				return CentaurusServer.reply(CentaurusServer.SHIELD, "对方已屏蔽你的私信");
			}
			db.insert("privateMessages", row("fromId", sender, "toId", receiver, "message", message, "time", CentaurusServer.now(),
					"isRead", 0, "fromDeleted", 0, "toDeleted", 0));
			return ok();
		});

		// one conversation, newest first; the messages to the user in it are read
		server.on("api_userMessage_session", r -> {
			int userId = r.intParam("userId");
			int otherId = r.intParam("otherId");
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> m : StartApi.newestFirst(db.find("privateMessages", between(userId, otherId)))) {
				list.add(row("sender", num(m, "fromId"), "message", str(m, "message"), "showcreatetime", m.get("time")));
				if (num(m, "toId") == userId) {
					db.update("privateMessages", num(m, "id"), row("isRead", 1));
				}
			}
			Map<String, Object> reply = ok();
			reply.put("list", list);
			return reply;
		});

		// the user's conversations, the newest first, each with its last message
		server.on("api_userMessage_list", r -> {
			int userId = r.intParam("userId");
			int pageSize = r.intParam("pageSize") > 0 ? r.intParam("pageSize") : 10;
			Map<Integer, Map<String, Object>> last = new LinkedHashMap<>();
			for (Map<String, Object> m : StartApi.newestFirst(db.find("privateMessages", visibleTo(userId)))) {
				last.putIfAbsent(num(m, "fromId") == userId ? num(m, "toId") : num(m, "fromId"), m);
			}
			List<Map<String, Object>> lst = new ArrayList<>();
			for (Map.Entry<Integer, Map<String, Object>> e : last.entrySet()) {
				Map<String, Object> other = db.get("users", e.getKey());
				lst.add(row("otherId", e.getKey(), "otherName", str(other, "nickName"), "headIcon", str(other, "iconUrl"),
						"content", str(e.getValue(), "message"), "time", e.getValue().get("time")));
			}
			Map<String, Object> reply = ok();
			reply.put("lst", CentaurusServer.page(lst, r.intParam("pageNo"), pageSize));
			return reply;
		});

		// deletes the conversation with otherId from the user's side only
		server.on("api_userMessage_delete", r -> {
			int userId = r.intParam("userId");
			int otherId = r.intParam("otherId");
			List<Map<String, Object>> found = db.find("privateMessages", between(userId, otherId));
			if (found.isEmpty()) {
				return fail("没有与该用户的私信");
			}
			for (Map<String, Object> m : found) {
				db.update("privateMessages", num(m, "id"), row(num(m, "fromId") == userId ? "fromDeleted" : "toDeleted", 1));
			}
			return ok();
		});
	}

	/**
	 * A notice for user to of what user from did: noticeType is a util/NoticeType value ("005"
	 * praise, "004" evaluate, "003" follow, ...), tid the target's id, articleType the target
	 * article's type (articles.fkType; 0 when the target is no article), content the text the
	 * notice carries (a comment's or reply's words; may be empty). Nobody is told of what they did
	 * themselves.
	 */
	public static void notice(Store db, int to, int from, String noticeType, int tid, int articleType, String content) {
		if (to == from) {
			return;
		}
		db.insert("notices", Store.row("userId", to, "fromUserId", from, "noticeType", noticeType, "tid", tid,
				"articleType", articleType, "content", content, "isRead", 0, "time", CentaurusServer.now()));
	}

	/** The user's notices of a type: "A" and a digit takes every type ending in that digit. */
	private static Predicate<Map<String, Object>> ofType(int userId, String type) {
		String t = type == null ? "" : type;
		return n -> num(n, "userId") == userId
				&& (t.startsWith("A") ? str(n, "noticeType").endsWith(t.substring(1)) : t.equals(str(n, "noticeType")));
	}

	private static int read(Store db, Predicate<Map<String, Object>> which) {
		List<Map<String, Object>> found = db.find("notices", which);
		for (Map<String, Object> n : found) {
			if (num(n, "isRead") == 0) {
				db.update("notices", num(n, "id"), row("isRead", 1, "readTime", CentaurusServer.now()));
			}
		}
		return found.size();
	}

	/** The "msg" object of a notice as the notice lists read it. */
	private static Map<String, Object> noticeMsg(Store db, Map<String, Object> n) {
		Map<String, Object> from = db.get("users", num(n, "fromUserId"));
		Map<String, Object> article = num(n, "articleType") != 0 ? db.get("articles", num(n, "tid")) : null;
		String articleTitle = str(article, "title").isEmpty() ? str(article, "content") : str(article, "title");
		String content = str(n, "content");
		return row("userId", num(n, "fromUserId"), "nickName", str(from, "nickName"), "headIcon", str(from, "iconUrl"),
				"noticeType", str(n, "noticeType"), "tid", num(n, "tid"), "articleType", num(n, "articleType"),
				"articleTitle", articleTitle, "replyContent", content, "title", content.isEmpty() ? articleTitle : content);
	}

	private static Map<String, Object> systemMsg(Map<String, Object> m) {
		return row("id", m.get("id"), "title", str(m, "title"), "content", str(m, "content"), "showCreateTime", m.get("time"));
	}

	/** The system message msgId, read by userId; null when there is none for them. */
	private static Map<String, Object> readSystemMsg(Store db, int userId, int msgId) {
		Map<String, Object> m = db.get("systemMessages", msgId);
		if (m == null || (num(m, "userId") != 0 && num(m, "userId") != userId)) {
			return null;
		}
		if (db.count("systemMsgReads", s -> num(s, "userId") == userId && num(s, "msgId") == msgId) == 0) {
			db.insert("systemMsgReads", row("userId", userId, "msgId", msgId));
		}
		return m;
	}

	private static Predicate<Map<String, Object>> visibleTo(int userId) {
		return m -> (num(m, "fromId") == userId && num(m, "fromDeleted") == 0) || (num(m, "toId") == userId && num(m, "toDeleted") == 0);
	}

	private static Predicate<Map<String, Object>> between(int userId, int otherId) {
		return visibleTo(userId).and(m -> num(m, "fromId") == otherId || num(m, "toId") == otherId);
	}
}
