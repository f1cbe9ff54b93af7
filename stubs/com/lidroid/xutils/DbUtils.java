/*
 * Stands in for DbUtils of xUtils (com.lidroid.xutils), which no registry this build reaches
 * serves: keeps plain Java objects in the app's SQLite database, with the members the app calls.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores entities in the database file xUtils.db: one table per entity class (its full name with
 * "_" for "."), one column per field (static and transient fields excepted) named as the field.
 * Fields may be String, byte[], the number types and boolean (stored as 1 or 0), boxed or not.
 * Values always go to SQLite as bind arguments.
 */
public class DbUtils {
	private static final String DB_NAME = "xUtils.db";

	private static DbUtils instance;

	private final Context context;
	private final SQLiteDatabase database;

	private DbUtils(Context context) {
		this.context = context;
		database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	/** The one DbUtils of the application that context belongs to. */
	public static synchronized DbUtils create(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app || !instance.database.isOpen()) {
			instance = new DbUtils(app);
		}
		return instance;
	}

	/** Adds entity as a new row of its class's table, creating the table on first use. */
	public synchronized void save(Object entity) throws DbException {
		List<Field> fields = columnFields(entity.getClass());
		String table = tableName(entity.getClass());
		try {
			createTableIfNotExist(table, fields);
			StringBuilder columns = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			Object[] values = new Object[fields.size()];
			for (int i = 0; i < fields.size(); i++) {
				Field field = fields.get(i);
				if (i > 0) {
					columns.append(',');
					marks.append(',');
				}
				columns.append(quote(field.getName()));
				marks.append('?');
				Object value = field.get(entity);
				values[i] = value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : value;
			}
			database.execSQL("INSERT INTO " + quote(table) + " (" + columns + ") VALUES (" + marks
					+ ")", values);
		} catch (SQLException e) {
			throw new DbException(e);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	/**
	 * The first stored entity that the selector's conditions match, or null when none does (or
	 * none of its class was ever saved).
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T findFirst(Selector selector) throws DbException {
		Class<?> type = selector.getEntityType();
		String table = tableName(type);
		List<Field> fields = columnFields(type);
		Cursor cursor = null;
		try {
			if (!tableExists(table)) {
				return null;
			}
			String where = selector.getWhereClause();
			cursor = database.rawQuery("SELECT * FROM " + quote(table)
					+ (where.length() > 0 ? " WHERE " + where : "") + " LIMIT 1",
					selector.getWhereArgs());
			if (!cursor.moveToFirst()) {
				return null;
			}
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object entity = constructor.newInstance();
			for (Field field : fields) {
				int index = cursor.getColumnIndex(field.getName());
				if (index >= 0) {
					setField(entity, field, cursor, index);
				}
			}
			return (T) entity;
		} catch (SQLException e) {
			throw new DbException(e);
		} catch (ReflectiveOperationException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void createTableIfNotExist(String table, List<Field> fields) throws DbException {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table))
				.append(" (");
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(quote(field.getName())).append(' ').append(columnType(field));
		}
		sql.append(')');
		database.execSQL(sql.toString());
	}

	private boolean tableExists(String table) {
		Cursor cursor = database.rawQuery(
				"SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { table });
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	private static String columnType(Field field) throws DbException {
		Class<?> t = field.getType();
		if (t == String.class) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == short.class || t == Short.class || t == byte.class || t == Byte.class
				|| t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		if (t == byte[].class) {
			return "BLOB";
		}
		throw new DbException("field " + field.getName() + " has a type DbUtils cannot store: "
				+ t.getName());
	}

	private static void setField(Object entity, Field field, Cursor cursor, int index)
			throws IllegalAccessException {
		Class<?> t = field.getType();
		if (cursor.isNull(index)) {
			if (!t.isPrimitive()) {
				field.set(entity, null);
			}
			return;
		}
		if (t == String.class) {
			field.set(entity, cursor.getString(index));
		} else if (t == int.class || t == Integer.class) {
			field.set(entity, cursor.getInt(index));
		} else if (t == long.class || t == Long.class) {
			field.set(entity, cursor.getLong(index));
		} else if (t == short.class || t == Short.class) {
			field.set(entity, cursor.getShort(index));
		} else if (t == byte.class || t == Byte.class) {
			field.set(entity, (byte) cursor.getInt(index));
		} else if (t == boolean.class || t == Boolean.class) {
			field.set(entity, cursor.getInt(index) != 0);
		} else if (t == float.class || t == Float.class) {
			field.set(entity, cursor.getFloat(index));
		} else if (t == double.class || t == Double.class) {
			field.set(entity, cursor.getDouble(index));
		} else if (t == byte[].class) {
			field.set(entity, cursor.getBlob(index));
		}
	}

	/** The stored fields of type and its superclasses. */
	private static List<Field> columnFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
						|| field.isSynthetic()) {
					continue;
				}
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static String tableName(Class<?> type) {
		return type.getName().replace('.', '_');
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
