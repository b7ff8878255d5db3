/*
 * Stand-in for LitePal's DataSupport on android.database.sqlite: one table per model class, named
 * after the class; a column per public non-static field (int, long, boolean, String,
 * java.sql.Timestamp) except those marked @Column(ignore = true); "id" is the primary key.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;
import org.litepal.annotation.Column;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Models are written by reflecting over their fields into ContentValues and read back by filling
 * one new instance per cursor row, and the "id" field decides whether save() inserts or updates.
 */
public class DataSupport {

    public static List<Field> columns(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        // Only public fields are seen here through getFields(), whereas LitePal also maps a
        // model's private fields.
        for (Field field : modelClass.getFields()) {
            Column column = field.getAnnotation(Column.class);
            if (Modifier.isStatic(field.getModifiers()) || field.getName().equals("id")
                    || (column != null && column.ignore())) {
                continue;
            }
            list.add(field);
        }
        return list;
    }

    private Field idField() throws NoSuchFieldException {
        return getClass().getField("id");
    }

    private long getId() {
        try {
            return ((Number) idField().get(this)).longValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A reflection failure is thrown here as an IllegalStateException, whereas LitePal's save()
     * catches errors and returns false.
     */
    public synchronized boolean save() {
        try {
            ContentValues values = new ContentValues();
            for (Field field : columns(getClass())) {
                // Quoted, as a field may be named after an SQL keyword (DbWebFilter.not).
                String column = "\"" + field.getName() + "\"";
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof String) {
                    values.put(column, (String) value);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Timestamp) {
                    values.put(column, ((Timestamp) value).getTime());
                } else {
                    values.put(column, ((Number) value).longValue());
                }
            }
            SQLiteDatabase db = LitePal.getDatabase(getClass());
            String table = getClass().getSimpleName();
            long id = getId();
            if (id == 0) {
                id = db.insert(table, null, values);
                Field idField = idField();
                if (idField.getType() == int.class) {
                    idField.setInt(this, (int) id);
                } else {
                    idField.setLong(this, id);
                }
                return id > 0;
            }
            return db.update(table, values, "id=?", new String[]{String.valueOf(id)}) > 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized int delete() {
        return LitePal.getDatabase(getClass()).delete(getClass().getSimpleName(), "id=?",
                new String[]{String.valueOf(getId())});
    }

    public boolean isSaved() {
        return getId() > 0;
    }

    public static <T> T findFirst(Class<T> modelClass) {
        return where().findFirst(modelClass);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return where().find(modelClass);
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static int deleteAll(String tableName, String... conditions) {
        SQLiteDatabase db = LitePal.getDatabase();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{tableName});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        if (!exists) {
            return 0;
        }
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1
                ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        return db.delete(tableName, where, args);
    }

    /** The query that where() starts: its first string is the where clause, the rest its arguments. */
    public static class ClusterQuery {
        private final String where;
        private final String[] args;
        private String orderBy;

        ClusterQuery(String... conditions) {
            where = conditions.length > 0 ? conditions[0] : null;
            args = conditions.length > 1
                    ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        }

        public ClusterQuery order(String column) {
            orderBy = column;
            return this;
        }

        public <T> T findFirst(Class<T> modelClass) {
            // The limit of one comes with no ordering, so the row taken is whichever SQLite
            // returns first, whereas LitePal's findFirst orders by id.
            List<T> list = find(modelClass, "1");
            return list.isEmpty() ? null : list.get(0);
        }

        public <T> List<T> find(Class<T> modelClass) {
            return find(modelClass, null);
        }

        private <T> List<T> find(Class<T> modelClass, String limit) {
            List<T> list = new ArrayList<>();
            Cursor cursor = LitePal.getDatabase(modelClass).query(modelClass.getSimpleName(), null,
                    where, args, null, null, orderBy, limit);
            try {
                while (cursor.moveToNext()) {
                    T model = modelClass.getDeclaredConstructor().newInstance();
                    Field idField = modelClass.getField("id");
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    if (idField.getType() == int.class) {
                        idField.setInt(model, (int) id);
                    } else {
                        idField.setLong(model, id);
                    }
                    for (Field field : columns(modelClass)) {
                        int index = cursor.getColumnIndexOrThrow(field.getName());
                        Class<?> type = field.getType();
                        if (cursor.isNull(index)) {
                            continue;
                        } else if (type == String.class) {
                            field.set(model, cursor.getString(index));
                        } else if (type == boolean.class) {
                            field.setBoolean(model, cursor.getInt(index) != 0);
                        } else if (type == int.class) {
                            field.setInt(model, cursor.getInt(index));
                        } else if (type == long.class) {
                            field.setLong(model, cursor.getLong(index));
                        } else if (type == Timestamp.class) {
                            field.set(model, new Timestamp(cursor.getLong(index)));
                        }
                    }
                    list.add(model);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                cursor.close();
            }
            return list;
        }
    }
}
