// Stand-in for xUtils 2's Selector: a query on one entity's table, with a where clause and order.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {

	private final Class<?> entityType;
	private WhereBuilder whereBuilder;
	private final List<String> orderBy = new ArrayList<String>();

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(WhereBuilder whereBuilder) {
		this.whereBuilder = whereBuilder;
		return this;
	}

	public Selector orderBy(String columnName) {
		return orderBy(columnName, false);
	}

	public Selector orderBy(String columnName, boolean desc) {
		orderBy.add('"' + columnName + '"' + (desc ? " DESC" : ""));
		return this;
	}

	/** For DbUtils: the entity class whose table is read. */
	public Class<?> getEntityType() {
		return entityType;
	}

	/** For DbUtils: the statement, with a ? for each of {@link #getArgs()}. */
	public String toSql(String tableName) {
		StringBuilder sb = new StringBuilder("SELECT * FROM \"").append(tableName).append('"');
		if (whereBuilder != null && whereBuilder.getSql().length() > 0) {
			sb.append(" WHERE ").append(whereBuilder.getSql());
		}
		for (int i = 0; i < orderBy.size(); i++) {
			sb.append(i == 0 ? " ORDER BY " : ", ").append(orderBy.get(i));
		}
		return sb.toString();
	}

	public String[] getArgs() {
		if (whereBuilder == null) {
			return new String[0];
		}
		return whereBuilder.getArgs().toArray(new String[0]);
	}
}
