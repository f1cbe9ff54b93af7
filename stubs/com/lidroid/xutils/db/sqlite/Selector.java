/*
 * Stands in for Selector of xUtils (com.lidroid.xutils), which no registry this build reaches
 * serves: the query that DbUtils.findFirst runs, with the members the app calls.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Selects the stored entities of one class whose columns (the entity's field names) compare with
 * the given values. The values travel as query parameters, never inside the SQL text.
 */
public class Selector {
	private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", "<", ">", "<=",
			">=", "LIKE");

	private final Class<?> entityType;
	private final StringBuilder whereClause = new StringBuilder();
	private final List<String> whereArgs = new ArrayList<String>();

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	/** Starts the condition: columnName op value, for example where("sms_id", "=", 5). */
	public Selector where(String columnName, String op, Object value) {
		whereClause.setLength(0);
		whereArgs.clear();
		appendCondition(columnName, op, value);
		return this;
	}

	/** Adds a condition that must hold as well. */
	public Selector and(String columnName, String op, Object value) {
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		appendCondition(columnName, op, value);
		return this;
	}

	private void appendCondition(String columnName, String op, Object value) {
		String operator = op.trim().toUpperCase();
		if (!OPERATORS.contains(operator)) {
			throw new IllegalArgumentException("unknown operator: " + op);
		}
		whereClause.append('"').append(columnName.replace("\"", "\"\"")).append("\" ")
				.append(operator).append(" ?");
		if (value instanceof Boolean) {
			whereArgs.add(((Boolean) value) ? "1" : "0");
		} else {
			whereArgs.add(String.valueOf(value));
		}
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** The conditions with a ? for each value, or "" when there are none. */
	public String getWhereClause() {
		return whereClause.toString();
	}

	/** The values of the conditions, in the order of their ?. */
	public String[] getWhereArgs() {
		return whereArgs.toArray(new String[whereArgs.size()]);
	}
}
