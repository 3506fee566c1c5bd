// The backend replacement for this project: the endpoints of the style master's lottery: tickets, draws, winning numbers.
package com.evdatra.centaurus.server;

public class MasterApi {
	public static void register(CentaurusServer server) {
	}
}
