// Stand-in for xUtils 2's WhereBuilder: conditions joined by AND, each value a bind argument.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WhereBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	private WhereBuilder() {
	}

	public static WhereBuilder b() {
		return new WhereBuilder();
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder().and(columnName, op, value);
	}

	/**
	 * Conditions can only be joined with AND in this stub, unlike xUtils 2's WhereBuilder, which
	 * also offers or() and expr().
	 */
	public WhereBuilder and(String columnName, String op, Object value) {
		if (sql.length() > 0) {
			sql.append(" AND ");
		}
		sql.append('"').append(columnName).append('"');
		if (value == null) {
			if ("=".equals(op)) {
				sql.append(" IS NULL");
			} else if ("!=".equals(op) || "<>".equals(op)) {
				sql.append(" IS NOT NULL");
			} else {
				sql.append(' ').append(op).append(" NULL");
			}
		} else {
			sql.append(' ').append(op).append(" ?");
			args.add(toArg(value));
		}
		return this;
	}

	/** Values go in as the stored form: dates as milliseconds, booleans as 1 or 0. */
	private static String toArg(Object value) {
		if (value instanceof Date) {
			return String.valueOf(((Date) value).getTime());
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "1" : "0";
		}
		return String.valueOf(value);
	}

	String getSql() {
		return sql.toString();
	}

	List<String> getArgs() {
		return args;
	}
}
