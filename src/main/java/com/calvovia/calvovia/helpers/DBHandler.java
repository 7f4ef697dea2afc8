/*
 * Keeps the registered user in one SQLite table: registration inserts a row, later edits overwrite
 * the table's rows, and the check reads back the first row by insertion order. The table is made
 * when the database is first created and dropped with its data whenever the version number rises.
 * Each method fetches its database from the helper on the call.
 */
package com.calvovia.calvovia.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvovia.calvovia.models.UserModel;

/**
 * SQLite store of the one registered user.
 */
public class DBHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "calvovia.db";
    /**
     * Raising this number makes onUpgrade drop the user table, which loses the stored user.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_USER = "user";

    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // row_id is the local key that orders rows; id holds the server's user id as a separate
        // column, so it is not what keys the table.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (row_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id INTEGER, name TEXT, number TEXT, email TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }

    private ContentValues userValues(String name, String number, int id, String email) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("number", number);
        values.put("email", email);
        return values;
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long registerUser(String name, String number, int id, String email) {
        return getWritableDatabase().insert(TABLE_USER, null, userValues(name, number, id, email));
    }

    /**
     * Updates the stored user and returns the number of rows changed.
     */
    public int updateUser(String name, String number, int id, String email) {
        // With no where clause every row in the table gets these values, which is one row while
        // only one user is stored; it returns 0 when nobody has registered yet.
        return getWritableDatabase().update(TABLE_USER, userValues(name, number, id, email), null, null);
    }

    /**
     * Returns the stored user, or null when nobody has registered.
     */
    public UserModel checkUserRegistration() {
        // Ordering by row_id with a limit of 1 returns the earliest inserted row if more than one
        // exists; the column order here fixes the indices 0 to 3 read below.
        Cursor cursor = getReadableDatabase().query(TABLE_USER, new String[]{"id", "name", "number", "email"},
                null, null, null, null, "row_id", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            UserModel userModel = new UserModel();
            userModel.setId(cursor.getInt(0));
            userModel.setName(cursor.getString(1));
            userModel.setNumber(cursor.getString(2));
            userModel.setEmail(cursor.getString(3));
            return userModel;
        } finally {
            cursor.close();
        }
    }
}
