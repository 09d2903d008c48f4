package com.garrivia.chineserecipes.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.categories.CategoryGridFragment;
import com.garrivia.chineserecipes.categories.HomeFragment;
import com.garrivia.chineserecipes.categories.RecipeDetailFragment;
import com.garrivia.chineserecipes.models.ArticleList;
import com.garrivia.chineserecipes.models.BannerItem;
import com.garrivia.chineserecipes.models.Category;
import com.garrivia.chineserecipes.models.CategoryItem;
import com.garrivia.chineserecipes.models.Recipe;
import com.garrivia.chineserecipes.utils.AppHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;

/**
 * Home screen feed. Row i has kind viewTypes[i], one of HomeFragment's row codes: ID_CATEGORIES_STICKY
 * category cards, ID_HOME_BANNER banner, ID_CATEGORIES_TOP hero pager, ID_TOP_CHIPS top chips,
 * ID_CATEGORIES_CORE category list, ID_PREMIUM_BANNER recipe list, ID_HEADER_HOME featured header,
 * ID_INAPPAD banner native ad. Except for the hero and chip rows, each row reads its item at dataIndexes[i] from the list for its kind.
 * Both lists must cover every row up to itemCount, which is fixed at construction.
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Hero tiles for the ID_CATEGORIES_TOP pager, read by HeroPagerAdapter; each object is read
     * for "name", "img", "category" and an optional "displayflag".
     */
    private final JSONArray heroes;
    /**
     * Chip definitions read for "name" and "category"; the ID_TOP_CHIPS row rebuilds one chip view
     * per object on every bind.
     */
    private final JSONArray topChips;
    /**
     * Categories indexed by dataIndexes for ID_CATEGORIES_STICKY rows; the empty list created here
     * is replaced by the constructor's argument.
     */
    private ArrayList<Category> categories = new ArrayList<Category>();
    /**
     * Banner items indexed by dataIndexes for ID_HOME_BANNER rows.
     */
    private final ArrayList<BannerItem> banners;
    /**
     * Accent colors read at position % 4 and (position + 1) % 4, so at least four entries are
     * needed; a shorter array makes the color step throw, and its catch skips only that step.
     */
    private final int cardColors[];
    private final Typeface bodyFont;
    private final Typeface titleFont;
    private final Typeface headingFont;
    private final FragmentManager fragmentManager;
    private final ArrayList<Integer> viewTypes;
    private final ArrayList<Integer> dataIndexes;
    private final ImageLoader imageLoader;
    /**
     * Row count reported to RecyclerView; rows cannot be added or removed later because nothing
     * changes this value.
     */
    private final int itemCount;
    /**
     * Positions of ID_INAPPAD rows whose holders have been created; setBannerAds re-binds exactly
     * these rows, so an ad row not yet created picks up the new ads on its first bind instead.
     */
    private ArrayList<Integer> adItemPositions = new ArrayList<Integer>();
    /**
     * Positions of ID_CATEGORIES_CORE rows whose data index is 0 or 1, the only lists whose
     * CategoryListAdapter looks up a category ad; setCategoryAds re-binds these rows.
     */
    private ArrayList<Integer> listAdPositions = new ArrayList<Integer>();
    /**
     * One entry per category list, each 1 to 3, giving the inner position of that list's ad card;
     * it is drawn once here, so a list keeps the same ad slot every time it is re-bound.
     */
    private ArrayList<Integer> randomAdCounts = new ArrayList<Integer>();
    /**
     * Positions of every ID_CATEGORIES_CORE row created so far; refreshFollowState re-binds them
     * so the follow buttons show the stored state.
     */
    private ArrayList<Integer> categoryListPositions = new ArrayList<Integer>();
    /**
     * Native ads for ID_INAPPAD rows, indexed by the row's data index; a row whose index is past
     * the end hides its ad view.
     */
    private ArrayList<NativeAppInstallAd> bannerAds = new ArrayList<NativeAppInstallAd>();
    /**
     * Native ads for the first two category lists, indexed by the list index; empty until
     * setCategoryAds supplies them.
     */
    private ArrayList<NativeAppInstallAd> categoryAds = new ArrayList<NativeAppInstallAd>();
    /**
     * When true, the sticky row at position 4 gets an AdView in its card strip and its second
     * recipe card is not bound.
     */
    private final boolean showNativeAds;
    private Context context;
    private LayoutInflater inflater;
    private Typeface recipeFont;
    private HeroPagerAdapter heroPagerAdapter;
    private DisplayImageOptions bannerOptions;
    private DisplayImageOptions heroOptions;
    /**
     * Width in dp units given to the sticky row's AdView, divided by three; 0 stops the AdView
     * from being added.
     */
    private int containerWidth = 0;
    /**
     * Pager side padding in pixels; the default of 20 is overwritten in the constructor from
     * displayWidth.
     */
    private int padding = 20;
    /**
     * Derived from padding in the constructor: a quarter of it in compact layout, half of it
     * otherwise.
     */
    private int itemSpacing = 5;
    /**
     * Position of the ID_HEADER_HOME row, set when its holder is created; until then it is 0, so
     * an earlier setFeaturedList re-binds row 0 instead.
     */
    private int headerPosition = 0;
    private float displayWidth;
    private ArrayList<CategoryItem> categoryLists;
    private ArrayList<ArticleList> recipeLists;
    /**
     * Featured list shown by the ID_HEADER_HOME row; while null that row hides both of its
     * layouts.
     */
    private ArticleList featuredList;

    public HomeAdapter(JSONArray heroes,
                       JSONArray topChips,
                       ArrayList<Category> categories,
                       ArrayList<BannerItem> banners,
                       int itemCount,
                       ArrayList<Integer> viewTypes,
                       ArrayList<Integer> dataIndexes,
                       int[] cardColors,
                       Typeface bodyFont,
                       Typeface titleFont,
                       Typeface headingFont,
                       FragmentManager fragmentManager,
                       ImageLoader imageLoader,
                       LayoutInflater inflater,
                       int containerWidth,
                       Context context,
                       boolean showNativeAds,
                       float displayWidth,
                       ArrayList<CategoryItem> categoryLists,
                       ArrayList<ArticleList> recipeLists,
                       Typeface recipeFont,
                       ArrayList<NativeAppInstallAd> bannerAds,
                       ArticleList articleList) {
        this.heroes = heroes;
        this.topChips = topChips;
        this.categories = categories;
        this.banners = banners;
        this.itemCount = itemCount;
        this.viewTypes = viewTypes;
        this.dataIndexes = dataIndexes;
        this.cardColors = cardColors;
        this.bodyFont = bodyFont;
        this.titleFont = titleFont;
        this.headingFont = headingFont;
        this.fragmentManager = fragmentManager;
        this.imageLoader = imageLoader;
        this.inflater = inflater;
        this.containerWidth = containerWidth;
        this.context = context;
        this.recipeFont = recipeFont;
        this.showNativeAds = showNativeAds;
        this.bannerAds = bannerAds;
        // Banner images are cached on disk and in memory, fade in over 800 ms when they come from
        // the network, and show the default banner drawable while loading, on failure and for an
        // empty URI; resetting the view first stops a reused image view from showing the previous
        // picture.
        bannerOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .displayer(new FadeInBitmapDisplayer(800, true, false, false))
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.banner_default) // resource or drawable
                .showImageOnFail(R.drawable.banner_default)
                .showImageOnLoading(R.drawable.banner_default).build();
        // Same caching and fade as bannerOptions, but with the recipe placeholder drawable, for
        // hero pager images.
        heroOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .displayer(new FadeInBitmapDisplayer(800, true, false, false))
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.recipe_default2) // resource or drawable
                .showImageOnFail(R.drawable.recipe_default2)
                .showImageOnLoading(R.drawable.recipe_default2).build();

        // Padding is a share of the display width: for a width of 1080 it is 108 in compact layout
        // and 216 otherwise.
        padding = (int) (displayWidth * 0.1);
        if (!AppHelper.compactLayout)
            padding = (int) (displayWidth * 0.20);

        this.displayWidth = displayWidth;
        // For a width of 1080 this gives 27 in compact layout (108 / 4) and 108 otherwise (216 /
        // 2).
        itemSpacing = padding / 4;
        if (!AppHelper.compactLayout)
            itemSpacing = padding / 2;

        this.categoryLists = categoryLists;
        this.recipeLists = recipeLists;
        this.featuredList = articleList;
        // One pager adapter is created here and set on the hero pager at every bind, so all hero
        // rows page through the same heroes array.
        heroPagerAdapter = new HeroPagerAdapter(context);

        // Draws a value from 1 to 3 for each category list, so with three lists randomAdCounts
        // might hold [2, 1, 3]; CategoryListAdapter reads the entry for its list index.
        for (int i = 0; i < categoryLists.size(); i++) {
            randomAdCounts.add(new Random().nextInt(3) + 1);
        }

    }

    /**
     * Copies each category's following flag from the activity's follow store, matched by category
     * URL, into every category of every list, then re-binds the category-list rows created so far;
     * the re-bind builds a new CategoryListAdapter, which reads the updated flags.
     */
    public void refreshFollowState() {
        try {
            try {
                ((MainActivity) context).appHelper.followStore.open();
                // The store is opened before this loop and closed after it, so every isFollowing
                // lookup runs on the open store.
                for (int j = 0; j < categoryLists.size(); j++) {
                    for (int k = 0; k < categoryLists.get(j).getCategories().size(); k++) {
                        categoryLists.get(j).getCategories().get(k).setFollowing(((MainActivity) context).appHelper.followStore.isFollowing(categoryLists.get(j).getCategories().get(k).getUrl()));
                    }
                }
                ((MainActivity) context).appHelper.followStore.close();
                // Only rows recorded by onCreateViewHolder are notified; rows not yet created read
                // the new flags when they are first bound.
                for (Integer i : categoryListPositions)
                    notifyItemChanged(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Stores the new featured list and re-binds the header row, which shows it or hides itself if
     * the list is null.
     */
    public void setFeaturedList(ArticleList list) {
        try {
            featuredList = list;
            notifyItemChanged(headerPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the category ads and re-binds the category-list rows with data index 0 or 1, the
     * rows whose inner adapters look up an ad by list index.
     */
    public void setCategoryAds(ArrayList<NativeAppInstallAd> array) {
        try {
            categoryAds = array;
            for (Integer i : listAdPositions)
                notifyItemChanged(i);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Replaces the banner ads and re-binds every ID_INAPPAD row created so far; each reads its ad
     * from the new list by data index.
     */
    public void setBannerAds(ArrayList<NativeAppInstallAd> array) {
        try {
            bannerAds = array;
            for (Integer i : adItemPositions)
                notifyItemChanged(i);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends a follow or unfollow request for one category and, on a positive reply, records the
     * new state in the follow store; the caller has already changed the on-screen state, so the
     * store may lag it until the reply arrives.
     */
    private void requestFollowCategory(final boolean follow,
                                       final String categoryUrl,
                                       final String categoryName) {
        try {
            // The base endpoint is decoded from the Base64 constant at call time; the query is
            // appended to it.
            String session = new String(Base64.decode("aHR0cDovL2Nvb2tib29rYXBwLmluL1JJQS9ub2xhbkFwaS5waHA=", Base64.DEFAULT));
            String action = "&follow=true";
            if (!follow) {
                action = "&follow=false";
            }
            // The one-argument URLEncoder.encode uses the platform default charset; for an
            // unfollow of category "x/y" the query becomes
            // "?followCat&category=x%2Fy&follow=false" followed by the helper's URL parameters.
            final String url = session + "?followCat" + "&category=" + URLEncoder.encode(categoryUrl) + action + ((MainActivity) context).appHelper.getUrlParams();
            // The handler runs after the request returns; nothing in this method waits for it, so
            // the method returns as soon as the request is queued.
            AsyncHttpResponseHandler performFollow = new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {
                        String responseStr = new String(response);
                        // Any body containing "true" in any letter case counts as success; only
                        // then are the category URL, name and new state written to the follow
                        // store.
                        if (responseStr.toLowerCase().contains("true")) {
                            ((MainActivity) context).appHelper.followStore.open();
                            ((MainActivity) context).appHelper.followStore.setFollowing(categoryUrl, categoryName, follow);
                            ((MainActivity) context).appHelper.followStore.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried

                }

                // A failed request changes nothing in the store, so a later refreshFollowState
                // shows the old state.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }
            };

            ((MainActivity) context).appHelper.getHttpClient().get(url, performFollow);
        } catch (Exception e) {
            // A failure while building the URL or starting the request is only logged; no request
            // is sent and the store is untouched.
            e.printStackTrace();
        }
    }

    /**
     * Fixed at construction; viewTypes and dataIndexes must have at least this many entries or
     * lookups for the last rows throw.
     */
    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Since the type is the position, RecyclerView creates a separate holder per row and reuses it
     * only for that same row, which lets onCreateViewHolder treat viewType as a row index.
     */
    @Override
    public int getItemViewType(int position) {
        // here position equals viewType
        return position;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        // create a new view
        RecyclerView.ViewHolder viewHolder = null;
        // The viewType argument is the row position, so the row's kind is looked up from viewTypes
        // at that index.
        switch (viewTypes.get(viewType)) {
            case HomeFragment.ID_CATEGORIES_STICKY: {

                // Sticky category rows inflate the four-card layout; row 4 additionally gets an
                // AdView below.
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_cards, viewGroup, false);
                viewHolder = new CategoryCardHolder(v);
                // the fifth row gets an AdMob banner placed among its cards
                if (viewType == 4) {
                    try {
                        // The AdView is added only when ads are enabled, an inflater was supplied
                        // and the container width is known.
                        if (showNativeAds && inflater != null && containerWidth > 0) {
                            try {
                                View adLayout = inflater.inflate(R.layout.native_ad,
                                        ((CategoryCardHolder) viewHolder).cardsContainer, false);
                                AdView adView = new AdView(context);
                                // The ad is a third of the container width less 12 by 208 dp
                                // units, so a 360-wide container gives a 108 by 208 ad.
                                adView.setAdSize(new AdSize((containerWidth / 3) - 12, 208));
                                adView.setAdUnitId(context.getString(R.string.native_admob_id));
                                LinearLayout adContainer = (LinearLayout) adLayout.findViewById(R.id.linFix);
                                adContainer.addView(adView);
                                ((CategoryCardHolder) viewHolder).cardsContainer.addView(adLayout, 1);
                                AdRequest adRequest = new AdRequest.Builder().build();
                                // The ad starts loading as soon as the holder is created, before
                                // the row is bound.
                                adView.loadAd(adRequest);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                break;
            }
            case HomeFragment.ID_HOME_BANNER: {

                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.banner_cards, viewGroup, false);
                viewHolder = new BannerCardHolder(v);
                break;
            }

            case HomeFragment.ID_CATEGORIES_TOP: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hero_tile_viewpager, viewGroup, false);
                viewHolder = new HeroHolder(v);
                break;
            }

            case HomeFragment.ID_INAPPAD: {
                // Banner AdMob cards
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.banner_cards_nativead, viewGroup, false);
                viewHolder = new AppInstallAdHolder(v);
                try {
                    // Records this ad row once so setBannerAds can re-bind it; contains() keeps
                    // the list free of duplicates.
                    if (!adItemPositions.contains(viewType)) {
                        adItemPositions.add(viewType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // This break sits outside the case braces but still ends the ID_INAPPAD case.
            break;

            case HomeFragment.ID_TOP_CHIPS: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.topchip_wrap_view, viewGroup, false);
                viewHolder = new TopChipHolder(v);
                break;
            }

            case HomeFragment.ID_CATEGORIES_CORE: {

                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_lists_cards, viewGroup, false);
                viewHolder = new CategoryListHolder(v);
                try {
                    if (!listAdPositions.contains(viewType)) {
                        // Only the first two category lists (data index 0 or 1) are registered for
                        // ad refreshes, matching the categoryIndex < 2 check in
                        // CategoryListAdapter.
                        if (dataIndexes.get(viewType) < 2) {
                            listAdPositions.add(viewType);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Every category-list row is recorded so refreshFollowState can re-bind it
                    // after the follow store changes.
                    if (!categoryListPositions.contains(viewType)) {
                        categoryListPositions.add(viewType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case HomeFragment.ID_PREMIUM_BANNER: {

                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.banner_lists_cards, viewGroup, false);
                // Recipe-list rows reuse the banner list layout and the CategoryListHolder, and
                // are filled by BannerListAdapter.
                viewHolder = new CategoryListHolder(v);
                break;
            }

            case HomeFragment.ID_HEADER_HOME: {

                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.banner_lists_cards, viewGroup, false);
                viewHolder = new CategoryListHolder(v);
                // Remembers the header row so setFeaturedList can re-bind it.
                headerPosition = viewType;
                break;
            }
        }
        // A kind not handled by the switch leaves viewHolder null, so viewTypes must hold only the
        // codes listed above.
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        // Each case casts the holder to the type its kind created in onCreateViewHolder.
        switch (viewTypes.get(position)) {

            case HomeFragment.ID_INAPPAD: {

                try {
                    final AppInstallAdHolder appInstallAdHolder = (AppInstallAdHolder) viewHolder;
                    NativeAppInstallAd nativeAppInstallAd = null;
                    // The data index selects the ad in bannerAds; an index at or past its size
                    // leaves nativeAppInstallAd null and the ad view is hidden.
                    int datacard = dataIndexes.get(position);
                    if (bannerAds.size() > datacard) {
                        try {
                            nativeAppInstallAd = bannerAds.get(datacard);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (nativeAppInstallAd != null) {
                        // Registers the holder's views as the ad's asset views so the ad view
                        // knows which child shows the headline, body, action button, icon, price
                        // and store.
                        appInstallAdHolder.adView.setHeadlineView(appInstallAdHolder.headlineView);
                        appInstallAdHolder.adView.setBodyView(appInstallAdHolder.bodyView);
                        appInstallAdHolder.adView.setCallToActionView(appInstallAdHolder.ctaButton);
                        appInstallAdHolder.adView.setIconView(appInstallAdHolder.iconView);
                        appInstallAdHolder.adView.setPriceView(appInstallAdHolder.priceView);
                        appInstallAdHolder.adView.setStoreView(appInstallAdHolder.storeView);
                        // The ad icon is loaded through the image loader from its URI rather than
                        // set as a drawable.
                        imageLoader.displayImage(nativeAppInstallAd.getIcon().getUri().toString(), appInstallAdHolder.iconView);
                        MediaView mediaView = (MediaView)
                                appInstallAdHolder.adView.findViewById(R.id.appinstall_media);
                        appInstallAdHolder.adView.setMediaView(mediaView);
                        ((TextView) appInstallAdHolder.adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
                        ((TextView) appInstallAdHolder.adView.getBodyView()).setText(nativeAppInstallAd.getBody());
                        ((Button) appInstallAdHolder.adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
                        ((TextView) appInstallAdHolder.adView.getHeadlineView()).setTypeface(headingFont);
                        ((TextView) appInstallAdHolder.adView.getBodyView()).setTypeface(bodyFont);
                        try {
                            // Position picks one of four colors, so row 6 uses cardColors[2].
                            appInstallAdHolder.cardView.setCardBackgroundColor(cardColors[position % 4]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A missing price makes its view INVISIBLE rather than GONE, so the card
                        // keeps the same layout whether or not a price is shown.
                        if (nativeAppInstallAd.getPrice() == null) {
                            appInstallAdHolder.adView.getPriceView().setVisibility(View.INVISIBLE);
                        } else {
                            appInstallAdHolder.adView.getPriceView().setVisibility(View.VISIBLE);
                            ((TextView) appInstallAdHolder.adView.getPriceView()).setText(nativeAppInstallAd.getPrice());
                            ((TextView) appInstallAdHolder.adView.getPriceView()).setTypeface(bodyFont);
                        }

                        // Same rule as price: a missing store name hides the view but keeps its
                        // space.
                        if (nativeAppInstallAd.getStore() == null) {
                            appInstallAdHolder.adView.getStoreView().setVisibility(View.INVISIBLE);
                        } else {
                            appInstallAdHolder.adView.getStoreView().setVisibility(View.VISIBLE);
                            ((TextView) appInstallAdHolder.adView.getStoreView()).setText(nativeAppInstallAd.getStore());
                            ((TextView) appInstallAdHolder.adView.getStoreView()).setTypeface(bodyFont);
                        }

                        appInstallAdHolder.adView.setVisibility(View.VISIBLE);
                        // The ad object is attached after its asset views are registered and
                        // filled.
                        appInstallAdHolder.adView.setNativeAd(nativeAppInstallAd);
                    } else {
                        // With no ad for this index the whole ad view collapses; a later
                        // setBannerAds re-binds the row and can show it.
                        appInstallAdHolder.adView.setVisibility(View.GONE);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case HomeFragment.ID_HEADER_HOME: {
                final CategoryListHolder cardHolder = (CategoryListHolder) viewHolder;
                try {
                    // featuredList may still be null when the row is first bound; setFeaturedList
                    // re-binds this row when the list arrives.
                    ArticleList list = featuredList;
                    if (list != null) {
                        // Both layouts are set visible because an earlier bind with a null list
                        // may have hidden them.
                        cardHolder.layout.setVisibility(View.VISIBLE);
                        cardHolder.secondaryLayout.setVisibility(View.VISIBLE);
                        // A new layout manager and adapter are set on every bind, replacing the
                        // previous list's items with the current featured list's.
                        cardHolder.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                        cardHolder.recyclerView.setHasFixedSize(true);
                        cardHolder.recyclerView.setAdapter(new BannerListAdapter(list.getCategories()));
                        cardHolder.headingView.setTypeface(headingFont);
                        // Heading is the list name in upper case.
                        cardHolder.headingView.setText(list.getName().toUpperCase());
                        cardHolder.moreButton.setTypeface(bodyFont);
                    } else {
                        try {
                            // With no featured list both layouts collapse, taking the header row
                            // out of sight.
                            cardHolder.secondaryLayout.setVisibility(View.GONE);
                            cardHolder.layout.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // On any error while binding, the outer layout is hidden so a half-filled
                    // header is not shown.
                    try {
                        cardHolder.layout.setVisibility(View.GONE);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    e.printStackTrace();
                }
                break;
            }

            case HomeFragment.ID_PREMIUM_BANNER: {
                final CategoryListHolder cardHolder = (CategoryListHolder) viewHolder;
                try {
                    // The data index picks one of recipeLists; an index past the end throws and
                    // the catch hides the row's layout.
                    ArticleList list = recipeLists.get(dataIndexes.get(position));
                    if (list != null) {
                        // Recipe lists reuse BannerListAdapter, which wraps the list's categories
                        // with an empty spacer card at each end.
                        cardHolder.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                        cardHolder.recyclerView.setHasFixedSize(true);
                        cardHolder.recyclerView.setAdapter(new BannerListAdapter(list.getCategories()));

                        cardHolder.headingView.setTypeface(headingFont);
                        cardHolder.headingView.setText(list.getName().toUpperCase());

                        cardHolder.moreButton.setTypeface(bodyFont);
                    }
                } catch (Exception e) {
                    try {
                        // Once hidden here, the layout stays hidden for this holder, since no
                        // branch of this case sets it visible.
                        cardHolder.layout.setVisibility(View.GONE);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    e.printStackTrace();
                }
                break;
            }

            case HomeFragment.ID_CATEGORIES_CORE: {
                final CategoryListHolder cardHolder = (CategoryListHolder) viewHolder;
                try {
                    // The data index picks one of categoryLists; the same index selects the list's
                    // ad slot and ad in CategoryListAdapter.
                    CategoryItem list = categoryLists.get(dataIndexes.get(position));
                    if (list != null) {
                        cardHolder.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                        // The list index is passed so the inner adapter can read its
                        // randomAdCounts entry and decide whether to show a category ad.
                        cardHolder.recyclerView.setAdapter(new CategoryListAdapter(list.getCategories(), dataIndexes.get(position)));

                        cardHolder.headingView.setTypeface(headingFont);
                        cardHolder.headingView.setText(list.getName().toUpperCase());

                        cardHolder.moreButton.setTypeface(bodyFont);
                    }
                } catch (Exception e) {
                    try {
                        // An error hides the row's layout, for example when the data index is
                        // outside categoryLists.
                        cardHolder.layout.setVisibility(View.GONE);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    e.printStackTrace();
                }
                break;
            }

            case HomeFragment.ID_TOP_CHIPS: {
                TopChipHolder cardHolder = (TopChipHolder) viewHolder;
                try {
                    // Chips are rebuilt from scratch on every bind, so clearing first stops a
                    // re-bind from adding a second set.
                    cardHolder.chipLayout.removeAllViews();

                    for (int k = 0; k < topChips.length(); k++) {

                        View viewChip = LayoutInflater.from(context).inflate(R.layout.topchip_new_chips, cardHolder.chipLayout, false);

                        TextView text = (TextView) viewChip.findViewById(R.id.topchiptext);
                        // Missing "name" or "category" keys throw and abort the loop, leaving only
                        // the chips built so far.
                        text.setText(topChips.getJSONObject(k).getString("name"));
                        text.setTypeface(bodyFont);
                        CardView card = (CardView) viewChip.findViewById(R.id.topchipview);
                        card.setCardBackgroundColor(Color.parseColor("#e4e4e4"));
                        // The loop index is copied into a final variable so the click listener
                        // reads this chip's entry.
                        final int index = k;
                        viewChip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // A category string containing the host literal is opened
                                    // through MainActivity.openLink; others open a category grid
                                    // for that category.
                                    if (topChips.getJSONObject(index).getString("category").contains("recipehub.example")) {
                                        MainActivity.openLink(topChips.getJSONObject(index).getString("category"),
                                                topChips.getJSONObject(index).getString("name"), fragmentManager, false);
                                    } else {
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        Fragment fragment = new CategoryGridFragment();
                                        try {
                                            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        Bundle bundle = new Bundle();
                                        // A fresh Category carries only the chip's URL and name to
                                        // the grid fragment.
                                        Category category = new Category();
                                        category.setUrl(topChips.getJSONObject(index).getString("category"));
                                        category.setName(topChips.getJSONObject(index).getString("name"));
                                        bundle.putSerializable("category", category);
                                        bundle.putString("type", "category");
                                        fragment.setArguments(bundle);

                                        // Replacing the frame container and adding to the back
                                        // stack under the chip name lets the back button return to
                                        // the home feed.
                                        fragmentTransaction.replace(R.id.frame_container, fragment);
                                        fragmentTransaction.addToBackStack(topChips.getJSONObject(index).getString("name"));
                                        fragmentTransaction.commit();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Tracking runs in its own try after navigation, so it happens
                                    // whether or not navigation succeeded; the label is the chip
                                    // name, " #", then the category string.
                                    AppHelper.trackEvent("Home Page Interactions", "Topchip clicked", topChips.getJSONObject(index).getString("name") + " #" + topChips.getJSONObject(index).getString("category"), false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        cardHolder.chipLayout.addView(viewChip);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case HomeFragment.ID_HOME_BANNER: {
                final BannerCardHolder cardHolder = (BannerCardHolder) viewHolder;

                try {
                    // The image comes from the banner at this row's data index and uses the banner
                    // placeholder while loading or on failure.
                    imageLoader.displayImage(banners.get(dataIndexes.get(position)).getImageUrl(), cardHolder.imageView, bannerOptions);
                    try {
                        cardHolder.titleView.setText(banners.get(dataIndexes.get(position)).getName().toUpperCase());
                        cardHolder.titleView.setTypeface(titleFont);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // A hidden banner collapses its title strip; no branch makes the strip
                        // visible again for this holder.
                        if (banners.get(dataIndexes.get(position)).isHidden()) {
                            cardHolder.linearLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The listener reads the banner by this row's position at click time; since
                    // each position has its own holder, the position stays tied to this banner
                    // row.
                    cardHolder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Banner URLs containing the host literal open through
                                // MainActivity.openLink with the banner name; other URLs open a
                                // category grid.
                                if (banners.get(dataIndexes.get(position)).getUrl().contains("recipehub.example")) {
                                    MainActivity.openLink(banners.get(dataIndexes.get(position)).getUrl(),
                                            banners.get(dataIndexes.get(position)).getName(), fragmentManager, false);
                                } else {
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    Fragment fragment = new CategoryGridFragment();
                                    try {
                                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Bundle bundle = new Bundle();
                                    Category category = new Category();
                                    category.setUrl(banners.get(dataIndexes.get(position)).getUrl());
                                    category.setName(banners.get(dataIndexes.get(position)).getName());
                                    // The banner image URL is passed on so the category grid can
                                    // show it.
                                    category.setImageUrl(banners.get(dataIndexes.get(position)).getImageUrl());
                                    bundle.putSerializable("category", category);
                                    bundle.putString("type", "category");
                                    fragment.setArguments(bundle);

                                    fragmentTransaction.replace(R.id.frame_container, fragment);
                                    fragmentTransaction.addToBackStack(category.getName());
                                    fragmentTransaction.commit();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // The tracking label is the banner name, " #", then its URL, and
                                // is sent whether or not navigation succeeded.
                                AppHelper.trackEvent("Home Page Interactions", "Banner tile clicked", banners.get(dataIndexes.get(position)).getName() + " #" + banners.get(dataIndexes.get(position)).getUrl(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // If the banner cannot be read at all, its image view is hidden and no
                        // click listener is set.
                        cardHolder.imageView.setVisibility(View.GONE);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            }

            case HomeFragment.ID_CATEGORIES_TOP: {
                final HeroHolder cardHolder = (HeroHolder) viewHolder;
                try {
                    // The shared heroPagerAdapter is set on every bind, so all hero pages come
                    // from the heroes array.
                    cardHolder.pager.setAdapter(heroPagerAdapter);
                    cardHolder.pager.setClipToPadding(false);
                    // At rest the pager is padded only on the right by twice the padding with
                    // clipping off, so the next hero peeks in: for padding 108 that is 216 pixels.
                    cardHolder.pager.setPadding(0, 0, padding * 2, 0);
                    // A rebound row replaces the listener its last bind added.
                    cardHolder.pager.clearOnPageChangeListeners();
                    cardHolder.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            // Pass
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            // Pass
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            try {
                                // When scrolling stops the right-only padding returns; while the
                                // user drags or the pager settles, the padding is split evenly
                                // (108 and 108 for padding 108).
                                if (state == ViewPager.SCROLL_STATE_IDLE) {
                                    cardHolder.pager.setClipToPadding(false);
                                    cardHolder.pager.setPadding(0, 0, padding * 2, 0);
                                } else {
                                    cardHolder.pager.setClipToPadding(false);
                                    cardHolder.pager.setPadding(padding, 0, padding, 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // If the pager cannot be set up, it is hidden so the row shows nothing
                        // rather than an empty pager.
                        cardHolder.pager.setVisibility(View.GONE);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                break;
            }

            case HomeFragment.ID_CATEGORIES_STICKY: {
                final CategoryCardHolder cardHolder = (CategoryCardHolder) viewHolder;
                try {
                    // The data index picks the category from categories; an index out of range
                    // throws and the outer catch hides the row.
                    final Category category = categories.get(dataIndexes.get(position));

                    if (category != null) {
                        cardHolder.headingView.setTypeface(titleFont);
                        cardHolder.headingView.setText(category.getName().toUpperCase());
                        cardHolder.moreButton.setTypeface(bodyFont);
                        try {
                            // Uses the color after the row's own, so row 4 uses cardColors[1]
                            // while an ad row at 4 would use cardColors[0].
                            cardHolder.moreCard.setCardBackgroundColor(cardColors[(position + 1) % 4]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // Tapping the heading area opens the whole category, either by link or as
                        // a category grid.
                        cardHolder.secondaryLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (category.getUrl().contains("recipehub.example")) {
                                        MainActivity.openLink(category.getUrl(), category.getName(), fragmentManager, false);
                                    } else {
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        Fragment fragment = new CategoryGridFragment();
                                        try {
                                            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        Bundle bundle = new Bundle();
                                        try {
                                            // Before opening, the category's image URL is set to
                                            // its first recipe's image; this changes the Category
                                            // object held in categories, and with no recipes it is
                                            // left as it was.
                                            category.setImageUrl(category.getRecipes().get(0).getImageUrl());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        bundle.putSerializable("category", category);
                                        bundle.putString("type", "category");
                                        fragment.setArguments(bundle);

                                        fragmentTransaction.replace(R.id.frame_container, fragment);
                                        fragmentTransaction.addToBackStack(category.getName());
                                        fragmentTransaction.commit();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // The tracking label is the category name, " #", then its URL.
                                    AppHelper.trackEvent("Home Page Interactions", "Category MORE button clicked", category.getName() + " #" + category.getUrl(), false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Recipes 0 to 3 fill cards 1 to 4; each card is handled in its own try so
                        // a short recipe list hides only the cards it cannot fill.
                        final ArrayList<Recipe> recipes = category.getRecipes();

                        try {
                            // With no first recipe this throws and the catch hides the first card.
                            cardHolder.titleView1.setText(recipes.get(0).getName());
                            cardHolder.titleView1.setTypeface(recipeFont);
                            imageLoader.displayImage(recipes.get(0).getImageUrl(), cardHolder.imageView1);
                            cardHolder.cardView1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        if (recipes.get(0).getId().contains("recipehub.example")) {
                                            // Host-matching recipe links open with
                                            // AppHelper.defaultTitle as their title. Others open a
                                            // RecipeDetailFragment with the recipe under "recipe".
                                            MainActivity.openLink(recipes.get(0).getId(), AppHelper.defaultTitle, fragmentManager, false);
                                        } else {
                                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                            Fragment fragment = new RecipeDetailFragment();
                                            try {
                                                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            Bundle bundle = new Bundle();
                                            // The recipe itself is passed to the detail fragment
                                            // under "recipe" and the back stack entry uses the
                                            // recipe name.
                                            bundle.putSerializable("recipe", recipes.get(0));
                                            fragment.setArguments(bundle);

                                            fragmentTransaction.replace(R.id.frame_container, fragment);
                                            fragmentTransaction.addToBackStack(recipes.get(0).getName());
                                            fragmentTransaction.commit();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // The action names the card slot, so this reads "Recipe
                                        // from home category #0".
                                        AppHelper.trackEvent("Home Page Interactions", "Recipe from home category #" + 0, recipes.get(0).getName() + " #" + recipes.get(0).getId(), false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // The card is made visible after a successful fill because an earlier
                            // bind may have hidden it.
                            cardHolder.cardView1.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                cardHolder.cardView1.setVisibility(View.GONE);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }


                        // The second card is skipped on the ad row (position 4 with ads on), where
                        // the AdView sits at index 1 of the card container; on other rows, or with
                        // ads off, it is filled like the first card.
                        if (!showNativeAds || position != 4) {
                            try {
                                cardHolder.titleView2.setText(recipes.get(1).getName());
                                cardHolder.titleView2.setTypeface(recipeFont);
                                imageLoader.displayImage(recipes.get(1).getImageUrl(), cardHolder.imageView2);
                                cardHolder.cardView2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            if (recipes.get(1).getId().contains("recipehub.example")) {
                                                MainActivity.openLink(recipes.get(1).getId(), AppHelper.defaultTitle, fragmentManager, false);
                                            } else {
                                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                Fragment fragment = new RecipeDetailFragment();
                                                try {
                                                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable("recipe", recipes.get(1));
                                                fragment.setArguments(bundle);

                                                fragmentTransaction.replace(R.id.frame_container, fragment);
                                                fragmentTransaction.addToBackStack(recipes.get(1).getName());
                                                fragmentTransaction.commit();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            AppHelper.trackEvent("Home Page Interactions", "Recipe from home category #" + 1, recipes.get(1).getName() + " #" + recipes.get(1).getId(), false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                cardHolder.cardView2.setVisibility(View.VISIBLE);

                            } catch (Exception e) {
                                e.printStackTrace();
                                // A missing second recipe hides the second card.
                                try {
                                    cardHolder.cardView2.setVisibility(View.GONE);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        // The third card is filled on every row, including the ad row.
                        try {
                            cardHolder.titleView3.setText(recipes.get(2).getName());
                            cardHolder.titleView3.setTypeface(recipeFont);
                            imageLoader.displayImage(recipes.get(2).getImageUrl(), cardHolder.imageView3);
                            cardHolder.cardView3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        if (recipes.get(2).getId().contains("recipehub.example")) {
                                            MainActivity.openLink(recipes.get(2).getId(), AppHelper.defaultTitle, fragmentManager, false);
                                        } else {
                                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                            Fragment fragment = new RecipeDetailFragment();
                                            try {
                                                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("recipe", recipes.get(2));
                                            fragment.setArguments(bundle);

                                            fragmentTransaction.replace(R.id.frame_container, fragment);
                                            fragmentTransaction.addToBackStack(recipes.get(2).getName());
                                            fragmentTransaction.commit();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        AppHelper.trackEvent("Home Page Interactions", "Recipe from home category #" + 2, recipes.get(2).getName() + " #" + recipes.get(2).getId(), false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            cardHolder.cardView3.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                cardHolder.cardView3.setVisibility(View.GONE);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        // The fourth card is filled only outside compact layout; in compact layout
                        // it is left as the layout defines it.
                        if (!AppHelper.compactLayout) {
                            try {
                                cardHolder.titleView4.setText(recipes.get(3).getName());
                                cardHolder.titleView4.setTypeface(recipeFont);
                                imageLoader.displayImage(recipes.get(3).getImageUrl(), cardHolder.imageView4);
                                cardHolder.cardView4.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            if (recipes.get(3).getId().contains("recipehub.example")) {
                                                MainActivity.openLink(recipes.get(3).getId(), AppHelper.defaultTitle, fragmentManager, false);
                                            } else {
                                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                Fragment fragment = new RecipeDetailFragment();
                                                try {
                                                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable("recipe", recipes.get(3));
                                                fragment.setArguments(bundle);

                                                fragmentTransaction.replace(R.id.frame_container, fragment);
                                                fragmentTransaction.addToBackStack(recipes.get(3).getName());
                                                fragmentTransaction.commit();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            AppHelper.trackEvent("Home Page Interactions", "Recipe from home category #" + 3, recipes.get(3).getName() + " #" + recipes.get(3).getId(), false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                cardHolder.cardView4.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                                try {
                                    // A missing fourth recipe hides the fourth card.
                                    cardHolder.cardView4.setVisibility(View.GONE);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any error reading the category hides the whole row layout; a null category
                    // leaves the row unbound instead.
                    try {
                        cardHolder.layout.setVisibility(View.GONE);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Pager adapter for the hero tiles, reading the outer heroes array, image loader, title font
     * and fragment manager; each page is a hero card view that opens its category when tapped.
     */
    private class HeroPagerAdapter extends PagerAdapter {

        private Context context;
        /**
         * Starts at 16 and is converted to pixels from 16 dp in the constructor, so on a
         * density-2.0 screen it becomes 32.
         */
        float textSizePx = 16;

        public HeroPagerAdapter(Context context) {
            try {
                this.context = context;
                textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The view returned by instantiateItem is itself the page key, so identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public int getCount() {
            // One page per hero object; an empty array gives an empty pager.
            return heroes.length();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // On a missing name the title is the empty string.
            String s = "";
            try {
                s = heroes.getJSONObject(position).getString("name").toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ViewGroup view = null;
            try {
                // The page is inflated and added to the container here; destroyItem removes the
                // same view when the pager drops the page.
                view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.hero_cards, container, false);
                container.addView(view);

                final CardView cardView = (CardView) view.findViewById(R.id.banner_rel);
                try {
                    // A missing "img" key only skips the image; the rest of the page is still
                    // built.
                    imageLoader.displayImage(heroes.getJSONObject(position).getString("img"), (ImageView) view.findViewById(R.id.heroimageView), heroOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The title strip is shown only when "displayflag" is present and equals the
                // string "true"; otherwise it stays as the layout defines it.
                if (heroes.getJSONObject(position).has("displayflag") && heroes.getJSONObject(position).getString("displayflag") != null && heroes.getJSONObject(position).getString("displayflag").equals("true")) {
                    ((TextView) view.findViewById(R.id.bannertext)).setText(heroes.getJSONObject(position).getString("name").toUpperCase());
                    ((TextView) view.findViewById(R.id.bannertext)).setTypeface(titleFont);
                    view.findViewById(R.id.banner_lin).setVisibility(View.VISIBLE);
                }

                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Hero categories containing the host literal open through
                            // MainActivity.openLink; others open a category grid.
                            if (heroes.getJSONObject(position).getString("category").contains("recipehub.example")) {
                                MainActivity.openLink(heroes.getJSONObject(position).getString("category"),
                                        heroes.getJSONObject(position).getString("name"), fragmentManager, false);
                            } else {
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                Fragment fragment = new CategoryGridFragment();
                                try {
                                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Bundle bundle = new Bundle();
                                Category category = new Category();
                                category.setUrl(heroes.getJSONObject(position).getString("category"));
                                category.setName(heroes.getJSONObject(position).getString("name"));
                                try {
                                    // The hero image is passed to the grid when present; a missing
                                    // "img" key is logged and the category opens without it.
                                    category.setImageUrl(heroes.getJSONObject(position).getString("img"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                bundle.putSerializable("category", category);
                                bundle.putString("type", "category");
                                fragment.setArguments(bundle);

                                // Unlike the other tiles, the fragment is also tagged with the
                                // category name, so it can be found by that tag.
                                fragmentTransaction.replace(R.id.frame_container, fragment, category.getName());
                                fragmentTransaction.addToBackStack(category.getName());
                                fragmentTransaction.commit();
                            }
                            try {
                                // Tracking sits inside the navigation try, so if navigation
                                // throws, this tap is not tracked.
                                AppHelper.trackEvent("Home Page Interactions", "Hero tile clicked", heroes.getJSONObject(position).getString("name") + " #" + heroes.getJSONObject(position).getString("category"), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added and returned as the key.
            container.removeView((View) object);
        }
    }

    /**
     * Holder for the hero row; bind uses only the pager, which is set up with the shared hero
     * adapter.
     */
    public static class HeroHolder extends RecyclerView.ViewHolder {
        public ViewPager pager;
        public TextView titleView;
        public CardView cardView;
        public LinearLayout linearLayout;

        public HeroHolder(View v) {
            super(v);
            pager = (ViewPager) v.findViewById(R.id.viewpager);
            titleView = (TextView) v.findViewById(R.id.herotext);
            cardView = (CardView) v.findViewById(R.id.hero_rel);
            linearLayout = (LinearLayout) v.findViewById(R.id.hero_lin);
        }
    }

    /**
     * Holder for a single banner row: image, title text, the tappable card and the title strip
     * that hidden banners collapse.
     */
    public static class BannerCardHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView titleView;
        public CardView cardView;
        public LinearLayout linearLayout;

        public BannerCardHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.bannerimageView);
            titleView = (TextView) v.findViewById(R.id.bannertext);
            cardView = (CardView) v.findViewById(R.id.banner_rel);
            linearLayout = (LinearLayout) v.findViewById(R.id.banner_lin);
        }
    }

    /**
     * Holder for a banner-style native ad card; the text, icon and button views are registered
     * with the native ad view in onBindViewHolder.
     */
    public static class AppInstallAdHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView headlineView;
        public TextView bodyView;
        public TextView priceView;
        public TextView storeView;
        public MediaView mediaView;
        public NativeAppInstallAdView adView;
        public CardView cardView;
        public Button ctaButton;
        public LinearLayout adLinearLayout;

        public AppInstallAdHolder(View v) {
            super(v);
            iconView = (ImageView) v.findViewById(R.id.appinstall_app_icon);
            headlineView = (TextView) v.findViewById(R.id.appinstall_headline);
            bodyView = (TextView) v.findViewById(R.id.appinstall_body);
            priceView = (TextView) v.findViewById(R.id.appinstall_price);
            storeView = (TextView) v.findViewById(R.id.appinstall_store);
            mediaView = (MediaView) v.findViewById(R.id.appinstall_media);
            adView = (NativeAppInstallAdView) v.findViewById(R.id.adviewNative);
            cardView = (CardView) v.findViewById(R.id.moreCardView);
            ctaButton = (Button) v.findViewById(R.id.appinstall_call_to_action);
            adLinearLayout = (LinearLayout) v.findViewById(R.id.adviewLinear);
        }
    }

    /**
     * Holder shared by category-list, recipe-list and featured-header rows; all three fill the
     * heading and put a horizontal adapter on recyclerView.
     */
    public static class CategoryListHolder extends RecyclerView.ViewHolder {
        public TextView headingView;
        public TextView moreButton;
        public RelativeLayout layout;
        public RelativeLayout secondaryLayout;
        public LinearLayout cardsContainer;
        public CardView moreCard;
        public RecyclerView recyclerView;

        public CategoryListHolder(View v) {
            super(v);
            headingView = (TextView) v.findViewById(R.id.catHeading);
            moreButton = (TextView) v.findViewById(R.id.moreButton);
            layout = (RelativeLayout) v.findViewById(R.id.catRelLayout);
            secondaryLayout = (RelativeLayout) v.findViewById(R.id.cat_rel2);
            cardsContainer = (LinearLayout) v.findViewById(R.id.lin_cards_container);
            moreCard = (CardView) v.findViewById(R.id.moreCardView);
            recyclerView = (RecyclerView) v.findViewById(R.id.catlist_recycleView);
        }
    }

    /**
     * Holder for the chip row; the Flexbox layout wraps chips onto as many lines as they need.
     */
    public static class TopChipHolder extends RecyclerView.ViewHolder {
        public FlexboxLayout chipLayout;

        public TopChipHolder(View v) {
            super(v);
            chipLayout = (FlexboxLayout) v.findViewById(R.id.flexibox);
        }
    }

    /**
     * Holder for a sticky category row with up to four recipe cards, each with its own title and
     * image.
     */
    public static class CategoryCardHolder extends RecyclerView.ViewHolder {
        public TextView headingView;
        public TextView moreButton;
        public RelativeLayout layout;
        public RelativeLayout secondaryLayout;
        public LinearLayout cardsContainer;
        public CardView moreCard;
        public CardView cardView1;
        public CardView cardView2;
        public CardView cardView3;
        public CardView cardView4;
        public TextView titleView1;
        public TextView titleView2;
        public TextView titleView3;
        public TextView titleView4;
        /**
         * Favourite-count text views are looked up but not set by onBindViewHolder.
         */
        public TextView favsText1;
        public TextView favsText2;
        public TextView favsText3;
        public TextView favsText4;
        public ImageView imageView1;
        public ImageView imageView2;
        public ImageView imageView3;
        public ImageView imageView4;

        public CategoryCardHolder(View v) {
            super(v);
            headingView = (TextView) v.findViewById(R.id.catHeading);
            moreButton = (TextView) v.findViewById(R.id.moreButton);
            layout = (RelativeLayout) v.findViewById(R.id.catRelLayout);
            secondaryLayout = (RelativeLayout) v.findViewById(R.id.cat_rel2);
            cardsContainer = (LinearLayout) v.findViewById(R.id.lin_cards_container);
            moreCard = (CardView) v.findViewById(R.id.moreCardView);
            cardView1 = (CardView) v.findViewById(R.id.catview1);
            cardView2 = (CardView) v.findViewById(R.id.catview2);
            cardView3 = (CardView) v.findViewById(R.id.catview3);
            cardView4 = (CardView) v.findViewById(R.id.catview4);
            titleView1 = (TextView) v.findViewById(R.id.cattitletext1);
            titleView2 = (TextView) v.findViewById(R.id.cattitletext2);
            titleView3 = (TextView) v.findViewById(R.id.cattitletext3);
            titleView4 = (TextView) v.findViewById(R.id.cattitletext4);
            favsText1 = (TextView) v.findViewById(R.id.catfavstext1);
            favsText2 = (TextView) v.findViewById(R.id.catfavstext2);
            favsText3 = (TextView) v.findViewById(R.id.catfavstext3);
            favsText4 = (TextView) v.findViewById(R.id.catfavstext4);
            imageView1 = (ImageView) v.findViewById(R.id.catimageView1);
            imageView2 = (ImageView) v.findViewById(R.id.catimageView2);
            imageView3 = (ImageView) v.findViewById(R.id.catimageView3);
            imageView4 = (ImageView) v.findViewById(R.id.catimageView4);
        }
    }

    /**
     * Horizontal list of one category group: an empty spacer card at each end, the categories in
     * between, and one native ad card inserted at the list's random slot. Each category card shows
     * a follow button that updates the server, the follow store and the card.
     */
    public class CategoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Category> categories;
        /**
         * Size of the spacers plus categories: categories.size() + 2, the ad slot taking the place
         * of one extra item.
         */
        int count = 0;
        /**
         * Inner position of the ad card, 1 to 3, read from randomAdCounts for this list.
         */
        int randomAdCount;
        /**
         * List index, used to pick this list's ad; only lists 0 and 1 show one.
         */
        int categoryIndex = 0;

        public CategoryListAdapter(ArrayList<Category> categories, Integer i) {
            try {
                this.categories = categories;
                // For 5 categories, count is 7.
                count = categories.size() + 1 + 1;
                // If categories is null the exception is logged and count stays 0, so the list
                // shows a single spacer.
                randomAdCount = randomAdCounts.get(i);
                categoryIndex = i;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // One more than count so a spacer can sit at position count: for 5 categories, 8 items
            // at positions 0 to 7.
            return count + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // here position equals viewType
            return position;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
            // create a new view
            RecyclerView.ViewHolder viewHolder = null;
            try {
                // Positions 0 and count get the empty spacer layout; this check runs before the ad
                // check.
                if (viewType == count || viewType == 0) {
                    View viewSingleCard = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.catlist_single_card_empty, viewGroup, false);
                    viewHolder = new CategoryItemHolder(viewSingleCard);
                } else if (viewType == randomAdCount) {
                    View viewSingleCard = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.catlist_single_nativead_card, viewGroup, false);
                    viewHolder = new CategoryAdHolder(viewSingleCard);
                } else {
                    View viewSingleCard = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.catlist_single_card, viewGroup, false);
                    viewHolder = new CategoryItemHolder(viewSingleCard);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return viewHolder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            try {
                // Position 0 is the leading spacer and needs no data.
                if (position == 0) {
                    // pass
                } else if (position == randomAdCount) {
                    try {
                        CategoryAdHolder categoryAdHolder = (CategoryAdHolder) viewHolder;
                        NativeAppInstallAd nativeAppInstallAd = null;
                        // Only lists 0 and 1 look up an ad, and only if setCategoryAds has
                        // supplied one at that index; otherwise the ad view is hidden.
                        if (categoryIndex < 2 && categoryAds.size() > categoryIndex) {
                            try {
                                nativeAppInstallAd = categoryAds.get(categoryIndex);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (nativeAppInstallAd != null) {
                            nativeAppInstallAd.getVideoController();
                            // The ad's headline goes into the title text, its call to action into
                            // the follow text and its icon into the app icon view.
                            categoryAdHolder.nativeAdView.setHeadlineView(categoryAdHolder.titleText);
                            categoryAdHolder.nativeAdView.setCallToActionView(categoryAdHolder.favsText);
                            categoryAdHolder.nativeAdView.setIconView(categoryAdHolder.appIconView);
                            MediaView mediaView = (MediaView)
                                    categoryAdHolder.nativeAdView.findViewById(R.id.appinstall_media);
                            categoryAdHolder.nativeAdView.setMediaView(mediaView);
                            ((TextView) categoryAdHolder.nativeAdView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
                            ((TextView) categoryAdHolder.nativeAdView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
                            ((TextView) categoryAdHolder.nativeAdView.getHeadlineView()).setTypeface(titleFont);
                            ((TextView) categoryAdHolder.nativeAdView.getCallToActionView()).setTypeface(bodyFont);
                            // The ad is attached after its views are registered and filled, then
                            // shown.
                            categoryAdHolder.nativeAdView.setNativeAd(nativeAppInstallAd);
                            categoryAdHolder.nativeAdView.setVisibility(View.VISIBLE);
                        } else {
                            // With no ad for this list the ad card collapses, leaving a gap-free
                            // list.
                            categoryAdHolder.nativeAdView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (position < count) {
                    try {
                        // Positions after the ad slot skip both the leading spacer and the ad:
                        // with the ad at 2, position 1 shows category 0 and position 6 shows
                        // category 4.
                        int rectifiedPosition = 0;
                        if (position > randomAdCount) {
                            rectifiedPosition = position - 1 - 1;
                        } else {
                            rectifiedPosition = position - 1;
                        }
                        final CategoryItemHolder cardHolder = (CategoryItemHolder) viewHolder;
                        // Made visible on each bind before filling, since the holder may come from
                        // an earlier bind.
                        cardHolder.cardView.setVisibility(View.VISIBLE);
                        try {
                            imageLoader.displayImage(categories.get(rectifiedPosition).getImageUrl(), cardHolder.imageView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // Title is the category name in upper case; a missing category is
                            // logged and the title left as it was.
                            cardHolder.titleText.setText(categories.get(rectifiedPosition).getName().toUpperCase());
                            cardHolder.titleText.setTypeface(titleFont);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            cardHolder.favsText.setTypeface(bodyFont);
                            // Followed categories show the "following" text on the second shape,
                            // others the "follow" text on the first shape.
                            if (categories.get(rectifiedPosition).isFollowing()) {

                                cardHolder.favsText.setText(context.getString(R.string.following));
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        cardHolder.favsText.setBackgroundResource(R.drawable.shaperect2);
                                        cardHolder.favsText.setTextColor(Color.parseColor("#FFFFFF"));
                                        // Padding is in pixels: 20 left and right, 12 top and
                                        // bottom; the styling is applied only on Jelly Bean and
                                        // later.
                                        cardHolder.favsText.setPadding(20, 12, 20, 12);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                cardHolder.favsText.setText(context.getString(R.string.follow));
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        cardHolder.favsText.setBackgroundResource(R.drawable.shaperect);
                                        cardHolder.favsText.setTextColor(Color.parseColor("#FFFFFF"));
                                        cardHolder.favsText.setPadding(20, 12, 20, 12);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            cardHolder.favsText.setVisibility(View.VISIBLE);
                            // The index is copied into a final variable so the click listener
                            // updates this card's category.
                            final int originalPosition = rectifiedPosition;
                            cardHolder.favsText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The follow button works only when the helper reports a
                                        // connection; otherwise a message asks the user to go
                                        // online.
                                        if (AppHelper.isOnline(context, true)) {
                                            if (categories.get(originalPosition).isFollowing()) {
                                                // The request is sent and the local flag flips at
                                                // once; the follow store changes only later if the
                                                // server reply contains "true".
                                                requestFollowCategory(false, categories.get(originalPosition).getUrl(), categories.get(originalPosition).getName());
                                                categories.get(originalPosition).setFollowing(false);
                                                // The button text is blanked and hidden while the
                                                // progress wheel shows, so the old label is not seen
                                                // during the half-second wait.
                                                cardHolder.favsText.setText("          ");
                                                cardHolder.favsText.setVisibility(View.INVISIBLE);
                                                try {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                        cardHolder.favsText.setBackgroundResource(R.drawable.shaperect);
                                                        cardHolder.favsText.setTextColor(Color.parseColor("#FFFFFF"));
                                                        cardHolder.favsText.setPadding(20, 12, 20, 12);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                cardHolder.progressWheel.setVisibility(View.VISIBLE);
                                                // wait for sometime while unfollowing
                                                new CountDownTimer(500, 1000) {
                                                    // Half a second after the tap the button returns
                                                    // with the "follow" text and shape, whatever the
                                                    // server replied.
                                                    public void onFinish() {
                                                        try {
                                                            cardHolder.favsText.setVisibility(View.VISIBLE);
                                                            cardHolder.progressWheel.setVisibility(View.INVISIBLE);
                                                            cardHolder.favsText.setText(context.getString(R.string.follow));
                                                            // change color
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                                cardHolder.favsText.setBackgroundResource(R.drawable.shaperect);
                                                                cardHolder.favsText.setTextColor(Color.parseColor("#FFFFFF"));
                                                                cardHolder.favsText.setPadding(20, 12, 20, 12);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        // confirm the unfollow to the user
                                                        try {
                                                            // The message is the category name followed by the
                                                            // unfollow message text.
                                                            String msg = categories.get(originalPosition).getName() + " " + context.getString(R.string.unfollowingcategory_msg);
                                                            try {
                                                                AppHelper.trackEvent("Following", "Category unfollowed", categories.get(originalPosition).getUrl(), false);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            ((MainActivity) context).showMessage(msg, false, null, "", "");
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    public void onTick(long millisUntilFinished) {

                                                    }
                                                }.start();
                                            } else {
                                                // Following mirrors unfollowing: request, flip the
                                                // local flag, hide the button and show the progress
                                                // wheel.
                                                requestFollowCategory(true, categories.get(originalPosition).getUrl(), categories.get(originalPosition).getName());
                                                categories.get(originalPosition).setFollowing(true);
                                                cardHolder.favsText.setText("          ");
                                                cardHolder.favsText.setVisibility(View.INVISIBLE);

                                                // change color
                                                try {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                        cardHolder.favsText.setBackgroundResource(R.drawable.shaperect);
                                                        cardHolder.favsText.setTextColor(Color.parseColor("#FFFFFF"));
                                                        cardHolder.favsText.setPadding(20, 12, 20, 12);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                cardHolder.progressWheel.setVisibility(View.VISIBLE);
                                                // wait for sometime while following
                                                new CountDownTimer(500, 1000) {
                                                    // Half a second later the button shows the
                                                    // "following" text on the second shape.
                                                    public void onFinish() {
                                                        try {
                                                            cardHolder.favsText.setVisibility(View.VISIBLE);
                                                            cardHolder.progressWheel.setVisibility(View.INVISIBLE);
                                                            cardHolder.favsText.setText(context.getString(R.string.following));
                                                            // change color
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                                cardHolder.favsText.setBackgroundResource(R.drawable.shaperect2);
                                                                cardHolder.favsText.setTextColor(Color.parseColor("#FFFFFF"));
                                                                cardHolder.favsText.setPadding(20, 12, 20, 12);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        try {
                                                            // The message is the following message text followed
                                                            // by the category name.
                                                            String message = context.getString(R.string.followingcategory_msg) + " " + categories.get(originalPosition).getName();
                                                            try {
                                                                AppHelper.trackEvent("Following", "Category followed", categories.get(originalPosition).getUrl(), false);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            ((MainActivity) context).showMessage(message, false, null, "", "");
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    public void onTick(long millisUntilFinished) {
                                                    }
                                                }.start();
                                            }
                                            try {
                                                // This tap is tracked after either branch, with the
                                                // category name, " #", then its URL.
                                                AppHelper.trackEvent("Home Page Interactions", "cat follow button clicked", categories.get(originalPosition).getName() + " #" + categories.get(originalPosition).getUrl(), false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            try {
                                                ((MainActivity) context).showMessage(context.getString(R.string.go_online_to_follow), false, null, "", "");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final int index = rectifiedPosition;
                        // Tapping the card opens the category: by link when its URL contains the
                        // host literal, otherwise as a category grid given the Category object
                        // itself.
                        cardHolder.cardView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (categories.get(index).getUrl().contains("recipehub.example")) {
                                        MainActivity.openLink(categories.get(index).getUrl(), categories.get(index).getName(), fragmentManager, false);
                                    } else {
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        Fragment fragment = new CategoryGridFragment();
                                        try {
                                            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("category", categories.get(index));
                                        bundle.putString("type", "category");
                                        fragment.setArguments(bundle);

                                        fragmentTransaction.replace(R.id.frame_container, fragment);
                                        // The back stack entry uses the category name, so the back
                                        // button returns to the home feed.
                                        fragmentTransaction.addToBackStack(categories.get(index).getName());
                                        fragmentTransaction.commit();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    AppHelper.trackEvent("Home Page Interactions", "Scroll Category Tile clicked", categories.get(index).getName() + " #" + categories.get(index).getUrl(), false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Holder shared by the spacer layout and the category card layout; views absent from the
         * spacer layout are looked up as null, and spacers are never filled.
         */
        class CategoryItemHolder extends RecyclerView.ViewHolder {
            final TextView titleText;
            final TextView favsText;
            final ImageView imageView;
            final CardView cardView;
            final LinearLayout mainLayout;
            final ProgressWheel progressWheel;

            public CategoryItemHolder(View v) {
                super(v);
                titleText = (TextView) v.findViewById(R.id.cattitletext1);
                favsText = (TextView) v.findViewById(R.id.catfavstext1);
                imageView = (ImageView) v.findViewById(R.id.catimageView1);
                cardView = (CardView) v.findViewById(R.id.cardSingleList);
                mainLayout = (LinearLayout) v.findViewById(R.id.mMainLinCards);
                progressWheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);
            }
        }

        /**
         * Holder for the ad card, which carries both the card views and the native ad view that
         * wraps them.
         */
        class CategoryAdHolder extends RecyclerView.ViewHolder {
            final TextView titleText;
            final TextView favsText;
            final ImageView imageView;
            final CardView cardView;
            final NativeAppInstallAdView nativeAdView;
            final LinearLayout mainLayout;
            final LinearLayout adLayout;
            final ImageView appIconView;

            public CategoryAdHolder(View v) {
                super(v);
                titleText = (TextView) v.findViewById(R.id.cattitletext1);
                favsText = (TextView) v.findViewById(R.id.catfavstext1);
                nativeAdView = (NativeAppInstallAdView) v.findViewById(R.id.adviewNative);
                imageView = (ImageView) v.findViewById(R.id.catimageView1);
                appIconView = (ImageView) v.findViewById(R.id.appinstall_app_icon);
                cardView = (CardView) v.findViewById(R.id.cardSingleList);
                mainLayout = (LinearLayout) v.findViewById(R.id.mMainLinCards);
                adLayout = (LinearLayout) v.findViewById(R.id.adviewLinear);
            }
        }
    }


    /**
     * Horizontal list of banner-style category cards with an empty spacer card at each end; used
     * for recipe lists and the featured header.
     */
    public class BannerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Category> banners;
        int count = 0;

        public BannerListAdapter(ArrayList<Category> banners) {
            try {
                this.banners = banners;
                // Two spacers plus the items: 3 banners give count 5. If banners is null, count
                // stays 0 and the list is empty.
                count = banners.size() + 2;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // here position equals viewType
            return position;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
            // create a new view
            View viewSingleCard;
            // First and last positions get the empty spacer layout, every other position a banner
            // card.
            if (viewType == 0 || viewType == count - 1) {
                viewSingleCard = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.banner_cards_single_empty, viewGroup, false);
            } else {
                viewSingleCard = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.banner_cards_single, viewGroup, false);
            }
            return new BannerItemHolder(viewSingleCard);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

            try {
                // Spacers at 0 and count - 1 need no data.
                if (position == 0 || position == count - 1) {

                } else {

                    // Positions shift down by one for the leading spacer, so with count 5,
                    // positions 1 to 3 show items 0 to 2.
                    int rectifiedPosition = position - 1;

                    final BannerItemHolder bannerItemHolder = (BannerItemHolder) viewHolder;
                    bannerItemHolder.cardView.setVisibility(View.VISIBLE);

                    try {
                        imageLoader.displayImage(banners.get(rectifiedPosition).getImageUrl(), bannerItemHolder.imageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        bannerItemHolder.titleText.setText(banners.get(rectifiedPosition).getName().toUpperCase());
                        bannerItemHolder.titleText.setTypeface(titleFont);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final int index = rectifiedPosition;
                    bannerItemHolder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Cards whose URL contains the host literal open through
                                // MainActivity.openLink; others open a category grid.
                                if (banners.get(index).getUrl().contains("recipehub.example")) {
                                    MainActivity.openLink(banners.get(index).getUrl(),
                                            banners.get(index).getName(), fragmentManager, false);
                                } else {
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    Fragment fragment = new CategoryGridFragment();

                                    try {
                                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    Bundle bundle = new Bundle();
                                    // The Category from the list is passed to the grid as is.
                                    bundle.putSerializable("category", banners.get(index));
                                    bundle.putString("type", "category");
                                    fragment.setArguments(bundle);

                                    fragmentTransaction.replace(R.id.frame_container, fragment);
                                    fragmentTransaction.addToBackStack(banners.get(index).getName());
                                    fragmentTransaction.commit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // The tracking label is the item name, " #", then its URL, and is
                                // sent whether or not navigation succeeded.
                                AppHelper.trackEvent("Home Page Interactions", "Scroll Banner clicked", banners.get(index).getName() + " #" + banners.get(index).getUrl(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Holder for both the spacer and banner layouts; spacers are never filled.
         */
        private class BannerItemHolder extends RecyclerView.ViewHolder {
            final TextView titleText;
            final ImageView imageView;
            final CardView cardView;

            public BannerItemHolder(View v) {
                super(v);
                titleText = (TextView) v.findViewById(R.id.bannertext);
                imageView = (ImageView) v.findViewById(R.id.bannerimageView);
                cardView = (CardView) v.findViewById(R.id.banner_rel);
            }
        }
    }
}
