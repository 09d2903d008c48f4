/*
 * Records push messages that were shown, so a repeat can be detected by exact message text. add
 * stores a row with its deeplink and time, and prune bounds the table to the newest KEEP rows by
 * autoincrement id. The table is dropped and recreated on a schema upgrade.
 */
package com.garrivia.chineserecipes.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Push messages already shown (message, deeplink, time), so a repeated push is not shown again.
public class PushHistory {
    /**
     * The number of rows prune keeps.
     */
    private static final int KEEP = 50;
    private final SQLiteOpenHelper helper;

    public PushHistory(Context context) {
        helper = new SQLiteOpenHelper(context, "push_history.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, deeplink TEXT, time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS history");
                onCreate(db);
            }
        };
    }

    public synchronized void open() {
        helper.getWritableDatabase();
    }

    public synchronized void close() {
        helper.close();
    }

    public synchronized boolean contains(String message) {
        // Matches on message text only; deeplink and time are not compared, and a null message
        // gives false.
        return message != null && DatabaseUtils.queryNumEntries(helper.getWritableDatabase(), "history", "message=?", new String[]{message}) > 0;
    }

    public synchronized void add(String message, String deeplink) {
        ContentValues v = new ContentValues();
        v.put("message", message);
        v.put("deeplink", deeplink);
        v.put("time", System.currentTimeMillis());
        // Inserts with no duplicate check, so the same message can be stored more than once.
        helper.getWritableDatabase().insert("history", null, v);
    }

    // Keeps the newest KEEP rows.
    public synchronized void prune() {
        // AUTOINCREMENT ids never repeat, so the order by _id is insertion order. With ids 1 to
        // 60, for example, rows 1 to 10 are deleted.
        helper.getWritableDatabase().execSQL("DELETE FROM history WHERE _id NOT IN"
                + " (SELECT _id FROM history ORDER BY _id DESC LIMIT ?)", new Object[]{KEEP});
    }
}
