/*
 * Checks how recipes reach the screen: opening a card, deep links served from the store or the
 * backend, the long-press favourite toggle with the drawer's Favourites list, and how
 * RecipeGridAdapter shows durations for each list type. Screen checks use AppHost's texts, find
 * and tap, while request counts on the test server show whether data came from the backend. The
 * adapter test binds cards directly instead of loading a page.
 */
package com.garrivia.chineserecipes;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.categories.CategoryGridFragment;
import com.garrivia.chineserecipes.categories.RecipeDetailFragment;
import com.garrivia.chineserecipes.home.RecipeGridAdapter;
import com.garrivia.chineserecipes.models.Category;
import com.garrivia.chineserecipes.models.Recipe;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class RecipeTest extends AppHost {
    /**
     * find returns the matching text view; climbing parents until one is clickable reaches the
     * card that handles clicks and long clicks.
     */
    private View card(View root, String name) {
        View view = find(root, name);
        // The message includes the whole screen text, so a miss shows what was on screen.
        assertNotNull(name + " in " + texts(), view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private void assertDetails(String... lines) {
        // Each line is checked as a substring of all the shown text, so order and layout do not
        // matter.
        String shown = texts();
        for (String line : lines) {
            assertTrue(line + " in " + shown, shown.contains(line));
        }
    }

    @Test
    public void recipeCardOpensTheDetails() throws Exception {
        returningUser();
        start();
        tap("Noodles");
        tap("Beef Chow Fun");
        assertTrue(current() instanceof RecipeDetailFragment);
        // The detail prefixes its values with labels such as Time, Serves and Calories.
        assertDetails("Beef Chow Fun", "Time: 30 mins", "Serves: 2", "Calories: 540 kcal", "wide rice noodles", "Sear the marinated beef");
    }

    @Test
    public void linkWithOnlyTheIdTakesTheStoreElseTheBackendAndSaves() throws Exception {
        returningUser();
        start();
        // The count is taken after home loads, so only requests made by the link are compared.
        int before = requests("type=recipes");
        start(new Intent(context, MainActivity.class).putExtra("deeplinkURL", "recipes.example/recipe/1004"));
        assertTrue(current() instanceof RecipeDetailFragment);
        assertDetails("Dan Dan Noodles", "Serves: 2", "chilli oil");
        // Recipe 1004 was already stored by the home load, so it opened without a recipe request.
        assertEquals(before, requests("type=recipes"));

        // Recipe 2001 is added to the server data only now, so it cannot be in the store and has
        // to be fetched.
        server.data.getJSONArray("recipes").put(new JSONObject().put("id", "2001").put("name", "Scallion Pancakes")
                .put("ingredients", "flour\nspring onions").put("directions", "Roll, coil and fry.").put("duration", "35 mins"));
        // A link on another host that carries only the id still resolves; openLink is called
        // directly with the running activity's fragment manager.
        MainActivity.openLink("https://recipehub.example/recipe/2001", "", activity.getSupportFragmentManager(), false);
        settle();
        // The recipe request names the id as its page.
        assertEquals(1, requests("type=recipes&page=2001"));
        assertDetails("Scallion Pancakes", "Time: 35 mins", "Roll, coil and fry.");
        // Once shown, the fetched recipe is in the store as well.
        assertEquals("Scallion Pancakes", activity.appHelper.recipeStore.getRecipe("2001").getName());
    }

    @Test
    public void longPressTogglesTheFavouriteAndTheDrawerListsThem() throws Exception {
        returningUser();
        start();
        tap("Dumplings");
        card(screen(), "Shrimp Har Gow").performLongClick();
        settle();
        assertTrue(texts().contains(context.getString(R.string.favourite_added)));
        assertTrue(activity.appHelper.followStore.isFavourite("1002"));
        // A second long press on the same card removes the favourite, so each press toggles.
        card(screen(), "Shrimp Har Gow").performLongClick();
        settle();
        assertTrue(texts().contains(context.getString(R.string.favourite_removed)));
        assertFalse(activity.appHelper.followStore.isFavourite("1002"));
        // Pork and Chive Dumplings is left as the only favourite.
        card(screen(), "Pork and Chive Dumplings").performLongClick();
        settle();

        activity.drawerLayout.openDrawer(GravityCompat.START);
        settle();
        card(activity.navigationView, "Favourites").performClick();
        settle();
        assertTrue(current() instanceof CategoryGridFragment);
        String shown = texts();
        // The Favourites grid lists only that recipe, with 215 shown, and has no Follow control.
        assertTrue(shown, shown.contains("Pork and Chive Dumplings") && shown.contains("215"));
        assertFalse(shown.contains("Shrimp Har Gow") || shown.contains("Follow"));
    }

    @Test
    public void onlyForksShowTheTimeAfterTheSeparatorAndHaveNoLongPress() throws Exception {
        returningUser();
        start();
        RecyclerView.ViewHolder[] forks = bind("forks"), category = bind("category");
        // For forks only the text after the separator is shown, and a duration without one shows
        // empty; category shows durations whole and is the only type with long press.
        assertEquals("20 mins", time(forks[0]));
        assertEquals("", time(forks[1]));
        assertFalse(forks[0].itemView.isLongClickable());
        assertEquals("abc ** 20 mins", time(category[0]));
        assertEquals("25 mins", time(category[1]));
        assertTrue(category[0].itemView.isLongClickable());
    }

    /** Binds two recipe cards through the adapter: one subtitle with the separator, one without. */
    private RecyclerView.ViewHolder[] bind(String listType) {
        Recipe split = new Recipe(), plain = new Recipe();
        // Duration containing the " ** " separator.
        split.setDuration("abc ** 20 mins");
        plain.setDuration("25 mins");
        Category category = new Category();
        category.setImageUrl("");
        // The rows are a top card followed by two recipe rows, with the empty categories list and
        // zeros filling the other arguments.
        RecipeGridAdapter adapter = new RecipeGridAdapter(new ArrayList<>(Arrays.asList(split, plain)), new JSONArray(),
                new ArrayList<>(Arrays.asList("topCard", "recipe", "recipe")), new ArrayList<>(Arrays.asList(0, 0, 1)), listType,
                new int[4], null, null, null, activity.getSupportFragmentManager(), ImageLoader.getInstance(), new CategoryGridFragment(),
                true, activity, category, 0, 0, activity.appHelper, false, new ArrayList<NativeAppInstallAd>());
        RecyclerView.ViewHolder[] holders = new RecyclerView.ViewHolder[2];
        for (int i = 0; i < 2; i++) {
            // View type and position are both i + 1, skipping the top card at 0, so holder 0 shows
            // split and holder 1 shows plain.
            holders[i] = adapter.onCreateViewHolder(new FrameLayout(activity), i + 1);
            adapter.onBindViewHolder(holders[i], i + 1);
        }
        return holders;
    }

    private String time(RecyclerView.ViewHolder holder) {
        // time_text_grid is the view the adapter writes the duration text into.
        return ((TextView) holder.itemView.findViewById(R.id.time_text_grid)).getText().toString();
    }
}
