// Replacement of xUtils 2 for this project: a WHERE clause for DbUtils, its values kept apart as bind arguments.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class WhereBuilder {

	/**
	 * Only these operators are accepted. IN, NOT IN and BETWEEN, which xUtils 2 also takes, throw
	 * IllegalArgumentException here.
	 */
	private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=", "LIKE");

	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	private WhereBuilder() {
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		WhereBuilder builder = new WhereBuilder();
		builder.append(columnName, op, value);
		return builder;
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		sql.append(" AND ");
		append(columnName, op, value);
		return this;
	}

	/** The clause, with a ? for each value. */
	public String getSql() {
		return sql.toString();
	}

	/** The values of the clause's ? marks, in order. */
	public String[] getArgs() {
		return args.toArray(new String[args.size()]);
	}

	private void append(String columnName, String op, Object value) {
		String operator = op.trim().toUpperCase();
		if (!OPERATORS.contains(operator)) {
			throw new IllegalArgumentException("operator not supported: " + op);
		}
		sql.append('"').append(columnName.replace("\"", "\"\"")).append('"');
		if (value == null) {
			if (operator.equals("=")) {
				sql.append(" IS NULL");
			} else if (operator.equals("!=") || operator.equals("<>")) {
				sql.append(" IS NOT NULL");
			} else {
				throw new IllegalArgumentException("null value with operator " + op);
			}
			return;
		}
		// xUtils 2 writes the value into the clause text itself. Here it goes out as a bind
		// argument, with a ? in its place, so getSql and getArgs must be used together.
		sql.append(' ').append(operator).append(" ?");
		args.add(toArg(value));
	}

	/** The text a value is bound as; booleans as 1/0 and dates as millis, as DbUtils stores them. */
	public static String toArg(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "1" : "0";
		}
		if (value instanceof Date) {
			return String.valueOf(((Date) value).getTime());
		}
		return String.valueOf(value);
	}
}
