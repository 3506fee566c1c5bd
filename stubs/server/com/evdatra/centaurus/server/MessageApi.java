// The backend replacement for this project: the endpoints of notices, system messages and private messages.
package com.evdatra.centaurus.server;

public class MessageApi {
	public static void register(CentaurusServer server) {
	}

	/**
	 * A notice for user to of what user from did: noticeType is a util/NoticeType value ("005"
	 * praise, "004" evaluate, "003" follow, ...), tid the target's id, articleType the target
	 * article's type.
	 */
	static void notice(Store db, int to, int from, String noticeType, int tid, int articleType, String content) {
		db.insert("notices", Store.row("userId", to, "fromUserId", from, "noticeType", noticeType, "tid", tid,
				"articleType", articleType, "content", content, "isRead", 0, "time", CentaurusServer.now()));
	}
}
