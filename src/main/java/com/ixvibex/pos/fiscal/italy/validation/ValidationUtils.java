/*
 * Stores and reads a boolean validation flag in the validation table of a local SQLite database.
 * Each write adds a row, and the row with the highest _id decides the current value.
 */
package com.ixvibex.pos.fiscal.italy.validation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ValidationUtils {

    static public boolean readValidation(Context ctx) {
        ValidationDbHelper db = new ValidationDbHelper(ctx);
        SQLiteDatabase mDb = db.getReadableDatabase();
        // Rows are sorted by _id descending, so the first row is the latest write; an empty table
        // yields false.
        Cursor c = mDb.query("validation",
                new String[]{"validation_check"},
                null,
                null,
                null,
                null,
                "_id DESC");
        boolean ret = false;
        if (c.moveToFirst()) {
            ret = c.getInt(0) != 0;
        }
        c.close();
        db.close();
        return ret;
    }

    static public boolean writeValidation(Context ctx, boolean validation) {
        ValidationDbHelper db = new ValidationDbHelper(ctx);
        SQLiteDatabase mDb = db.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("validation_check", validation ? 1 : 0);
        // insert returns the new row id, or -1 on failure, so only a positive id counts as
        // success.
        long ret = mDb.insert("validation", null, values);
        db.close();
        return ret > 0;
    }
}
