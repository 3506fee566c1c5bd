// The backend replacement for this project: the endpoints of accounts and settings: register, login, third-party login, passwords, profile, head icon, body tags, push settings, opinions, SMS records, system information.
package com.evdatra.centaurus.server;

import static com.evdatra.centaurus.server.CentaurusServer.fail;
import static com.evdatra.centaurus.server.CentaurusServer.ok;
import static com.evdatra.centaurus.server.Store.num;
import static com.evdatra.centaurus.server.Store.row;
import static com.evdatra.centaurus.server.Store.str;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountApi {
	/** The body tag kinds (SystemConfig.TAG_*_CATEGORY_ID): labelOptions.categoryId, the reply's list and the users fields. */
	static final int[] TAG_CATEGORIES = { 724, 824, 924, 1024 };
	static final String[] TAG_LISTS = { "heightList", "weightList", "styleList", "skinColorList" };
	static final String[] TAG_FIELDS = { "bodyHeight", "bodyWeight", "bodyStyle", "skinColor" };
	/** api_updatePwd's oldpwd when the phone was proven by an SMS code (FindPassActivity). */
	static final String FIND_PASS = "FiNdPaSs";
	/** api_user_pushsetting's type -> the users field holding its flag (0 on, 1 off). */
	static final Map<String, String> PUSH_FIELDS = new LinkedHashMap<>();
	static {
		PUSH_FIELDS.put("AllPush", "allPush");
		PUSH_FIELDS.put("Evaluate", "evaluatePush");
		PUSH_FIELDS.put("NotAttent", "notAttent");
		PUSH_FIELDS.put("Praise", "praisePush");
	}

	public static void register(CentaurusServer server) {
		Store db = server.store;
		// The options of each body tag kind: the server's reference data.
		String[][] options = { { "155cm以下", "155-160cm", "160-165cm", "165-170cm", "170cm以上" },
				{ "偏瘦", "标准", "偏胖" }, { "梨形", "苹果形", "沙漏形", "直筒形" }, { "白皙", "自然", "小麦色" } };
		for (int i = 0; i < TAG_CATEGORIES.length; i++) {
			for (String name : options[i]) {
				db.insert("labelOptions", row("categoryId", TAG_CATEGORIES[i], "labelName", name));
			}
		}

		server.on("clean_register", r -> {
			String loginName = r.param("loginName");
			String pwd = r.param("pwd");
			if (loginName == null || loginName.isEmpty() || pwd == null || pwd.isEmpty()) {
				return fail("请填写账号和密码");
			}
			if (db.first("users", u -> loginName.equals(u.get("loginName"))) != null) {
				return fail("该账号已注册");
			}
			int id = num(db.insert("users", newUser(r.param("nickName"), null, "loginName", loginName, "password", pwd)), "id");
			UserApi.score(db, id, "register", UserApi.REGISTER_SCORE);
			Map<String, Object> reply = ok();
			reply.put("msg", row("title", "注册成功，欢迎加入"));
			reply.put("ssid", id);
			return reply;
		});

		server.on("clean_login", r -> {
			String loginName = r.param("loginName");
			Map<String, Object> user = db.first("users", u -> loginName != null && loginName.equals(u.get("loginName")));
			if (user == null || !str(user, "password").equals(r.param("pwd"))) {
				return fail("账号或密码错误");
			}
			Map<String, Object> reply = ok();
			reply.put("user", row("ssid", user.get("id")));
			return reply;
		});

		server.on("api_third_party_register", r -> {
			String thirdPartyId = r.param("thirdPartyId");
			int type = r.intParam("thirdPartyType");
			if (thirdPartyId == null || thirdPartyId.isEmpty()) {
				return fail("缺少第三方账号");
			}
			Map<String, Object> user = db.first("users", u -> thirdPartyId.equals(u.get("thirdPartyId")) && num(u, "thirdPartyType") == type);
			if (user == null) {
				user = db.insert("users", newUser(r.param("nickName"), r.param("head"), "thirdPartyId", thirdPartyId, "thirdPartyType", type));
				UserApi.score(db, num(user, "id"), "register", UserApi.REGISTER_SCORE);
			}
			Map<String, Object> reply = ok();
			reply.put("user", row("ssid", user.get("id")));
			return reply;
		});

		server.on("api_updatePwd", r -> {
			String username = r.param("username");
			String oldpwd = r.param("oldpwd");
			String newpwd = r.param("newpwd");
			Map<String, Object> user = db.first("users", u -> username != null && username.equals(u.get("loginName")));
			if (user == null) {
				return fail("用户不存在");
			}
			if (!FIND_PASS.equals(oldpwd) && !str(user, "password").equals(oldpwd)) {
				return fail("原密码错误");
			}
			if (newpwd == null || newpwd.isEmpty()) {
				return fail("新密码不能为空");
			}
			db.update("users", num(user, "id"), row("password", newpwd));
			return CentaurusServer.reply(CentaurusServer.SUCCESS, "密码修改成功");
		});

		server.on("api_user_update", r -> {
			int id = r.intParam("ssid");
			if (db.get("users", id) == null) {
				return fail("用户不存在");
			}
			Map<String, Object> changes = row();
			for (String f : new String[] { "nickName", "showBirthday", "address", "brand", "magazine", "intro" }) {
				if (r.param(f) != null) {
					changes.put(f, r.param(f));
				}
			}
			for (int i = 0; i < TAG_FIELDS.length; i++) {
				if (r.param(TAG_FIELDS[i]) == null) {
					continue;
				}
				int optionId = r.intParam(TAG_FIELDS[i]);
				int category = TAG_CATEGORIES[i];
				Map<String, Object> option = db.first("labelOptions", o -> num(o, "id") == optionId && num(o, "categoryId") == category);
				if (option == null) {
					return fail("没有这个标签");
				}
				changes.put(TAG_FIELDS[i], optionId);
				// the text the client shows: showBodyHeight, showBodyWeight, showBodyStyle, showSkinColor
				changes.put("show" + Character.toUpperCase(TAG_FIELDS[i].charAt(0)) + TAG_FIELDS[i].substring(1), option.get("labelName"));
			}
			db.update("users", id, changes);
			return ok();
		});

		server.on("api_user_headIcon", r -> {
			int id = r.intParam("ssid");
			if (db.get("users", id) == null) {
				return fail("用户不存在");
			}
			String url = r.file("file");
			if (url == null) {
				return fail("没有上传头像");
			}
			db.update("users", id, row("iconUrl", url));
			Map<String, Object> reply = ok();
			reply.put("iconUrl", url);
			return reply;
		});

		server.on("api_all_labelOption", r -> {
			Map<String, Object> map = row();
			for (int i = 0; i < TAG_CATEGORIES.length; i++) {
				int category = TAG_CATEGORIES[i];
				map.put(TAG_LISTS[i], db.find("labelOptions", o -> num(o, "categoryId") == category));
			}
			Map<String, Object> reply = ok();
			reply.put("map", map);
			return reply;
		});

		server.on("api_user_pushsetting", r -> {
			int id = r.intParam("userId");
			String field = PUSH_FIELDS.get(r.param("type"));
			if (field == null) {
				return fail("没有这个推送设置");
			}
			if (!db.update("users", id, row(field, r.intParam("flag")))) {
				return fail("用户不存在");
			}
			return ok();
		});

		server.on("api_save_evaluate", r -> {
			String content = r.param("content");
			if (content == null || content.trim().isEmpty()) {
				return fail("内容不能为空");
			}
			db.insert("suggestions", row("userId", r.intParam("userId"), "targetCode", r.param("targetCode"), "content", content,
					"point", r.intParam("point"), "remark", r.param("remark"), "time", CentaurusServer.now()));
			return ok();
		});

		server.on("api_sms_record", r -> {
			db.insert("smsRecords", row("userId", r.intParam("userId"), "smsType", r.intParam("smsType"), "time", CentaurusServer.now()));
			return ok();
		});

		// The system information page: the newest text the operator keeps in systemInfos.
		server.on("api_get_systeminfo", r -> {
			List<Map<String, Object>> infos = db.find("systemInfos", i -> true);
			Map<String, Object> reply = ok();
			reply.put("content", infos.isEmpty() ? "" : str(infos.get(infos.size() - 1), "content"));
			return reply;
		});
	}

	/** A users row as registration makes it: the fields api_user_info answers, plus the given ones. */
	static Map<String, Object> newUser(String nickName, String iconUrl, Object... more) {
		Map<String, Object> user = row("nickName", nickName, "iconUrl", iconUrl, "bodyHeight", 0, "bodyWeight", 0, "bodyStyle", 0,
				"skinColor", 0, "enableClothesRoom", 0, "score", 0, "allPush", 0, "evaluatePush", 0, "notAttent", 0, "praisePush", 0);
		user.putAll(row(more));
		return user;
	}
}
