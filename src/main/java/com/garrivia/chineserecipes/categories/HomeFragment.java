/*
 * Builds the home screen of the recipe app as one RecyclerView whose rows are described by two
 * parallel lists: view-type codes and indexes into data lists, both handed to HomeAdapter.
 * onCreateView starts HomeLoadTask, which reads the cached home JSON for the current language from
 * RecipeStore, lays out the rows and installs the adapter. Its onPostExecute then calls
 * loadHomeGrid, which saves a newer server home page, fetches missing recipes through loadRecipes
 * and re-runs HomeLoadTask. Beside this, onCreateView starts the article strip, ad loading, GCM
 * registration and, on first launch, remote ad configuration. Static fields carry loaded state
 * across fragment instances in one process.
 */
package com.garrivia.chineserecipes.categories;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.GcmUtil;
import com.garrivia.chineserecipes.ImageLoadScrollListener;
import com.garrivia.chineserecipes.NotificationHelper;
import com.garrivia.chineserecipes.OtherFragments.OfflineFragment;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.data.RecipeStore;
import com.garrivia.chineserecipes.utils.AppHelper;
import com.garrivia.chineserecipes.home.HomeAdapter;
import com.garrivia.chineserecipes.models.ArticleList;
import com.garrivia.chineserecipes.models.BannerItem;
import com.garrivia.chineserecipes.models.Category;
import com.garrivia.chineserecipes.models.CategoryItem;
import com.garrivia.chineserecipes.models.Recipe;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * View-type codes stored in viewsType; each row's entry in viewsPosition is the index into the
     * data list that belongs to that type. The values must stay distinct, because each one selects
     * a different kind of row.
     */
    public static final int ID_HEADER_HOME = 145;
    public static final int ID_PREMIUM_BANNER = 14;
    public static final int ID_CATEGORIES_STICKY = 3;
    public static final int ID_HOME_BANNER = 4;
    public static final int ID_CATEGORIES_CORE = 13;
    public static final int ID_CATEGORIES_TOP=11;
    public static final int ID_TOP_CHIPS=12;
    public static final int ID_INAPPAD=17;
    /**
     * Static, so it outlives this fragment. It is set once a local load has succeeded and the
     * server refresh has been requested. Later instances in the same process then skip the network
     * fetch unless their own local load fails.
     */
    public static boolean homeDataLoaded=false;
    /**
     * Static list of articles filled by LoopyBannerTask's response callback. onCreateView only
     * fetches when this is null or empty, so one successful fetch serves every later instance.
     */
    public static ArticleList articles=null;
    private int colorIndex=0;
    /**
     * Holds colours from the topchip_colors resource array and is passed unchanged to HomeAdapter.
     * Until the resource is read it is a 20-slot zero array.
     */
    private int[] topChipColors;
    RecyclerView recyclerView;
    HomeAdapter adapter;
    RecipeStore recipeStore;
    AppHelper appState;

    ProgressWheel progressWheel;
    View rootView;

    /**
     * Cancelled in onDestroy when it is non-null; GcmRegisterTask sets it to null when it
     * finishes.
     */
    AsyncTask<Void, Void, Void> backgroundTask;
    String language = "en";
    /**
     * Set by hideNewContentIcon. onResume hides the activity's action buttons again while this is
     * true.
     */
    boolean menuIconHidden;
    AdView adView;
    ImageView inappBanner;
    /**
     * Native install ads collect here. Each loader keeps requesting until its list reaches the
     * batch size, and it pushes the growing list to the adapter when one exists.
     */
    ArrayList<NativeAppInstallAd> bannerAds=new ArrayList<>();
    ArrayList<NativeAppInstallAd> homeAds=new ArrayList<>();
    /**
     * Guards the AdView request at the end of onCreateView so that an ad is not requested twice in
     * one pass. onPause clears it, so a request is made again when the view returns.
     */
    boolean adRequested=false;
    boolean analyticsLogged=false;
    /**
     * Makes sure only the first newer home version seen by this instance shows the new-content
     * snackbar and schedules a reload.
     */
    boolean firstLoad=true;
    private ImageLoader imageLoader;
    /**
     * Counts the reloads loadHomeGrid has scheduled after failed local loads. At 2 it stops
     * reloading and shows the no-connection dialog. The retry button and onResume reset it to 0.
     */
    int retryCount=0;

    /**
     * Builds the offline dialog. Retry checks connectivity again: if still offline it shows a
     * brand-new dialog, so the user loops until online or exit; if online it resets the retry
     * budget and starts a fresh HomeLoadTask. Exit finishes the activity, and cancelling (back or
     * outside tap) forwards to the activity's back handling.
     */
    public AlertDialog createNoConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        // set dialog message
        return builder
                .setCancelable(true)
                .setTitle(getString(R.string.no_connection))
                .setMessage(getString(R.string.no_internet))
                .setPositiveButton(getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try{
                                    if(!AppHelper.isOnline(getActivity(), true)) {
                                        // A new dialog is built because a positive-button click
                                        // dismisses the current one.
                                        createNoConnectionDialog().show();
                                    } else {
                                        // Resetting here gives loadHomeGrid its full budget of two
                                        // reloads for this attempt.
                                        retryCount=0;
                                        HomeLoadTask homeLoad = new HomeLoadTask() ;
                                        // Run on the thread pool so that it does not queue behind
                                        // other AsyncTasks on the default serial executor.
                                        homeLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                } catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try{
                            // Cancelling is treated like pressing back, so the user leaves the
                            // home screen instead of seeing it empty.
                            getActivity().onBackPressed();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                })
                .create();
    }
    /**
     * Each of these typeface getters builds a new Typeface from the bundled asset file on every
     * call. HomeLoadTask calls each one once while it builds the adapter.
     */
    public Typeface getExtraBoldTypeface() {
        return Typeface.createFromAsset(getActivity().getAssets(), "WorkSans-ExtraBold.ttf");
    }

    public Typeface getBoldTypeface() {
        return Typeface.createFromAsset(getActivity().getAssets(), "WorkSans-Bold.ttf");
    }

    public Typeface getMediumTypeface() {
        return Typeface.createFromAsset(getActivity().getAssets(), "WorkSans-Medium.ttf");
    }

    /**
     * Resets the activity's new-content button to its default icon, hides it and gives it a click
     * handler that does nothing. It then records menuIconHidden so that onResume can apply the
     * same state again.
     */
    public void hideNewContentIcon(){
        try{
            ((MainActivity) getActivity()).newContentButton.setImageResource(R.drawable.ic_action_content_new);
            ((MainActivity) getActivity()).newContentButton.setVisibility(View.GONE);
            ((MainActivity) getActivity()).newContentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            menuIconHidden=true;
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    public Typeface getRobotoTypeface() {
        return Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, for example when the fragment
        // returns from the back stack. All setup, loading and analytics inside this block
        // therefore run once per fragment instance. Only the AdView request after the block runs
        // on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_startup, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.home_recycleView);
            // Uses the activity's shared AppHelper; a local one is built only when the activity
            // has none. recipeStore below comes from whichever AppHelper is used.
            appState = ((MainActivity)getActivity()).appHelper;
            if(appState==null){
                appState = new AppHelper(getActivity(), null);
            }
            try{
                if (imageLoader == null) {
                    imageLoader = ImageLoader.getInstance();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            recipeStore = appState.recipeStore;
            progressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);

            try{
                FlurryAgent.logEvent("Home Page");
            } catch (Exception e){
                e.printStackTrace();
            }
            // The colour index is advanced first and then read, so each new home screen picks up
            // the next index.
            AppHelper.updateColorIndex();
            colorIndex=AppHelper.getColorIndex();
            language=AppHelper.language;
            topChipColors=new int[20];
            try{
                topChipColors=getActivity().getResources().getIntArray(R.array.topchip_colors);
            } catch (Exception e){
                e.printStackTrace();
            }
            // The local load starts before the article fetch. The adapter is built with whatever
            // is in the static articles at that moment, and LoopyBannerTask pushes its list to an
            // adapter that already exists.
            HomeLoadTask homeLoad = new HomeLoadTask();
            homeLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            try{
                // Articles already cached by an earlier instance are reused, and no new request is
                // made.
                if(articles==null||articles.getCategories()==null||articles.getCategories().size()==0){
                    LoopyBannerTask bannerTask = new LoopyBannerTask();
                    bannerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            try{
                ((MainActivity) getActivity()).newContentButton.setVisibility(View.GONE);
                ((MainActivity) getActivity()).secondaryActionButton.setVisibility(View.GONE);
            } catch (Exception e){
                e.printStackTrace();
            }
            try{
                // hideNewContentIcon also sets menuIconHidden, so onResume keeps the button hidden
                // only on screens created while online.
                if(AppHelper.isOnline(getActivity(), false)){
                    hideNewContentIcon();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            if(!AppHelper.isPremium) {
                try {
                    adView = (AdView) rootView.findViewById(R.id.adView);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            adView.setVisibility(View.VISIBLE);
                            super.onAdLoaded();
                        }
                    });
                    inappBanner = (ImageView) rootView.findViewById(R.id.bannerInappAdd);
                    // When native home ads are off, InappBannerTask decides between a custom
                    // banner and the AdView. adRequested is set so that the AdView request at the
                    // end of onCreateView does not run as well on this pass.
                    if (AppHelper.isOnline(getActivity(), false) && !AppHelper.nativeAdHomeEnabled)  {
                    InappBannerTask iapTask = new InappBannerTask();
                    iapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    adRequested=true;
                    } try {
                            // With native home ads on, two install ads are requested for the
                            // banner slots and two for the category tiles. If a loader fails
                            // before receiving any ad, it turns native home ads off and falls back
                            // to the AdView.
                            if (!AppHelper.isPremium&&AppHelper.nativeAdHomeEnabled&&AppHelper.isOnline(getActivity(), false)) {
                                loadBannerAds(true, false, getString(R.string.native_admob_id_homebanner), 2);
                                loadNativeAds(true, false, getString(R.string.native_admob_id_categorytile), 2);
                            }
                    } catch (Exception e) {e.printStackTrace();}
                } catch (Exception e) {e.printStackTrace();}
            }
            // The counter is reset before the prompt is shown, so the prompt appears once per due
            // period.
            if(AppHelper.isPromptDue()){
                AppHelper.resetPromptCounter();
                AppHelper.showPrompt(getActivity());
            }
            try{
                // gcmRegistered is static, so this check runs once per process. The registration
                // task is skipped when the gcmUpdated preference is already true, but the flag is
                // set either way.
                if(gcmRegistered==false&&AppHelper.isOnline(getActivity(), true)) {
                    if(!AppHelper.prefs.getBoolean("gcmUpdated", false)){
                        new GcmRegisterTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    gcmRegistered=true;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            // Event tracking runs once per fragment instance. The flag is set only when trackEvent
            // did not throw; the screen tracking below is attempted regardless.
            if(!analyticsLogged) {
                try{
                    AppHelper.trackEvent("HomePage", "Language- "+AppHelper.language, "Country- "+AppHelper.country, true);
                    analyticsLogged=true;
                } catch (Exception le){
                    le.printStackTrace();
                }
                try{
                    ((MainActivity) getActivity()).trackScreen("home page");
                } catch (Exception le){
                    le.printStackTrace();
                }

            } }
        // Runs on every onCreateView call. Because onPause clears adRequested, a fragment that
        // comes back from the back stack requests a fresh AdView ad when native home ads are off.
        if(!AppHelper.isPremium&&!AppHelper.nativeAdHomeEnabled) {
            try {
                if (!adRequested && AppHelper.isOnline(getActivity(), false)) {
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("317B55215BA668B286E20BBEA3BF94AD").addTestDevice("4A2811467F200ABFDD19FC95BEFA22A2").build();
                    adView.loadAd(adRequest);
                    try{
                        // Hides the custom banner slot so that only the AdView can occupy that
                        // space.
                        inappBanner.setVisibility(View.GONE);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {e.printStackTrace();}
        }
        return rootView;
    }

    /**
     * Fetches the article strip shown on the home screen. doInBackground only starts an
     * asynchronous HTTP request. The response callback replaces the static articles with one
     * Category per entry of the "articles" array, using its url, heading and img fields.
     * onPostExecute pushes the list to the adapter when both exist.
     */
    public class LoopyBannerTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // The endpoint is stored Base64-encoded and decoded at run time. The shared query
                // parameters from appState and the banner location are appended to it.
                appState.getSecondaryHttpClient().get(getActivity(), new String(Base64.decode("aHR0cDovL2Nvb2tib29rLmFpL2xvb3B5L2xvb3B5ZGF0YS5waHA/YWpheA==", Base64.DEFAULT)) + appState.getUrlParams() + "&bannerlocation=home", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        JSONArray articleJson;
                        try {
                            String website = new String(responseBody);
                            JSONObject jsonObject=new JSONObject(website);
                            articleJson =jsonObject.getJSONArray("articles");
                            // A missing "articles" key makes getJSONArray throw, and the catch
                            // returns, so the previous articles stay as they were.
                            if(articleJson==null){
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace(); return;
                        }
                        try{
                            // A new list replaces the static one before any entry is parsed.
                            // Because the field is static, every later instance sees the result.
                            articles=new ArticleList();
                            articles.setDeeplink("recipes.example/openurl/");
                            try{
                                articles.setName(getString(R.string.articles));
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            ArrayList<Category> categories=new ArrayList<>();
                            if(articleJson!=null){
                                for(int x=0;x<articleJson.length();x++){
                                    JSONObject jsonObject = articleJson.getJSONObject(x);
                                    Category category=new Category();
                                    try{
                                        // Each entry's url gets the same deeplink prefix that is
                                        // set on the list. An entry missing url, heading or img is
                                        // skipped, and the loop goes on.
                                        category.setUrl("recipes.example/openurl/"+jsonObject.getString("url"));
                                        category.setName(jsonObject.getString("heading"));
                                        category.setImageUrl(jsonObject.getString("img"));
                                        categories.add(category);
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                articles.setCategories(categories);
                            }
                        }catch (Exception e){
                            try{
                                e.printStackTrace();

                            } catch (Exception e1){
                                e1.printStackTrace();
                            }
                        }}
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }});
            } catch (Exception e){e.printStackTrace();

            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            try{
                // The adapter gets the articles only when it has already been built and there is
                // at least one entry; otherwise HomeLoadTask hands them over when it creates the
                // adapter.
                if(adapter!=null&&articles!=null&&articles.getCategories().size()>0) {
                    adapter.setFeaturedList(articles);
                }

            } catch (Exception e) {e.printStackTrace();}

        }
    }

    /**
     * Builds the home list from local data. It reads the cached home JSON, resolves category ids
     * to stored rows, parses the banner and category sections, works out the row layout and
     * creates HomeAdapter, all off the main thread. Any exception in that path sets loadFailed.
     * onPostExecute then either installs the adapter or reports the failure, and in both cases it
     * may start the server refresh.
     */
    public class HomeLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Version of the cached home page. It is sent to the server as hversion, and loadHomeGrid
         * compares it with the version returned to decide whether anything changed. It stays empty
         * when no home page is cached.
         */
        String homeVersion = "";
        boolean loadFailed=false;
        @Override
        protected void onPreExecute() {
            // The layout manager is attached on the main thread before the background build,
            // because the adapter is set later in onPostExecute.
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setNestedScrollingEnabled(false);
        }

        protected Void doInBackground(Void[] urls) {
            try {
                recipeStore.openReadable();
                String home=recipeStore.getHome(AppHelper.language);
                // An empty value or the literal text null counts as having no cache. The exception
                // marks the load as failed, which makes onPostExecute fetch from the server.
                if (home == null || home.isEmpty() || home.equals("null"))
                {
                    throw new Exception();
                }
                JSONObject json = new JSONObject(home);
                if(json.length()==0){
                    throw new Exception();
                }
                homeVersion=recipeStore.getHomeVersion(AppHelper.language);

                ArrayList<String> hmap=new ArrayList<>();
                ArrayList<String> smap=new ArrayList<>();
                ArrayList<Integer> shomepart=new ArrayList<>();
                int stickyPos=0;
                JSONArray cats=json.getJSONArray("categories");
                // The first index at which super categories may be inserted. A missing or
                // non-numeric startSuper keeps the default of 3.
                int startpos=3;
                try{
                    startpos=Integer.parseInt(json.getString("startSuper"));
                }catch(Exception en){}
                JSONArray scats=null;
                try{
                    scats=json.getJSONArray("scategories");
                }catch(Exception en){}
                if(scats!=null){
                    try{
                        for(int x=0;x<scats.length();x++){
                            smap.add(scats.getString(x));
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                int titleloop=0;

                int spos=0;
                // super categories are interleaved on even positions from startSuper onward
                for(int x=0;x<cats.length();x++){
                    try{
                        // Example with startpos 3, six categories and two super categories: only
                        // x=4 is even and at least 3, so one super category goes in. That gives
                        // hmap c0,c1,c2,c3,s0,c4,c5, with shomepart holding index 4. Super
                        // categories beyond the last even index are dropped.
                        if(x>=startpos&&x%2==0&&spos<smap.size()) {
                            hmap.add(smap.get(spos));
                            shomepart.add(hmap.size() - 1);
                            spos++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // titleloop moves in step with x, so every regular category is added once and
                    // in its original order.
                    hmap.add(cats.getString(titleloop));
                    titleloop++;
                }
                // Looks up the stored rows for the merged id list. If none are found, the load is
                // treated as failed so that the server copy is fetched.
                ArrayList<Category> categoryList= recipeStore.getCategories(hmap);
                if(categoryList.size()==0){
                    throw new Exception();
                }

                recipeStore.close();

                // viewsType and viewsPosition grow together, one entry per row. lastAdded counts
                // every row appended and is checked against AppHelper.maxHomeItems.
                ArrayList<Integer> viewsType = new ArrayList<>();
                ArrayList<Integer> viewsPosition = new ArrayList<>();
                int categoryCounter=0;
                int stickyCounter=0;
                int lastAdded=0;
                int contentCounter = 0;
                int recipeCategoryCounter = 0;
                int catsLength = categoryList.size();

                JSONArray topchips=null;
                JSONArray topcats=null;
                try{
                    // A missing "heroes" key throws, and no top row is added. Any array that is
                    // present adds one row at position 0, even an empty one, because its text is
                    // "[]".
                    topcats=json.getJSONArray("heroes");
                    if(topcats!=null&&!topcats.toString().isEmpty()) {
                        lastAdded++;
                        viewsType.add(ID_CATEGORIES_TOP);
                        viewsPosition.add(0);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                try{
                    topchips=json.getJSONArray("topChips");
                    if(topchips!=null&&!topchips.toString().isEmpty()){
                        lastAdded++;
                        viewsType.add(ID_TOP_CHIPS);
                        viewsPosition.add(0);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                // A subscription counts the same as a premium purchase when premium flags are
                // filtered below.
                boolean purchased=AppHelper.isPremium||AppHelper.isSubscribed;

                ArrayList<BannerItem> bannerItems = new ArrayList<>();
                ArrayList<BannerItem> shiftedItems=new ArrayList<>();
                int bannerLength=0;
                try {
                    // Each banner needs category and img, or it is skipped. A displayflag of
                    // "false" only marks the banner hidden. The premium filter keeps a banner when
                    // its flag is absent, empty or "all", when it is "premium" and the user has
                    // purchased, or when it is "nonpremium" and the user has not. If the filter
                    // itself throws, the banner is kept.
                    JSONArray bannerList=json.getJSONArray("banners");
                    if(bannerList!=null) {
                        bannerLength = bannerList.length();
                        for(int x=0;x<bannerLength;x++){
                            try{
                                JSONObject jsonObject=bannerList.getJSONObject(x);
                                BannerItem bannerItem = new BannerItem();
                                bannerItem.setUrl(jsonObject.getString("category"));
                                bannerItem.setImageUrl(jsonObject.getString("img"));
                                try{
                                    if(jsonObject.has("displayflag")&&jsonObject.getString("displayflag")!=null){
                                        if(jsonObject.getString("displayflag").equals("false")){
                                            bannerItem.setHidden(true);
                                        }
                                    }
                                } catch (Exception e){}
                                try{
                                    if(jsonObject.has("premiumflag")&&jsonObject.getString("premiumflag")!=null&&!jsonObject.getString("premiumflag").isEmpty()){
                                        bannerItem.setPremiumFlag(jsonObject.getString("premiumflag"));
                                    }
                                } catch (Exception e){}
                                try{
                                    bannerItem.setName(jsonObject.getString("name"));
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                try{
                                    if (bannerItem.getPremiumFlag() == null || bannerItem.getPremiumFlag().isEmpty() || bannerItem.getPremiumFlag().equals("all") || (bannerItem.getPremiumFlag().equals("premium") && (purchased)) || (bannerItem.getPremiumFlag().equals("nonpremium") && !(purchased))){
                                        bannerItems.add(bannerItem);
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                    bannerItems.add(bannerItem);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // From here on, bannerLength is the number of banners that passed the
                        // filter, not the JSON length; the layout loop uses it to place banner
                        // rows.
                        bannerLength=bannerItems.size();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                ArrayList<CategoryItem> categoryItems= new ArrayList<>();
                int categoryItemsLength=0;
                try {
                    // Parses the "categoryList" groups. Each group needs a deeplink and a children
                    // array. Each child becomes a Category with its follow state read from
                    // followStore, and groups are filtered with the same premium rule as banners.
                    JSONArray categoryList1=json.getJSONArray("categoryList");
                    if(categoryList1!=null) {
                        categoryItemsLength = categoryList1.length();
                        for(int x=0;x<categoryItemsLength;x++){
                            try{
                                JSONObject jsonObject=categoryList1.getJSONObject(x);
                                CategoryItem bannerItem = new CategoryItem();
                                bannerItem.setDeeplink(jsonObject.getString("deeplink"));
                                try{
                                    if(jsonObject.has("displayflag")&&jsonObject.getString("displayflag")!=null){
                                        if(jsonObject.getString("displayflag").equals("false")){
                                            bannerItem.setHidden(true);
                                        }
                                    }
                                } catch (Exception e){}
                                try{
                                    if(jsonObject.has("premiumflag")&&jsonObject.getString("premiumflag")!=null&&!jsonObject.getString("premiumflag").isEmpty()){
                                        bannerItem.setPremiumFlag(jsonObject.getString("premiumflag"));
                                    }
                                } catch (Exception e){}
                                try{
                                    bannerItem.setName(jsonObject.getString("name"));
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                JSONArray children=jsonObject.getJSONArray("children");
                                ArrayList<Category> bannerItemList = new ArrayList<>();
                                // The follow store is opened once per group and closed after the
                                // group's children have been read.
                                appState.followStore.open();
                                if(children!=null) {
                                    for(int z=0;z<children.length();z++){
                                        JSONObject categoryObject = children.getJSONObject(z);

                                        Category category = new Category();
                                        try{
                                            category.setUrl(categoryObject.getString("category"));
                                            category.setName(categoryObject.getString("name"));
                                            category.setImageUrl(categoryObject.getString("images"));
                                        } catch (Exception e){
                                            e.printStackTrace();
                                            // A child without category, name or images is skipped,
                                            // so it never gets a follow lookup.
                                            continue;
                                        }
                                        try{
                                            category.setFollowing(appState.followStore.isFollowing(category.getUrl()));
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        try{
                                            bannerItemList.add(category);
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                appState.followStore.close();
                                if(bannerItemList!=null&&bannerItemList.size()>0) {
                                    bannerItem.setCategories(bannerItemList);
                                }else
                                {
                                    // A group without any valid child is dropped here, before the
                                    // premium filter.
                                    continue;
                                }
                                try{
                                    if (bannerItem.getPremiumFlag() == null || bannerItem.getPremiumFlag().isEmpty() || bannerItem.getPremiumFlag().equals("all") || (bannerItem.getPremiumFlag().equals("premium") && (purchased)) || (bannerItem.getPremiumFlag().equals("nonpremium") && !(purchased))){
                                        categoryItems.add(bannerItem);
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                    categoryItems.add(bannerItem);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        categoryItemsLength=categoryItems.size();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                ArrayList<ArticleList> categoryItems1= new ArrayList<>();
                int categoryItemsLength1=0;
                try {
                    // The "bannerList" groups are parsed the same way as categoryList, except that
                    // children get no follow state; they become the premium-banner rows of the
                    // layout.
                    JSONArray categoryList1=json.getJSONArray("bannerList");
                    if(categoryList1!=null) {
                        categoryItemsLength1 = categoryList1.length();
                        for(int x=0;x<categoryItemsLength1;x++){
                            try{
                                JSONObject jsonObject=categoryList1.getJSONObject(x);
                                ArticleList bannerItem = new ArticleList();
                                bannerItem.setDeeplink(jsonObject.getString("deeplink"));
                                try{
                                    if(jsonObject.has("displayflag")&&jsonObject.getString("displayflag")!=null){
                                        if(jsonObject.getString("displayflag").equals("false")){
                                            bannerItem.setHidden(true);
                                        }
                                    }
                                } catch (Exception e){}
                                try{
                                    if(jsonObject.has("premiumflag")&&jsonObject.getString("premiumflag")!=null&&!jsonObject.getString("premiumflag").isEmpty()){
                                        bannerItem.setPremiumFlag(jsonObject.getString("premiumflag"));
                                    }
                                } catch (Exception e){}
                                try{
                                    bannerItem.setName(jsonObject.getString("name"));
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                JSONArray children=jsonObject.getJSONArray("children");
                                ArrayList<Category> bannerItemList = new ArrayList<>();
                                if(children!=null) {
                                    for(int z=0;z<children.length();z++){
                                        JSONObject categoryObject = children.getJSONObject(z);
                                        Category category = new Category();
                                        try{
                                            category.setUrl(categoryObject.getString("category"));
                                            category.setName(categoryObject.getString("name"));
                                            category.setImageUrl(categoryObject.getString("images"));
                                            bannerItemList.add(category);
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if(bannerItemList!=null&&bannerItemList.size()>0) {
                                    bannerItem.setCategories(bannerItemList);
                                }else
                                {
                                    continue;
                                }
                                try{
                                    if (bannerItem.getPremiumFlag() == null || bannerItem.getPremiumFlag().isEmpty() || bannerItem.getPremiumFlag().equals("all") || (bannerItem.getPremiumFlag().equals("premium") && (purchased)) || (bannerItem.getPremiumFlag().equals("nonpremium") && !(purchased))){
                                        categoryItems1.add(bannerItem);
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                    categoryItems1.add(bannerItem);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        categoryItemsLength1=categoryItems1.size();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                int shiftedLength=0;
                try{
                    // Parity of the number of premium-banner groups: 0 when even, 1 when odd. Once
                    // all premium banners are placed, the banner condition below uses it to choose
                    // which loop iterations may add a home banner.
                    shiftedLength=categoryItemsLength1%2==0?0:1;
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Bounds the layout loop. Each iteration adds exactly one core or sticky category
                // row, so the loop can place every category group and every stored category.
                int catcounters=catsLength+categoryItemsLength;


                // Per iteration: the first adds the header, and each later one adds one
                // premium-banner row while any remain. Then a core category row is added while
                // categoryItems remain, otherwise a sticky category row with the next stored
                // category. Last, a home banner may be added.
                for(int startCounter=0;startCounter<catcounters;startCounter++){
                    // The cap is checked before an iteration's rows are added. The list can
                    // therefore end up to one iteration's rows past maxHomeItems.
                    if(lastAdded>AppHelper.maxHomeItems){
                        break;
                    }
                    if (startCounter == 0) {
                        lastAdded++;
                        viewsType.add(ID_HEADER_HOME);
                        viewsPosition.add(0);
                    } else if (stickyCounter < categoryItemsLength1) {
                        lastAdded++;
                        viewsType.add(ID_PREMIUM_BANNER);
                        viewsPosition.add(stickyCounter);
                        stickyCounter++;
                    }
                    if(categoryCounter<categoryItemsLength){
                        viewsType.add(ID_CATEGORIES_CORE);
                        viewsPosition.add(categoryCounter);
                        lastAdded++;
                        categoryCounter++;
                    }else {
                        viewsType.add(ID_CATEGORIES_STICKY);
                        viewsPosition.add(recipeCategoryCounter);
                        lastAdded++;
                        recipeCategoryCounter++;
                    }

                    // With no premium groups, stickyCounter equals its limit from the start and
                    // shiftedLength is 0, so banners go on even iterations 0,2,4. With three
                    // groups (shiftedLength 1), banners go on iterations 0 to 3 and then only on
                    // odd iterations 5,7 and so on.
                    if (contentCounter < bannerLength && !(stickyCounter == categoryItemsLength1&&(startCounter % 2 != shiftedLength))) {
                        // For users without premium, an inline ad row goes before the second and
                        // fourth banners, at contentCounter 1 and 3. stickyPos numbers those ad
                        // rows 0 and 1. Banners 0 to 3 thus become banner0, ad0, banner1, banner2,
                        // ad1, banner3.
                        if ((contentCounter == 1 || contentCounter == 3) && !AppHelper.isPremium) {
                            lastAdded++;
                            viewsType.add(ID_INAPPAD);
                            viewsPosition.add(stickyPos);
                            stickyPos++;
                        }
                        lastAdded++;
                        viewsType.add(ID_HOME_BANNER);
                        viewsPosition.add(contentCounter);
                        contentCounter++;
                    }
                }

                int stickyShifter;
                int sticklenth=0;
                try {
                    // Docked banners need img and category, and they pass the same premium filter
                    // as banners. A missing "dockedbanners" key leaves sticklenth at 0, so none
                    // are added.
                    JSONArray dockedbanners = json.getJSONArray("dockedbanners");
                    if(dockedbanners!=null){
                        sticklenth=dockedbanners.length();
                        for(int x=0;x<sticklenth;x++){
                            try{
                                JSONObject jsonObject=dockedbanners.getJSONObject(x);
                                BannerItem bannerItem = new BannerItem();
                                bannerItem.setImageUrl(jsonObject.getString("img"));
                                bannerItem.setUrl(jsonObject.getString("category"));
                                try{
                                    if(jsonObject.has("displayflag")&&jsonObject.getString("displayflag")!=null){
                                        if(jsonObject.getString("displayflag").equals("false")){
                                            bannerItem.setHidden(true);
                                        }
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                }

                                try{
                                    if(jsonObject.has("premiumflag")&&jsonObject.getString("premiumflag")!=null&&!jsonObject.getString("premiumflag").isEmpty()){
                                        bannerItem.setPremiumFlag(jsonObject.getString("premiumflag"));
                                    }
                                } catch (Exception e){}
                                try{
                                    bannerItem.setName(jsonObject.getString("name"));
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                try{
                                    if (bannerItem.getPremiumFlag() == null || bannerItem.getPremiumFlag().isEmpty() || bannerItem.getPremiumFlag().equals("all") || (bannerItem.getPremiumFlag().equals("premium") && (purchased)) || (bannerItem.getPremiumFlag().equals("nonpremium") && !(purchased))){
                                        shiftedItems.add(bannerItem);
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                    shiftedItems.add(bannerItem);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        sticklenth=shiftedItems.size();
                    }
                } catch (Exception e){
                }
                try{
                    // docked banners are inserted right after the banners already placed
                    if(sticklenth>0){
                        // Example: five banners, three of them placed (contentCounter 3), and two
                        // docked banners. The docked ones are inserted at indexes 3 and 4 of
                        // bannerItems, and their rows point at 3 and 4. The two banners that were
                        // not placed move to 5 and 6.
                        stickyShifter=contentCounter;
                        for(int x=0;x<sticklenth;x++){
                            lastAdded++;
                            viewsType.add(ID_HOME_BANNER);
                            viewsPosition.add(stickyShifter);
                            bannerItems.add(stickyShifter,shiftedItems.get(x));
                            stickyShifter++;
                        }
                    }
                } catch (Exception e){
                }
                // lastAdded is raised alongside every add, so it normally equals viewsType.size().
                // It is only ever lowered to match, never raised.
                if(viewsType.size()!=lastAdded){
                    if(viewsType.size()<lastAdded){
                        lastAdded=viewsType.size();
                    }
                }
                // width is the screen width in dp, pixels divided by density and rounded: 1080 px
                // at density 2.625 gives 411. maxWidth is the raw pixel width, with 1280 used when
                // the metrics cannot be read.
                int width=0;
                float maxWidth=1280.0F;

                LayoutInflater li = null;
                try{
                    DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                    width = Math.round(dm.widthPixels / dm.density);
                    li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                } catch (Exception e){
                    e.printStackTrace();
                }
                try{
                    maxWidth=getResources().getDisplayMetrics().widthPixels;
                } catch (Exception e){
                    e.printStackTrace();
                }
                // The adapter is created on the background thread and only attached in
                // onPostExecute. It receives the banner ad list and the static articles as they
                // are at this moment; later changes arrive through setBannerAds and
                // setFeaturedList.
                adapter =  new HomeAdapter(topcats, topchips, categoryList,bannerItems, lastAdded, viewsType, viewsPosition,topChipColors,getMediumTypeface(),getBoldTypeface(),getExtraBoldTypeface(),
                        getActivity().getSupportFragmentManager(), imageLoader, li, width, getContext(),false,maxWidth,categoryItems,categoryItems1,getRobotoTypeface(),bannerAds,articles);

            } catch (Exception e1) {
                // Any failure in this block, including empty data or store errors, ends the load
                // with no adapter. onPostExecute then shows the failure state and fetches from the
                // server.
                loadFailed=true;
                e1.printStackTrace();

            }

            return null;
        }

        protected void onPostExecute(Void result) {
            try {
                if (loadFailed==false) {
                    recyclerView.addOnScrollListener(new ImageLoadScrollListener(imageLoader,true,true));
                    recyclerView.setAdapter(adapter);
                    progressWheel.setVisibility(View.GONE);
                    try{
                        // firstLaunch is cleared before the startup work runs, so all of it
                        // happens once per process. This covers the search tip, the activity's
                        // startup checks, its config and sync tasks and loadAdConfig. Each step
                        // sits in its own try so that one failure does not stop the rest.
                        if(AppHelper.firstLaunch&&AppHelper.isOnline(getActivity(), true)) {
                            AppHelper.firstLaunch = false;
                            if(AppHelper.shouldShowTip("search")&&AppHelper.searchTipMode!=2) {
                                ((MainActivity) getActivity()).showSearchTip();
                                // Storing false means the search tip is not shown again.
                                AppHelper.prefs.edit().putBoolean("showSearchTip",false).apply();
                            }
                            try{
                                ((MainActivity) getActivity()).runStartupChecks();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            try{
                                ((MainActivity) getActivity()).configTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            try{
                                ((MainActivity) getActivity()).syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            try{
                                ((MainActivity) getActivity()).loadStartupExtras();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            try{
                                ((MainActivity) getActivity()).refreshStartupData();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            try{
                                ((MainActivity) getActivity()).syncStartupState();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            try{
                                loadAdConfig();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    try{
                        // Offline first launch leaves firstLaunch set, so the online startup work
                        // can still run on a later load. If the store holds any categories, a
                        // snackbar offers the offline screen.
                        if(AppHelper.firstLaunch&&!AppHelper.isOnline(getActivity(), true)) {
                            ArrayList<Category> offlineData=appState.recipeStore.getAll();
                            if(offlineData!=null&&offlineData.size()>0){
                                Snackbar.make(rootView, getString(R.string.View_offline), Snackbar.LENGTH_LONG)
                                        .setAction(R.string.View, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    // Replaces the current screen with a fade and adds
                                                    // it to the back stack under the offline title, so
                                                    // that back returns to the home screen. The up arrow
                                                    // is enabled to match.
                                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                                    OfflineFragment fragment = new OfflineFragment();
                                                    try{
                                                        transaction.setCustomAnimations(android.R.anim.fade_in,
                                                                android.R.anim.fade_out);
                                                    } catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                    transaction.replace(R.id.frame_container, fragment);
                                                    transaction.addToBackStack(getString(R.string.offline_title));
                                                    transaction.commit();
                                                    if (((MainActivity) getActivity()).getSupportActionBar() != null) {
                                                        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                                        getActivity().setTitle(getString(R.string.offline_title));
                                                    }
                                                } catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).show();
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }



                } else {
                    try{
                        ((MainActivity)getActivity()).onScreenLoadFailed("home page");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // The spinner stays visible while the server fetch below tries to supply the
                    // missing home page.
                    progressWheel.setVisibility(View.VISIBLE);
                }
                // The server is asked when the local load failed, or when this is the first
                // successful load in the process. hversion is sent only when a cached version
                // exists. homeDataLoaded is set only after a successful local load, so a failing
                // cache keeps triggering fetches.
                if(loadFailed==true||!homeDataLoaded) {
                    String homePage =new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT))
                            + "?page=home&type=home";
                    if (homeVersion != null && !homeVersion.isEmpty()) {
                        homePage += "&hversion=" + homeVersion;
                    }
                    homePage += appState.getUrlParams();
                    loadHomeGrid(homePage, homeVersion, loadFailed);
                    if(!loadFailed)
                    homeDataLoaded=true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(getActivity() != null) {
                    // Any unexpected error while finishing the load shows the offline dialog, but
                    // only while the fragment is still attached to an activity.
                    createNoConnectionDialog().show();
                }
            }
        }
    }
    /**
     * Fetches the home page from the server. If the returned version matches the cached one,
     * nothing is saved or reloaded. Otherwise the home JSON, categories and super categories are
     * stored, recipe ids that are not stored yet are looked up, and a reload is chosen. That
     * reload runs after loadRecipes finishes, or straight away when nothing is missing.
     */
    private void loadHomeGrid(String url, final String homeVersion, final boolean loadFailure){
        appState.getHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject jsonObject;
                String string = new String(responseBody);
                ArrayList<Category> categoryItems=new ArrayList<>();
                try{
                    jsonObject=new JSONObject(string);
                    String version=jsonObject.getString("version");

                    // A null cached version always counts as new. An unchanged version leaves the
                    // screen as it is.
                    if(homeVersion==null||!version.equals(homeVersion)) {
                        try{
                            AppHelper.trackEvent("New homepage version", ""+version, "Language- "+AppHelper.language+" Country- "+AppHelper.country, false);
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                        // home, category and recipelist are required: a missing one throws to the
                        // outer catch, and nothing is saved. scategory is optional.
                        JSONObject home=jsonObject.getJSONObject("home");
                        JSONArray cats=jsonObject.getJSONArray("category");
                        JSONArray scats=null;
                        try{
                            scats=jsonObject.getJSONArray("scategory");
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        JSONArray heroes=jsonObject.getJSONArray("recipelist");
                        for(int x=0;x<cats.length();x++){
                            JSONObject jsonObject1 = cats.getJSONObject(x);
                            Category category = new Category();
                            try{
                                category.setUrl(jsonObject1.getString("category"));
                                category.setName(jsonObject1.getString("name"));
                                category.setRecipes(jsonObject1.getString("recipes"));
                                categoryItems.add(category);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        if(scats!=null){
                            try{
                                for(int x=0;x<scats.length();x++){
                                    JSONObject jsonObject1 = scats.getJSONObject(x);
                                    Category category = new Category();
                                    try{
                                        category.setUrl(jsonObject1.getString("category"));
                                        category.setName(jsonObject1.getString("name"));
                                        category.setRecipes(jsonObject1.getString("recipes"));
                                        categoryItems.add(category);
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                        recipeStore.openWritable();
                        recipeStore.saveHome(home, version, AppHelper.language);
                        // Regular and super categories are saved as one list, which is how
                        // HomeLoadTask's getCategories finds both kinds of id.
                        recipeStore.saveCategories(categoryItems);
                        ArrayList<String> ids=new ArrayList<>();
                        for(int x=0;x<heroes.length();x++){
                            ids.add(heroes.getString(x));
                        }
                        // The empty string means every listed recipe is already stored; any other
                        // value is passed to the server as the page of recipes to fetch.
                        String nextpage=recipeStore.findMissingRecipes(ids);
                        recipeStore.close();
                        HomeLoadTask reload=null;
                        // Example: the local load fails, so retryCount goes from 0 to 1 and a
                        // reload is scheduled. That fails too, so it goes to 2 and another reload
                        // is scheduled. A third failure reaches the branch below, which stops the
                        // spinner and shows the offline dialog.
                        if(loadFailure&&retryCount<2){
                            retryCount++;
                            reload=new HomeLoadTask();
                        } else if(retryCount>=2){
                            progressWheel.setVisibility(View.GONE)  ;
                            createNoConnectionDialog().show();} else {
                            // After a successful local load, only the first newer version in this
                            // instance announces new content and reloads the list; later versions
                            // are stored quietly.
                            if(firstLoad){
                                firstLoad=false;
                                try{
                                    Snackbar.make(rootView, R.string.new_content, Snackbar.LENGTH_LONG).show();
                                    try{
                                        reload=new HomeLoadTask();
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                        // With missing recipes, loadRecipes runs the reload when its own request
                        // finishes, so the list is rebuilt with those recipes stored.
                        if(!nextpage.isEmpty()) {
                            String homePage =new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT))
                                    + "?type=recipes&page="+nextpage;
                            homePage += appState.getUrlParams();
                            // the load runs again once the missing recipes are stored
                            loadRecipes(homePage, reload);
                        } else if(reload!=null){
                            reload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }}
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try{
                    // A failed request matters only when there is nothing on screen. In that case
                    // the spinner stops, and the offline dialog appears if the device has no
                    // connection.
                    if(loadFailure) {
                        progressWheel.setVisibility(View.GONE);
                        if(!AppHelper.isOnline(getActivity(), true)) {
                            createNoConnectionDialog().show();
                        }
                    }} catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }
    /**
     * Fetches the recipes that the home page refers to and stores them. Each recipe needs id,
     * name, ingredients and directions, or it is skipped. img, duration, serves and calorie fall
     * back to an empty string. The reload passed in runs from onFinish, which the HTTP library
     * calls after both success and failure.
     */
    private void loadRecipes(String url, final HomeLoadTask reload){
        appState.getHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }
            @Override
            public void onFinish() {
                if(reload!=null){
                    reload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject jsonObject;
                String string = new String(responseBody);
                ArrayList<Recipe> recipeList=new ArrayList<>();
                // The store is opened before parsing and saved and closed only after the whole
                // response has been parsed.
                recipeStore.openWritable();
                try{
                    jsonObject=new JSONObject(string);
                    JSONArray rp=jsonObject.getJSONArray("recipes");
                    for(int x=0;x<rp.length();x++){
                        JSONObject rec=rp.getJSONObject(x);
                        Recipe recipe = new Recipe();
                        try{
                            recipe.setId(rec.getString("id"));
                            recipe.setName(rec.getString("name"));
                            recipe.setIngredients(rec.getString("ingredients"));
                            recipe.setDirections(rec.getString("directions"));
                            try{
                                recipe.setImageUrl(rec.getString("img"));
                            } catch (Exception e){
                                recipe.setImageUrl("");
                                e.printStackTrace();
                            }
                            try{
                                recipe.setDuration(rec.getString("duration"));
                            } catch (Exception e){
                                recipe.setDuration("");
                                e.printStackTrace();
                            }
                            try{
                                recipe.setServes(rec.getString("serves"));
                            } catch (Exception e){
                                recipe.setServes("");
                                e.printStackTrace();
                            }
                            try{
                                recipe.setCalorie(rec.getString("calorie"));
                            } catch (Exception e){
                                recipe.setCalorie("");
                                e.printStackTrace();
                            }
                            recipeList.add(recipe);
                        } catch (Exception e){
                            e.printStackTrace();
                        }}
                    recipeStore.saveRecipes(recipeList);
                    recipeStore.close();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }
    @Override
    public void onDestroy() {
        try{
            // Stops a pending GCM registration task, if one is tracked, before the fragment goes
            // away.
            if(backgroundTask!=null){
                backgroundTask.cancel(true);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        if(!AppHelper.isPremium) {
            try{
                if (adView != null) {
                    // Releases the AdView's resources; users with premium never had ads requested.
                    adView.destroy();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if(!AppHelper.isPremium) {
            try{
                if (adView != null) {
                    adView.pause();
                }
                // Clearing the flag lets onCreateView request a new AdView ad when the view is
                // shown again.
                adRequested=false;
                adView.setVisibility(View.GONE);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        try{
            // Unregistering throws when the receiver was never registered, which happens whenever
            // registration was skipped; the empty catch absorbs that.
            getActivity().unregisterReceiver(displayMessageReceiver);
            GCMRegistrar.onDestroy(getActivity());
        } catch (Exception e){}

        try{
            if(((MainActivity)getActivity()).pauseHandler!=null)
                ((MainActivity)getActivity()).pauseHandler.pause();
        } catch (Exception e){
            e.printStackTrace();
        }
        try{
            ((MainActivity) getActivity()).newContentButton.setVisibility(View.GONE);
        } catch (Exception e){
            e.printStackTrace();
        }
        try{
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onPause();
    } @Override
    public void onResume() {
        super.onResume();
        try{
            // Returning to the home screen restores its chrome: the search bar is shown without a
            // cursor, the Home navigation item is checked and the app bar is expanded without
            // animation.
            retryCount=0;
            ((MainActivity)getActivity()).homeHiddenView.setVisibility(View.INVISIBLE);
            ((MainActivity)getActivity()).searchBar.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).searchBar.setCursorVisible(false);
            ((MainActivity)getActivity()).navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
            try{
                ((MainActivity) getActivity()).appBarLayout.setExpanded(true, false);
            } catch (Exception e){
                e.printStackTrace();
            }
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e){
            e.printStackTrace();
        }
        try{

            // Keeps the action buttons hidden on return when this instance had hidden them.
            if(menuIconHidden){
                try{
                    ((MainActivity) getActivity()).newContentButton.setImageResource(R.drawable.ic_action_content_new);
                    ((MainActivity) getActivity()).newContentButton.setVisibility(View.GONE);
                    try{
                        ((MainActivity) getActivity()).secondaryActionButton.setVisibility(View.GONE);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        try{
            // The activity raises this flag when follow state may have changed elsewhere. The flag
            // is cleared first, and then the adapter refreshes the follow marks it read from
            // followStore at load time.
            if(((MainActivity) getActivity()).refreshHome)
            {((MainActivity) getActivity()).refreshHome=false;
                try {
                    if (adapter != null)
                        adapter.refreshFollowState();
                }catch (Exception e1){e1.printStackTrace();}
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Runs when a display-message broadcast arrives. It cancels the notification with id 0 while
     * holding NotificationHelper, and release is paired with acquire.
     */
    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationHelper.acquire(context);
            NotificationManager mNotificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(0);
            NotificationHelper.release();
        }
    };

    /**
     * Static, so registration is tried at most once per process, whatever happens to individual
     * fragments.
     */
    static boolean gcmRegistered=false;
    /**
     * Registers the device for push messages. It checks device and manifest support (GCMRegistrar
     * throws when either is missing, and the catch ends the task), then registers the
     * display-message receiver. With no registration id yet it asks GCM to register; with an id
     * the server has not been told about, GcmUtil sends it.
     */
    public class GcmRegisterTask extends AsyncTask<Void, Void, Void>
    {
        Context context;
        public GcmRegisterTask(Context context){
            this.context=context;
        }
        @Override
        protected void onPreExecute(){}

        @Override
        protected Void doInBackground(Void... params) {
            try{
                GCMRegistrar.checkDevice(context);
                GCMRegistrar.checkManifest(context);
                context.registerReceiver(displayMessageReceiver, new IntentFilter(
                        "com.garrivia.cookbook.DISPLAY_MESSAGE"));
                final String regId = GCMRegistrar.getRegistrationId(context);
                if (regId.isEmpty()) {
                    GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
                } else {
                    // Device is already registered on GCM Server
                    if (!GCMRegistrar.isRegisteredOnServer(context)) {
                        GcmUtil.register(context, regId);
                    }
                } }catch(Exception e){
                e.printStackTrace();
            }    return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            backgroundTask = null;

        } }

    /**
     * Fetches the remote ad configuration once on first launch and applies it to preferences and
     * AppHelper's static flags. Each boolean flag changes only for the exact text "true" or
     * "false"; any other value leaves both preference and field as they were. Every field has its
     * own try, so one missing key does not stop the rest.
     */
    private void loadAdConfig(){
        try{
            String page=new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT))
                    +"?type=adcheck"+appState.getUrlParams();
            appState.getHttpClient().get(page, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try{
                        String response=new String(responseBody);
                        JSONObject jsonObject = new JSONObject(response);
                        try {
                            // Defaults of 11 offline and 6 network are passed to setAdDelays
                            // whenever the server value is missing or not an integer.
                            int delayOffline=11;
                            try {
                                delayOffline=Integer.parseInt(jsonObject.getJSONObject("ads").getString("delayOffline"));
                            } catch (Exception e1){
                                e1.printStackTrace();
                            }
                            int delayNetwork=6;
                            try {
                            delayNetwork=Integer.parseInt(jsonObject.getJSONObject("ads").getString("delayNetwork"));} catch (Exception e1){
                                e1.printStackTrace();
                            }
                            try{
                                AppHelper.setAdDelays(delayNetwork, delayOffline);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            try{
                                String fetchHome=jsonObject.getJSONObject("ads").getString("fetchHome");
                                AppHelper.prefs.edit().putString("fetchhome", fetchHome).apply();
                            } catch (Exception e){e.printStackTrace();}
                            try{
                                // applyAdConfig runs only after videosEnabled has been read and
                                // stored, so the activity sees the new value.
                                String videosEnabled=jsonObject.getJSONObject("ads").getString("videosEnabled");
                                AppHelper.prefs.edit().putString("videosEnabled", videosEnabled).apply();
                                try{
                                    ((MainActivity)getActivity()).applyAdConfig();
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        try{
                            String adFlag=jsonObject.getJSONObject("ads").getString("nativeAd");
                            if(adFlag!=null&&!adFlag.isEmpty()){
                                if(adFlag.equals("true")){
                                    AppHelper.prefs.edit().putBoolean("enableNativeAd", true).apply();
                                    AppHelper.nativeAdEnabled=true;
                                } else if(adFlag.equals("false")){
                                    AppHelper.prefs.edit().putBoolean("enableNativeAd", false).apply();
                                    AppHelper.nativeAdEnabled=false;
                                }} } catch(Exception adex){
                            adex.printStackTrace();
                        }

                        try{
                            String adFlag=jsonObject.getJSONObject("ads").getString("nativeAdHome");
                            if(adFlag!=null&&!adFlag.isEmpty()){
                                if(adFlag.equals("true")){
                                    AppHelper.prefs.edit().putBoolean("enableNativeAdHome", true).apply();
                                    AppHelper.nativeAdHomeEnabled=true;
                                } else if(adFlag.equals("false")){
                                    AppHelper.prefs.edit().putBoolean("enableNativeAdHome", false).apply();
                                    AppHelper.nativeAdHomeEnabled=false;
                                }} } catch(Exception adex){
                            adex.printStackTrace();
                        }
                        try{
                            String adFlag=jsonObject.getJSONObject("ads").getString("enableExitInter");
                            if(adFlag!=null&&!adFlag.isEmpty()){
                                if(adFlag.equals("true")){
                                    AppHelper.prefs.edit().putBoolean("enableExitInter", true).apply();
                                    AppHelper.exitInterEnabled=true;
                                } else if(adFlag.equals("false")){
                                    AppHelper.prefs.edit().putBoolean("enableExitInter", false).apply();
                                    AppHelper.exitInterEnabled=false;
                                }} } catch(Exception adex){
                            adex.printStackTrace();
                        }
                        try{
                            String adFlag=jsonObject.getJSONObject("ads").getString("nativeAdCategory");
                            if(adFlag!=null&&!adFlag.isEmpty()){
                                if(adFlag.equals("true")){
                                    AppHelper.prefs.edit().putBoolean("enableNativeAdCategory", true).apply();
                                    AppHelper.nativeAdCategoryEnabled=true;
                                } else if(adFlag.equals("false")){
                                    AppHelper.prefs.edit().putBoolean("enableNativeAdCategory", false).apply();
                                    AppHelper.nativeAdCategoryEnabled=false;
                                }} } catch(Exception adex){
                            adex.printStackTrace();
                        }
                        try{
                            String adFlag=jsonObject.getJSONObject("ads").getString("nativeAdRecipe");
                            if(adFlag!=null&&!adFlag.isEmpty()){
                                if(adFlag.equals("true")){
                                    AppHelper.prefs.edit().putBoolean("enableNativeAdRecipe", true).apply();
                                    AppHelper.nativeAdRecipeEnabled=true;
                                } else if(adFlag.equals("false")){
                                    AppHelper.prefs.edit().putBoolean("enableNativeAdRecipe", false).apply();
                                    AppHelper.nativeAdRecipeEnabled=false;
                                }} } catch(Exception adex){
                            adex.printStackTrace();
                        }
                        try{
                            String popinString="false";
                            String popinImage="";
                            String popinText="";
                            String popinDeeplink="";
                            try{
                                popinString=jsonObject.getJSONObject("popinAd").getString("isVisible");
                            } catch (Exception e){e.printStackTrace();}
                            // A visible pop-in ad needs both an image and a deeplink before
                            // anything is stored. popinAdReady becomes true only when the image
                            // finishes loading. If either value is empty, the ready flag keeps its
                            // earlier value; any isVisible other than "true" clears it.
                            if(popinString!=null&&!popinString.isEmpty()&&popinString.equals("true")){
                                try{
                                    popinImage=jsonObject.getJSONObject("popinAd").getString("image");
                                } catch (JSONException e){e.printStackTrace();}
                                try{                            popinText=jsonObject.getJSONObject("popinAd").getString("text");
                                } catch (JSONException e){e.printStackTrace();}
                                try{                            popinDeeplink=jsonObject.getJSONObject("popinAd").getString("deeplink");
                                } catch (JSONException e){e.printStackTrace();}
                                String adPackage="";
                                try{                            adPackage=jsonObject.getJSONObject("popinAd").getString("package");
                                } catch (Exception e1){e1.printStackTrace();}
                                if(popinImage!=null&&popinDeeplink!=null&&!popinImage.isEmpty()&&!popinDeeplink.isEmpty()){

                                AppHelper.prefs.edit().putString("adDeeplink", popinDeeplink).apply();
                                AppHelper.prefs.edit().putString("adImg", popinImage).apply();
                                appState.popinDeeplink=popinDeeplink;
                                    appState.popinImage=popinImage;
                                    try{
                                        AppHelper.prefs.edit().putString("adPackage", adPackage).apply();
                                        appState.popinPackage=adPackage;
                                    } catch (Exception e1){e1.printStackTrace();}
                                    try{
                                        AppHelper.prefs.edit().putString("adText", popinText).apply();
                                        appState.popinText=popinText;
                                    } catch (Exception e1){e1.printStackTrace();}
                                ImageLoader.getInstance().loadImage(appState.popinImage, new ImageLoadingListener(){
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }
                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                                                FailReason failReason) {
                                    }
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        AppHelper.popinAdReady=true;
                                    }
                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                    }
                                });
                                }
                            } else {
                                AppHelper.popinAdReady=false;
                            }  } catch(Exception adex){
                            adex.printStackTrace();
                        }
                    } catch (Exception e){e.printStackTrace();
                    }}
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }

            });} catch (Exception e){e.printStackTrace();}
    }
    /**
     * Chooses what fills the banner slot when native home ads are off. doInBackground starts a
     * request whose callback stores the banner url, key and optional deeplink and loads the image.
     * onPostExecute shows the custom banner when a usable key is present, and otherwise requests
     * an AdView ad and hides the banner slot.
     */
    public class InappBannerTask extends AsyncTask<Void, Void, Void>
    {
        String bannerKey;
        String bannerUrl;
        String bannerDeeplink="";

        @Override
        protected Void doInBackground(Void... params) {
            try{
                appState.getSecondaryHttpClient().get(getActivity(), new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvaWFwLnBocD90eXBlPWFkYmFubmVy", Base64.DEFAULT))
                        +appState.getUrlParams()+"&bannerlocation=home", new AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statuscode, Header[] headers, byte[] responseBody) {
                        try{
                            String response=new String(responseBody);
                            JSONObject jsonObject=new JSONObject(response);
                            JSONObject object=jsonObject.getJSONObject("adImages");
                            bannerUrl=object.getString("url");
                            bannerKey=object.getString("key");
                            try{ bannerDeeplink=object.getString("deeplink");} catch (JSONException e){}
                            imageLoader.loadImageSync(bannerUrl);
                        }catch (Exception e){
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            } catch (Exception e){                     }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try{
                // The key "none", like a missing key, means no custom banner, so the AdView is
                // used instead.
                if(bannerKey!=null&&!bannerKey.isEmpty()&&!bannerKey.equals("none")){
                    inappBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                AppHelper.trackEvent("Inapp Banner Click", bannerKey, AppHelper.country, false);
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                            // Without a deeplink, a tap opens the premium screen with the source
                            // and banner key as arguments. With a deeplink, the tap goes through
                            // the activity's link handling.
                            if(bannerDeeplink==null||bannerDeeplink.isEmpty()) {
                                try {
                                    Fragment fragment = new PremiumFragment();
                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    try {
                                        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                    } catch (Exception e) { e.printStackTrace();}
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("from", "IAP Banner");
                                    bundle.putSerializable("key", bannerKey);
                                    fragment.setArguments(bundle);
                                    transaction.replace(R.id.frame_container, fragment);
                                    transaction.addToBackStack(getString(R.string.premium_title));
                                    transaction.commit();
                                } catch (Exception e) {e.printStackTrace();}
                            } else {
                                MainActivity.openLink(bannerDeeplink, "", getActivity().getSupportFragmentManager(), false);
                            }}
                    });
                    imageLoader.displayImage(bannerUrl, inappBanner);
                    inappBanner.setVisibility(View.VISIBLE);
                    // The custom banner takes the slot, so the AdView is destroyed instead of
                    // loaded.
                    try{adView.destroy();
                    } catch (Exception e){
                        e.printStackTrace();}
                } else {
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("4A2811467F200ABFDD19FC95BEFA22A2").addTestDevice("317B55215BA668B286E20BBEA3BF94AD").addTestDevice("ED2199A29E80F539D0C6E8326DE15153").build();
                    adView.loadAd(adRequest);
                    try{inappBanner.setVisibility(View.GONE);
                    } catch (Exception e){e.printStackTrace();}
                }} catch (Exception e){ e.printStackTrace();}
        }
    }

    /**
     * Loads native install ads for the home banner slots one request at a time until bannerAds
     * holds batchSize ads. Each ad is pushed to the adapter as it arrives. Content ads are
     * accepted but ignored. If a request fails while no ad has arrived yet, native home ads are
     * turned off for the app and the AdView is loaded in their place.
     */
    private void loadBannerAds(final boolean isInstall, final boolean isContent, final String adUnitId, final int batchSize) {
        if (!isInstall && !isContent) {
            return;
        }
        try {
            AdLoader.Builder builder = new AdLoader.Builder(getContext(), adUnitId);
            if (isInstall) {
                builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        try{
                            bannerAds.add(appInstallAd);
                            if(adapter!=null){
                                adapter.setBannerAds(bannerAds);
                            }
                            try{
                                // Example with batchSize 2: the first ad makes the size 1, so
                                // another loader is started; the second ad makes it 2, and loading
                                // stops.
                                if(batchSize>bannerAds.size()){
                                    // Load the next batch of ads.
                                    loadBannerAds(isInstall, isContent, adUnitId, batchSize);
                                }
                            } catch (Exception e){ e.printStackTrace();
                            }} catch (Exception e){
                            e.printStackTrace();
                        }
                    }});
            }if (isContent) {
                builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                    }});
            }
            // Video ads start muted.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();
            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();
            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener(){

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    try{
                        Log.e("failed ad loaded", "Failed to load native ad: banner "+errorCode);
                        // Failure after at least one ad has arrived keeps the ads already shown
                        // and requests nothing more.
                        if(bannerAds.size()==0){
                            AppHelper.nativeAdHomeEnabled=false;
                            if(!AppHelper.isPremium&&AppHelper.isOnline(getActivity(), false)){
                                AdRequest adRequest = new AdRequest.Builder()
                                        .addTestDevice("317B55215BA668B286E20BBEA3BF94AD").addTestDevice("4A2811467F200ABFDD19FC95BEFA22A2").build();
                                adView.loadAd(adRequest);
                                adRequested=true;
                                try{
                                    inappBanner.setVisibility(View.GONE);
                                } catch (Exception e){e.printStackTrace();}
                            }
                        }
                    } catch (Exception e){ e.printStackTrace();}
                }}).build();

            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception e2){
            e2.printStackTrace();
        }
    }

    /**
     * Same as loadBannerAds, but the ads collect in homeAds and go to the adapter's category
     * tiles. Its failure fallback also turns native home ads off and requests the AdView, so both
     * loaders may each make that request.
     */
    private void loadNativeAds(final boolean isInstall, final boolean isContent, final String adUnitId, final int batchSize) {

        if (!isInstall && !isContent) {
            return;
        }
        try {
            AdLoader.Builder builder = new AdLoader.Builder(getContext(), adUnitId);
            if (isInstall) {
                builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        try{
                            homeAds.add(appInstallAd);
                            if(adapter!=null)
                                adapter.setCategoryAds(homeAds);
                            // The recursion stops once homeAds reaches batchSize, or when a
                            // request fails, since only a successful load starts the next one.
                            try{   if(batchSize>homeAds.size()){
                                // Load the next batch of ads.
                                loadNativeAds(isInstall, isContent, adUnitId, batchSize);
                            }
                            } catch (Exception e){e.printStackTrace();
                            }} catch (Exception e){
                            e.printStackTrace();
                        }
                    }});
            }if (isContent) {builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd contentAd) {
                }});} VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();
            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();
            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener(){
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    try{
                        Log.e("failed ad loaded", "Failed to load native ad: cat "+errorCode);
                        // Only a failure before any category ad has arrived switches the app back
                        // to the AdView.
                        if(homeAds.size()==0){
                            AppHelper.nativeAdHomeEnabled=false;
                            if(!AppHelper.isPremium&&AppHelper.isOnline(getActivity(), false)){
                                AdRequest adRequest = new AdRequest.Builder()
                                        .addTestDevice("317B55215BA668B286E20BBEA3BF94AD").addTestDevice("4A2811467F200ABFDD19FC95BEFA22A2").build();
                                adView.loadAd(adRequest);
                                adRequested=true;
                                try{
                                    inappBanner.setVisibility(View.GONE);
                                } catch (Exception e){e.printStackTrace();}
                            }
                        }
                    } catch (Exception e){  e.printStackTrace();}
                }}).build();

            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception e2){
            e2.printStackTrace();
        }
    }
}
