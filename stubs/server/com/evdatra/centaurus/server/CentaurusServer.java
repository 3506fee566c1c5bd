// The backend replacement for this project: one HTTP server on 127.0.0.1 that answers the app's
// endpoints (<base>/<endpoint>) from an in-memory Store and serves uploaded files at <base>/files/<name>.
package com.evdatra.centaurus.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class CentaurusServer {
	/** Reply codes of conf/SystemConfig: API_RESPONSE_STATE_SUCCESS, _FIAL and _SHIELD. */
	public static final int SUCCESS = 0, FAIL = 100, SHIELD = 115;

	public interface Handler {
		/** The reply; null fails the request with HTTP 500, as a broken server would. */
		Map<String, Object> handle(Req req) throws Exception;
	}

	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

	public final Store store = new Store();
	final File filesDir;
	private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
	/** Requests being answered now. */
	private final AtomicInteger busy = new AtomicInteger();
	private HttpServer http;
	private ExecutorService executor;

	public CentaurusServer() {
		try {
			filesDir = Files.createTempDirectory("centaurus-files").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		StartApi.register(this);
		AccountApi.register(this);
		ArticleApi.register(this);
		GroupApi.register(this);
		MasterApi.register(this);
		UserApi.register(this);
		MessageApi.register(this);
	}

	/** Answers endpoint with h; returns the handler it had. */
	public Handler on(String endpoint, Handler h) {
		return handlers.put(endpoint, h);
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.createContext("/centaurus/", this::serve);
		http.start();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		for (File f : filesDir.listFiles()) {
			f.delete();
		}
	}

	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/centaurus";
	}

	/** No request is being answered. */
	public boolean idle() {
		return busy.get() == 0;
	}

	private void serve(HttpExchange ex) throws IOException {
		busy.incrementAndGet();
		try {
			String name = ex.getRequestURI().getPath().substring("/centaurus/".length());
			if (name.startsWith("files/")) {
				File f = new File(filesDir, name.substring("files/".length()));
				if (!f.isFile() || !f.getParentFile().equals(filesDir)) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					String type = URLConnection.guessContentTypeFromName(f.getName());
					send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
				}
				return;
			}
			if (name.equals("static/post_guide.png")) {
				// The posting guide's picture: a plain placeholder.
				BufferedImage guide = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = guide.createGraphics();
				g.setColor(new Color(0xF6C1D3));
				g.fillRect(0, 0, 300, 400);
				g.dispose();
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(guide, "png", png);
				send(ex, 200, "image/png", png.toByteArray());
				return;
			}
			Handler h = handlers.get(name);
			if (h == null) {
				send(ex, 404, "text/plain", ("no endpoint " + name).getBytes(StandardCharsets.UTF_8));
				return;
			}
			// What the app put in the URL, kept for the tests.
			store.insert("requests", Store.row("endpoint", name, "query", ex.getRequestURI().getRawQuery()));
			Map<String, Object> reply;
			try {
				reply = h.handle(new Req(this, ex));
			} catch (Exception e) {
				reply = fail(e.getMessage() != null ? e.getMessage() : e.toString());
			}
			if (reply == null) {
				send(ex, 500, "text/plain", new byte[0]);
				return;
			}
			send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
			busy.decrementAndGet();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A reply with the given status and msg; the handler adds the fields the client reads. */
	public static Map<String, Object> reply(int status, String msg) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", status);
		m.put("msg", msg);
		return m;
	}

	public static Map<String, Object> ok() {
		return reply(SUCCESS, "操作成功");
	}

	public static Map<String, Object> fail(String msg) {
		return reply(FAIL, msg);
	}

	/** The time now in SystemConfig.DATE_FORMAT, as the client parses dates. */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Page pageNo (from 1) of pageSize items of list. */
	public static <T> List<T> page(List<T> list, int pageNo, int pageSize) {
		int from = Math.min(list.size(), Math.max(0, (pageNo - 1) * pageSize));
		return list.subList(from, Math.min(list.size(), from + pageSize));
	}

	public static int pageCount(int total, int pageSize) {
		return (total + pageSize - 1) / pageSize;
	}

	public static void main(String[] args) throws IOException {
		CentaurusServer server = new CentaurusServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.base());
	}
}
