// The backend replacement for this project: the endpoints of articles (outfits, topics, consultations) and what is done to them: saving with pictures, details, evaluations and replies, praises, shares, favourites, reports.
package com.evdatra.centaurus.server;

public class ArticleApi {
	public static void register(CentaurusServer server) {
	}
}
