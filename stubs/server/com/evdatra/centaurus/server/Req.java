// The backend replacement for this project: one request as the app sends it (query string,
// url-encoded or multipart form, the form field "json" holding an object), read for a handler.
package com.evdatra.centaurus.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Req {
	private final CentaurusServer server;
	private final Map<String, String> params = new HashMap<>();
	private final Map<String, String> fileNames = new HashMap<>();
	private final Map<String, byte[]> fileData = new HashMap<>();
	private final Map<String, String> fileUrls = new HashMap<>();
	private JsonObject json;

	Req(CentaurusServer server, HttpExchange ex) throws IOException {
		this.server = server;
		readForm(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (m.find()) {
				readMultipart(body, m.group(1));
			}
		} else if (body.length > 0) {
			readForm(new String(body, StandardCharsets.UTF_8));
		}
	}

	private void readForm(String form) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private void readMultipart(byte[] body, String boundary) {
		// ISO-8859-1 maps each byte to one char, so offsets in text are offsets in body.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int at = text.indexOf(delimiter);
		while (at >= 0) {
			int start = at + delimiter.length();
			int next = text.indexOf("\r\n" + delimiter, start);
			if (next < 0 || text.startsWith("--", start)) {
				break;
			}
			int headEnd = text.indexOf("\r\n\r\n", start);
			if (headEnd < 0 || headEnd > next) {
				break;
			}
			String head = text.substring(start, headEnd);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				String field = new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				if (file.find()) {
					fileNames.put(field, file.group(1));
					fileData.put(field, data);
				} else {
					params.put(field, new String(data, StandardCharsets.UTF_8));
				}
			}
			at = next + 2;
		}
	}

	/** A query or form field; else the field of the same name in json(); else null. */
	public String param(String name) {
		String v = params.get(name);
		if (v == null) {
			JsonElement e = json().get(name);
			if (e != null && e.isJsonPrimitive()) {
				v = e.getAsString();
			}
		}
		return v;
	}

	/** param(name) as an int; 0 when absent or not a number (the app sends "null" for no user). */
	public int intParam(String name) {
		try {
			return Integer.parseInt(param(name).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The object in the field "json", or an empty object. */
	public JsonObject json() {
		if (json == null) {
			json = new JsonObject();
			String v = params.get("json");
			try {
				JsonElement e = JsonParser.parseString(v != null ? v : "");
				if (e.isJsonObject()) {
					json = e.getAsJsonObject();
				}
			} catch (RuntimeException e) {
				// not an object: stays empty
			}
		}
		return json;
	}

	/** The file uploaded in field name, kept under the server: the URL it is served at, or null. */
	public synchronized String file(String name) throws IOException {
		if (!fileData.containsKey(name)) {
			return null;
		}
		if (!fileUrls.containsKey(name)) {
			String original = fileNames.get(name);
			int dot = original.lastIndexOf('.');
			String ext = dot >= 0 ? original.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
			String saved = server.store.next("files") + ext;
			Files.write(new File(server.filesDir, saved).toPath(), fileData.get(name));
			fileUrls.put(name, server.base() + "/files/" + saved);
		}
		return fileUrls.get(name);
	}
}
