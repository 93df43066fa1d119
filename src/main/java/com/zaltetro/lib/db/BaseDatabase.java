/*
 * Holds one pair of database handles shared by every subclass instance; the first construction
 * opens them and later ones reuse them.
 */
package com.zaltetro.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseDatabase {
    protected static SQLiteDatabase writableDatabase;
    protected static SQLiteDatabase readableDatabase;
    

    BaseDatabase(Context c) {
        // Only the writable handle is checked, so the helper is built once and later Context
        // arguments are ignored.
        if (writableDatabase == null) {
            AppDatabaseHelper dbhelper = new AppDatabaseHelper(c);
            writableDatabase = dbhelper.getWritableDatabase();
            readableDatabase = dbhelper.getReadableDatabase();            
        }
        
    }
}
