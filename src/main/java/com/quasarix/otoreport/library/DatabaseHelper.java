package com.quasarix.otoreport.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The app's one database. Its "user" table holds the logged-in member.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        // Version 1. onUpgrade does nothing, so raising this number changes no table.
        super(context, "otoreport.db", null, 1);
        this.context = context;
    }

    /** One helper for the application that the given context belongs to. */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // Rebuilt only when a different application context is passed; within one app the same
        // helper is reused.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so it aliases the rowid that update() matches. All other
        // columns are text.
        db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, idmem TEXT, kunci TEXT, saldo TEXT,"
                + " komisi TEXT, poin TEXT, nama TEXT, flashnews TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The stored user's columns by name; empty when no user is stored. */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        // Reads only the first row; with several rows stored, the query does not fix which one
        // that is.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM user LIMIT 1", null)) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    user.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        }
        return user;
    }

    /** Applies the given SET clause, whose values the caller has escaped, to the row with that id. */
    public void update(String table, String setClause, String id) {
        // Table and SET clause go into the SQL as given; only the id is bound.
        getWritableDatabase().execSQL("UPDATE " + table + " SET " + setClause + " WHERE id = ?",
                new Object[]{id});
    }
}
