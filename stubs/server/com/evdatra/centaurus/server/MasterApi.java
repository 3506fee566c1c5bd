// The backend replacement for this project: the endpoints of the style master's lottery: tickets, draws, winning numbers.
//
// A draw costs DRAW_COST coins (users.score) and picks from the prize table; a prize with a description is a
// ticket, which the user spends asking a master (ArticleApi's api_article_save with fkType -2 and ticketId).
// Tables: lotteryPrizes (description, validDays, weight), lotteryTickets (userId, state, description,
// createTime, endTime; articleId once spent), lotteryWinners (userId, ticketId, time), lotteryDraws
// (userId, cost, ticketId 0 for no prize, time), and the tips row (paramType 5) of paramSettings.
package com.evdatra.centaurus.server;

import static com.evdatra.centaurus.server.CentaurusServer.fail;
import static com.evdatra.centaurus.server.CentaurusServer.ok;
import static com.evdatra.centaurus.server.Store.num;
import static com.evdatra.centaurus.server.Store.row;
import static com.evdatra.centaurus.server.Store.str;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class MasterApi {
	/** Coins (users.score) one draw costs: ScoreDetailActivity counts them as lotterySum, 抽奖消耗总金币. */
	static final int DRAW_COST = 10;
	/** lotteryTickets.state: LotteryRecord's 未使用, 已使用, 已过期. */
	static final int UNUSED = 1, USED = 2, EXPIRED = 3;

	public static void register(CentaurusServer server) {
		Store db = server.store;
		// The prize table a draw picks from by weight; a prize with a description is a ticket to ask a master, valid validDays.
		db.insert("lotteryPrizes", row("description", "搭配师咨询券", "validDays", 30, "weight", 1));
		db.insert("lotteryPrizes", row("description", "", "validDays", 0, "weight", 2));
		// The lottery tips (paramType 5) LotteryFragment shows in LotteryDialog.
		db.insert("paramSettings", row("paramType", 5, "paramText", "每次抽奖消耗<font color='#E8457C'>" + DRAW_COST
				+ "</font>金币。抽中搭配师咨询券后，在抽奖记录里点开未使用的奖券，即可上传照片请搭配师为您搭配；奖券过期作废。"));

		server.on("api_lottery_draw", r -> {
			int userId = r.intParam("userId");
			Map<String, Object> user = db.get("users", userId);
			if (user == null) {
				return fail("请先登录");
			}
			synchronized (db) {
				user = db.get("users", userId);
				if (num(user, "score") < DRAW_COST) {
					return fail("金币不足，每次抽奖需要" + DRAW_COST + "金币");
				}
				UserApi.score(db, userId, "lottery", -DRAW_COST);
			}
			Map<String, Object> prize = pick(db.find("lotteryPrizes", p -> num(p, "weight") > 0));
			int ticketId = 0;
			if (prize != null && !str(prize, "description").isEmpty()) {
				long end = System.currentTimeMillis() + num(prize, "validDays") * 86400000L;
				ticketId = num(db.insert("lotteryTickets", row("userId", userId, "state", UNUSED, "description", str(prize, "description"),
						"createTime", CentaurusServer.now(), "endTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(end)))), "id");
				db.insert("lotteryWinners", row("userId", userId, "ticketId", ticketId, "time", CentaurusServer.now()));
			}
			db.insert("lotteryDraws", row("userId", userId, "cost", DRAW_COST, "ticketId", ticketId, "time", CentaurusServer.now()));
			if (ticketId == 0) {
				return fail("很遗憾，这次没有抽中，下次好运！");
			}
			return CentaurusServer.reply(CentaurusServer.SUCCESS, "恭喜您抽中" + str(prize, "description") + "，请到抽奖记录里查看");
		});

		server.on("api_lottery_ticket_list", r -> {
			int userId = r.intParam("userId");
			int pageSize = r.intParam("pageSize") > 0 ? r.intParam("pageSize") : 15;
			int pageNo = Math.max(1, r.intParam("pageNo"));
			expire(db);
			List<Map<String, Object>> lst = new ArrayList<>();
			for (Map<String, Object> t : StartApi.newestFirst(db.find("lotteryTickets", t -> num(t, "userId") == userId))) {
				lst.add(row("id", t.get("id"), "state", num(t, "state"), "description", str(t, "description"),
						"showCreateTime", str(t, "createTime"), "showEndTime", str(t, "endTime")));
			}
			Map<String, Object> reply = ok();
			reply.put("pageNo", pageNo);
			reply.put("pages", CentaurusServer.pageCount(lst.size(), pageSize));
			reply.put("lst", CentaurusServer.page(lst, pageNo, pageSize));
			return reply;
		});
	}

	/** A prize picked at random by weight, or null when the table is empty. */
	private static Map<String, Object> pick(List<Map<String, Object>> prizes) {
		int total = 0;
		for (Map<String, Object> p : prizes) {
			total += num(p, "weight");
		}
		int at = total > 0 ? ThreadLocalRandom.current().nextInt(total) : 0;
		for (Map<String, Object> p : prizes) {
			at -= num(p, "weight");
			if (at < 0) {
				return p;
			}
		}
		return null;
	}

	/** Marks the unused tickets past their endTime expired. */
	static void expire(Store db) {
		String now = CentaurusServer.now();
		for (Map<String, Object> t : db.find("lotteryTickets", t -> num(t, "state") == UNUSED && str(t, "endTime").compareTo(now) < 0)) {
			db.update("lotteryTickets", num(t, "id"), row("state", EXPIRED));
		}
	}
}
