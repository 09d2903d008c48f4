/*
 * Drives the category page end to end on top of the AppHost harness. Each test first brings up a
 * returning user's home. It then reaches a category through a home chip, a drawer link or a
 * deep-link intent. It checks the server requests counted by requests(), the texts on screen and
 * what the recipe and follow stores hold. Tests change server.data before a tap so that the next
 * reply differs, and tapIn and up act on views that a plain tap by text cannot single out.
 */
package com.garrivia.chineserecipes;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GravityCompat;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.View;
import android.widget.ImageButton;

import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.categories.CategoryGridFragment;
import com.garrivia.chineserecipes.categories.RecipeDetailFragment;
import com.garrivia.chineserecipes.categories.TabbedFragment;
import com.garrivia.chineserecipes.models.Recipe;
import com.garrivia.chineserecipes.utils.AppHelper;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CategoryPageTest extends AppHost {
    private void home() throws Exception {
        // returningUser() comes before start(), as in every test here that expects home;
        // LanguageTest starts without it and lands on the language choice instead.
        returningUser();
        start();
        // the home load is done once its first-launch steps (the search tip among them) have run
        settleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !AppHelper.firstLaunch;
            }
        }, 8000);
    }

    /**
     * Searches only under root, so a label that also shows elsewhere, such as a drawer entry that
     * matches a tab, is not confused with it, and fails with every shown text in the message when
     * nothing matches.
     */
    private void tapIn(View root, String text) throws Exception {
        View view = find(root, text);
        assertNotNull("nothing shows \"" + text + "\" in: " + texts(), view);
        // The match is usually a label inside a row, so the walk climbs parents until it reaches
        // the clickable view that owns the click listener.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Taps the toolbar's navigation button and returns the icon it then shows. */
    private Drawable up() throws Exception {
        View button = null;
        // Keeps the last ImageButton among the toolbar's children, which is taken to be the
        // navigation button.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            button = activity.toolbar.getChildAt(i) instanceof ImageButton ? activity.toolbar.getChildAt(i) : button;
        }
        button.performClick();
        settle();
        // The icon is what lets callers tell the drawer toggle (a DrawerArrowDrawable) from the up
        // arrow.
        return activity.toolbar.getNavigationIcon();
    }

    @Test
    public void homeChipOpensTheCategoryPageAndSavesIt() throws Exception {
        home();
        tap("Dumplings");
        assertTrue(current() instanceof CategoryGridFragment);
        // Exactly one category request per visit; the header expects the favourites and follower
        // counts as newline-joined texts, count before label.
        assertEquals(1, requests("type=category&page=dumplings"));
        String shown = texts();
        for (String text : new String[]{"Follow", "756\nFavourites\n120\nFollowers", "Soups", "Spicy", "Pork and Chive Dumplings", "45 mins", "215"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // The fetched page is saved to the recipe store under its key, which the offline test
        // later reads back.
        assertNotNull(activity.appHelper.recipeStore.getPage("dumplings"));
        // A link on the category page opens another category page with a request of its own.
        tap("Soups");
        assertEquals(1, requests("type=category&page=soups"));
        assertTrue(texts().contains("Hot and Sour Soup"));
    }

    @Test
    public void drawerHeaderAndLinksOpenCategoryPages() throws Exception {
        home();
        activity.drawerLayout.openDrawer(GravityCompat.START);
        settle();
        tapIn(activity.navigationView, "Rice Dishes");
        assertEquals(1, requests("type=category&page=rice"));
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertTrue(texts().contains("Yangzhou Fried Rice"));

        // The deep link's last path segment, "noodles", becomes both the requested page key and
        // the title "Noodles".
        Intent push = new Intent(context, MainActivity.class).putExtra("deeplinkURL", "recipes.example/recipecategory/noodles");
        start(push);
        assertEquals(1, requests("type=category&page=noodles"));
        assertTrue(texts().contains("Beef Chow Fun"));
        assertEquals("Noodles", activity.getTitle());
    }

    @Test
    public void chipHoldingALinkOpensItNotACategory() throws Exception {
        home();
        // This chip carries a search link, so it sends a type=search request rather than a
        // category one.
        tap("Tofu");
        assertEquals(1, requests("type=search&lang=en&page=tofu"));
        assertTrue(texts().contains("Mapo Tofu"));
        activity.onBackPressed();
        settle();
        tap("Noodles");
        tap("Dan Dan Noodles");
        // The recipe tile hands the detail page a Recipe that has only its id, 1004, and no name.
        assertTrue(current() instanceof RecipeDetailFragment);
        assertEquals("1004", ((Recipe) current().getArguments().getSerializable("recipe")).getId());
        assertNull(((Recipe) current().getArguments().getSerializable("recipe")).getName());
    }

    @Test
    public void upGoesHomeAndOfflineThePageComesFromTheStore() throws Exception {
        home();
        tap("Dumplings");
        assertTrue(up() instanceof DrawerArrowDrawable); // home: the drawer toggle again
        assertTrue(current() instanceof TabbedFragment);
        offline();
        tap("Dumplings");
        // The count is still 1 after the second, offline visit, so the page then came from the
        // store without a new request.
        assertEquals(1, requests("type=category&page=dumplings"));
        String shown = texts();
        assertTrue(shown, shown.contains("Shrimp Har Gow") && shown.contains("Spicy"));
        assertFalse(activity.toolbar.getNavigationIcon() instanceof DrawerArrowDrawable); // the up arrow
        // A link that needs the network shows the no_internet text instead while offline.
        tap("Spicy");
        assertTrue(texts().contains(context.getString(R.string.no_internet)));
    }

    @Test
    public void followFlipsStoresAndRefreshesCounts() throws Exception {
        home();
        // With 0 followers the header drops the count and keeps only the label.
        server.data.getJSONObject("categories").getJSONObject("dumplings").put("followers", 0);
        tap("Dumplings");
        assertTrue(texts(), texts().contains("756\nFavourites\nFollowers")); // no followers count
        assertTrue(tapAndSee("Follow", "You are now following Dumplings"));
        assertEquals(1, requests("followCat&category=dumplings&follow=true"));
        assertTrue(activity.appHelper.followStore.isFollowing("dumplings"));
        // A successful follow triggers a moreDetails=1 refetch, which brings the new count of 1,
        // and sets refreshHome so that home reloads.
        assertEquals(1, requests("type=category&page=dumplings&moreDetails=1"));
        assertTrue(texts(), texts().contains("756\nFavourites\n1\nFollowers"));
        assertTrue(activity.refreshHome);
        tap("Following");
        assertEquals(1, requests("follow=false"));
        assertFalse(activity.appHelper.followStore.isFollowing("dumplings"));
        assertTrue(texts(), texts().contains("756\nFavourites\nFollowers"));
        activity.onBackPressed();
        settle();
        // Once home is back on screen, refreshHome is false again.
        assertFalse(activity.refreshHome);
    }

    @Test
    public void followWithoutTrueInTheReplyOrOfflineStoresNothing() throws Exception {
        home();
        tap("Dumplings");
        // With the category removed from the server data, the follow reply has no true in it, so
        // nothing is stored and no moreDetails refetch follows.
        server.data.getJSONObject("categories").remove("dumplings");
        tap("Follow");
        assertEquals(1, requests("followCat"));
        assertFalse(activity.appHelper.followStore.isFollowing("dumplings"));
        assertEquals(0, requests("moreDetails=1"));
        assertNotNull(find(screen(), "Follow")); // the button back, not following

        activity.onBackPressed();
        settle();
        tap("Noodles");
        offline();
        tap("Follow");
        assertTrue(texts().contains(context.getString(R.string.offline_to_follow)));
        // Offline, the follow is refused locally: the followCat count stays at 1 from the earlier
        // tap.
        assertEquals(1, requests("followCat"));
        assertNotNull(find(screen(), "Follow"));
    }
}
