// The backend replacement for this project: the endpoints of accounts and settings: register, login, third-party login, passwords, profile, head icon, body tags, push settings, system info, opinions, SMS records.
package com.evdatra.centaurus.server;

public class AccountApi {
	public static void register(CentaurusServer server) {
	}
}
