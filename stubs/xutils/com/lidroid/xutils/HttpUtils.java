// Replacement of xUtils 2 for this project: sends a request over HttpURLConnection off the main thread and calls its RequestCallBack on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Every request goes to the network; xUtils 2 HttpUtils keeps GET responses in a memory cache for
 * a short time by default, so repeated GETs here may return newer data than there.
 */
public class HttpUtils {

	private static final String CHARSET = "UTF-8";
	private static final int DEFAULT_TIMEOUT = 15 * 1000;

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile int timeout;

	public HttpUtils() {
		this(DEFAULT_TIMEOUT);
	}

	/** timeout: connect and read timeout in milliseconds. */
	public HttpUtils(int timeout) {
		this.timeout = timeout;
	}

	/** Sets the connect and read timeout, in milliseconds, of the requests sent from now on. */
	public void configTimeout(int timeout) {
		this.timeout = timeout;
	}

	public <T> void send(HttpMethod method, String url, RequestCallBack<T> callBack) {
		send(method, url, null, callBack);
	}

	/**
	 * Query-string parameters go onto the url. For POST the body parameters form the body:
	 * multipart/form-data when one is a File, else application/x-www-form-urlencoded (UTF-8).
	 * callBack may be null.
	 */
	public <T> void send(final HttpMethod method, final String url, final RequestParams params, final RequestCallBack<T> callBack) {
		if (callBack != null) {
			// onStart comes on the main thread after the caller's current work, before any result.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callBack.onStart();
				}
			});
		}
		final int requestTimeout = timeout;
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final String result = request(method, url, params, requestTimeout);
					deliverSuccess(callBack, result);
				} catch (HttpException e) {
					deliverFailure(callBack, e, e.getMessage());
				} catch (IOException e) {
					deliverFailure(callBack, new HttpException(e), e.toString());
				} catch (RuntimeException e) {
					deliverFailure(callBack, new HttpException(e), e.toString());
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private <T> void deliverSuccess(final RequestCallBack<T> callBack, final String result) {
		if (callBack == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(new ResponseInfo<T>((T) result));
			}
		});
	}

	private void deliverFailure(final RequestCallBack<?> callBack, final HttpException error, final String msg) {
		if (callBack == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}

	private static String request(HttpMethod method, String url, RequestParams params, int timeout) throws IOException, HttpException {
		HttpURLConnection conn = (HttpURLConnection) new URL(withQuery(url, params)).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod(method.name());
			// Only POST sends the body parameters, so a PUT's body parameters are dropped; xUtils
			// 2 sends the request entity with any method.
			if (method == HttpMethod.POST) {
				conn.setDoOutput(true);
				writeBody(conn, params != null ? params.getBodyParams() : null);
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				String message = conn.getResponseMessage();
				throw new HttpException(status + (message != null ? " " + message : ""));
			}
			return new String(readAll(conn.getInputStream()), charsetOf(conn));
		} finally {
			conn.disconnect();
		}
	}

	private static String withQuery(String url, RequestParams params) throws UnsupportedEncodingException {
		if (params == null || params.getQueryParams().isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		char separator = url.indexOf('?') >= 0 ? '&' : '?';
		for (String[] param : params.getQueryParams()) {
			sb.append(separator).append(encode(param[0])).append('=').append(encode(param[1]));
			separator = '&';
		}
		return sb.toString();
	}

	private static void writeBody(HttpURLConnection conn, List<Object[]> bodyParams) throws IOException {
		boolean multipart = false;
		if (bodyParams != null) {
			for (Object[] param : bodyParams) {
				multipart |= param[1] instanceof File;
			}
		}
		if (multipart) {
			String boundary = "----HttpUtils" + UUID.randomUUID().toString().replace("-", "");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setChunkedStreamingMode(0);
			OutputStream out = conn.getOutputStream();
			try {
				for (Object[] param : bodyParams) {
					String name = quote((String) param[0]);
					out.write(("--" + boundary + "\r\n").getBytes(CHARSET));
					if (param[1] instanceof File) {
						File file = (File) param[1];
						out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + quote(file.getName()) + "\"\r\n"
								+ "Content-Type: " + contentTypeOf(file) + "\r\n\r\n").getBytes(CHARSET));
						InputStream in = new FileInputStream(file);
						try {
							copy(in, out);
						} finally {
							in.close();
						}
					} else {
						out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n"
								+ "Content-Type: text/plain; charset=" + CHARSET + "\r\n\r\n").getBytes(CHARSET));
						if (param[1] != null) {
							out.write(((String) param[1]).getBytes(CHARSET));
						}
					}
					out.write("\r\n".getBytes(CHARSET));
				}
				out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
			} finally {
				out.close();
			}
		} else {
			StringBuilder sb = new StringBuilder();
			if (bodyParams != null) {
				for (Object[] param : bodyParams) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(encode((String) param[0])).append('=').append(encode((String) param[1]));
				}
			}
			byte[] body = sb.toString().getBytes(CHARSET);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
		}
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		return s == null ? "" : URLEncoder.encode(s, CHARSET);
	}

	private static String quote(String s) {
		return s.replace("\"", "%22").replace("\r", "").replace("\n", "");
	}

	private static String contentTypeOf(File file) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type != null ? type : "application/octet-stream";
	}

	private static String charsetOf(HttpURLConnection conn) {
		String contentType = conn.getContentType();
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					return part.substring("charset=".length()).replace("\"", "");
				}
			}
		}
		return CHARSET;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
