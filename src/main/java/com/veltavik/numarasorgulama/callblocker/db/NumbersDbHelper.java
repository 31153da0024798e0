/*
 * Opens numbers.db at version 1 and creates the numbers table the first time the file is opened.
 * number is required but not unique, so keeping one row per number is left to the code that writes
 * rows. type and timesCalled default to 0, and lastCall may be null.
 */
package com.veltavik.numarasorgulama.callblocker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The blocker's database: the "numbers" table of listed numbers or LIKE patterns. */
public class NumbersDbHelper extends SQLiteOpenHelper {

    public NumbersDbHelper(Context context) {
        super(context, "numbers.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT NOT NULL, name TEXT,"
                + " type INTEGER NOT NULL DEFAULT 0, lastCall INTEGER, timesCalled INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
