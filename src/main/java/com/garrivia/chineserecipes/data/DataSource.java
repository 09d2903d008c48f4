/*
 * Keeps followed categories and favourite recipes in a small SQLite database. Every method is
 * synchronized on the instance and reaches the database through getWritableDatabase, which opens
 * it lazily. So open() only opens it early, and any call after close() reopens it. Rows are keyed
 * by id: following or adding an existing id replaces its row, and null keys are ignored.
 */
package com.garrivia.chineserecipes.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivia.chineserecipes.models.Recipe;

import java.util.ArrayList;

// Followed categories (key, name) and favourite recipes (id, name, image, duration, favourite count).
public class DataSource {
    private final SQLiteOpenHelper helper;

    public DataSource(Context context) {
        // Schema version 1. onUpgrade drops both tables, so an upgrade loses all follows and
        // favourites.
        helper = new SQLiteOpenHelper(context, "follows.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE follows (id TEXT PRIMARY KEY NOT NULL, name TEXT)");
                db.execSQL("CREATE TABLE favourites (id TEXT PRIMARY KEY NOT NULL, name TEXT, image TEXT,"
                        + " duration TEXT, fav_count TEXT, added INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS follows");
                db.execSQL("DROP TABLE IF EXISTS favourites");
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

    public synchronized boolean isFollowing(String key) {
        // A null key returns false without querying.
        return key != null && DatabaseUtils.queryNumEntries(helper.getWritableDatabase(), "follows", "id=?", new String[]{key}) > 0;
    }

    public synchronized void setFollowing(String key, String name, boolean follow) {
        if (key == null)
            return;
        if (follow) {
            ContentValues v = new ContentValues();
            v.put("id", key);
            v.put("name", name);
            // CONFLICT_REPLACE makes following an already followed key update its name.
            helper.getWritableDatabase().insertWithOnConflict("follows", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            helper.getWritableDatabase().delete("follows", "id=?", new String[]{key});
        }
    }

    public synchronized boolean isFavourite(String recipeId) {
        return recipeId != null && DatabaseUtils.queryNumEntries(helper.getWritableDatabase(), "favourites", "id=?", new String[]{recipeId}) > 0;
    }

    public synchronized void addFavourite(Recipe recipe) {
        if (recipe == null || recipe.getId() == null)
            return;
        ContentValues v = new ContentValues();
        v.put("id", recipe.getId());
        v.put("name", recipe.getName());
        v.put("image", recipe.getImageUrl());
        v.put("duration", recipe.getDuration());
        v.put("fav_count", recipe.getFavCount());
        // The timestamp is rewritten when a favourite is added again, which moves it back to the
        // top of getFavourites.
        v.put("added", System.currentTimeMillis());
        helper.getWritableDatabase().insertWithOnConflict("favourites", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void removeFavourite(String recipeId) {
        if (recipeId != null)
            helper.getWritableDatabase().delete("favourites", "id=?", new String[]{recipeId});
    }

    // Newest first.
    public synchronized ArrayList<Recipe> getFavourites() {
        ArrayList<Recipe> list = new ArrayList<Recipe>();
        // rowid DESC breaks ties between rows added in the same millisecond. Only five columns are
        // stored, so ingredients, directions and the other fields stay unset on the returned
        // recipes.
        Cursor c = helper.getWritableDatabase().rawQuery(
                "SELECT id, name, image, duration, fav_count FROM favourites ORDER BY added DESC, rowid DESC", null);
        try {
            while (c.moveToNext()) {
                Recipe r = new Recipe();
                r.setId(c.getString(0));
                r.setName(c.getString(1));
                r.setImageUrl(c.getString(2));
                r.setDuration(c.getString(3));
                r.setFavCount(c.getString(4));
                list.add(r);
            }
        } finally {
            // Closes the cursor even when a read throws.
            c.close();
        }
        return list;
    }
}
