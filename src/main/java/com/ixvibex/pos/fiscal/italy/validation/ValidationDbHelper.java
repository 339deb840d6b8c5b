/*
 * Keeps a single SQLite table, validation, of autoincrementing ids and non-null integer checks;
 * SQLiteOpenHelper runs onCreate on first open and onUpgrade once DATABASE_VERSION exceeds the
 * stored version.
 */
package com.ixvibex.pos.fiscal.italy.validation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local database of the firmware validations: ValidationUtils appends one row per write and reads
 * the newest one.
 */
public class ValidationDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "validation.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * AUTOINCREMENT keeps ids rising and never reused, so the highest _id is the newest row.
     */
    private static final String CREATE_TABLE = "CREATE TABLE validation (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "validation_check INTEGER NOT NULL)";

    public ValidationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising DATABASE_VERSION therefore discards every saved row instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS validation");
        onCreate(db);
    }
}
