/*
 * Shows a two-column recipe grid for a category, a search term or the stored favourites.
 * onCreateView builds the view once and calls loadPage. For favourites, loadPage reads
 * followStore. Otherwise, when online, it requests the grid endpoint, saves the reply as an
 * offline page in recipeStore and shows it; offline, or on any failure, it falls back to
 * showStoredPage with the same page key. showList hands the recipes to buildRows, which fills the
 * parallel row lists that both the span lookup and RecipeGridAdapter read. toggleFavourite and
 * loadCategoryDetails are public and work on the adapter that is already built.
 */
package com.garrivia.chineserecipes.categories;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.home.RecipeGridAdapter;
import com.garrivia.chineserecipes.models.Category;
import com.garrivia.chineserecipes.models.Recipe;
import com.garrivia.chineserecipes.utils.AppHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recipe grid of a category page, a search page or the favourites. Arguments: "category" (a
 * Category whose url is the key or search term) and "type" ("category", "search", "favourites").
 */
public class CategoryGridFragment extends Fragment {
    /**
     * Set from each online reply's "popinAd" object, and null when the reply has none.
     */
    public JSONObject popinAd = null;
    View rootView;
    RecyclerView recyclerView;
    ProgressWheel progressWheel;
    TextView emptyText;
    RecipeGridAdapter adapter;
    AppHelper appHelper;
    Category category;
    /**
     * Stays "category" when the argument is missing or unreadable. Any value other than
     * "favourites" or "search" takes the category request path.
     */
    String type = "category";
    // the adapter keeps these lists, so they are refilled in place, never replaced
    final ArrayList<Recipe> recipes = new ArrayList<>();
    /**
     * Runs in parallel with viewTypes: entry n holds the row at adapter position n, and for recipe
     * rows it is the index into recipes.
     */
    final ArrayList<String> viewTypes = new ArrayList<>();
    final ArrayList<Integer> positions = new ArrayList<>();

