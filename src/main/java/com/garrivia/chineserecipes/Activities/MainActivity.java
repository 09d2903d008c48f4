/*
 * Runs the app's single-activity shell: onCreate wires the toolbar, drawer, search field and
 * fragment container, then picks the start page from stored flags. Page changes go through
 * openLink or openMenuItem, which replace the fragment in frame_container and usually push a
 * back-stack entry. Back-stack changes and a resumed HomeFragment tell NavigationController
 * whether the toolbar shows the drawer toggle or the up arrow. Push deep links wait in
 * PauseHandler and run only between onPostResume and onPause. AppHelper, created here, and its
 * static settings are the state shared with the fragments, which call back into the public helper
 * methods.
 */
package com.garrivia.chineserecipes.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrivia.chineserecipes.AnalyticsApplication;
import com.garrivia.chineserecipes.OtherFragments.MealPlannerFragment;
import com.garrivia.chineserecipes.OtherFragments.OfflineFragment;
import com.garrivia.chineserecipes.OtherFragments.TutorialWebFragment;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.categories.CategoryGridFragment;
import com.garrivia.chineserecipes.categories.HomeFragment;
import com.garrivia.chineserecipes.categories.LanguageFragment;
import com.garrivia.chineserecipes.categories.OnboardingFragment;
import com.garrivia.chineserecipes.categories.RecipeDetailFragment;
import com.garrivia.chineserecipes.categories.TabbedFragment;
import com.garrivia.chineserecipes.home.CategoryAdapter;
import com.garrivia.chineserecipes.models.Category;
import com.garrivia.chineserecipes.models.Recipe;
import com.garrivia.chineserecipes.util.PathPatterns;
import com.garrivia.chineserecipes.utils.AppHelper;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The app's only activity: toolbar with the search bar, tabs, drawer, and the fragment container.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so these values belong to the process rather than to one activity instance and
     * survive its recreation.
     */
    public static int searchPage = 0;
    public static int searchOffset = 0;

    /**
     * Created in onCreate with the analytics tracker; the fragments reach it through the cast
     * activity, so it is null until onCreate has run.
     */
    public AppHelper appHelper;
    public Toolbar toolbar;
    public EditText searchBar;
    public TextView homeHiddenView;
    public ImageButton newContentButton, secondaryActionButton;
    public AppBarLayout appBarLayout;
    public DrawerLayout drawerLayout;
    public CoordinatorLayout rootLayout;
    public NavigationView navigationView;
    public View headerView, footerView;
    public boolean refreshHome = false;
    public AdSize adSize = new AdSize(320, 250);
    /**
     * One AsyncTask instance can execute only once, so onCreate makes fresh instances for each
     * activity instance.
     */
    public AsyncTask<Void, Void, Boolean> configTask;
    public AsyncTask<Void, Void, JSONArray> syncTask;
    /**
     * Starts paused, so anything held before the first onPostResume waits for it.
     */
    public PauseHandler pauseHandler = new PauseHandler();
    private Tracker tracker;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Final and built with the activity, so getNavigationController never returns null.
     */
    private final NavigationController navigationController = new NavigationController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The application creates the tracker lazily and keeps one, so AppHelper and trackScreen
        // report through the same tracker.
        tracker = ((AnalyticsApplication) getApplication()).getTracker();
        appHelper = new AppHelper(this, tracker);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchBar = (EditText) findViewById(R.id.searchBar);
        homeHiddenView = (TextView) findViewById(R.id.homeHiddenView);
        newContentButton = (ImageButton) findViewById(R.id.newContentButton);
        secondaryActionButton = (ImageButton) findViewById(R.id.secondaryActionButton);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        rootLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        // Index 0 is the navigation header; SyncTask later fills its category list.
        headerView = navigationView.getHeaderView(0);
        footerView = findViewById(R.id.footerView);
        setSupportActionBar(toolbar);
        toolbar.setNavigationContentDescription(R.string.abc_action_bar_up_description); // the up arrow's, kept by the toggle
        // With the toolbar passed in, the toggle owns the toolbar's navigation icon and handles
        // its taps while the drawer indicator is enabled.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState draws the icon to match the drawer's current open or closed state.
        drawerToggle.syncState();
        // Stored now but only shown once setBackEnabled(true) turns the drawer indicator off.
        drawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        // the up arrow on pushed pages, the drawer toggle again once the home screen is back; a page
        // opened from the drawer's category strip closes the drawer
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                drawerLayout.closeDrawers();
                // Any entry on the stack means a pushed page. An empty stack, for example after
                // nav_home pops everything, brings the toggle back.
                navigationController.setBackEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
            }
        });
        // The toggle calls this listener only while its drawer indicator is off, so a tap on the
        // up arrow acts like the back key.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The true flag also reports fragments nested inside other fragments, so a HomeFragment
        // hosted as a child still resets the toolbar.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                // the home page shows: the drawer toggle again
                if (f instanceof HomeFragment) {
                    navigationController.setBackEnabled(false);
                }
            }
        }, true);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The drawer closes before the page changes, so the new page is not hidden behind
                // it.
                drawerLayout.closeDrawers();
                return openMenuItem(item.getItemId());
            }
        });
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; other actions return false so
                // their default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(searchBar.getText().toString());
                    return true;
                }
                return false;
            }
        });
        configTask = new ConfigTask();
        syncTask = new SyncTask();
        // After recreation the fragment manager restores the shown pages itself; replacing here
        // would throw the restored page away.
        if (savedInstanceState == null) {
            showStartScreen();
        }
        // Runs on every create, also after recreation; openDeeplink removes the extra so the same
        // link does not open twice.
        openDeeplink(getIntent());
    }

    /** First run: the language list; then onboarding until it is done; then the home tabs. */
    private void showStartScreen() {
        // Two stores are read. This package-named file holds firstrun, which defaults to true so a
        // fresh install starts at the language list. AppHelper.prefs holds onboarding, which
        // defaults to false.
        SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        Fragment fragment;
        if (settings.getBoolean("firstrun", true)) {
            fragment = new LanguageFragment();
        } else if (!AppHelper.prefs.getBoolean("onboarding", false)) {
            fragment = new OnboardingFragment();
            fragment.setArguments(new Bundle());
        } else {
            fragment = new TabbedFragment();
        }
        // No back-stack entry is added, so back from the start page leaves the activity instead of
        // showing an empty container.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs when the running activity receives a new intent; its link goes through the same
        // checks and queue as the one from onCreate.
        openDeeplink(intent);
    }

    /** A tapped push carries "deeplinkURL": it opens once the home screen shows. */
    private void openDeeplink(Intent intent) {
        final String link = intent.getStringExtra("deeplinkURL");
        // Before onboarding is finished the link is ignored and the extra stays in the intent.
        if (link == null || link.isEmpty() || !AppHelper.prefs.getBoolean("onboarding", false)) {
            return;
        }
        // Removed before queueing so that getIntent(), read again when the activity is recreated,
        // does not open the link a second time.
        intent.removeExtra("deeplinkURL");
        // Held rather than run now: the link may arrive while the activity is paused, and
        // committing a fragment transaction after the state is saved throws.
        pauseHandler.hold(new Runnable() {
            @Override
            public void run() {
                // no title: a category page then takes its name from the reply
                openLink(link, "", getSupportFragmentManager(), true);
            }
        });
    }

    @Override
    protected void onPause() {
        // Paused before super.onPause, so no held navigation runs from this point on.
        pauseHandler.pause();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume rather than onResume, because by then the fragments are resumed and commits
        // are allowed again.
        pauseHandler.resume();
    }

    /** Opens a link by its path: category, recipe, search or web page. */
    public static void openLink(String link, String title, FragmentManager fragmentManager, boolean fromPush) {
        // Example: search() calls openLink("/recipesearch/noodles", "noodles", fm, false), which
        // builds a search Category keyed by the text after the SEARCH pattern's match and pushes a
        // CategoryGridFragment.
        Fragment fragment;
        Bundle args = new Bundle();
        if (link.contains("/recipecategory/") || link.contains("/recipesearch/")) {
            boolean search = link.contains("/recipesearch/");
            Category category = new Category();
            // split returns the pieces around each match of the pattern; index 1 is the piece
            // after the first match, which is the category or search key.
            category.setUrl((search ? PathPatterns.SEARCH : PathPatterns.CATEGORY).split(link)[1]);
            // A search page is named by its own key, so the title argument only names category
            // pages; a push passes an empty title.
            category.setName(search ? category.getUrl() : title);
            args.putSerializable("category", category);
            args.putString("type", search ? "search" : "category");
            fragment = new CategoryGridFragment();
        } else if (link.contains("/recipe/")) {
            Recipe recipe = new Recipe();
            recipe.setId(PathPatterns.RECIPE.split(link)[1]);
            args.putSerializable("recipe", recipe);
            fragment = new RecipeDetailFragment();
        } else {
            // A limit of 2 splits only at the first match, so the target url after the pattern
            // stays whole even if it contains the pattern again. Any other link is loaded as it
            // is.
            args.putString("url", link.contains("/openurl/") ? PathPatterns.OPEN_URL.split(link, 2)[1] : link);
            args.putString("title", title);
            fragment = new TutorialWebFragment();
        }
        if (fromPush) {
            // Only links opened from a push are counted, with the full link as the label.
            AppHelper.trackEvent("Push", "deeplink opened", link, false);
        }
        fragment.setArguments(args);
        // Each opened link becomes a back-stack entry named by the title. Back returns to the
        // previous page, and the new entry switches the toolbar to the up arrow through the
        // back-stack listener.
        fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.frame_container, fragment).addToBackStack(title).commit();
    }

    private void search(String text) {
        // Blank or all-space text shows a short hint instead of opening an empty search.
        if (text.trim().isEmpty()) {
            showMessage(getString(R.string.search_empty), false, null, "", "");
        } else {
            // The trimmed text is both the path key and the title: "  dumplings " opens
            // "/recipesearch/dumplings" titled "dumplings".
            openLink("/recipesearch/" + text.trim(), text.trim(), getSupportFragmentManager(), false);
        }
    }

    private boolean openMenuItem(int id) {
        Fragment fragment;
        Bundle args = new Bundle();
        // This is the default back-stack name. Favourites, meal planner, offline and language
        // replace it, while sign-in keeps the app name.
        String title = getString(R.string.app_name);
        if (id == R.id.nav_home) {
            // A null name with INCLUSIVE pops every entry, so home starts from an empty stack and
            // showStartScreen decides the start page again.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showStartScreen();
            return true;
        } else if (id == R.id.nav_favourites) {
            Category favourites = new Category();
            favourites.setUrl("favourites");
            favourites.setName(title = getString(R.string.favourites_title));
            args.putSerializable("category", favourites);
            args.putString("type", "favourites");
            fragment = new CategoryGridFragment();
        } else if (id == R.id.nav_mealplanner) {
            fragment = new MealPlannerFragment();
            title = getString(R.string.mealplanner_title);
        } else if (id == R.id.nav_offline) {
            fragment = new OfflineFragment();
            title = getString(R.string.offline_title);
        } else if (id == R.id.nav_signin) {
            args.putString("signUp", "true");
            fragment = new OnboardingFragment();
        } else if (id == R.id.nav_language) {
            fragment = new LanguageFragment();
            title = getString(R.string.language_title);
        } else {
            // Unknown ids return false, which NavigationView takes as leaving the item unselected.
            return false;
        }
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(title).commit();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            search(searchBar.getText().toString());
            return true;
        }
        // The toggle gets the home button first; anything it does not handle falls to the default
        // handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * A null or empty actionText gives a plain message. Otherwise the button opens actionLink
     * through openLink, using actionText as the page title.
     */
    public void showMessage(String message, boolean longDuration, Object icon, String actionText, final String actionLink) {
        Snackbar snackbar = Snackbar.make(rootLayout, message, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        if (actionText != null && !actionText.isEmpty()) {
            final String title = actionText;
            snackbar.setAction(actionText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(actionLink, title, getSupportFragmentManager(), false);
                }
            });
        }
        snackbar.show();
    }

    /**
     * Each call sends one screen-view hit; the name stays set on the shared tracker for later
     * hits.
     */
    public void trackScreen(String screen) {
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void logEvent(String action) {
        // The current language is sent as the event label.
        AppHelper.trackEvent("Main", action, AppHelper.language, false);
    }

    public void showSearchTip() {
        showMessage(getString(R.string.search_tip), true, null, "", "");
    }

    /** Counts this start, for the rating prompt and the videos tab. */
    public void runStartupChecks() {
        // Both counters rise by one per call from a default of 0, so on the first start openCount
        // goes from 0 to 1. The static copy is set at once, while apply writes the prefs in the
        // background.
        AppHelper.openCount = AppHelper.prefs.getInt("openCount", 0) + 1;
        AppHelper.prefs.edit().putInt("openCount", AppHelper.openCount)
                .putInt("promptCounter", AppHelper.prefs.getInt("promptCounter", 0) + 1).apply();
    }

    /** Restores the in-app ad that the last ad config stored. */
    public void loadStartupExtras() {
        // Each value is null when the ad config never stored it.
        appHelper.popinDeeplink = AppHelper.prefs.getString("adDeeplink", null);
        appHelper.popinImage = AppHelper.prefs.getString("adImg", null);
        appHelper.popinPackage = AppHelper.prefs.getString("adPackage", null);
        appHelper.popinText = AppHelper.prefs.getString("adText", null);
    }

    /** Reads the language and country settings again. */
    public void refreshStartupData() {
        appHelper.loadSettings();
    }

    /** The sign-up item shows only while the user is signed out. */
    public void syncStartupState() {
        // Being signed in with either provider counts as signed in.
        AppHelper.signedIn = appHelper.googleLoggedIn || appHelper.facebookLoggedIn;
        navigationView.getMenu().findItem(R.id.nav_signin).setVisible(!AppHelper.signedIn);
    }

    public void onScreenLoadFailed(String screen) {
        AppHelper.trackEvent("Load failed", screen, AppHelper.language, false);
    }

    /** Hands the stored ad config on to the home tabs. */
    public void applyAdConfig() {
        // Only the home tabs take the update; any other page in the container is left alone.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (fragment instanceof TabbedFragment) {
            ((TabbedFragment) fragment).updateVideoTab();
        }
    }

    /** The languages arrived: the options menu is rebuilt for the language screen. */
    public void onDataLoaded() {
        // Makes the framework call onCreateOptionsMenu again.
        supportInvalidateOptionsMenu();
    }

    public void onSignupPageShown() {
        trackScreen("sign up page");
    }

    /** No Google sign-in service here: it says so and the user stays signed out. */
    public void signInWithGoogle() {
        appHelper.googleLoggedIn = false;
        showMessage(getString(R.string.signin_unavailable), false, null, "", "");
    }

    public void signOutFromGoogle() {
        // The flag is cleared first, so the following syncStartupState sees it and shows the
        // sign-in item again.
        appHelper.googleLoggedIn = false;
        syncStartupState();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (fragment instanceof OnboardingFragment) {
            ((OnboardingFragment) fragment).refreshSignupAdapter();
        }
    }

    public NavigationController getNavigationController() {
        return navigationController;
    }

    /** Switches the toolbar between the drawer toggle and the up arrow. */
    public class NavigationController {
        /**
         * true gives the up arrow, and its taps reach the listener that calls onBackPressed. false
         * gives the drawer toggle, whose taps open the drawer.
         */
        public void setBackEnabled(boolean enabled) {
            // in a Toolbar a change of this option resets the icon, so the toggle sets its icon again after it
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
            drawerToggle.setDrawerIndicatorEnabled(!enabled);
            drawerToggle.syncState();
        }
    }

    /** Holds posted navigation while the activity is paused, and runs it once it resumes. */
    public static class PauseHandler extends Handler {
        /**
         * Runnables run in the order they were held.
         */
        private final ArrayList<Runnable> held = new ArrayList<>();
        /**
         * Starts true, so nothing runs before the activity's first onPostResume.
         */
        private boolean paused = true;

        public PauseHandler() {
            // Bound to the main looper, so flush runs on the UI thread, where fragment
            // transactions are made.
            super(Looper.getMainLooper());
        }

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
            // Posted rather than run inline, so the held work runs after onPostResume has
            // returned.
            post(flush);
        }

        public void hold(Runnable runnable) {
            held.add(runnable);
            // While resumed, a held runnable runs on the next pass of the loop; while paused, it
            // waits for resume. Extra posted flushes do nothing once the list is empty.
            if (!paused) {
                post(flush);
            }
        }

        // Runs the held navigation, unless a pause came after it was posted.
        private final Runnable flush = new Runnable() {
            @Override
            public void run() {
                // paused is checked before each item, so a pause during a run leaves the rest held
                // for the next resume. Each item is removed before it runs, so a nested flush
                // cannot run it twice.
                while (!paused && !held.isEmpty()) {
                    held.remove(0).run();
                }
            }
        };
    }

    /** Reads the stored ad flags into AppHelper. */
    private class ConfigTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs on a worker thread; each flag is off when the config never stored it.
            AppHelper.nativeAdEnabled = AppHelper.prefs.getBoolean("enableNativeAd", false);
            AppHelper.nativeAdHomeEnabled = AppHelper.prefs.getBoolean("enableNativeAdHome", false);
            AppHelper.nativeAdCategoryEnabled = AppHelper.prefs.getBoolean("enableNativeAdCategory", false);
            AppHelper.nativeAdRecipeEnabled = AppHelper.prefs.getBoolean("enableNativeAdRecipe", false);
            AppHelper.exitInterEnabled = AppHelper.prefs.getBoolean("enableExitInter", false);
            // Only the exact string "true" counts: "True" or a missing value gives false.
            return "true".equals(AppHelper.prefs.getString("videosEnabled", "false"));
        }
    }

    /** Loads the categories the store holds and lists them in the drawer's header. */
    private class SyncTask extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(Void... voids) {
            // Reads the store on a worker thread; the result reaches onPostExecute on the main
            // thread.
            return appHelper.recipeStore.getCategoryArray();
        }

        @Override
        protected void onPostExecute(JSONArray categories) {
            // Runs on the main thread, where the header's views may be touched. The two fonts are
            // read from the assets on every run, and the adapter gets the fragment manager to open
            // category pages.
            RecyclerView list = (RecyclerView) headerView.findViewById(R.id.nav_categories);
            list.setLayoutManager(new LinearLayoutManager(MainActivity.this));
            list.setAdapter(new CategoryAdapter(categories, Typeface.createFromAsset(getAssets(), "WorkSans-Bold.ttf"),
                    Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf"), getSupportFragmentManager()));
        }
    }
}
