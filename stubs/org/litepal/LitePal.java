/*
 * Stand-in for LitePal's entry point: opens the app's SQLite database (one per Application
 * instance) and creates a model's table the first time the model is used.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.DataSupport;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class LitePal {
    private static Context openedFor;
    private static SQLiteDatabase database;
    private static final Set<String> tables = new HashSet<>();

    public static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        if (database == null || openedFor != context) {
            database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
            openedFor = context;
            tables.clear();
        }
        return database;
    }

    /** The database with the model's table in it. */
    public static synchronized SQLiteDatabase getDatabase(Class<?> modelClass) {
        SQLiteDatabase db = getDatabase();
        String table = modelClass.getSimpleName();
        if (tables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : DataSupport.columns(modelClass)) {
                Class<?> type = field.getType();
                sql.append(", \"").append(field.getName()).append("\"")
                        .append(type == String.class ? " TEXT" : " INTEGER");
            }
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }
}
