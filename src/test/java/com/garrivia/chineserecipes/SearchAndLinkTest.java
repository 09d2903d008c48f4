/*
 * Drives the search bar, the search menu action and link opening through the shared test host,
 * then checks the fragment on top, the backend requests made, the texts on screen and the tracker
 * log. Each test calls returningUser() before start(), and every step that starts work is followed
 * by settle(), so replies and screen changes have run before the assertions read them.
 */
package com.garrivia.chineserecipes;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.OtherFragments.TutorialWebFragment;
import com.garrivia.chineserecipes.categories.CategoryGridFragment;
import com.garrivia.chineserecipes.categories.RecipeDetailFragment;
import com.garrivia.chineserecipes.categories.TabbedFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchAndLinkTest extends AppHost {
    /**
     * Sets the text and fires the keyboard's search action on the bar, as pressing search would;
     * settle() afterwards lets the request and the fragment change finish before the caller
     * asserts.
     */
    private void search(String text) throws Exception {
        activity.searchBar.setText(text);
        activity.searchBar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    /**
     * Counts the log messages under the Tracker tag that contain the text, so a test can tell how
     * many times an event was reported, not only whether it was.
     */
    private int logged(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void searchBarOpensTheResultsAndLogsTheFirstRecipeOpened() throws Exception {
        returningUser();
        start();
        search("noodles");
        assertTrue(current() instanceof CategoryGridFragment);
        // The term travels in the page parameter; a count of one means the search was sent once,
        // not repeated.
        assertEquals(1, requests("type=search&lang=en&page=noodles"));
        String shown = texts();
        assertTrue(shown, shown.contains("Dan Dan Noodles") && shown.contains("Zhajiang Noodles"));
        // The results page must not offer a Follow button.
        assertNull(find(screen(), "Follow"));
        // The result page is stored under search-, the language and the term joined without
        // separators, e.g. search- + en + noodles gives search-ennoodles.
        assertNotNull(activity.appHelper.recipeStore.getPage("search-ennoodles"));
        tap("Dan Dan Noodles");
        activity.onBackPressed();
        settle();
        tap("Beef Chow Fun");
        assertTrue(current() instanceof RecipeDetailFragment);
        // Two recipes were opened from the results, but the search recipe event must be logged
        // once: only the first opened recipe counts.
        assertEquals(1, logged("search recipe"));
    }

    @Test
    public void searchActionUsesTheBarAndEmptyTextOnlyWarns() throws Exception {
        returningUser();
        start();
        activity.searchBar.setText("tofu");
        // The menu action reads the text already in the bar, so no editor action is needed here.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        settle();
        assertEquals(1, requests("type=search&lang=en&page=tofu"));
        assertTrue(texts().contains("Mapo Tofu"));

        activity.onBackPressed();
        settle();
        // A query of spaces only must warn with the search_empty text and stay on the tabbed home.
        search("   ");
        assertTrue(texts().contains(context.getString(R.string.search_empty)));
        assertTrue(current() instanceof TabbedFragment);
        // The count stays at the one request from the tofu search: the blank query sent nothing to
        // the backend.
        assertEquals(1, requests("type=search"));
    }

    @Test
    public void otherLinksOpenInTheWebPage() throws Exception {
        returningUser();
        // The deeplinkURL extra holds an openurl link; the part after openurl/ is the address the
        // web page must load.
        start(new Intent(context, MainActivity.class).putExtra("deeplinkURL", "recipes.example/openurl/https://articles.example/wok-basics"));
        assertTrue(current() instanceof TutorialWebFragment);
        WebView web = (WebView) current().getView().findViewById(R.id.web_view);
        assertEquals("https://articles.example/wok-basics", shadowOf(web).getLastLoadedUrl());

        // A link opened directly must load in the web page, set the activity title and make no
        // backend request containing its path.
        MainActivity.openLink("https://recipehub.example/about", "About", activity.getSupportFragmentManager(), false);
        settle();
        web = (WebView) current().getView().findViewById(R.id.web_view);
        assertEquals("https://recipehub.example/about", shadowOf(web).getLastLoadedUrl());
        assertEquals("About", activity.getTitle());
        assertFalse(requests("about") > 0);
    }
}
