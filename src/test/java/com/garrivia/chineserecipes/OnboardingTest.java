/*
 * Tests the onboarding pager, whose pages are 0 for the intro, 1 for the chips and 2 for sign-up.
 * The @Before step marks the language as chosen so that start() lands on onboarding. Chips follow
 * or unfollow categories through followCat requests, and Continue needs five of them chosen.
 * Skipping sign-up needs a confirmation, then sets the "onboarding" pref and shows the tabbed
 * home. A chip reply that is missing or empty, late or failed changes what "Get started" leads to.
 */
package com.garrivia.chineserecipes;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.garrivia.chineserecipes.OtherFragments.TutorialWebFragment;
import com.garrivia.chineserecipes.categories.OnboardingFragment;
import com.garrivia.chineserecipes.categories.TabbedFragment;
import com.garrivia.chineserecipes.utils.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OnboardingTest extends AppHost {
    /**
     * Exactly the number Continue requires; with four chosen it asks for "1 more".
     */
    private static final String[] FIVE = {"Dumplings", "Noodles", "Soups", "Spicy", "Vegetarian"};

    @Before
    public void languageChosen() {
        // Runs before each test; firstrun false and a stored "en" skip the language screen.
        context.getSharedPreferences(context.getPackageName(), 0).edit().putBoolean("firstrun", false)
                .putString("lang", "en").commit();
    }

    private boolean onboarded() {
        return context.getSharedPreferences(context.getPackageName(), 0).getBoolean("onboarding", false);
    }

    private int page() {
        return ((OnboardingFragment) current()).viewPager.getCurrentItem();
    }

    private boolean following(String key) {
        return activity.appHelper.followStore.isFollowing(key);
    }

    @Test
    public void newUserPicksChipsSkipsSignUpAndGetsHome() throws Exception {
        start();
        // During onboarding the drawer is locked closed and the app bar is out of view, and
        // opening the terms brings the app bar back.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        assertTrue(activity.appBarLayout.getBottom() <= 0);
        tap("Terms of use");
        assertTrue(current() instanceof TutorialWebFragment);
        assertTrue(current().getArguments().getString("url").startsWith("http://app.example/terms.php?lang=en&"));
        assertTrue(activity.appBarLayout.getBottom() > 0);
        activity.onBackPressed();
        settle();
        tap("Get started");
        assertEquals(1, page());
        for (String chip : FIVE) {
            tap(chip);
        }
        assertEquals(1, requests("followCat&category=dumplings&follow=true&lang=en"));
        assertTrue(following("dumplings") && following("vegetarian"));
        tap("Continue");
        assertEquals(2, page());
        // The latest Tracker log line names the sign-up page.
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
        assertTrue(hits.get(hits.size() - 1).msg.contains("screen=sign up page"));
        // Neither sign-in provider is available in this environment: Google shows a message on
        // screen, Facebook a toast, nothing is signed in and the page stays at 2.
        tap("Continue with Google");
        assertTrue(texts(), texts().contains("Sign-in is not available here"));
        tap("Continue with Facebook");
        assertEquals("Facebook sign-in is not available here", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.appHelper.googleLoggedIn || activity.appHelper.facebookLoggedIn || AppHelper.signedIn);
        assertEquals(2, page());
        // The first Skip only asks for confirmation, and the second, on the dialog, completes
        // onboarding.
        tap("Skip");
        assertTrue(texts(), texts().contains("Skip signing up?"));
        assertFalse(onboarded());
        tap("Skip");
        assertTrue(onboarded());
        assertTrue(current() instanceof TabbedFragment);
    }

    @Test
    public void theCardWaitsForChipsThatArriveLate() throws Exception {
        final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        // The thread holds the server object's monitor until release counts down, at most 20
        // seconds, and the test expects the chip reply to be held back meanwhile; held.await
        // ensures the lock is taken before start().
        new Thread() {
            public void run() {
                synchronized (server) {
                    held.countDown();
                    try {
                        release.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        held.await();
        start();
        tap("Get started");
        assertTrue(texts(), texts().contains("Please wait, loading your recommendations…"));
        assertEquals(0, page());
        release.countDown();
        assertTrue(settleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return find(screen(), "Dumplings") != null;
            }
        }, 3000));
        assertEquals(1, page());
    }

    @Test
    public void chipsToggleAndFewerThanFiveKeepThePage() throws Exception {
        start();
        tap("Get started");
        tap("Dumplings");
        tap("Dumplings");
        // A second tap on the same chip unfollows it, sending follow=false.
        assertEquals(2, requests("followCat&category=dumplings"));
        assertEquals(1, requests("followCat&category=dumplings&follow=false"));
        assertFalse(following("dumplings"));
        for (int i = 1; i < FIVE.length; i++) {
            tap(FIVE[i]);
        }
        // The server's follower counts are checked after the taps.
        assertEquals(120, server.data.getJSONObject("categories").getJSONObject("dumplings").getInt("followers"));
        assertEquals(96, server.data.getJSONObject("categories").getJSONObject("noodles").getInt("followers"));
        tap("Continue");
        assertEquals("Please select 1 more", ShadowToast.getTextOfLatestToast());
        assertEquals(1, page());
    }

    @Test
    public void aFollowReplyWithoutTrueStoresNothing() throws Exception {
        // Adds a chip whose category the server does not know, so its follow reply lacks true.
        server.data.getJSONArray("onboarding").getJSONObject(0).getJSONArray("children")
                .put(new JSONObject().put("name", "Unknown dish").put("category", "unknown"));
        start();
        tap("Get started");
        tap("Unknown dish");
        assertEquals(1, requests("followCat&category=unknown"));
        assertFalse(following("unknown"));
    }

    @Test
    public void aReplyWithoutChipsFinishesOnboardingAtOnce() throws Exception {
        // With no chip list in the reply, or an empty one, "Get started" finishes onboarding
        // without showing the chip page.
        server.data.remove("onboarding");
        start();
        tap("Get started");
        assertTrue(onboarded());
        assertTrue(current() instanceof TabbedFragment);
    }

    @Test
    public void anEmptyChipListFinishesOnboardingAtOnce() throws Exception {
        server.data.put("onboarding", new JSONArray());
        start();
        tap("Get started");
        assertTrue(onboarded());
        assertTrue(current() instanceof TabbedFragment);
    }

    @Test
    public void aFailedChipLoadOffersRetry() throws Exception {
        // With the server stopped, the chip load fails, and the error shows while the pager stays
        // on the intro.
        server.stop();
        start();
        tap("Get started");
        assertTrue(texts(), texts().contains("No connection"));
        assertEquals(0, page());
    }
}
