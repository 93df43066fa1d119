/*
 * Opens or creates the zaltetro4.db SQLite file at schema version 4 and defines its single
 * chat-message table, message4.
 */
package com.zaltetro.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltetro.lib.utils.KFLog;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "zaltetro4.db";
    private static final int DB_VERSION = 4;
    
    AppDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The issend, isread and sendstatus columns are INTEGER, while type, voicelength and
        // timestamp are TEXT, so MessageDao stores the message type as the strings "0", "1" or
        // "2".
        db.execSQL("CREATE TABLE message4 (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgid TEXT,sessionid TEXT,username TEXT,workgroupname TEXT, agentname TEXT, agentnickname TEXT, agentavatar TEXT, content TEXT, type TEXT, voicelength TEXT, issend INTEGER, isread INTEGER, timestamp TEXT, sendstatus INTEGER)");    
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Only logs, so an existing database keeps its old schema when DB_VERSION rises.
        KFLog.d("onUpgrade");
    }    
}
