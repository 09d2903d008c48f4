/*
 * Drives the app through AppHost to check the meal planner and the offline pages end to end. The
 * helpers open a recipe by deep link, add it to the planner through its dialog, read planner rows
 * straight from MealPlanDatabase and find the toolbar's up arrow. For the offline tests, savePages
 * visits two pages while the server runs so they get stored. relaunchOffline then stops the
 * server, cuts the connection and resets the static launch flags before starting again. Each test
 * checks the screen through texts() and which fragment is current.
 */
package com.garrivia.chineserecipes;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.OtherFragments.MealPlannerFragment;
import com.garrivia.chineserecipes.OtherFragments.OfflineFragment;
import com.garrivia.chineserecipes.categories.CategoryGridFragment;
import com.garrivia.chineserecipes.categories.HomeFragment;
import com.garrivia.chineserecipes.categories.RecipeDetailFragment;
import com.garrivia.chineserecipes.utils.AppHelper;
import com.garrivia.chineserecipes.utils.MealPlanDatabase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 6: the meal planner and the offline pages. */
public class PlannerOfflineTest extends AppHost {
    /**
     * Banner text for an offline launch that has saved pages; one test waits for it and another
     * checks that it never appears.
     */
    private static final String OFFER = "You are offline. Your saved recipes are still available.";

    /**
     * A returning user plus a deeplinkURL extra makes MainActivity open straight into the detail
     * for this id; the assertion fails early if the link did not land there.
     */
    private void openRecipe(String id) throws Exception {
        returningUser();
        start(new Intent(context, MainActivity.class).putExtra("deeplinkURL", "recipes.example/recipe/" + id));
        assertTrue(current() instanceof RecipeDetailFragment);
    }

    /** Adds the open recipe to the planner under this title and waits for the message. */
    private boolean addPlan(String title, String message) throws Exception {
        // The button is on the recipe detail, so a detail must be current when this is called.
        tap("Add to meal planner");
        ((EditText) screen().findViewById(R.id.mealplan_title)).setText(title);
        // Returns whether the given message appeared within three seconds, so callers can pass
        // either the success message or the validation message.
        return tapUntilShown("Save", message);
    }

    /** Taps without AppHost's fixed settle, so a short snackbar is still seen. */
    private boolean tapUntilShown(String text, final String shown) throws Exception {
        // The found view is clicked directly and polling starts at once, so a message that would
        // vanish during a fixed settle is still caught.
        find(screen(), text).performClick();
        return settleUntil(() -> texts().contains(shown), 3000);
    }

    private void openDrawerItem(String item) throws Exception {
        // The drawer is opened in code and then settled, so its items are laid out before tap
        // looks them up by text.
        activity.drawerLayout.openDrawer(GravityCompat.START);
        settle();
        tap(item);
    }

