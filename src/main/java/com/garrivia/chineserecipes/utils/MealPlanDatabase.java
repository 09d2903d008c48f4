/*
 * Wraps one SQLite table through an SQLiteOpenHelper. COLUMNS fixes the order used both to map
 * addMealPlan's arguments on insert and to build each array returned by getMealPlans. Every method
 * is synchronized on the instance, and each call fetches the database from the helper, which opens
 * it on first use, so calling open() first is optional.
 */
package com.garrivia.chineserecipes.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

// Meal plans: title, recipe id, recipe name, image, time and category of each planned meal.
public class MealPlanDatabase {
    /**
     * _id is left out, so it is never returned and plans are told apart only by their values.
     */
    private static final String[] COLUMNS = {"title", "recipe_id", "recipe_name", "image", "time", "category"};
    private final SQLiteOpenHelper helper;

    public MealPlanDatabase(Context context) {
        helper = new SQLiteOpenHelper(context, "mealplans.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE plans (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, recipe_id TEXT,"
                        + " recipe_name TEXT, image TEXT, time TEXT, category TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Any version change deletes every stored plan before the table is recreated.
                db.execSQL("DROP TABLE IF EXISTS plans");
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

    public synchronized void addMealPlan(String title, String recipeId, String recipeName, String image, String time, String category) {
        String[] values = {title, recipeId, recipeName, image, time, category};
        ContentValues v = new ContentValues();
        // Argument i goes to COLUMNS[i], and a null argument is stored as SQL NULL.
        for (int i = 0; i < values.length; i++)
            v.put(COLUMNS[i], values[i]);
        // insert signals failure by returning -1, which is ignored here, so a failed add raises
        // nothing.
        helper.getWritableDatabase().insert("plans", null, v);
    }

    // Each plan as {title, recipeId, recipeName, image, time, category}, newest first.
    public synchronized ArrayList<String[]> getMealPlans() {
        ArrayList<String[]> list = new ArrayList<String[]>();
        // AUTOINCREMENT ids are never reused, so descending _id puts the latest insert first.
        Cursor c = helper.getWritableDatabase().query("plans", COLUMNS, null, null, null, null, "_id DESC");
        try {
            while (c.moveToNext()) {
                String[] plan = new String[COLUMNS.length];
                // Cursor column i is COLUMNS[i] because the query projects the columns in that
                // order.
                for (int i = 0; i < plan.length; i++)
                    plan[i] = c.getString(i);
                list.add(plan);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized void deleteMealPlan(String title) {
        // Removes every plan with this title, not just one; a null title removes nothing.
        if (title != null)
            helper.getWritableDatabase().delete("plans", "title=?", new String[]{title});
    }
}
