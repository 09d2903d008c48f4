/*
 * Checks the language screen that a first run starts on, reached here without returningUser. Its
 * isLang request carries the language, country and app version, and the choice is saved as "lang"
 * with firstrun cleared. The choice also goes to AppHelper.language and the resource locale before
 * the onboarding request in that language. prefs() opens the same package-named preferences that
 * the app writes, so tests can seed values before start() and read results after.
 */
package com.garrivia.chineserecipes;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.GravityCompat;
import android.widget.RadioButton;

import com.garrivia.chineserecipes.categories.LanguageFragment;
import com.garrivia.chineserecipes.categories.OnboardingFragment;
import com.garrivia.chineserecipes.categories.TabbedFragment;
import com.garrivia.chineserecipes.utils.AppHelper;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LanguageTest extends AppHost {
    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(context.getPackageName(), 0);
    }

    private boolean checked(String name) {
        // Looks up a language option by its label on screen.
        return ((RadioButton) find(screen(), name)).isChecked();
    }

    @Test
    public void firstRunChoiceIsSavedAndOnboardingFollowsInThatLanguage() throws Exception {
        // Seeded as "true" so the test can see the language choice reset it to "false".
        prefs().edit().putString("videosEnabled", "true").commit();
        start();
        assertTrue(checked("English"));
        assertEquals(1, requests("?lang=en&country=" + AppHelper.country + "&appversion=1&type=isLang"));
        tap("中文");
        tap("Continue");
        assertEquals("zh", prefs().getString("lang", null));
        assertFalse(prefs().getBoolean("firstrun", true));
        assertEquals("false", prefs().getString("videosEnabled", null));
        assertEquals("zh", AppHelper.language);
        assertEquals("zh", context.getResources().getConfiguration().locale.getLanguage());
        assertTrue(current() instanceof OnboardingFragment);
        assertEquals(1, requests("type=onboard&lang=zh"));
    }

    @Test
    public void drawerItemShowsTheStoredLanguageAndAChoiceGoesHome() throws Exception {
        returningUser();
        // A stored "es" makes Español the checked option, and a choice made from the drawer goes
        // to the tabbed home, not onboarding.
        prefs().edit().putString("lang", "es").commit();
        start();
        activity.drawerLayout.openDrawer(GravityCompat.START);
        settle();
        tap("Language");
        assertTrue(current() instanceof LanguageFragment);
        assertTrue(checked("Español") && !checked("English"));
        tap("English");
        tap("Continue");
        assertEquals("en", prefs().getString("lang", null));
        assertEquals("en", AppHelper.language);
        assertTrue(current() instanceof TabbedFragment);
    }

    @Test
    public void aSingleLanguageIsAppliedAtOnce() throws Exception {
        // With only one language offered, it is applied with no tap and onboarding follows at
        // once.
        server.data.put("languages", new JSONArray("[{\"code\":\"es\",\"name\":\"Español\"}]"));
        start();
        assertEquals("es", prefs().getString("lang", null));
        assertFalse(prefs().getBoolean("firstrun", true));
        assertTrue(current() instanceof OnboardingFragment);
        assertEquals(1, requests("type=onboard&lang=es"));
    }

    @Test
    public void continueWithNothingCheckedOnlyAsks() throws Exception {
        server.data.put("languages", new JSONArray("[{\"code\":\"zh\",\"name\":\"中文\"},{\"code\":\"es\",\"name\":\"Español\"}]"));
        start();
        // Neither offered language is checked at first, so Continue only shows a prompt: nothing
        // is saved and no activity is started.
        assertFalse(checked("中文") || checked("Español"));
        tap("Continue");
        assertTrue(texts(), texts().contains("Please choose a language"));
        assertNull(prefs().getString("lang", null));
        assertTrue(prefs().getBoolean("firstrun", true));
        assertTrue(current() instanceof LanguageFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineShowsTheErrorDialogAndRetryLoads() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Offline, no isLang request goes out and the error dialog shows; after the network info
        // is restored, Retry sends exactly one.
        offline();
        start();
        assertTrue(texts(), texts().contains("No connection") && texts().contains("Cancel"));
        assertEquals(0, requests("type=isLang"));
        shadowOf(manager).setActiveNetworkInfo(network);
        tap("Retry");
        assertEquals(1, requests("type=isLang"));
        assertTrue(texts(), texts().contains("Español"));
    }
}