    public CategoryGridFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // built once, so coming back from a recipe keeps the list without a new request
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_category_grid, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.category_recycleView);
            progressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
            emptyText = (TextView) rootView.findViewById(R.id.empty_text);
            // Assumes the host activity is MainActivity; any other host makes this cast throw.
            appHelper = ((MainActivity) getActivity()).appHelper;
            try {
                // Missing arguments throw and are caught here. That leaves category null and type
                // at its default, and the check below then substitutes an empty Category.
                category = (Category) getArguments().getSerializable("category");
                type = getArguments().getString("type", "category");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (category == null) {
                category = new Category();
            }
            // Two columns: with the span lookup below, a recipe card fills one column and every
            // other row fills both.
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // recipe cards take one column, the header and chip rows the full width
                    try {
                        return viewTypes.get(position).equals("recipe") ? 1 : 2;
                    } catch (Exception e) {
                        // A position outside viewTypes falls back to full width instead of
                        // throwing during layout.
                        return 2;
                    }
                }
            });
            recyclerView.setLayoutManager(layoutManager);
            emptyText.setVisibility(View.GONE);
            try {
                // Only synchronous failures reach this catch, for example while building the
                // request. Network failures are handled inside loadPage's callbacks.
                loadPage();
            } catch (Exception e) {
                e.printStackTrace();
                showEmpty(R.string.no_results);
            }
        }
        return rootView;
    }

    private void loadPage() {
        if (type.equals("favourites")) {
            // Favourites come only from the local store, with no chips and zero counts, and no
            // request is made.
            showList(appHelper.followStore.getFavourites(), null, 0, 0);
            return;
        }
        // For a search with key "noodles" and language "en", the page key becomes
        // "search-ennoodles"; a category page uses its key unchanged.
        final String key = category.getUrl();
        // offline key: the category key, or "search-" + language + term (as GCMIntentService stores it)
        final String pageKey = type.equals("search") ? "search-" + AppHelper.language + key : key;
        // Offline, the stored page is shown at once and no request is sent.
        if (!AppHelper.isOnline(getActivity(), false)) {
            showStoredPage(pageKey);
            return;
        }
        // The endpoint base is stored Base64-encoded and decoded on each call. Search adds the
        // language, and both forms append appHelper's common parameters.
        String base = new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT));
        String url;
        if (type.equals("search")) {
            // The one-argument URLEncoder.encode uses the platform's default charset.
            url = base + "?type=search&lang=" + AppHelper.language + "&page=" + URLEncoder.encode(key) + appHelper.getUrlParams();
        } else {
            url = base + "?type=category&page=" + URLEncoder.encode(key) + appHelper.getUrlParams();
        }
        // Every later path hides the wheel again, through showList or showEmpty.
        progressWheel.setVisibility(View.VISIBLE);
        appHelper.getHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // A reply that is not JSON, or that has no "recipes" array, throws here and
                    // ends in the stored-page fallback below.
                    JSONObject reply = new JSONObject(new String(response));
                    JSONArray recipeData = reply.getJSONArray("recipes");
                    JSONArray topChips = reply.optJSONArray("topChips");
                    popinAd = reply.optJSONObject("popinAd");
                    // The name is filled only when the argument gave none. If the reply also lacks
                    // "name", the key itself becomes the title.
                    if (isEmpty(category.getName())) {
                        category.setName(reply.optString("name", key));
                    }
                    // The image is taken only when the argument had none and the reply's "img" is
                    // non-empty.
                    if (isEmpty(category.getImageUrl()) && !reply.optString("img", "").isEmpty()) {
                        category.setImageUrl(reply.getString("img"));
                    }
                    // Saving is done in its own try, so a failed save still shows the fresh list.
                    // The page is stored under pageKey with the offline flag 1.
                    try {
                        Category page = new Category();
                        page.setUrl(pageKey);
                        page.setName(category.getName());
                        page.setRecipeData(recipeData.toString());
                        if (topChips != null) {
                            page.setTopChips(topChips.toString());
                        }
                        appHelper.recipeStore.saveCategoryPage(page, type, AppHelper.language, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Like and favourite counts default to 0 when the reply lacks them.
                    showList(parseRecipes(recipeData), topChips, reply.optInt("likeCount", 0), reply.optInt("favCount", 0));
                } catch (Exception e) {
                    e.printStackTrace();
                    // The stored page is read under the same key that a successful reply would
                    // have saved.
                    showStoredPage(pageKey);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Any HTTP failure ends up in showStoredPage, which shows the no-internet text
                // when nothing was saved.
                showStoredPage(pageKey);
            }
        });
    }

    /**
     * Rebuilds the grid from the page saved under pageKey. Counts are not stored, so 0 is passed
     * for both. A missing page, or stored JSON that fails to parse, shows the no-internet text.
     */
    private void showStoredPage(String pageKey) {
        try {
            Category page = appHelper.recipeStore.getPage(pageKey);
            if (page == null) {
                showEmpty(R.string.no_internet);
                return;
            }
            if (isEmpty(category.getName())) {
                category.setName(page.getName());
            }
            // A null or empty chips string gives null, so buildRows adds no chip row.
            JSONArray topChips = isEmpty(page.getTopChips()) ? null : new JSONArray(page.getTopChips());
            showList(parseRecipes(new JSONArray(page.getRecipeData())), topChips, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            showEmpty(R.string.no_internet);
        }
    }

    // also used by RecipeDetailFragment for the "?type=recipes" reply
    static ArrayList<Recipe> parseRecipes(JSONArray data) {
        // Each element that is an object with a string "id" becomes a Recipe, and its other fields
        // default to "". Elements that fail are logged and skipped, so the result can be shorter
        // than the input while keeping its order.
        ArrayList<Recipe> list = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject o = data.getJSONObject(i);
                Recipe recipe = new Recipe();
                recipe.setId(o.getString("id"));
                recipe.setName(o.optString("name", ""));
                recipe.setImageUrl(o.optString("img", ""));
                recipe.setDuration(o.optString("duration", ""));
                recipe.setServes(o.optString("serves", ""));
                recipe.setCalorie(o.optString("calorie", ""));
                recipe.setIngredients(o.optString("ingredients", ""));
                recipe.setDirections(o.optString("directions", ""));
                recipe.setFavCount(o.optString("favCount", ""));
                list.add(recipe);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    // rows: the header, the chip list when there are chips, then one card per recipe
    private void buildRows(ArrayList<Recipe> list, boolean hasChips) {
        // Refills the shared lists in place. For example, 3 recipes with chips give viewTypes
        // [topCard, topChipList, recipe, recipe, recipe] and positions [0, 0, 0, 1, 2].
        recipes.clear();
        recipes.addAll(list);
        viewTypes.clear();
        positions.clear();
        viewTypes.add("topCard");
        positions.add(0);
        if (hasChips) {
            viewTypes.add("topChipList");
            positions.add(0);
        }
        for (int i = 0; i < recipes.size(); i++) {
            viewTypes.add("recipe");
            positions.add(i);
        }
    }

    private void showList(ArrayList<Recipe> list, JSONArray topChips, int likeCount, int favCount) {
        try {
            progressWheel.setVisibility(View.GONE);
            // The title is set before the emptiness check, so an empty page still shows its name.
            showTitle();
            // On an empty list any earlier adapter stays attached, and the empty text is shown
            // over it.
            if (list == null || list.isEmpty()) {
                showEmpty(R.string.no_results);
                return;
            }
            buildRows(list, topChips != null && topChips.length() > 0);
            String key = category.getUrl();
            // Following is checked only for non-favourites pages that have a key, and it is always
            // false on the favourites page.
            boolean following = !type.equals("favourites") && key != null && appHelper.followStore.isFollowing(key);
            // A new adapter is built on every call. A missing chips array becomes an empty one,
            // the online flag is read once here, and the three fonts are loaded from assets each
            // time.
            adapter = new RecipeGridAdapter(recipes, topChips == null ? new JSONArray() : topChips, viewTypes, positions, type,
                    getResources().getIntArray(R.array.topchip_colors), font("WorkSans-Medium.ttf"), font("Roboto-Light.ttf"),
                    font("WorkSans-ExtraBold.ttf"), getActivity().getSupportFragmentManager(), ImageLoader.getInstance(), this,
                    AppHelper.isOnline(getActivity(), false), (MainActivity) getActivity(), category, likeCount, favCount,
                    appHelper, following, new ArrayList<NativeAppInstallAd>());
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showEmpty(int message) {
        try {
            progressWheel.setVisibility(View.GONE);
            emptyText.setText(message);
            emptyText.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Typeface font(String name) {
        // createFromAsset throws when the asset is missing; showList's catch then leaves the grid
        // without an adapter.
        return Typeface.createFromAsset(getActivity().getAssets(), name);
    }

    static boolean isEmpty(String s) {
        // Also used by RecipeDetailFragment; null and "" count as empty.
        return s == null || s.isEmpty();
    }

    private void showTitle() {
        try {
            // Called again from onResume, so the title returns after navigating back.
            if (!isEmpty(category.getName())) {
                getActivity().setTitle(category.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the page's counts (after a follow change) into the header. */
    public void loadCategoryDetails(String url) {
        try {
            // The url is used exactly as given. Both counts are read with getInt, so a reply
            // missing either leaves the header unchanged. adapter is null until a list has been
            // shown.
            appHelper.getHttpClient().get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {
                        JSONObject reply = new JSONObject(new String(response));
                        if (adapter != null) {
                            adapter.setCounts(reply.getInt("likeCount"), reply.getInt("favCount"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // the header keeps the counts it shows
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toggleFavourite(Recipe recipe) {
        try {
            String msg;
            // The favourite check is by recipe id and decides between removing and adding.
            if (appHelper.followStore.isFavourite(recipe.getId())) {
                appHelper.followStore.removeFavourite(recipe.getId());
                msg = getString(R.string.favourite_removed);
            } else {
                appHelper.followStore.addFavourite(recipe);
                msg = getString(R.string.favourite_added);
            }
            ((MainActivity) getActivity()).showMessage(msg, false, null, "", "");
            // Only the favourites page rebuilds its rows from the store. Because the adapter holds
            // the same list objects, notifyDataSetChanged is enough. Other pages keep their grid
            // as it is.
            if (type.equals("favourites") && adapter != null) {
                buildRows(appHelper.followStore.getFavourites(), false);
                adapter.notifyDataSetChanged();
                // After the last favourite is removed, the adapter still holds the header row and
                // the empty text is shown as well.
                if (recipes.isEmpty()) {
                    showEmpty(R.string.no_results);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showTitle();
    }
}
