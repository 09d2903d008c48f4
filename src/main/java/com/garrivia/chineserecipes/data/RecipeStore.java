/*
 * Offline cache in SQLite. It holds home JSON per language, categories with comma-separated recipe
 * ids, full recipes, and saved category and search pages as raw JSON. Every database access goes
 * through use() and done(), which count current users, so a close() that arrives during a read, a
 * write or an open transaction waits until the count drops to zero. replace() writes all of its
 * rows in one transaction with CONFLICT_REPLACE, so saving an existing id overwrites the whole
 * row.
 */
package com.garrivia.chineserecipes.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garrivia.chineserecipes.models.Category;
import com.garrivia.chineserecipes.models.Recipe;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

// Offline cache: home page JSON and version per language, categories (recipe ids), recipes and saved pages.
public class RecipeStore {
    /**
     * Used by both onUpgrade and clear, so a new table must be added here as well.
     */
    private static final String[] TABLES = {"home", "categories", "recipes", "pages"};
    /**
     * Index order must match both the values array in saveRecipes and the column indices in
     * readRecipe.
     */
    private static final String[] RECIPE_COLUMNS = {"id", "name", "ingredients", "directions", "image", "duration",
            "serves", "calorie", "popin_ad", "source_type", "fav_count"};
    /**
     * Index order matches the getString indices in pages().
     */
    private static final String[] PAGE_COLUMNS = {"id", "name", "recipes", "top_chips"};
    private final SQLiteOpenHelper helper;
    private int users;          // calls and open transactions using the database now
    private boolean closeLater; // close() came while it was in use

