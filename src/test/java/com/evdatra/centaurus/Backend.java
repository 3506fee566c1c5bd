/*
 * Shared test backend. get() lazily starts one stub server for the whole run and points the app's
 * server address at it through a system property. waitFor and quiet pump the Robolectric main
 * looper while replies from other threads arrive. settle clears state between tests, and
 * nextStarted waits for an activity launch.
 */
package com.evdatra.centaurus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evdatra.centaurus.activity.MainActivity;
import com.evdatra.centaurus.activity.WellcomeActivity;
import com.evdatra.centaurus.activity.collocation.AttenCollocationListFragment;
import com.evdatra.centaurus.activity.collocation.SimilarCollocationListFragment;
import com.evdatra.centaurus.activity.group.AllGroupFragment;
import com.evdatra.centaurus.activity.group.MyFocusGroupFragment;
import com.evdatra.centaurus.activity.group.SetFocusGroupActivity;
import com.evdatra.centaurus.activity.user.UserCenterFragment;
import com.evdatra.centaurus.server.CentaurusServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The backend of the tests and the start: stubs/server, started once on a free port of
 * 127.0.0.1, with the app's server address (API.API_DOMAIN) pointed at it.
 */
public class Backend {
	private static CentaurusServer server;

	public static synchronized CentaurusServer get() {
		if (server == null) {
			server = new CentaurusServer();
			try {
				// Port 0 lets the system choose a free port; base() then reports the address
				// actually bound.
				server.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// The property is set only after the server is up; code reading the address before the
			// first get() call would not see it.
			System.setProperty("centaurus.api.domain", server.base());
		}
		return server;
	}

	/** Runs the main looper until done holds: replies arrive from other threads. */
	public static void waitFor(BooleanSupplier done) {
		// Ten seconds from now; the looper is idled before each check, so a condition that is
		// already true returns after one pass.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Stops the app's own threads, lets the replies to requests still under way reach the main
	 * looper and forgets the test's screens before the test ends (tests call it @After): what came
	 * later would reach the next test.
	 */
	@SuppressWarnings("removal")
	public static void settle() {
		// The app's endless threads (the photo and advert carousels) outlive their screens.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith("com.evdatra.centaurus.")) {
				t.stop();
			}
		}
		// Replies posted by the app's request threads are drained before the handlers are cleared,
		// so late replies still land in this test.
		quiet();
		// A login, a follow or a push tells the screens through these static handlers; the next
		// test's screens set their own.
		UserCenterFragment.reloadUserHeadHandler = null;
		UserCenterFragment.reloadBgHandler = null;
		UserCenterFragment.reloadUserInfoHandler = null;
		UserCenterFragment.newMsgFlagHandler = null;
		UserCenterFragment.newMailFlagHandler = null;
		SimilarCollocationListFragment.reloadDataHandler = null;
		AttenCollocationListFragment.reloadDataHandler = null;
		SetFocusGroupActivity.reloadDataHandler = null;
		MyFocusGroupFragment.reloadDataHandler = null;
		AllGroupFragment.reloadDataHandler = null;
		MainActivity.pushMessageProcessHandler = null;
		WellcomeActivity.pushMsgProcessHandler = null;
	}

	/**
	 * Lets the replies to requests still under way reach the main looper (the server and the app's
	 * request threads idle several times in a row: a request can wait for a free thread).
	 */
	public static void quiet() {
		// The counter restarts at 0 whenever the server is busy or a request thread is sending;
		// three quiet rounds in a row, 20 ms apart, end the wait.
		for (int quiet = 0; quiet < 3; quiet = get().idle() && !sending() ? quiet + 1 : 0) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An HttpUtils thread is running a request, not waiting for one. */
	private static boolean sending() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			// A pool thread waiting for work sits in getTask of the executor, so a thread named
			// HttpUtils without that frame is running a request.
			if (t.getKey().getName().equals("HttpUtils") && Arrays.stream(t.getValue()).noneMatch(f -> f.getMethodName().equals("getTask"))) {
				return true;
			}
		}
		return false;
	}

	/** The next activity the app started, once it has started one. */
	public static Intent nextStarted() {
		// A one-element array lets the lambda store the intent it fetched; getNextStartedActivity
		// removes it from the queue, so it must be kept from the call that found it.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}
}
