/*
 * Checks that CommonRequestCallBack keeps a successful reply and shows it again when the same
 * request fails. The first send to a private CentaurusServer shows the live body and stores it in
 * the WebCacheModel table under the url; the server is then stopped and the second send shows that
 * same body marked as coming from the cache. The anonymous display records each call as an array
 * so both the order and the fromCache flag can be asserted.
 */
package com.evdatra.centaurus.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.model.WebCacheModel;
import com.evdatra.centaurus.server.CentaurusServer;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonRequestCallBackTest {

	@After
	public void settle() {
		Backend.settle();
	}

	@Test
	public void aFailedRequestReplaysTheSavedReply() throws Exception {
		// Backend.get() is called only for what it sets up; the requests here go to a server owned
		// by this test.
		Backend.get();
		// A server of its own, stopped between the two requests.
		CentaurusServer server = new CentaurusServer();
		// Port 0 lets the server take any free port; base() then gives the address it listens on.
		server.start(0);
		String url = server.base() + "/api_get_version";
		final List<Object[]> shown = new ArrayList<Object[]>();
		CommonRequestCallBack.DisplayDataInterface display = new CommonRequestCallBack.DisplayDataInterface() {
			public void processFail(HttpException exception, String msg) {
				shown.add(new Object[] { "fail" });
			}

			public void displayData(String body, boolean fromCache, String u) {
				shown.add(new Object[] { body, fromCache });
			}
		};

		send(url, display);
		Backend.waitFor(() -> shown.size() == 1);
		String body = (String) shown.get(0)[0];
		assertEquals(false, shown.get(0)[1]);
		assertTrue(body.contains("versionSequ"));
		// The cache row's key is the full url, the same string handed to the callback.
		WebCacheModel saved = BaseApplication.getInstance().dbUtils.findById(WebCacheModel.class, url);
		assertEquals(body, saved.getContent());

		server.stop();
		send(url, display);
		Backend.waitFor(() -> shown.size() == 2);
		assertEquals(body, shown.get(1)[0]);
		assertEquals(true, shown.get(1)[1]);
	}

	private static void send(String url, CommonRequestCallBack.DisplayDataInterface display) {
		CommonRequestCallBack callBack = new CommonRequestCallBack(display, RuntimeEnvironment.getApplication(), null, true, url);
		callBack.setDisplayProgressDialog(false);
		// Posted with empty parameters through the application's HttpUtils; the callback alone
		// chooses between the live and the cached display.
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, url, new RequestParams(), callBack);
	}
}
