/*
 * Covers actions on the home screen beyond the feed itself. These are the ad settings from the
 * adcheck reply written to prefs and to AppHelper statics, the follow buttons on the category list
 * cards, and the startup steps of the first load. showCategoryList waits for the feed and then
 * scrolls to the list cards so their Follow buttons are on screen for the tap-by-text helpers.
 * Follow state set on the category page must show on the home card after going back.
 */
package com.garrivia.chineserecipes;

import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garrivia.chineserecipes.data.DataSource;
import com.garrivia.chineserecipes.utils.AppHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeActionsTest extends AppHost {
    /** A returning user's home, scrolled to the category list cards. */
    private void showCategoryList() throws Exception {
        returningUser();
        start();
        assertTrue(HomeFeedTest.feedShows(this));
        ((RecyclerView) activity.findViewById(R.id.home_recycleView)).scrollToPosition(4);
        settle();
    }

    @Test
    public void adConfigIsStoredAndHandedToTheTabs() throws Exception {
        // The ad flags are served as the strings "true", and videosEnabled is stored as that
        // string.
        server.data.getJSONObject("ads").put("videosEnabled", "true").put("nativeAdHome", "true").put("enableExitInter", "true");
        returningUser();
        start();
        assertTrue(HomeFeedTest.feedShows(this));
        assertEquals(1, requests("type=adcheck"));
        assertEquals("true", AppHelper.prefs.getString("videosEnabled", null));
        // fetchhome and delayNetwork are not set here, so their expected values come from the
        // fixture's ads object as served.
        assertEquals("true", AppHelper.prefs.getString("fetchhome", null));
        assertEquals(6, AppHelper.prefs.getInt("delayNetwork", 0));
        assertTrue(AppHelper.prefs.getBoolean("enableExitInter", false) && AppHelper.exitInterEnabled);
        // Native ads stay off both in prefs and in the static flag, while the VIDEOS tab appears
        // because videosEnabled is on.
        assertFalse(AppHelper.prefs.getBoolean("enableNativeAd", true) || AppHelper.nativeAdEnabled);
        assertTrue(texts().contains("VIDEOS"));

        // a new home page asks for native ads; none fills, so it falls back to its banner
        activity.drawerLayout.openDrawer(GravityCompat.START);
        settle();
        View home = find(activity.navigationView, "Home"); // the drawer's item, not the tab
        while (!home.isClickable()) {
            home = (View) home.getParent();
        }
        home.performClick();
        settle();
        assertTrue(AppHelper.prefs.getBoolean("enableNativeAdHome", false));
        assertFalse(AppHelper.nativeAdHomeEnabled);
    }

    @Test
    public void followAndUnfollowFromACategoryListCard() throws Exception {
        showCategoryList();
        DataSource follows = activity.appHelper.followStore;
        assertTrue(tapAndSee("Follow", "You are now following Dumplings"));
        assertEquals(1, requests("followCat&category=dumplings&follow=true"));
        assertTrue(follows.isFollowing("dumplings"));
        assertTrue(tapAndSee("Following", "Dumplings is no longer followed"));
        assertEquals(1, requests("category=dumplings&follow=false"));
        assertFalse(follows.isFollowing("dumplings"));

        // followed on the category page: the home card shows it on return
        tap("DUMPLINGS");
        tap("Follow");
        assertTrue(follows.isFollowing("dumplings"));
        activity.onBackPressed();
        settle();
        assertTrue(texts().contains("DUMPLINGS\nFollowing"));

        // Offline, unfollowing is refused with a message: no new request is sent and the store
        // still holds the follow.
        offline();
        assertTrue(tapAndSee("Following", "Go online to follow collections"));
        assertEquals(1, requests("category=dumplings&follow=false"));
        assertTrue(follows.isFollowing("dumplings"));
    }

    @Test
    public void aFollowReplyWithoutTrueStoresNothing() throws Exception {
        // Renaming the first card's category key to one the server does not know makes the follow
        // reply lack true.
        server.data.getJSONObject("home").getJSONArray("categoryList").getJSONObject(0).getJSONArray("children")
                .getJSONObject(0).put("category", "lost");
        showCategoryList();
        tap("Follow");
        assertEquals(1, requests("category=lost&follow=true"));
        assertFalse(activity.appHelper.followStore.isFollowing("lost"));

        activity.refreshHome = true; // as the category page sets it after a follow reply
        tap("DUMPLINGS");
        activity.onBackPressed();
        settle();
        // After the forced reload, the cards still show Follow, because nothing was stored.
        assertTrue(texts().contains("DUMPLINGS\nFollow\nNOODLES"));
    }

    @Test
    public void theFirstLoadRunsTheStartupSteps() throws Exception {
        // Prefs are seeded before start, and nativeAdRecipe is dropped from the server's ads, so
        // the stored enableNativeAdRecipe is what sets nativeAdRecipeEnabled and the stored
        // adDeeplink becomes popinDeeplink.
        context.getSharedPreferences(context.getPackageName(), 0).edit().putBoolean("enableNativeAdRecipe", true)
                .putString("adDeeplink", "https://recipehub.example/recipecategory/soups").commit();
        server.data.getJSONObject("ads").remove("nativeAdRecipe");
        AppHelper.signedIn = true;
        returningUser();
        start();
        assertTrue(settleUntil(() -> texts().contains("Tip: search recipes from the bar at the top"), 8000)); // with the first load
        assertTrue(HomeFeedTest.feedShows(this));
        assertFalse(AppHelper.prefs.getBoolean("showSearchTip", true));
        // The first load counts one open and one prompt, clears the search tip flag and signs the
        // user out, and the drawer then lists the categories and Sign up.
        assertEquals(1, AppHelper.prefs.getInt("openCount", 0));
        assertEquals(1, AppHelper.prefs.getInt("promptCounter", 0));
        assertTrue(AppHelper.nativeAdRecipeEnabled);
        assertEquals("https://recipehub.example/recipecategory/soups", activity.appHelper.popinDeeplink);
        assertFalse(AppHelper.signedIn);

        activity.drawerLayout.openDrawer(GravityCompat.START);
        settle();
        String drawer = texts();
        assertTrue(drawer, drawer.contains("Dumplings\nNoodles\nSoups\nStir-Fries\nRice Dishes\nDesserts") && drawer.contains("Sign up"));
    }
}