    /** The toolbar's navigation button, if it shows the up arrow (not the drawer toggle). */
    private View upArrow() {
        // The navigation button has no id, so the toolbar's children are walked; the match is the
        // shown ImageButton whose drawable is the current navigation icon. While that icon is a
        // DrawerArrowDrawable it is the drawer toggle, and null is returned.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            View child = activity.toolbar.getChildAt(i);
            if (child instanceof ImageButton && child.isShown() && ((ImageButton) child).getDrawable() == activity.toolbar.getNavigationIcon()
                    && !(activity.toolbar.getNavigationIcon() instanceof DrawerArrowDrawable)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Each row is a String array: title, recipe id, name, image URL, duration, then a last field
     * that the first test expects to be empty.
     */
    private ArrayList<String[]> plans() {
        MealPlanDatabase db = new MealPlanDatabase(context);
        try {
            return db.getMealPlans();
        } finally {
            // The database is closed even when the read throws.
            db.close();
        }
    }

    /** Visits a category page and a search page online, which saves them. */
    private void savePages() throws Exception {
        returningUser();
        start();
        tap("Dumplings");
        // Waiting for a recipe name confirms that the page finished loading, and so was stored,
        // before going back.
        assertTrue(settleUntil(() -> texts().contains("Pork and Chive Dumplings"), 3000));
        // Back returns to home, so the second page can be tapped from there.
        activity.onBackPressed();
        settle();
        tap("Tofu");
        assertTrue(settleUntil(() -> texts().contains("Mapo Tofu"), 3000));
    }

    /** A new start of the app without a connection. */
    private void relaunchOffline() throws Exception {
        // Both the server and the connection are cut, so anything shown afterwards has to come
        // from storage.
        server.stop();
        offline();
        // These static flags outlive a start within one test process; resetting them makes this
        // start behave as a fresh launch, which the offline offer test depends on.
        AppHelper.firstLaunch = true;
        HomeFragment.homeDataLoaded = false;
        start();
    }

    @Test
    public void recipeIsPlannedAndOpensFromThePlanner() throws Exception {
        openRecipe("1001");
        assertTrue(addPlan("Sunday lunch", "Added to your meal planner"));
        // The image URL includes this run's server address, so the row can only match data fetched
        // in this test.
        assertEquals(Arrays.asList("Sunday lunch", "1001", "Pork and Chive Dumplings",
                "http://" + server.address() + "/img/r1001.png", "45 mins", ""), Arrays.asList(plans().get(0)));

        openDrawerItem("Meal planner");
        assertTrue(current() instanceof MealPlannerFragment);
        String shown = texts();
        // The planner shows titles in upper case, so "Sunday lunch" appears as SUNDAY LUNCH.
        assertTrue(shown, shown.contains("SUNDAY LUNCH") && shown.contains("Pork and Chive Dumplings") && shown.contains("45 mins"));
        // The planner is reached from the drawer, yet it shows an up arrow rather than the drawer
        // toggle.
        assertTrue(upArrow() != null);

        server.stop(); // the details now come from RecipeStore
        tap("SUNDAY LUNCH");
        tap("Open recipe");
        assertTrue(current() instanceof RecipeDetailFragment);
        shown = texts();
        // The ingredient line can only come from what was saved while the server was up.
        assertTrue(shown, shown.contains("Pork and Chive Dumplings") && shown.contains("300 g minced pork"));
    }

    @Test
    public void emptyTitleSavesNothingAndThePlannerSaysSo() throws Exception {
        openRecipe("1001");
        // A title made of a single space counts as empty: the validation message appears and no
        // row is written.
        assertTrue(addPlan(" ", "Please enter a title"));
        assertTrue(plans().isEmpty());
        openDrawerItem("Meal planner");
        assertTrue(texts().contains("No meal plans yet"));
        // The first up press returns to the recipe detail the planner was opened over; the second
        // reaches home.
        upArrow().performClick();
        settle();
        assertTrue(current() instanceof RecipeDetailFragment);
        upArrow().performClick();
        settle();
        assertTrue(activity.toolbar.getNavigationIcon() instanceof DrawerArrowDrawable); // home: the drawer toggle again
    }

    @Test
    public void deletingOneOfTwoPlansKeepsTheOther() throws Exception {
        openRecipe("1004");
        assertTrue(addPlan("Lunch", "Added to your meal planner"));
        // The same recipe is planned twice under different titles.
        assertTrue(addPlan("Dinner", "Added to your meal planner"));
        openDrawerItem("Meal planner");
        tap("DINNER");
        // Delete is tapped on the DINNER plan, after which the planner list is current again.
        assertTrue(tapUntilShown("Delete", "Meal plan deleted"));
        assertTrue(current() instanceof MealPlannerFragment);
        String shown = texts();
        assertTrue(shown, shown.contains("LUNCH") && !shown.contains("DINNER"));
        assertEquals(1, plans().size());
        // Exactly one row is left, and it is Lunch, so only the tapped plan was removed.
        assertEquals("Lunch", plans().get(0)[0]);
    }

    @Test
    public void savedPagesAreListedOfflineAndShowTheirRecipes() throws Exception {
        savePages();
        server.stop();
        offline();
        openDrawerItem("Offline recipes");
        assertTrue(current() instanceof OfflineFragment);
        String shown = texts();
        // Both saved pages are listed with upper-cased titles, and the Dumplings entry carries its
        // recipe count.
        assertTrue(shown, shown.contains("DUMPLINGS") && shown.contains("4 recipes") && shown.contains("TOFU"));
        tap("DUMPLINGS");
        // A saved page opens in the same category grid that is used online, filled from storage.
        assertTrue(current() instanceof CategoryGridFragment);
        assertTrue(texts().contains("Pork and Chive Dumplings"));
    }

    @Test
    public void firstLaunchOfflineOffersTheSavedPages() throws Exception {
        savePages();
        relaunchOffline();
        // The offer appears without any action from the user, and its View button leads to the
        // offline list.
        assertTrue(settleUntil(() -> texts().contains(OFFER), 3000));
        tap("View");
        assertTrue(current() instanceof OfflineFragment);
        assertTrue(texts().contains("DUMPLINGS"));
    }

    @Test
    public void withoutSavedPagesNothingIsOfferedAndTheListIsEmpty() throws Exception {
        returningUser();
        start(); // the home page is stored, no category page
        relaunchOffline();
        // assertFalse only passes after the full three-second wait has gone by without the offer.
        assertFalse(settleUntil(() -> texts().contains(OFFER), 3000));
        openDrawerItem("Offline recipes");
        assertTrue(current() instanceof OfflineFragment);
        // The list can still be reached from the drawer, and it shows its empty message.
        assertTrue(texts().contains("No recipes saved for offline use"));
    }
}
