/*
 * Checks how the home feed loads and shows. The first start fetches the home reply and then the
 * recipes the store lacks, saving both along with the home version. A restart sends that version
 * back and reuses the store, and a new server version replaces what is shown and stored. The
 * static helpers read the HomeAdapter's private state through reflection and are shared with
 * HomeActionsTest. restart clears the two statics that otherwise carry over between starts in the
 * same test.
 */
package com.garrivia.chineserecipes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import com.garrivia.chineserecipes.data.RecipeStore;
import com.garrivia.chineserecipes.home.HomeAdapter;
import com.garrivia.chineserecipes.models.Category;
import com.garrivia.chineserecipes.models.Recipe;
import com.garrivia.chineserecipes.utils.AppHelper;
import com.garrivia.chineserecipes.categories.HomeFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFeedTest extends AppHost {
    /**
     * One text per row kind that a full scroll through the feed must show; headers appear
     * upper-cased.
     */
    static final String[] ALL_ROWS = {"DUMPLING NIGHT", "Tofu", "WOK BASICS: SEASONING AND HEAT", "POPULAR CATEGORIES",
            "SEASONAL", "SWEET ENDINGS", "Pork and Chive Dumplings", "Wonton Soup", "WARMING SOUPS", "RICE CLASSICS",
            "FEEL THE HEAT", "WOK CLASSICS"};

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's exact class, not its superclasses, and throws
        // NoSuchFieldException if the field is renamed.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static HomeAdapter home(AppHost host) {
        RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.home_recycleView);
        // Null while the list is not yet in the layout, so feedShows can keep polling before home
        // appears.
        return list == null ? null : (HomeAdapter) list.getAdapter();
    }

    @SuppressWarnings("unchecked")
    static ArrayList<Category> categories(AppHost host) throws Exception {
        return (ArrayList<Category>) field(home(host), "categories");
    }

    /** Settles until the home rows show, their first category card with its recipes. */
    static boolean feedShows(final AppHost host) throws Exception {
        return host.settleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A non-empty recipe list on the first category means the separate type=recipes
                // reply has arrived, not just the home reply.
                return home(host) != null && categories(host).get(0).getRecipes().size() > 0;
            }
        }, 8000);
    }

    /** Scrolls through every row, as a user would, and collects the texts shown. */
    String scrollThrough() throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.home_recycleView);
        StringBuilder seen = new StringBuilder();
        activity.appBarLayout.setExpanded(false, false); // scrolling the page moves the toolbar away
        for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
            list.scrollToPosition(row);
            // The condition is always false, so this serves as a fixed 40 wait that lets the row
            // scrolled to get bound before its texts are read.
            settleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return false;
                }
            }, 40);
            seen.append(texts());
        }
        return seen.toString();
    }

    void restart() throws Exception {
        HomeFragment.homeDataLoaded = false;
        AppHelper.firstLaunch = true;
        start();
    }

    @Test
    public void firstStartFetchesAndStoresTheHomeAndShowsEveryRowKind() throws Exception {
        returningUser();
        start();
        assertTrue(feedShows(this));
        RecipeStore store = activity.appHelper.recipeStore;
        // The store holds version "7", and both 1001 and 1016 count as stored, so
        // findMissingRecipes returns the empty string.
        assertEquals("7", store.getHomeVersion("en"));
        assertTrue(store.getHome("en").contains("dockedbanners"));
        assertEquals(1, requests("page=home&type=home&lang=en"));
        assertEquals(1, requests("type=recipes&page=1001,1002,1003,1008,1004"));
        assertEquals("", store.findMissingRecipes(new ArrayList<String>(Arrays.asList("1001", "1016"))));
        // Every row kind the feed should build must appear among the adapter's view types.
        assertTrue(((ArrayList<?>) field(home(this), "viewTypes")).containsAll(Arrays.asList(11, 12, 145, 14, 3, 13, 4)));
        String seen = scrollThrough();
        for (String text : ALL_ROWS) {
            assertTrue(text + " in " + seen, seen.contains(text));
        }

        // Clearing the requests makes the counts below reflect only the restarts.
        server.requests.clear();
        restart();
        assertTrue(feedShows(this));
        // The second start sends the stored version as hversion and asks for no recipes.
        assertEquals(1, requests("type=home&hversion=7"));
        assertEquals(0, requests("type=recipes"));

        // Bumping the version and renaming the first hero makes the next start show the new name
        // and store version "8".
        server.data.put("version", "8");
        server.data.getJSONObject("home").getJSONArray("heroes").getJSONObject(0).put("name", "Dumpling Week");
        restart();
        assertTrue(settleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts().contains("DUMPLING WEEK");
            }
        }, 5000));
        assertEquals("8", store.getHomeVersion("en"));
    }

    @Test
    public void withNoConnectionAndNothingStoredItAsksToRetryOrExit() throws Exception {
        returningUser();
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        offline();
        Object version = server.data.remove("version"); // the home request fails, as it does with no connection
        start();
        assertTrue(texts().contains("No connection"));
        tap("Exit");
        // Exit on the no-connection dialog finishes the activity.
        assertTrue(activity.isFinishing());

        start();
        tap("Retry");
        assertTrue(texts().contains("No connection"));
        assertEquals(2, requests("type=home"));

        // Restoring the saved network info and the version lets the next Retry load the feed and
        // close the dialog.
        shadowOf(network).setActiveNetworkInfo(connected);
        server.data.put("version", version);
        tap("Retry");
        assertTrue(feedShows(this));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void premiumAndDisplayFlagsPickTheRows() throws Exception {
        returningUser();
        start();
        assertTrue(feedShows(this));
        String seen = scrollThrough();
        assertTrue(seen.contains("RICE CLASSICS") && seen.contains("SEASONAL") && seen.contains("WARMING SOUPS"));
        // The hidden banner row never shows; premium swaps RICE CLASSICS and SEASONAL for PREMIUM
        // DESSERTS and CHEF'S PICKS, and WARMING SOUPS shows either way.
        assertFalse(seen.contains("PREMIUM DESSERTS") || seen.contains("CHEF'S PICKS") || seen.contains("HIDDEN WOK BANNER"));

        AppHelper.isPremium = true;
        restart();
        assertTrue(feedShows(this));
        seen = scrollThrough();
        assertTrue(seen.contains("PREMIUM DESSERTS") && seen.contains("CHEF'S PICKS") && seen.contains("WARMING SOUPS"));
        assertFalse(seen.contains("RICE CLASSICS") || seen.contains("SEASONAL") || seen.contains("HIDDEN WOK BANNER"));
    }

    @Test
    public void superCategoriesGoOnEvenPlacesFromStartSuper() throws Exception {
        server.data.getJSONObject("home").put("startSuper", "0").put("scategories", new JSONArray("['desserts','spicy']"));
        returningUser();
        start();
        assertTrue(feedShows(this));
        ArrayList<String> keys = new ArrayList<String>();
        for (Category category : categories(this)) {
            keys.add(category.getUrl());
        }
        // With startSuper 0, desserts comes first and spicy third after it, at index 3, while the
        // regular categories keep their order around them.
        assertEquals(Arrays.asList("desserts", "dumplings", "noodles", "spicy", "soups", "stir-fry", "rice"), keys);
    }

    @Test
    public void recipeStoreReportsMissingIdsAndFillsCategoriesInIdOrder() {
        RecipeStore store = new RecipeStore(context);
        ArrayList<Recipe> recipes = new ArrayList<Recipe>();
        for (String id : new String[]{"1", "2", "3"}) {
            Recipe recipe = new Recipe();
            recipe.setId(id);
            recipe.setName("Recipe " + id);
            recipes.add(recipe);
        }
        store.saveRecipes(recipes);
        // For input 1,4,"",4,3,5 the result is "4,5": stored ids and blanks are dropped, a repeat
        // is reported once, and ids are comma-joined in order of first appearance.
        assertEquals("4,5", store.findMissingRecipes(new ArrayList<String>(Arrays.asList("1", "4", "", "4", "3", "5"))));

        Category soups = new Category();
        soups.setUrl("soups");
        soups.setName("Soups");
        soups.setRecipes("3,9,1");
        Category rice = new Category();
        rice.setUrl("rice");
        rice.setRecipes("2");
        store.saveCategories(new ArrayList<Category>(Arrays.asList(soups, rice)));
        // Unknown keys such as "lost" are dropped, the result follows the requested key order, and
        // soups' recipes "3,9,1" give 3 then 1 because 9 is not stored.
        ArrayList<Category> found = store.getCategories(new ArrayList<String>(Arrays.asList("rice", "lost", "soups")));
        assertEquals(2, found.size());
        assertEquals("rice", found.get(0).getUrl());
        assertEquals("Soups", found.get(1).getName());
        assertEquals("Recipe 3", found.get(1).getRecipes().get(0).getName());
        assertEquals("1", found.get(1).getRecipes().get(1).getId());
        assertEquals(2, found.get(1).getRecipes().size());
    }
}
