// Replacement of xUtils 2 for this project: stores model objects in Android's SQLite, one table per model class, values always bound as arguments.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A model's table is named by @Table, else after its class. Its columns are all non-static,
 * non-transient fields, named by @Column, else after the field. The key is the @Id field, else a
 * field named "id"; an int/long key is autoincrement and is set back into the object on save.
 * Tables are created on first use.
 */
public class DbUtils {

	private static final String DB_NAME = "xUtils.db";
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
	private static final Map<Class<?>, TableInfo> TABLES = new HashMap<Class<?>, TableInfo>();

	private final SQLiteDatabase database;
	private final Set<String> createdTables = new HashSet<String>();

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	/** The app's database, one instance per database file. */
	public static DbUtils create(Context context) {
		String path = context.getDatabasePath(DB_NAME).getAbsolutePath();
		synchronized (INSTANCES) {
			DbUtils db = INSTANCES.get(path);
			if (db == null || !db.database.isOpen()) {
				db = new DbUtils(context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
				INSTANCES.put(path, db);
			}
			return db;
		}
	}

	public void save(Object entity) throws DbException {
		TableInfo table = tableOf(entity.getClass());
		try {
			long rowId = database.insertOrThrow(table.name, null, valuesOf(table, entity, !table.autoIncrement));
			if (table.autoIncrement) {
				// Sets the generated key back into the entity; in xUtils 2 only saveBindingId does
				// that, and save leaves the key unset.
				table.id.set(entity, rowId);
			}
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/** Inserts an entity without a key yet, else inserts or replaces the row of its key. */
	public void saveOrUpdate(Object entity) throws DbException {
		TableInfo table = tableOf(entity.getClass());
		if (table.autoIncrement && table.id.isUnset(entity)) {
			save(entity);
			return;
		}
		try {
			database.insertWithOnConflict(table.name, null, valuesOf(table, entity, true), SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/** Writes all columns of the row with the entity's key. */
	public void update(Object entity) throws DbException {
		TableInfo table = tableOf(entity.getClass());
		try {
			database.update(table.name, valuesOf(table, entity, false), table.id.quoted() + " = ?", new String[] { table.id.keyArg(entity) });
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/** Deletes the row with the entity's key. */
	public void delete(Object entity) throws DbException {
		TableInfo table = tableOf(entity.getClass());
		try {
			database.delete(table.name, table.id.quoted() + " = ?", new String[] { table.id.keyArg(entity) });
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		TableInfo table = tableOf(entityType);
		try {
			database.delete(table.name, whereBuilder.getSql(), whereBuilder.getArgs());
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		TableInfo table = tableOf(entityType);
		try {
			database.delete(table.name, null, null);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/** The entity with this key, or null. */
	public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
		TableInfo table = tableOf(entityType);
		List<T> list = query(entityType, table, table.id.quoted() + " = ?", new String[] { WhereBuilder.toArg(idValue) }, null, "1");
		return list == null ? null : list.get(0);
	}

	/** The first entity the selector finds, or null. */
	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = (List<T>) find(selector, "1");
		return list == null ? null : list.get(0);
	}

	/** All entities of this type, or null when there are none. */
	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return query(entityType, tableOf(entityType), null, null, null, null);
	}

	/** All entities the selector finds, or null when there are none. */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		return (List<T>) find(selector, null);
	}

	private List<?> find(Selector selector, String limit) throws DbException {
		Class<?> entityType = selector.getEntityType();
		WhereBuilder where = selector.getWhereBuilder();
		return query(entityType, tableOf(entityType), where != null ? where.getSql() : null, where != null ? where.getArgs() : null, selector.getOrderBy(), limit);
	}

	private <T> List<T> query(Class<T> entityType, TableInfo table, String where, String[] args, String orderBy, String limit) throws DbException {
		Cursor cursor = null;
		try {
			cursor = database.query(table.name, null, where, args, null, null, orderBy, limit);
			if (!cursor.moveToFirst()) {
				// Gives null when no row matches; xUtils 2 gives null only when the table does not
				// exist yet, and an empty list otherwise.
				return null;
			}
			List<T> list = new ArrayList<T>();
			Constructor<T> constructor = entityType.getDeclaredConstructor();
			constructor.setAccessible(true);
			do {
				T entity = constructor.newInstance();
				for (ColumnInfo column : table.columns) {
					int index = cursor.getColumnIndex(column.name);
					if (index >= 0) {
						column.read(entity, cursor, index);
					}
				}
				list.add(entity);
			} while (cursor.moveToNext());
			return list;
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

	private static ContentValues valuesOf(TableInfo table, Object entity, boolean withId) throws DbException {
		ContentValues values = new ContentValues();
		for (ColumnInfo column : table.columns) {
			if (column != table.id || withId) {
				column.write(entity, values);
			}
		}
		return values;
	}

	/** The table of this model, created in this database if it is not there yet. */
	private TableInfo tableOf(Class<?> entityType) throws DbException {
		TableInfo table;
		synchronized (TABLES) {
			table = TABLES.get(entityType);
			if (table == null) {
				table = new TableInfo(entityType);
				TABLES.put(entityType, table);
			}
		}
		synchronized (createdTables) {
			if (!createdTables.contains(table.name)) {
				try {
					database.execSQL(table.createSql());
				} catch (SQLException e) {
					throw new DbException(e);
				}
				createdTables.add(table.name);
			}
		}
		return table;
	}

	private static final class TableInfo {
		final String name;
		final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		final ColumnInfo id;
		final boolean autoIncrement;

		TableInfo(Class<?> entityType) throws DbException {
			Table tableAnnotation = entityType.getAnnotation(Table.class);
			name = tableAnnotation != null && tableAnnotation.name().length() > 0 ? tableAnnotation.name() : entityType.getName().replace('.', '_').replace('$', '_');
			ColumnInfo annotatedId = null;
			ColumnInfo namedId = null;
			for (Class<?> type = entityType; type != null && type != Object.class; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
						continue;
					}
					ColumnInfo column = new ColumnInfo(field);
					columns.add(column);
					if (field.getAnnotation(Id.class) != null) {
						annotatedId = column;
					} else if (field.getName().equals("id")) {
						namedId = column;
					}
				}
			}
			id = annotatedId != null ? annotatedId : namedId;
			if (id == null) {
				throw new DbException("no @Id or id field in " + entityType.getName());
			}
			autoIncrement = id.kind == Kind.INT || id.kind == Kind.LONG;
		}

		String createSql() {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name)).append(" (");
			for (int i = 0; i < columns.size(); i++) {
				ColumnInfo column = columns.get(i);
				if (i > 0) {
					sql.append(", ");
				}
				sql.append(column.quoted()).append(' ').append(column.kind.sqlType);
				if (column == id) {
					sql.append(autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
				}
			}
			return sql.append(')').toString();
		}
	}

	private enum Kind {
		INT("INTEGER"), LONG("INTEGER"), BOOLEAN("INTEGER"), FLOAT("REAL"), DOUBLE("REAL"), STRING("TEXT"), DATE("INTEGER");

		final String sqlType;

		Kind(String sqlType) {
			this.sqlType = sqlType;
		}
	}

	private static final class ColumnInfo {
		final Field field;
		final String name;
		final Kind kind;

		ColumnInfo(Field field) throws DbException {
			this.field = field;
			Column column = field.getAnnotation(Column.class);
			name = column != null && column.column().length() > 0 ? column.column() : field.getName();
			Class<?> type = field.getType();
			if (type == int.class || type == Integer.class) {
				kind = Kind.INT;
			} else if (type == long.class || type == Long.class) {
				kind = Kind.LONG;
			} else if (type == boolean.class || type == Boolean.class) {
				kind = Kind.BOOLEAN;
			} else if (type == float.class || type == Float.class) {
				kind = Kind.FLOAT;
			} else if (type == double.class || type == Double.class) {
				kind = Kind.DOUBLE;
			} else if (type == String.class) {
				kind = Kind.STRING;
			} else if (type == Date.class) {
				kind = Kind.DATE;
			} else {
				// Any other field type throws here, while xUtils 2 also maps byte[], short, byte,
				// char and java.sql.Date fields to columns.
				throw new DbException("type " + type.getName() + " of " + field.getDeclaringClass().getName() + "." + field.getName() + " is not supported");
			}
			field.setAccessible(true);
		}

		String quoted() {
			return quote(name);
		}

		Object get(Object entity) throws DbException {
			try {
				return field.get(entity);
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
		}

		/** True for a key not given yet: null or 0. */
		boolean isUnset(Object entity) throws DbException {
			Object value = get(entity);
			return value == null || ((Number) value).longValue() == 0;
		}

		String keyArg(Object entity) throws DbException {
			Object value = get(entity);
			if (value == null) {
				throw new DbException("no key value in " + entity.getClass().getName() + "." + field.getName());
			}
			return WhereBuilder.toArg(value);
		}

		/** Sets a generated row id into an int/long key. */
		void set(Object entity, long rowId) throws DbException {
			try {
				if (kind == Kind.INT) {
					field.set(entity, (int) rowId);
				} else {
					field.set(entity, rowId);
				}
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
		}

		void write(Object entity, ContentValues values) throws DbException {
			Object value = get(entity);
			if (value == null) {
				values.putNull(name);
				return;
			}
			switch (kind) {
			case INT:
				values.put(name, (Integer) value);
				break;
			case LONG:
				values.put(name, (Long) value);
				break;
			case BOOLEAN:
				values.put(name, ((Boolean) value) ? 1 : 0);
				break;
			case FLOAT:
				values.put(name, (Float) value);
				break;
			case DOUBLE:
				values.put(name, (Double) value);
				break;
			case STRING:
				values.put(name, (String) value);
				break;
			case DATE:
				values.put(name, ((Date) value).getTime());
				break;
			}
		}

		void read(Object entity, Cursor cursor, int index) throws IllegalAccessException {
			if (cursor.isNull(index)) {
				if (!field.getType().isPrimitive()) {
					field.set(entity, null);
				}
				return;
			}
			switch (kind) {
			case INT:
				field.set(entity, cursor.getInt(index));
				break;
			case LONG:
				field.set(entity, cursor.getLong(index));
				break;
			case BOOLEAN:
				field.set(entity, cursor.getInt(index) != 0);
				break;
			case FLOAT:
				field.set(entity, cursor.getFloat(index));
				break;
			case DOUBLE:
				field.set(entity, cursor.getDouble(index));
				break;
			case STRING:
				field.set(entity, cursor.getString(index));
				break;
			case DATE:
				field.set(entity, new Date(cursor.getLong(index)));
				break;
			}
		}
	}

	private static String quote(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}
}
