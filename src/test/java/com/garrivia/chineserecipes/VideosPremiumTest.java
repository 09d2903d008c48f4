/*
 * Tests the videos tab, the in-app banner and the premium page by setting the stored videosEnabled
 * preference and the backend's data before starting, then reading the tabs, the banner, the web
 * view and the fragment on top. The videos tab depends on both the stored flag and the ad config
 * fetched at start; where the banner leads depends on whether the backend's adImages carries a
 * deeplink and on its key. Tests change server.data before start(), so the app's first requests
 * already see the change.
 */
package com.garrivia.chineserecipes;

import android.content.Intent;
import android.graphics.Rect;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.categories.CategoryGridFragment;
import com.garrivia.chineserecipes.categories.HomeFragment;
import com.garrivia.chineserecipes.categories.PremiumFragment;
import com.garrivia.chineserecipes.models.Category;
import com.garrivia.chineserecipes.utils.AppHelper;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the videos tab, the in-app banner and the premium page. */
public class VideosPremiumTest extends AppHost {

    /** The stored flag, and the one the backend's ad config sends. */
    private void videos(String stored, String config) throws Exception {
        // Written with commit, not apply, so the value is in the preferences file before the
        // activity reads it; it is the same package-named private preferences that Start writes
        // for a returning user.
        context.getSharedPreferences(context.getPackageName(), 0).edit().putString("videosEnabled", stored).commit();
        // The backend's adcheck reply carries this ads object, so the app sees the value at its
        // next ad check.
        server.data.getJSONObject("ads").put("videosEnabled", config);
    }

    private TabLayout tabs() {
        return (TabLayout) activity.findViewById(R.id.tabs);
    }

    private void assertTabs(String... titles) {
        // One title means the tab strip is GONE; two or more mean it is VISIBLE.
        assertEquals(titles.length > 1 ? View.VISIBLE : View.GONE, tabs().getVisibility());
        assertEquals(titles.length, tabs().getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs().getTabAt(i).getText().toString());
        }
        // no compact toolbar: 64dp with or without tabs
        assertEquals(128, activity.toolbar.getLayoutParams().height);
    }

    private View banner() {
        return activity.findViewById(R.id.bannerInappAdd);
    }

    private AdView adView() {
        return (AdView) activity.findViewById(R.id.adView);
    }

    /** Starts on the home screen and taps the in-app banner once it shows. */
    private void tapBanner() throws Exception {
        returningUser();
        start();
        // Waits, within the 3000 limit, for the banner to be shown with some part on screen, since
        // it does not appear at once after start.
        assertTrue(settleUntil(() -> banner().isShown() && banner().getGlobalVisibleRect(new Rect()), 3000));
        banner().performClick();
        settle();
    }

    @Test
    public void videosTabShowsTheVideosPage() throws Exception {
        returningUser();
        videos("true", "true");
        start();
        assertTabs("HOME", "VIDEOS");
        tap("VIDEOS");
        // Item 1 of the pager is the second tab, VIDEOS.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        assertTrue(web.isShown());
        // The loaded address must end in the helper's URL parameters, and JavaScript must be on
        // for the page.
        assertEquals("http://videos.example/feed/videos.html?firstPass=1" + activity.appHelper.getUrlParams(),
                shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void adConfigAddsAndRemovesTheVideosTab() throws Exception {
        returningUser();
        videos("false", "true");
        // Built here without start(); the test then waits for the announcement text, which must
        // show when the config turns videos on while the stored flag is still false.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
        assertTrue(settleUntil(() -> texts().contains("Cooking videos are now available"), 5000));
        assertTabs("HOME", "VIDEOS");

        // The config now turns videos off; the static flags below outlive the activity, so they
        // are reset as Start does for a restart.
        server.data.getJSONObject("ads").put("videosEnabled", "false");
        AppHelper.firstLaunch = true; // the next start asks for the ad config again
        HomeFragment.homeDataLoaded = false;
        start();
        assertTrue(settleUntil(() -> tabs().getTabCount() == 1, 3000));
        assertTabs("HOME");
        // The config's value must be written back to the preferences.
        assertEquals("false", AppHelper.prefs.getString("videosEnabled", null));
    }

    @Test
    public void videosOnButOfflineShowsNoTab() throws Exception {
        returningUser();
        videos("true", "true");
        // The stored flag is on but there is no connection, and the tab must still not show: the
        // stored flag alone does not add it.
        offline();
        start();
        assertTabs("HOME");
    }

    @Test
    public void bannerOpensThePremiumOfferForItsKey() throws Exception {
        // Without a deeplink the banner leads to the premium page, opened with from set to IAP
        // Banner and the banner's key.
        server.data.getJSONObject("adImages").remove("deeplink");
        tapBanner();
        assertTrue(current() instanceof PremiumFragment);
        assertEquals("IAP Banner", current().getArguments().getSerializable("from"));
        assertEquals("spring-menu", current().getArguments().getSerializable("key"));
        assertTrue(texts().contains("Go premium: no ads, all recipes spring-menu"));
    }

    @Test
    public void premiumBuyIsNotCompletedByTheBillingStandIn() throws Exception {
        server.data.getJSONObject("adImages").remove("deeplink");
        tapBanner();
        tap("Buy");
        // Buy must end in the failure message and leave isPremium false.
        assertTrue(texts().contains("The purchase did not complete"));
        assertFalse(AppHelper.isPremium);
    }

    @Test
    public void bannerKeyNoneAsksTheAdViewAndStaysHidden() throws Exception {
        // With the key none the banner stays GONE and the ad view makes exactly one ad request.
        server.data.getJSONObject("adImages").put("key", "none");
        returningUser();
        start();
        assertTrue(settleUntil(() -> adView().requestCount == 1, 3000));
        assertEquals(View.GONE, banner().getVisibility());
    }

    @Test
    public void bannerWithADeeplinkOpensTheLink() throws Exception {
        // The data's deeplink is kept here, so the banner opens the desserts category instead of
        // the premium page.
        tapBanner();
        assertTrue(current() instanceof CategoryGridFragment);
        assertEquals("desserts", ((Category) current().getArguments().getSerializable("category")).getUrl());
        assertTrue(texts().contains("Mango Sago Pudding"));
    }
}
