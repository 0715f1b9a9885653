// Stand-in for xUtils 2's DbUtils: a small ORM over one SQLite database. Each entity class gets a
// table named after its simple name, with a column per non-static, non-transient field (superclass
// fields too); a field "id" is the autoincrement key. Dates are stored as milliseconds.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbUtils {

	private static final String DB_NAME = "xUtils.db";
	private static final String ID = "id";

	private static DbUtils instance;

	private final Context context;
	private final SQLiteDatabase db;

	private DbUtils(Context context) {
		this.context = context;
		this.db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	public static synchronized DbUtils create(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app || !instance.db.isOpen()) {
			instance = new DbUtils(app);
		}
		return instance;
	}

	public synchronized void save(Object entity) throws DbException {
		Class<?> type = entity.getClass();
		try {
			createTableIfNotExist(type);
			ContentValues values = new ContentValues();
			Field idField = null;
			for (Field field : columns(type)) {
				if (isId(field)) {
					idField = field;
				} else {
					putValue(values, field.getName(), field.get(entity));
				}
			}
			// Writes the new row id back into the entity's id field. In xUtils 2, save does not
			// set the id; saveBindingId does that.
			long rowId = db.insertOrThrow(quote(tableName(type)), null, values);
			if (idField != null) {
				if (idField.getType() == long.class || idField.getType() == Long.class) {
					idField.set(entity, rowId);
				} else {
					idField.set(entity, (int) rowId);
				}
			}
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	/** Deletes the entity's row by its id; nothing happens when its table does not exist yet. */
	public synchronized void delete(Object entity) throws DbException {
		Class<?> type = entity.getClass();
		try {
			if (!tableExists(type)) {
				return;
			}
			Field idField = null;
			for (Field field : columns(type)) {
				if (isId(field)) {
					idField = field;
				}
			}
			if (idField == null) {
				throw new DbException(type.getName() + " has no id field");
			}
			db.delete(quote(tableName(type)), "\"" + ID + "\" = ?",
					new String[] { String.valueOf(idField.get(entity)) });
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	public synchronized void deleteAll(List<?> entities) throws DbException {
		if (entities == null) {
			return;
		}
		db.beginTransaction();
		try {
			for (Object entity : entities) {
				delete(entity);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	/** Returns null when the entity's table does not exist yet. */
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		Class<T> type = (Class<T>) selector.getEntityType();
		Cursor cursor = null;
		try {
			if (!tableExists(type)) {
				return null;
			}
			List<Field> fields = columns(type);
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			List<T> result = new ArrayList<T>();
			cursor = db.rawQuery(selector.toSql(tableName(type)), selector.getArgs());
			while (cursor.moveToNext()) {
				T entity = constructor.newInstance();
				for (Field field : fields) {
					int index = cursor.getColumnIndex(field.getName());
					if (index >= 0) {
						readValue(cursor, index, field, entity);
					}
				}
				result.add(entity);
			}
			return result;
		} catch (ReflectiveOperationException e) {
			throw new DbException(e);
		} catch (RuntimeException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** The number of rows of the entity's table, 0 when it does not exist yet. */
	public synchronized long count(Class<?> entityType) throws DbException {
		try {
			if (!tableExists(entityType)) {
				return 0;
			}
			return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + quote(tableName(entityType)), null);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	private static String tableName(Class<?> type) {
		return type.getSimpleName();
	}

	private static String quote(String name) {
		return '"' + name + '"';
	}

	private boolean tableExists(Class<?> type) {
		return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { tableName(type) }) > 0;
	}

	private void createTableIfNotExist(Class<?> type) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName(type))).append(" (");
		List<Field> fields = columns(type);
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(quote(field.getName())).append(' ');
			sql.append(isId(field) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(field.getType()));
		}
		db.execSQL(sql.append(')').toString());
	}

	/** The stored fields of a class and its superclasses, made accessible. */
	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		List<String> names = new ArrayList<String>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
						|| sqlType(field.getType()) == null || names.contains(field.getName())) {
					continue;
				}
				field.setAccessible(true);
				fields.add(field);
				names.add(field.getName());
			}
		}
		return fields;
	}

	private static boolean isId(Field field) {
		Class<?> t = field.getType();
		return ID.equals(field.getName())
				&& (t == int.class || t == Integer.class || t == long.class || t == Long.class);
	}

	/** The column type of a field type, or null for a type that is not stored. */
	private static String sqlType(Class<?> t) {
		// Fields of any type not listed here are not stored. xUtils stores further types, such as
		// byte arrays and char, through its column converters.
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == boolean.class || t == Boolean.class || t == Date.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		if (t == String.class) {
			return "TEXT";
		}
		return null;
	}

	private static void putValue(ContentValues values, String name, Object value) {
		if (value == null) {
			values.putNull(name);
		} else if (value instanceof Date) {
			values.put(name, ((Date) value).getTime());
		} else if (value instanceof Boolean) {
			values.put(name, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Integer || value instanceof Short) {
			values.put(name, ((Number) value).intValue());
		} else if (value instanceof Long) {
			values.put(name, (Long) value);
		} else if (value instanceof Float) {
			values.put(name, (Float) value);
		} else if (value instanceof Double) {
			values.put(name, (Double) value);
		} else {
			values.put(name, value.toString());
		}
	}

	private static void readValue(Cursor cursor, int index, Field field, Object entity) throws IllegalAccessException {
		Class<?> t = field.getType();
		if (cursor.isNull(index)) {
			if (!t.isPrimitive()) {
				field.set(entity, null);
			}
		} else if (t == int.class || t == Integer.class) {
			field.set(entity, cursor.getInt(index));
		} else if (t == long.class || t == Long.class) {
			field.set(entity, cursor.getLong(index));
		} else if (t == short.class || t == Short.class) {
			field.set(entity, cursor.getShort(index));
		} else if (t == boolean.class || t == Boolean.class) {
			field.set(entity, cursor.getInt(index) != 0);
		} else if (t == float.class || t == Float.class) {
			field.set(entity, cursor.getFloat(index));
		} else if (t == double.class || t == Double.class) {
			field.set(entity, cursor.getDouble(index));
		} else if (t == Date.class) {
			field.set(entity, new Date(cursor.getLong(index)));
		} else {
			field.set(entity, cursor.getString(index));
		}
	}
}