    public RecipeStore(Context context) {
        helper = new SQLiteOpenHelper(context, "recipes.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE home (id TEXT PRIMARY KEY NOT NULL, json TEXT, version TEXT)");
                db.execSQL("CREATE TABLE categories (id TEXT PRIMARY KEY NOT NULL, name TEXT, recipes TEXT)");
                db.execSQL("CREATE TABLE recipes (id TEXT PRIMARY KEY NOT NULL, name TEXT, ingredients TEXT, directions TEXT,"
                        + " image TEXT, duration TEXT, serves TEXT, calorie TEXT, popin_ad TEXT, source_type TEXT, fav_count TEXT)");
                db.execSQL("CREATE TABLE pages (id TEXT PRIMARY KEY NOT NULL, name TEXT, type TEXT, language TEXT,"
                        + " recipes TEXT, top_chips TEXT, offline INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (String table : TABLES)
                    db.execSQL("DROP TABLE IF EXISTS " + table);
                onCreate(db);
            }
        };
    }

    /**
     * Opens the database if needed and counts one user; every use() must be matched by exactly one
     * done().
     */
    private synchronized SQLiteDatabase use() {
        SQLiteDatabase db = helper.getWritableDatabase();
        users++;
        return db;
    }

    private synchronized void done() {
        // For example, with users at 2 a close() sets closeLater. The first done() leaves 1, and
        // the second reaches 0 and closes.
        if (--users == 0 && closeLater) {
            closeLater = false;
            helper.close();
        }
    }

    /**
     * Only opens the database; it does not count as a user.
     */
    public synchronized void openReadable() {
        helper.getReadableDatabase();
    }

    public synchronized void openWritable() {
        helper.getWritableDatabase();
    }

    // Waits for running calls and transactions; the next call opens the database again.
    public synchronized void close() {
        if (users > 0)
            closeLater = true;
        else
            helper.close();
    }

    // One transaction per thread: a second begin before the end joins the open one.
    public void beginTransaction() {
        // Starting a new transaction keeps this use() counted, so close() waits for
        // endTransaction. Joining an open one releases the count at once, and a failing begin
        // releases it before rethrowing.
        SQLiteDatabase db = use();
        try {
            if (!db.inTransaction()) {
                db.beginTransaction();
                return;
            }
        } catch (RuntimeException e) {
            done();
            throw e;
        }
        done();
    }

    public void endTransaction() {
        // Always marks the transaction successful. The inner done() drops the count held since
        // beginTransaction, and the finally drops this call's own. For example, users goes 0, 1
        // after begin, 2 here, then 1 and 0, and a deferred close happens then. With no
        // transaction open, only this call's own count is released.
        SQLiteDatabase db = use();
        try {
            if (db.inTransaction()) {
                db.setTransactionSuccessful();
                db.endTransaction();
                done();
            }
        } finally {
            done();
        }
    }

    public void clear() {
        // Empties all four tables one after another, not in a single transaction; the schema is
        // kept.
        SQLiteDatabase db = use();
        try {
            for (String table : TABLES)
                db.delete(table, null, null);
        } finally {
            done();
        }
    }

    public String getHome(String lang) {
        return value("SELECT json FROM home WHERE id=?", lang);
    }

    public String getHomeVersion(String lang) {
        return value("SELECT version FROM home WHERE id=?", lang);
    }

    /**
     * The language is the row key, so each language keeps one home row. A null home stores NULL
     * json, and a null language makes replace skip the row.
     */
    public void saveHome(JSONObject home, String version, String lang) {
        ContentValues v = new ContentValues();
        v.put("id", lang);
        v.put("json", home == null ? null : home.toString());
        v.put("version", version);
        replace("home", v);
    }

    public void saveCategories(ArrayList<Category> categories) {
        // All categories are written in one transaction, and categories with a null key are
        // skipped.
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (Category category : categories) {
            ContentValues v = new ContentValues();
            v.put("id", category.getUrl());
            v.put("name", category.getName());
            v.put("recipes", category.getRecipeIds());
            rows.add(v);
        }
        replace("categories", rows.toArray(new ContentValues[0]));
    }

    /**
     * Keeps the order of keys and skips null or unknown keys. Recipe ids are split on commas and
     * trimmed, and ids missing from the recipes table are left out. For example, "12, 15,,99" with
     * 99 not stored gives recipes 12 and 15. The continue still runs the finally that closes the
     * cursor.
     */
    public ArrayList<Category> getCategories(ArrayList<String> keys) {
        ArrayList<Category> list = new ArrayList<Category>();
        SQLiteDatabase db = use();
        try {
            for (String key : keys) {
                if (key == null)
                    continue;
                Cursor c = db.rawQuery("SELECT name, recipes FROM categories WHERE id=?", new String[]{key});
                try {
                    if (!c.moveToFirst())
                        continue;
                    Category category = new Category();
                    category.setUrl(key);
                    category.setName(c.getString(0));
                    category.setRecipes(c.getString(1));
                    if (c.getString(1) != null) {
                        for (String id : c.getString(1).split(",")) {
                            Recipe recipe = id.trim().isEmpty() ? null : readRecipe(db, id.trim());
                            if (recipe != null)
                                category.getRecipes().add(recipe);
                        }
                    }
                    list.add(category);
                } finally {
                    c.close();
                }
            }
        } finally {
            done();
        }
        return list;
    }

    // {"name", "category"} of every stored category, for the drawer header.
    public JSONArray getCategoryArray() {
        // Ordered by rowid. A REPLACE deletes the old row and inserts a new one, so a re-saved
        // category moves to the end. On error the rows read so far are returned.
        JSONArray array = new JSONArray();
        SQLiteDatabase db = use();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT id, name FROM categories ORDER BY rowid", null);
            while (c.moveToNext())
                array.put(new JSONObject().put("name", c.getString(1)).put("category", c.getString(0)));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
            done();
        }
        return array;
    }

    public String findMissingRecipes(ArrayList<String> ids) {
        // Skips null and empty ids and repeats, keeping the order they first appear. For example,
        // ["3", "5", "3", ""] with only 5 stored returns "3", and an empty result is "".
        ArrayList<String> missing = new ArrayList<String>();
        SQLiteDatabase db = use();
        try {
            for (String id : ids) {
                if (id != null && !id.isEmpty() && !missing.contains(id)
                        && DatabaseUtils.queryNumEntries(db, "recipes", "id=?", new String[]{id}) == 0)
                    missing.add(id);
            }
        } finally {
            done();
        }
        return TextUtils.join(",", missing);
    }

    /**
     * Value i goes into RECIPE_COLUMNS[i], and null values are stored as NULL. Because each save
     * overwrites the whole row, saving a recipe with empty fields replaces a fuller stored copy.
     */
    public void saveRecipes(ArrayList<Recipe> recipes) {
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (Recipe r : recipes) {
            String[] values = {r.getId(), r.getName(), r.getIngredients(), r.getDirections(), r.getImageUrl(),
                    r.getDuration(), r.getServes(), r.getCalorie(), r.getPopinAd(), r.getSourceType(), r.getFavCount()};
            ContentValues v = new ContentValues();
            for (int i = 0; i < values.length; i++)
                v.put(RECIPE_COLUMNS[i], values[i]);
            rows.add(v);
        }
        replace("recipes", rows.toArray(new ContentValues[0]));
    }

    public Recipe getRecipe(String id) {
        // Returns null for a null id or an id that is not stored.
        if (id == null)
            return null;
        SQLiteDatabase db = use();
        try {
            return readRecipe(db, id);
        } finally {
            done();
        }
    }

    public boolean hasPage(String key) {
        // Relies on value returning "1" for an existing row and null otherwise, including for a
        // null key.
        return value("SELECT 1 FROM pages WHERE id=?", key) != null;
    }

    public void saveCategoryPage(Category page, String type, String lang, int offline) {
        ContentValues v = new ContentValues();
        v.put("id", page.getUrl());
        // The name falls back to the key, so a stored page always has a title.
        v.put("name", page.getName() == null ? page.getUrl() : page.getName());
        v.put("type", type);
        v.put("language", lang);
        v.put("recipes", page.getRecipeData());
        v.put("top_chips", page.getTopChips());
        v.put("offline", offline);
        replace("pages", v);
    }

    /**
     * id is the primary key, so at most one page matches.
     */
    public Category getPage(String key) {
        if (key == null)
            return null;
        ArrayList<Category> pages = pages("id=?", key);
        return pages.isEmpty() ? null : pages.get(0);
    }

    // The saved category and search pages (the offline categories); each gets the image of its first recipe, or "".
    public ArrayList<Category> getAll() {
        ArrayList<Category> pages = pages("type=? OR type=?", "category", "search");
        for (Category page : pages) {
            try {
                // A page with empty or unparseable recipe data, or whose first recipe has no
                // "img", falls to the catch.
                page.setImageUrl(new JSONArray(page.getRecipeData()).getJSONObject(0).getString("img"));
            } catch (Exception e) {
                page.setImageUrl("");
            }
        }
        return pages;
    }

    /**
     * Results are in rowid order. Only the four PAGE_COLUMNS are read, so type, language and
     * offline are not returned.
     */
    private ArrayList<Category> pages(String where, String... args) {
        ArrayList<Category> list = new ArrayList<Category>();
        SQLiteDatabase db = use();
        Cursor c = null;
        try {
            c = db.query("pages", PAGE_COLUMNS, where, args, null, null, "rowid");
            while (c.moveToNext()) {
                Category page = new Category();
                page.setUrl(c.getString(0));
                page.setName(c.getString(1));
                page.setRecipeData(c.getString(2));
                page.setTopChips(c.getString(3));
                list.add(page);
            }
        } finally {
            if (c != null)
                c.close();
            done();
        }
        return list;
    }

    /**
     * The caller owns db and its use count. Returns null when no row has this id.
     */
    private static Recipe readRecipe(SQLiteDatabase db, String id) {
        Cursor c = db.query("recipes", RECIPE_COLUMNS, "id=?", new String[]{id}, null, null, null);
        try {
            if (!c.moveToFirst())
                return null;
            Recipe r = new Recipe();
            r.setId(c.getString(0));
            r.setName(c.getString(1));
            r.setIngredients(c.getString(2));
            r.setDirections(c.getString(3));
            r.setImageUrl(c.getString(4));
            r.setDuration(c.getString(5));
            r.setServes(c.getString(6));
            r.setCalorie(c.getString(7));
            r.setPopinAd(c.getString(8));
            r.setSourceType(c.getString(9));
            r.setFavCount(c.getString(10));
            return r;
        } finally {
            c.close();
        }
    }

    // First column of the first row, or null.
    private String value(String sql, String arg) {
        // A null argument returns null without opening the database.
        if (arg == null)
            return null;
        SQLiteDatabase db = use();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[]{arg});
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null)
                c.close();
            done();
        }
    }

    // Insert or replace the rows in one transaction; rows without a key are skipped.
    private void replace(String table, ContentValues... rows) {
        // If an insert throws, the transaction ends without being marked successful, so none of
        // the rows are kept. When called inside an open transaction on the same thread, it nests
        // in that transaction.
        SQLiteDatabase db = use();
        try {
            db.beginTransaction();
            try {
                for (ContentValues v : rows) {
                    if (v.get("id") != null)
                        db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            done();
        }
    }
}
