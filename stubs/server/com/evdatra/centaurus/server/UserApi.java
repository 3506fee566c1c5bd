// The backend replacement for this project: the endpoints of the user centre: wardrobe photos, favourites list, post records, dynamics, scores, follows and black lists.
package com.evdatra.centaurus.server;

public class UserApi {
	public static void register(CentaurusServer server) {
	}
}
