// The backend replacement for this project: the endpoints of interest groups and their topics: the group list, following groups, best/hot/new topics, invitations.
package com.evdatra.centaurus.server;

public class GroupApi {
	public static void register(CentaurusServer server) {
	}
}
