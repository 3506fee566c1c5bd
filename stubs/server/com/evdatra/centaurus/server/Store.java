// The backend replacement for this project: its data, in memory. Named tables of rows (maps of
// field to value), each row with an auto-increment int "id"; rows go in and out as copies.
package com.evdatra.centaurus.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Store {
	private final Map<String, Map<Integer, Map<String, Object>>> tables = new HashMap<>();
	private final Map<String, Integer> counters = new HashMap<>();

	/** A row from field, value pairs. */
	public static Map<String, Object> row(Object... fieldsAndValues) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			row.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		return row;
	}

	private Map<Integer, Map<String, Object>> table(String name) {
		return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
	}

	/** The next value of a named counter (1, 2, ...); each table's ids come from the counter of its name, but evaluations'. */
	public synchronized int next(String counter) {
		int n = counters.getOrDefault(counter, 0) + 1;
		counters.put(counter, n);
		return n;
	}

	/** Stores a copy of row under a new id; returns the stored row (a copy, with its "id"). */
	public synchronized Map<String, Object> insert(String table, Map<String, Object> row) {
		Map<String, Object> stored = new LinkedHashMap<>();
		// evaluations are numbered with the articles: the app's upload queue keeps post and comment photos under one articleId
		int id = next(table.equals("evaluations") ? "articles" : table);
		stored.put("id", id);
		stored.putAll(row);
		stored.put("id", id);
		table(table).put(id, stored);
		return new LinkedHashMap<>(stored);
	}

	public synchronized Map<String, Object> get(String table, int id) {
		Map<String, Object> row = table(table).get(id);
		return row == null ? null : new LinkedHashMap<>(row);
	}

	/** Copies of the rows that match, oldest first. */
	public synchronized List<Map<String, Object>> find(String table, Predicate<Map<String, Object>> where) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> row : table(table).values()) {
			if (where.test(row)) {
				found.add(new LinkedHashMap<>(row));
			}
		}
		return found;
	}

	/** The first row that matches, or null. */
	public synchronized Map<String, Object> first(String table, Predicate<Map<String, Object>> where) {
		List<Map<String, Object>> found = find(table, where);
		return found.isEmpty() ? null : found.get(0);
	}

	public synchronized int count(String table, Predicate<Map<String, Object>> where) {
		return find(table, where).size();
	}

	/** Puts changes into the row with that id; false when there is none. */
	public synchronized boolean update(String table, int id, Map<String, Object> changes) {
		Map<String, Object> row = table(table).get(id);
		if (row == null) {
			return false;
		}
		row.putAll(changes);
		row.put("id", id);
		return true;
	}

	/** Deletes the rows that match; returns how many. */
	public synchronized int delete(String table, Predicate<Map<String, Object>> where) {
		int before = table(table).size();
		table(table).values().removeIf(where);
		return before - table(table).size();
	}

	/** A field as an int: a number, or text holding one; else 0. */
	public static int num(Map<String, Object> row, String field) {
		Object v = row == null ? null : row.get(field);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		try {
			return Integer.parseInt(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A field as text, "" when absent or null. */
	public static String str(Map<String, Object> row, String field) {
		Object v = row == null ? null : row.get(field);
		return v == null ? "" : String.valueOf(v);
	}
}
