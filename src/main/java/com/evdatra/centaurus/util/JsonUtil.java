/*
 * Shares one Gson instance, which is thread-safe, across all calls; toJson is only an alias for
 * object2Json.
 */
package com.evdatra.centaurus.util;

import com.google.gson.Gson;

/**
 * JSON转换: 对象的字段名即JSON的键,值为null的字段不输出
 */
public class JsonUtil {

	private static Gson gson = new Gson();

	public static String object2Json(Object object) {
		return gson.toJson(object);
	}

	public static String toJson(Object object) {
		return object2Json(object);
	}
}
